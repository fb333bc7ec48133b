/*
 * Runs a MIDP reflex game on one full-screen Canvas, where the number in state decides what paint
 * draws, which keys keyPressed accepts and what each tick of run updates. Key events arrive on the
 * event thread and mostly set state, frameTimer, returnState or pendingState, which the game
 * thread acts on at its next tick of at least 100 ms. Screen changes that need new images pass
 * through loading state 10, which drops the resources of returnState and then loads those of
 * pendingState. The usual path runs from the title to the menu, the help picture, a level intro
 * that demonstrates a random attacker order, play where the player repeats that order, and a
 * result screen. After the result the game goes to the next level, to a picture and dialog, to
 * game over or to the win screen, and the last two lead to name entry. Level progress is kept in
 * the "street" record store, the unlock count in "sms", and high scores go through HighScores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * 主游戏类
 * 继承Canvas实现游戏画面绘制，实现Runnable实现游戏主循环，实现CommandListener处理命令事件
 */
public final class StreetGame extends Canvas implements Runnable, CommandListener {
    // 应用程序主类引用
    private StreetMid midlet;
    
    // 游戏运行标志
    private Thread gameThread;
    /**
     * Set by the exit keys on the title and by the menu's quit item; run checks it once per tick
     * and calls quit when it turns true.
     */
    private boolean quitRequested = false;
    
    // UI组件
    private Form nameForm;
    /**
     * These form parts exist only while name entry (state 80) is up; the loading pass with
     * returnState 80 puts this canvas back on the display and drops them.
     */
    private TextField nameField;
    private Command okCommand;
    private Command backCommand;
    
    // 游戏状态
    public int state;
    /**
     * Screen being left when state becomes 10; the loading pass uses it to pick what to drop, e.g.
     * the whole game image set and the music for 30 or 35.
     */
    private int returnState;
    /**
     * Screen to enter after loading; the loading pass loads its resources and sets state to it in
     * the same tick.
     */
    private int pendingState;
    /**
     * Zero-based level, 0 to 9 in play; it becomes 10 only after the last level is cleared, which
     * leads to the win screen. level / 2 picks the girl image set, so levels 0 and 1 share set 0.
     */
    private int level;
    /**
     * Page inside menu state 60: 0 main list, 1 sound, 2 high scores, 3 help, 4 the choice between
     * a new and a saved game.
     */
    private int subState;
    /**
     * Main list items 0 to 5 (0 continue, 1 start, 2 sound, 3 scores, 4 help, 5 quit); the choice
     * page reuses the field as 6 for a new game and 7 for the saved one.
     */
    public int menuIndex;
    
    // 字体
    public final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    // 帮助文本
    private final String[][] helpTexts = {
        // 游戏背景介绍
        {"马上就要毕业了，", "林肯高中的7个死", "党决定给班上的女", "生来个别出心裁的", "恶作剧，他们将在"},
        // 游戏背景介绍续
        {"每个女生回家的路", "上假扮劫匪袭击她", "们，不过千万要按", "照原先商定的顺序", "来行动。"},
        // 游戏操作说明
        {"操作说明：", "导航键左右和数字", "键4 6操作光标的", "移动。导航键中键", "和数字键5为选择"},
        // 游戏操作说明续
        {"连续正确增加Combo", "值，Combo满可以消", "除一次错误。", "左软键:确定/主菜单", "右软键:返回/暂停"}
    };
    
    // 对话文本
    private final String[][] dialogTexts = {
        {"讨厌！原来是你们！", "吓死我了！"},
        {"刚买的牛奶都被你", "们给撞掉了！"},
        {"奇怪！我怎么记得", "有8个人撞我了"},
        {"你们不觉得这样很", "无聊么。"},
        {"天啊，是你们！快", "跑吧！刚才我不小", "心按下了报警电话"}
    };
    
    // 图像资源
    private Image menuBg;
    private Image backImg;
    private Image confirmImg;
    /**
     * Index 0 is the menu background and index 1 a vertical strip of 14-pixel item highlights;
     * menu0.png is also the title background.
     */
    private Image[] menuImages;
    private Image sceneImg;
    private Image targetImg;
    private Image timelineImg;
    private Image headBg;
    /**
     * Two 35-pixel frames side by side; paint clips to one of them at a time to make GO blink.
     */
    private Image goImg;
    private Image levelImg;
    /**
     * Digit strips read by drawNumber, digit n starting n cell widths from the left: 18x25 cells
     * here, 7x10 in scoreNum.
     */
    private Image levelNumImg;
    private Image scoreLine;
    private Image scoreNum;
    /**
     * Nine pieces per image set; pieces 0 and 1 are always drawn, and piece i from 2 to 8 only
     * while partCount is greater than i - 2.
     */
    private Image[] girlParts;
    private Image bodyImg;
    /**
     * Strip of seven attacker frames of different widths, cut out by drawAttacker.
     */
    private Image manImg;
    private Image manHeadImg;
    /**
     * Strip of four boom frames, cut out by drawBoom.
     */
    private Image boomImg;
    private Image comboLine;
    private Image wrongImg;
    private Image comboImg;
    private Image correctMark;
    private Image wrongMark;
    
    // 游戏数据
    private int partCount;
    /**
     * Slot the player points at, 0 to questionCount - 1; confirming it records it as the answer
     * for questionIndex.
     */
    private int cursorIndex = 0;
    /**
     * Track slot offset; it starts at -1 so slot 0 sits one column in, and the arrow keys keep
     * cursorIndex - scrollOffset at 1 or 2.
     */
    private int scrollOffset = 0;
    private Image overImg;
    private Image picImg;
    /**
     * Shared by the help pages and the dialog lines; both screens set it back to 0 when they
     * close.
     */
    private int textIndex = 0;
    private Random random;
    /**
     * Attackers per round, 3 to 7, set per level by resetLevel.
     */
    private int questionCount;
    /**
     * Next slot to answer in play; during the intro it is the attacker being demonstrated.
     */
    private int questionIndex;
    /**
     * Consecutive-correct counter shown as a bar 30 px per step; the third step clears it and
     * grants a life, so it is drawn only as 0, 1 or 2.
     */
    private int comboCount;
    /**
     * Spare mistakes: a round with any wrong answer costs one, a full combo gives one, and a
     * failed round that leaves none ends the game.
     */
    private int lives;
    /**
     * Correct attacker order for the round, demonstrated in the intro; playerAnswers holds the
     * picks slot by slot, both questionCount long.
     */
    private int[] answers;
    private int[] playerAnswers;
    /**
     * Tick counter whose meaning depends on state: blink cycle on the title, intro stage in 25,
     * combo-flash countdown in 30, and wait lengths in 35, 40, 50 and 55.
     */
    private int frameTimer;
    /**
     * Set to 12 after each answer and counted down; drawAnswerMarks shows the marks only on
     * positive even values, so they blink.
     */
    private int flashTimer;
    /**
     * Bumped by each load or unload step so the dot count on the loading screen changes; set back
     * to 0 when a loading pass ends.
     */
    private int loadProgress;
    /**
     * Attack step 0 to 5: steps 0 to 3 move the attacker in, the boom plays while it is 3, and 4
     * and 5 move him back.
     */
    private int animPhase;
    /**
     * 0 means no boom, 1 to 4 pick the boom frame, and reaching 5 ends the boom and removes an
     * outfit piece.
     */
    private int boomPhase;
    /**
     * Round time in game ticks, lowered once per tick in play; timeMax keeps the start value so
     * the HUD bar can scale.
     */
    private int timeLeft;
    private int timeMax;
    private int score;
    /**
     * How the last round ended, read in state 35 by paint and run: 0 time out, 1 failed, 2
     * success.
     */
    private int endResult = 0;
    
    // 标志位
    private boolean skipIntro = false;
    /**
     * Read by startMusic and both visibility callbacks; directional keys on the sound page flip
     * it.
     */
    private boolean soundOn = true;
    /**
     * False while a correct pick is animating, so confirm keys are ignored until updateGame
     * finishes the attack.
     */
    private boolean awaitingInput = true;
    /**
     * True from a correct pick until updateGame finishes its attack animation; paint then draws
     * the attacker and boom.
     */
    private boolean answerCorrect = false;
    
    // 音频和存储
    private Player player;
    /**
     * High-score table read by drawScores; built with the menu images and dropped with them.
     */
    private HighScores scores;
    /**
     * Held only while saveRecord or loadRecord runs; both set it back to null at the end.
     */
    private RecordStore recordStore;
    
    /**
     * Two title overlays; index 1 is shown once unlockedLevel reaches 4.
     */
    Image[] titleImgs;
    /**
     * Created when the title is left while unlockedLevel is below 4; the loader thread calls its
     * load method for each missing step.
     */
    LevelLoader gameLoader;
    /**
     * Unlock count kept in the "sms" store; at 4 or more a key on the title goes straight to the
     * menu.
     */
    byte unlockedLevel;
    /**
     * When true the loader thread leaves its loop and sets state back to the title.
     */
    boolean loadFlag;
    
    /**
     * 构造函数 - 初始化游戏
     */
    public StreetGame(StreetMid midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.random = new Random();
        // Starts on the title, whose images load just below; the game loop starts only when
        // startThread is called.
        this.state = 5;
        this.returnState = 0;
        this.pendingState = 0;
        this.frameTimer = 0;
        this.loadProgress = 0;
        loadTitleImages();
        // Reads the stored unlock count, so the first title frame already knows which overlay to
        // draw and where a key leads.
        loadSoundSetting();
    }
    
    /**
     * 绘制带描边的文字
     */
    private static void drawOutlined(Graphics g, String text, int x, int y, int anchor, int outlineColor, int fillColor) {
        // Four copies shifted one pixel left, up, right and down in the outline color, then the
        // fill copy on top, give a one-pixel border; at (64, 80) the copies land at (63, 80), (64,
        // 79), (65, 80) and (64, 81).
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }
    
    /**
     * 启动游戏线程
     */
    public final void startThread() {
        // The new thread runs the main loop in run until quitRequested turns true.
        gameThread = new Thread(this);
        gameThread.start();
    }
    
    /**
     * 隐藏通知回调
     */
    protected final void hideNotify() {
        // Losing the screen during play turns it into the pause state, so updateGame stops and
        // timeLeft is frozen; music stops too if sound is on.
        if (state == 30) {
            state = 70;
        }
        if (soundOn) {
            stopMusic();
        }
    }
    
    /**
     * 显示通知回调
     */
    protected final void showNotify() {
        // A paused game stays silent here; the pause key restarts the music itself when play
        // resumes.
        if (state != 70 && soundOn) {
            startMusic();
        }
    }
    
    /**
     * 退出游戏
     */
    private void quit() {
        // gameThread is cleared first; the midlet reference is dropped only if destroyApp(true)
        // returns without an exception.
        gameThread = null;
        try {
            midlet.destroyApp(true);
            midlet = null;
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 加载标题画面图片
     */
    private void loadTitleImages() {
        // If an image fails, the error is printed and the fields not yet assigned stay null.
        try {
            menuBg = Image.createImage("/menu0.png");
            titleImgs = new Image[2];
            titleImgs[0] = Image.createImage("/money0.png");
            titleImgs[1] = Image.createImage("/money1.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 卸载标题画面图片
     */
    private void unloadTitleImages() {
        // Each dropped resource bumps loadProgress and repaints so the loading dots move.
        menuBg = null;
        loadProgress++;
        repaint();
        titleImgs = null;
        loadProgress++;
        repaint();
    }
    
    /**
     * 加载菜单与排行榜资源
     */
    private void loadMenuImages() {
        // A new HighScores is built each time the menu loads; frameTimer is cleared for the menu.
        scores = new HighScores();
        frameTimer = 0;
        menuImages = new Image[2];
        try {
            for (int i = 0; i < menuImages.length; i++) {
                menuImages[i] = Image.createImage("/menu" + i + ".png");
                loadProgress++;
                repaint();
            }
            backImg = Image.createImage("/back.png");
            loadProgress++;
            repaint();
            confirmImg = Image.createImage("/confirm.png");
            loadProgress++;
            repaint();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 卸载菜单与排行榜资源
     */
    private void unloadMenuImages() {
        scores = null;
        menuImages = null;
        loadProgress++;
        repaint();
        backImg = null;
        loadProgress++;
        repaint();
        confirmImg = null;
        loadProgress++;
        repaint();
    }
    
    /**
     * 加载游戏资源
     */
    private void loadGameImages() {
        loadMusic();
        try {
            girlParts = new Image[9];
            // level / 2 picks the file set: levels 0 and 1 load head0.png and the rest of set 0,
            // levels 8 and 9 load set 4.
            girlParts[0] = Image.createImage("/head" + level / 2 + ".png");
            girlParts[1] = Image.createImage("/bar" + level / 2 + ".png");
            girlParts[2] = Image.createImage("/skirt" + level / 2 + ".png");
            girlParts[3] = Image.createImage("/tie" + level / 2 + ".png");
            girlParts[4] = Image.createImage("/shirt" + level / 2 + ".png");
            girlParts[5] = Image.createImage("/shoe" + level / 2 + ".png");
            girlParts[6] = Image.createImage("/hand" + level / 2 + ".png");
            girlParts[7] = Image.createImage("/hat" + level / 2 + ".png");
            girlParts[8] = Image.createImage("/jew" + level / 2 + ".png");
            loadProgress++;
            repaint();
            
            manImg = Image.createImage("/man.png");
            loadProgress++;
            repaint();
            manHeadImg = Image.createImage("/manhead.png");
            loadProgress++;
            repaint();
            bodyImg = Image.createImage("/body.png");
            loadProgress++;
            repaint();
            sceneImg = Image.createImage("/scene.png");
            loadProgress++;
            repaint();
            targetImg = Image.createImage("/target.png");
            loadProgress++;
            repaint();
            timelineImg = Image.createImage("/timeline.png");
            loadProgress++;
            repaint();
            headBg = Image.createImage("/headbg.png");
            loadProgress++;
            repaint();
            goImg = Image.createImage("/go.png");
            loadProgress++;
            repaint();
            levelImg = Image.createImage("/level.png");
            loadProgress++;
            repaint();
            levelNumImg = Image.createImage("/levelnum.png");
            loadProgress++;
            repaint();
            scoreLine = Image.createImage("/scoreline.png");
            loadProgress++;
            repaint();
            scoreNum = Image.createImage("/scorenum.png");
            loadProgress++;
            repaint();
            boomImg = Image.createImage("/boom.png");
            loadProgress++;
            repaint();
            comboLine = Image.createImage("/comboline.png");
            loadProgress++;
            repaint();
            wrongImg = Image.createImage("/wrong.png");
            loadProgress++;
            repaint();
            comboImg = Image.createImage("/combo.png");
            loadProgress++;
            repaint();
            correctMark = Image.createImage("/O.png");
            loadProgress++;
            repaint();
            wrongMark = Image.createImage("/X.png");
            loadProgress++;
            repaint();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Entering from the in-game menu keeps skipIntro true, so the round's answers, lives and
        // time survive the reload; otherwise a fresh round is built for the current level.
        if (!skipIntro) {
            resetLevel();
        }
    }
    
    /**
     * 卸载游戏资源
     */
    private void unloadGameImages() {
        // The player is stopped and closed here, so every later loadGameImages creates a new one.
        stopMusic();
        releaseMusic();
        girlParts = null;
        loadProgress++;
        repaint();
        manImg = null;
        loadProgress++;
        repaint();
        manHeadImg = null;
        loadProgress++;
        repaint();
        bodyImg = null;
        loadProgress++;
        repaint();
        sceneImg = null;
        loadProgress++;
        repaint();
        targetImg = null;
        loadProgress++;
        repaint();
        headBg = null;
        loadProgress++;
        repaint();
        timelineImg = null;
        loadProgress++;
        repaint();
        goImg = null;
        loadProgress++;
        repaint();
        levelImg = null;
        loadProgress++;
        repaint();
        levelNumImg = null;
        loadProgress++;
        repaint();
        scoreLine = null;
        loadProgress++;
        repaint();
        scoreNum = null;
        loadProgress++;
        repaint();
        boomImg = null;
        loadProgress++;
        repaint();
        comboLine = null;
        loadProgress++;
        repaint();
        wrongImg = null;
        loadProgress++;
        repaint();
        comboImg = null;
        loadProgress++;
        repaint();
        correctMark = null;
        loadProgress++;
        repaint();
        wrongMark = null;
        loadProgress++;
        repaint();
    }
    
    /**
     * 重置关卡
     */
    private void resetLevel() {
        // Builds a new round for the current level: timers and cursor reset, time and question
        // count from the table below, a random answer order, all outfit pieces back and lives set
        // to 3.
        frameTimer = 0;
        flashTimer = 0;
        cursorIndex = 0;
        scrollOffset = -1;
        questionIndex = 0;
        // A time-out can end a round mid-attack, so the intro's demonstration starts from rest.
        animPhase = 0;
        boomPhase = 0;
        // Times are game ticks of at least 100 ms, so level 0 gets about 10 s and level 7 about 30
        // s; a level outside 0 to 9 keeps the previous values.
        switch (level) {
            case 0: timeLeft = 100; timeMax = 100; questionCount = 3; break;
            case 1: timeLeft = 100; timeMax = 100; questionCount = 4; break;
            case 2: timeLeft = 120; timeMax = 120; questionCount = 4; break;
            case 3: timeLeft = 150; timeMax = 150; questionCount = 5; break;
            case 4: timeLeft = 200; timeMax = 200; questionCount = 5; break;
            case 5: timeLeft = 200; timeMax = 200; questionCount = 6; break;
            case 6: timeLeft = 250; timeMax = 250; questionCount = 6; break;
            case 7: timeLeft = 300; timeMax = 300; questionCount = 7; break;
            case 8: timeLeft = 300; timeMax = 300; questionCount = 7; break;
            case 9: timeLeft = 200; timeMax = 200; questionCount = 7; break;
        }
        // Fresh arrays each round, sized to questionCount, because checkAnswer, updateGame and
        // drawAnswerMarks index them by slot up to that count.
        playerAnswers = null;
        playerAnswers = new int[questionCount];
        answers = null;
        answers = new int[questionCount];
        for (int i = 0; i < answers.length; i++) {
            // Each attacker index is in 0..questionCount-1, and repeats are allowed. The largest
            // count is 7, matching the seven sprite frames in drawAttacker.
            answers[i] = randomIndex(questionCount);
        }
        // Seven removable outfit pieces, girlParts 2 to 8. Each boom removes one.
        partCount = 7;
        lives = 3;
        awaitingInput = true;
        answerCorrect = false;
    }
    
    /**
     * 生成随机索引
     */
    private int randomIndex(int bound) {
        // nextInt can be negative, so the remainder lies in -(bound - 1) to bound - 1 and abs
        // folds it into 0 to bound - 1; e.g. -10 % 7 is -3, giving 3. bound must be positive.
        return Math.abs(random.nextInt() % bound);
    }
    
    /**
     * 绘制画面 - 主渲染方法
     */
    protected final void paint(Graphics g) {
        // Paints a fixed 128x160 area whatever the real screen size; every state below draws a
        // whole frame over the white fill.
        g.setFont(font);
        g.setClip(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 160);
        
        switch (state) {
            case 5:
                g.drawImage(menuBg, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(0xFF0000);
                // frameTimer cycles 0 to 60 on the title, so the prompt shows on two ticks out of
                // three and blinks.
                if (frameTimer % 3 != 0) {
                    drawOutlined(g, "按任意键确定", 64, 80, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0x000000);
                    drawOutlined(g, "开启无限乐趣", 64, 80, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000000);
                }
                if (unlockedLevel >= 4) {
                    g.drawImage(titleImgs[1], 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(titleImgs[0], 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
                
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0xFFFFFF);
                // Dot count follows loadProgress; after 5 steps, 5 % 4 = 1 gives four dots.
                switch (loadProgress % 4) {
                    case 0: g.drawString("读取中...", 25, 50, Graphics.TOP | Graphics.LEFT); break;
                    case 1: g.drawString("读取中....", 25, 50, Graphics.TOP | Graphics.LEFT); break;
                    case 2: g.drawString("读取中.....", 25, 50, Graphics.TOP | Graphics.LEFT); break;
                    case 3: g.drawString("读取中......", 25, 50, Graphics.TOP | Graphics.LEFT); break;
                }
                break;
                
            case 20:
                g.drawImage(sceneImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
                
            case 25:
                drawGameHud(g);
                drawTrack(g);
                // Intro stage by frameTimer: below 10 the level banner, exactly 10 the
                // demonstration of the correct order, above 10 the blinking GO.
                if (frameTimer < 10) {
                    drawCharacter(g);
                    g.drawImage(levelImg, 16, 55, Graphics.TOP | Graphics.LEFT);
                    // level is zero-based, so level 0 shows as 1.
                    drawNumber(g, level + 1, 94, 55, 0);
                } else if (frameTimer == 10) {
                    drawAttacker(g, answers[questionIndex]);
                    drawCharacter(g);
                    if (boomPhase > 0) {
                        drawBoom(g, 25, 62);
                    }
                } else {
                    drawCharacter(g);
                    // Clip to one 35-pixel frame; drawing at 47 shows the left frame and at 12 the
                    // right one, switching every two ticks.
                    g.setClip(47, 63, 35, 35);
                    if (frameTimer % 4 > 1) {
                        g.drawImage(goImg, 47, 63, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(goImg, 12, 63, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
                
            case 30:
                drawGameHud(g);
                drawTrack(g);
                // While a correct pick animates, the picked attacker and the boom are drawn;
                // otherwise only the girl.
                if (answerCorrect) {
                    drawAttacker(g, playerAnswers[questionIndex]);
                    drawCharacter(g);
                    if (boomPhase > 0) {
                        drawBoom(g, 25, 62);
                    }
                } else {
                    drawCharacter(g);
                }
                drawAnswerMarks(g);
                // A combo step sets frameTimer to 8 and updateGame counts it down, so the combo
                // image flashes on even values for under a second.
                if (frameTimer > 0 && frameTimer % 2 == 0) {
                    g.drawImage(comboImg, 40, 15, Graphics.TOP | Graphics.LEFT);
                }
                break;
                
            case 35:
                drawGameHud(g);
                drawTrack(g);
                drawCharacter(g);
                drawAnswerMarks(g);
                // Only the result text uses the large font; the next frame sets the small font
                // again at the top of paint.
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                switch (endResult) {
                    case 0:
                        drawOutlined(g, "时间到", 64, 80, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0xFF0000);
                        break;
                    case 1:
                        drawOutlined(g, "失败", 64, 80, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0xFF0000);
                        break;
                    case 2:
                        drawOutlined(g, "成功", 64, 80, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0xFF0000);
                        break;
                }
                break;
                
            case 40:
                g.drawImage(overImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
                
            case 45:
                g.drawImage(picImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
                g.fillRect(0, 140, 128, 20);
                g.setColor(0xFFFFFF);
                // The dialog follows each even level, so levels 2, 4, 6, 8 and 10 give (level - 1)
                // / 2 = 0, 1, 2, 3 and 4, one text set each, shown one line at a time in the
                // bottom strip.
                g.drawString(dialogTexts[(level - 1) / 2][textIndex], 5, 140, Graphics.TOP | Graphics.LEFT);
                break;
                
            case 50:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0xFFFF00);
                g.drawString("YOU WIN", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
                break;
                
            case 55:
                g.drawImage(picImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
                
            case 60:
                switch (subState) {
                    case 0:
                        drawMenuItem(g);
                        break;
                    case 1:
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                        // Same highlight strip as drawMenuItem: drawing it at y -18 puts rows 28
                        // to 41, the sound item's band, into the 14-pixel clip at y 10.
                        g.setClip(39, 10, 50, 14);
                        g.drawImage(menuImages[1], 64, -18, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                        g.setColor(0xFFFF00);
                        if (soundOn) {
                            g.drawString("声音　　开", 64, 80, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawString("声音　　关", 64, 80, Graphics.TOP | Graphics.HCENTER);
                        }
                        g.drawImage(confirmImg, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    case 2:
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                        g.setClip(39, 10, 50, 14);
                        // At y -46, rows 56 to 69, the scores item's band, fall into the clip.
                        g.drawImage(menuImages[1], 64, -46, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                        drawScores(g);
                        g.drawImage(backImg, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 3:
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                        g.setClip(39, 10, 50, 14);
                        // At y -32, rows 42 to 55, the help item's band, fall into the clip.
                        g.drawImage(menuImages[1], 64, -32, Graphics.TOP | Graphics.HCENTER);
                        g.setClip(0, 0, 128, 160);
                        g.setColor(0xFFFF00);
                        for (int i = 0; i < helpTexts[textIndex].length; i++) {
                            g.drawString(helpTexts[textIndex][i], 0, 25 + i * 20, Graphics.TOP | Graphics.LEFT);
                        }
                        // Page counter, e.g. 2/4 on the second help page.
                        g.drawString((textIndex + 1) + "/" + helpTexts.length, 128, 140, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawImage(confirmImg, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawImage(backImg, 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
                        break;
                    case 4:
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                        g.setColor(0xFFFFFF);
                        g.drawString("开始新游戏", 64, 40, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("读取自动存档", 64, 60, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xFFFF00);
                        // Only the selected choice, 6 for a new game and 7 for the saved one, is
                        // redrawn in yellow over the white text.
                        switch (menuIndex) {
                            case 6:
                                g.drawString("开始新游戏", 64, 40, Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 7:
                                g.drawString("读取自动存档", 64, 60, Graphics.TOP | Graphics.HCENTER);
                                break;
                        }
                        break;
                }
                break;
                
            case 70:
                // Same frame as play, frozen because run has no update for state 70, with the
                // pause label on top.
                drawGameHud(g);
                drawTrack(g);
                if (answerCorrect) {
                    drawAttacker(g, playerAnswers[questionIndex]);
                    drawCharacter(g);
                    if (boomPhase > 0) {
                        drawBoom(g, 25, 62);
                    }
                } else {
                    drawCharacter(g);
                }
                drawAnswerMarks(g);
                if (frameTimer > 0 && frameTimer % 2 == 0) {
                    g.drawImage(comboImg, 40, 15, Graphics.TOP | Graphics.LEFT);
                }
                drawOutlined(g, "游戏暂停中", 64, 80, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFF00, 0xFF0000);
                break;
                
            case 90:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                g.setColor(0xFFFFFF);
                g.drawString("系统将四次发送文", 64, 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("字短信，请连续按", 64, 30, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确定键，即可开始", 64, 45, Graphics.TOP | Graphics.HCENTER);
                g.drawString("精彩游戏，要有耐", 64, 60, Graphics.TOP | Graphics.HCENTER);
                g.drawString("心哦！", 64, 75, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }
    
    /**
     * 绘制答案标记
     */
    private void drawAnswerMarks(Graphics g) {
        // Marks blink while flashTimer is positive and even; every answered slot draws at the same
        // top-right spot, so the latest answer's mark ends up on top.
        if (flashTimer > 0 && flashTimer % 2 == 0) {
            for (int i = 0; i < questionIndex; i++) {
                if (playerAnswers[i] == answers[i]) {
                    g.drawImage(correctMark, 128, 30, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(wrongMark, 128, 30, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }
    
    /**
     * 绘制菜单项
     */
    private void drawMenuItem(Graphics g) {
        // menuImages[1] stacks 14-pixel item bands; drawing it at y = 135 - 14k shows band k in
        // the clip. Item 1 uses band 0, item 0 band 1, item 2 band 2, item 4 band 3, item 3 band 4
        // and item 5 band 5.
        g.drawImage(menuImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(39, 135, 50, 14);
        switch (menuIndex) {
            case 0:
                g.drawImage(menuImages[1], 64, 121, Graphics.TOP | Graphics.HCENTER);
                break;
            case 1:
                g.drawImage(menuImages[1], 64, 135, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                g.drawImage(menuImages[1], 64, 107, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3:
                g.drawImage(menuImages[1], 64, 79, Graphics.TOP | Graphics.HCENTER);
                break;
            case 4:
                g.drawImage(menuImages[1], 64, 93, Graphics.TOP | Graphics.HCENTER);
                break;
            case 5:
                g.drawImage(menuImages[1], 64, 65, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }
    
    /**
     * 绘制游戏HUD
     */
    private void drawGameHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(sceneImg, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(headBg, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        // Bar width scales with the time left; e.g. timeLeft 75 of timeMax 150 clips the bar to 75
        // * 128 / 150 = 64 pixels.
        g.setClip(0, 119, timeLeft * 128 / timeMax, 6);
        g.drawImage(timelineImg, 0, 119, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 160);
        g.drawImage(comboLine, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFF008F);
        // Grows 30 px per combo step; comboCount is 0 to 2 when drawn, so at most 60 px.
        g.fillRect(38, 4, comboCount * 30, 7);
        g.drawImage(wrongImg, 0, 15, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, lives, 14, 28, 1);
        g.drawImage(scoreLine, 128, 15, Graphics.TOP | Graphics.RIGHT);
        drawNumber(g, score, 117, 17, 1);
    }
    
    /**
     * 绘制轨道
     */
    private void drawTrack(Graphics g) {
        // Slot i sits at x = 9 + 28 * (i - scrollOffset); only x from 0 to 120 is drawn, which
        // allows the columns at 9, 37, 65 and 93, so at most four heads.
        for (int i = 0; i < questionCount; i++) {
            if (9 + 28 * (i - scrollOffset) >= 0 && 9 + 28 * (i - scrollOffset) <= 120) {
                g.setClip(9 + 28 * (i - scrollOffset), 130, 25, 25);
                g.drawImage(manHeadImg, 9 + 3 * i - scrollOffset * 28, 130, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 160);
        // The target marks the cursor's slot; since cursorIndex - scrollOffset stays 1 or 2, it
        // sits at x 37 or 65.
        g.drawImage(targetImg, 9 + 28 * (cursorIndex - scrollOffset), 130, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * 绘制角色
     */
    private void drawCharacter(Graphics g) {
        // animPhase 3 is the moment of the hit, when the girl is drawn 2 px further left.
        int offsetX = 5;
        if (animPhase == 3) {
            offsetX = 3;
        }
        g.drawImage(girlParts[0], offsetX, 49, Graphics.TOP | Graphics.LEFT);
        g.drawImage(bodyImg, offsetX, 50, Graphics.TOP | Graphics.LEFT);
        g.drawImage(girlParts[1], offsetX, 67, Graphics.TOP | Graphics.LEFT);
        // partCount 7 shows every piece; each boom lowers it and hides the highest remaining index
        // first, girlParts[8] at 6 down to girlParts[2] at 0.
        if (partCount > 0) {
            g.drawImage(girlParts[2], offsetX, 79, Graphics.TOP | Graphics.LEFT);
        }
        if (partCount > 1) {
            g.drawImage(girlParts[3], offsetX, 78, Graphics.TOP | Graphics.LEFT);
        }
        if (partCount > 2) {
            g.drawImage(girlParts[4], offsetX, 64, Graphics.TOP | Graphics.LEFT);
        }
        if (partCount > 3) {
            g.drawImage(girlParts[5], offsetX + 31, 110, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (partCount > 4) {
            g.drawImage(girlParts[6], offsetX, 50, Graphics.TOP | Graphics.LEFT);
        }
        if (partCount > 5) {
            g.drawImage(girlParts[7], offsetX, 47, Graphics.TOP | Graphics.LEFT);
        }
        if (partCount > 6) {
            g.drawImage(girlParts[8], offsetX, 57, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * 绘制袭击者动画
     */
    private void drawAttacker(Graphics g, int attackerIndex) {
        // animPhase 0 to 3 gives phase 0 to 3, and 4 and 5 give 1 and 0, so the attacker slides in
        // and back out along x = 73 - 16 * phase: 73, 57, 41, 25.
        int phase = animPhase;
        if (animPhase > 3) {
            phase = 5 - animPhase;
        }
        // Frames are packed left to right with widths 48, 34, 41, 30, 24, 28 and 39, so each
        // offset is the sum of the widths before it, e.g. frame 2 starts at 48 + 34 = 82; an index
        // outside 0 to 6 draws nothing.
        switch (attackerIndex) {
            case 0:
                g.setClip(73 - phase * 16, 50, 48, 62);
                g.drawImage(manImg, 73 - phase * 16, 50, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.setClip(73 - phase * 16, 50, 34, 62);
                g.drawImage(manImg, 73 - phase * 16 - 48, 50, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(73 - phase * 16, 50, 41, 62);
                g.drawImage(manImg, 73 - phase * 16 - 82, 50, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(73 - phase * 16, 50, 30, 62);
                g.drawImage(manImg, 73 - phase * 16 - 123, 50, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.setClip(73 - phase * 16, 50, 24, 62);
                g.drawImage(manImg, 73 - phase * 16 - 153, 50, Graphics.TOP | Graphics.LEFT);
                break;
            case 5:
                g.setClip(73 - phase * 16, 50, 28, 62);
                g.drawImage(manImg, 73 - phase * 16 - 177, 50, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
                g.setClip(73 - phase * 16, 50, 39, 62);
                g.drawImage(manImg, 73 - phase * 16 - 205, 50, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, 128, 160);
    }
    
    /**
     * 绘制爆炸效果
     */
    private void drawBoom(Graphics g, int x, int y) {
        // Frames of width 20, 29, 31 and 36 are packed side by side, giving offsets 0, 20, 49 and
        // 80; boomPhase 0 or 5 draws nothing.
        switch (boomPhase) {
            case 1:
                g.setClip(x, y, 20, 35);
                g.drawImage(boomImg, x, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                g.setClip(x, y, 29, 35);
                g.drawImage(boomImg, x - 20, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.setClip(x, y, 31, 35);
                g.drawImage(boomImg, x - 49, y, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.setClip(x, y, 36, 35);
                g.drawImage(boomImg, x - 80, y, Graphics.TOP | Graphics.LEFT);
                break;
        }
        g.setClip(0, 0, 128, 160);
    }
    
    /**
     * 绘制数字
     */
    private void drawNumber(Graphics g, int number, int x, int y, int type) {
        // type 0 picks the large level digits; any other type picks the small score digits.
        int width = 0;
        int height = 0;
        Image img = null;
        switch (type) {
            case 0:
                img = levelNumImg;
                width = 18;
                height = 25;
                break;
            case 1:
            default:
                img = scoreNum;
                width = 7;
                height = 10;
                break;
        }
        int digit = 0;
        // Digits are drawn right to left: digit k fills the cell at x - k * width, and the strip
        // is shifted n cells further left so digit n lands in it. 125 with the 7-pixel strip at x
        // 117 puts 5 at 117, 2 at 110 and 1 at 103; the do-while draws a single 0 for zero.
        do {
            int n = number % 10;
            number /= 10;
            g.setClip(x - digit * width, y, width, height);
            g.drawImage(img, x - digit * width - n * width, y, Graphics.TOP | Graphics.LEFT);
            digit++;
        } while (number > 0);
        g.setClip(0, 0, 128, 160);
    }
    
    /**
     * 键盘按下回调
     */
    protected final void keyPressed(int keyCode) {
        // Runs on the event thread and changes fields that run reads on the game thread; screen
        // changes that need images go through state 10, and run performs the loading itself.
        switch (state) {
            case 5: // 标题画面
                switch (keyCode) {
                    // Throughout, both the negative codes and the small positive ones are accepted
                    // for the same key: -7 or 22 for the right soft key (back, pause), -6 or 21
                    // for the left soft key, -5, 20 or 5 on the keypad for select.
                    case -7:
                    case 22: // 退出键
                        quitRequested = true;
                        break;
                    default: // 任意键进入游戏
                        // With the unlock count complete, loading drops the title images and opens
                        // the menu.
                        if (unlockedLevel >= 4) {
                            returnState = 5;
                            state = 10;
                            pendingState = 60;
                            frameTimer = 0;
                        } else {
                            // Shown before the loader starts, which may return to the title at
                            // once.
                            state = 90;
                            frameTimer = 0;
                            // The thread below calls gameLoader.load with the next step number and
                            // true, and stores unlockedLevel after every success, so a later start
                            // continues from the stored count.
                            gameLoader = new LevelLoader(midlet, "/game.png");
                            Thread loader;
                            (loader = new Thread() {
                                private final StreetGame game;
                                {
                                    this.game = StreetGame.this;
                                }
                                public final synchronized void run() {
                                    try {
                                        // A false result or any exception ends the loop through
                                        // the catch; the checks after it then pick the menu or the
                                        // title.
                                        while (game.unlockedLevel < 4 && !game.loadFlag) {
                                            if (!game.gameLoader.load(game.unlockedLevel + 1, true)) {
                                                throw new Exception();
                                            }
                                            game.unlockedLevel++;
                                            game.saveSoundSetting();
                                        }
                                    } catch (Exception e) {}
                                    if (game.loadFlag) {
                                        game.state = 5;
                                    } else if (game.unlockedLevel >= 4) {
                                        game.returnState = 5;
                                        game.state = 10;
                                        game.pendingState = 60;
                                        game.frameTimer = 0;
                                    } else {
                                        game.state = 5;
                                    }
                                }
                            }).start();
                        }
                    break;
                }
                break;
                
            case 10: // 加载中，不响应按键
                break;
                
            case 20: // 帮助界面
                switch (keyCode) {
                    case -7:
                    case 22:
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21:
                        // Any of these keys leaves the help picture: loading clears sceneImg and
                        // loads the game images for the intro.
                        returnState = 20;
                        state = 10;
                        pendingState = 25;
                        break;
                }
                break;
                
            case 25: // 开场动画
                if (frameTimer > 10) { // 显示GO后才响应确定键
                    switch (keyCode) {
                        case -5:
                        case 20:
                        case KEY_NUM5:
                        case -6:
                        case 21:
                            // frameTimer doubles as the combo-flash countdown in play, so it
                            // starts at 0.
                            frameTimer = 0;
                            state = 30;
                            break;
                    }
                }
                break;
                
            case 30: // 游戏进行中
                switch (keyCode) {
                    case -4: // 右
                    case 5:
                    case KEY_NUM6:
                        // The cursor stops at both ends, and the track scrolls when the cursor
                        // would leave the two middle columns; from cursorIndex 1 and scrollOffset
                        // -1, a right press gives 2 - (-1) = 3 > 2, so scrollOffset becomes 0.
                        if (cursorIndex < questionCount - 1) {
                            cursorIndex++;
                            if (cursorIndex - scrollOffset > 2) {
                                scrollOffset++;
                            }
                        }
                        break;
                    case -3: // 左
                    case 2:
                    case KEY_NUM4:
                        if (cursorIndex > 0) {
                            cursorIndex--;
                            if (cursorIndex - scrollOffset < 1) {
                                scrollOffset--;
                            }
                        }
                        break;
                    case -5: // 确定键
                    case 20:
                    case KEY_NUM5:
                        // Ignored while a correct pick is still animating, and once the last
                        // question is answered until the next tick ends the round.
                        if (awaitingInput && questionIndex < questionCount) {
                            checkAnswer(cursorIndex);
                        }
                        break;
                    case -6: // 左软键
                    case 21:
                        skipIntro = true; // 打开游戏内菜单，可继续当前游戏
                        // Loading releases the game images and music on the way to the menu, while
                        // level, score and round fields stay as they are.
                        returnState = 30;
                        state = 10;
                        pendingState = 60;
                        break;
                    case -7:
                    case 22:
                        // Pause: music stops and run has no update for state 70, so timeLeft is
                        // frozen until the same key resumes play.
                        stopMusic();
                        state = 70;
                        break;
                }
                break;
                
            case 35: // 本轮结束，快速跳过
                // Jumps to the end of the 30-tick result wait, so the next tick moves on.
                frameTimer = 30;
                break;
                
            case 40: // Game Over
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21:
                        // Ends the 40-tick game-over wait at once.
                        frameTimer = 40;
                        break;
                }
                break;
                
            case 45: // 对话
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21:
                        // Advances one line; past the last line of the set the dialog closes,
                        // leading to the win screen after level 10 and otherwise through loading,
                        // which drops picImg, to the next level's intro.
                        textIndex++;
                        if (textIndex >= dialogTexts[(level - 1) / 2].length) {
                            textIndex = 0;
                            frameTimer = 0;
                            if (level > 9) {
                                returnState = 45;
                                state = 10;
                                pendingState = 50;
                            } else {
                                returnState = 45;
                                state = 10;
                                pendingState = 25;
                            }
                        }
                        break;
                }
                break;
                
            case 50: // 胜利
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21:
                        // Ends the 50-tick win wait at once.
                        frameTimer = 50;
                        break;
                }
                break;
                
            case 55: // 过关图片
                switch (keyCode) {
                    case -5:
                    case 20:
                    case KEY_NUM5:
                    case -6:
                    case 21:
                        // Ends the 50-tick picture wait; run then opens the dialog, which reuses
                        // picImg without a loading pass.
                        frameTimer = 50;
                        break;
                }
                break;
                
            case 60: // 主菜单
                switch (subState) {
                    case 0: // 主菜单项
                        switch (keyCode) {
                            case -3: // 上
                            case 2:
                            case -1:
                            case 1:
                            case KEY_NUM4:
                            case KEY_NUM2:
                                // Wraps within 0 to 5 when a game can be continued, otherwise
                                // within 1 to 5 so the continue item cannot be reached.
                                menuIndex--;
                                if (skipIntro) {
                                    if (menuIndex < 0) {
                                        menuIndex = 5;
                                    }
                                } else if (menuIndex < 1) {
                                    menuIndex = 5;
                                }
                                break;
                            case -4: // 下
                            case 5:
                            case -2:
                            case 6:
                            case KEY_NUM8:
                            case KEY_NUM6:
                                menuIndex++;
                                if (skipIntro) {
                                    if (menuIndex > 5) {
                                        menuIndex = 0;
                                    }
                                } else if (menuIndex > 5) {
                                    menuIndex = 1;
                                }
                                break;
                            case -5: // 确定键
                            case 20:
                            case KEY_NUM5:
                            case -6: // 左软键
                            case 21:
                                switch (menuIndex) {
                                    case 0: // 继续游戏
                                        // skipIntro is still true here, so loadGameImages skips
                                        // resetLevel and play resumes the interrupted round.
                                        returnState = 60;
                                        state = 10;
                                        pendingState = 30;
                                        break;
                                    case 1: // 开始游戏
                                        // A saved game exists, so the player chooses between
                                        // starting over and loading it.
                                        if (hasRecordStore("street")) {
                                            subState = 4;
                                            menuIndex = 6;
                                        } else {
                                            // A new game starts at level 0 with zero score and
                                            // combo and shows the help picture first.
                                            skipIntro = false;
                                            level = 0;
                                            score = 0;
                                            comboCount = 0;
                                            returnState = 60;
                                            state = 10;
                                            pendingState = 20;
                                        }
                                        break;
                                    case 2: // 声音设置
                                        subState = 1;
                                        break;
                                    case 3: // 排行榜
                                        subState = 2;
                                        break;
                                    case 4: // 帮助说明
                                        subState = 3;
                                        break;
                                    case 5: // 退出
                                        quitRequested = true;
                                        break;
                                }
                                break;
                        }
                        break;
                        
                    case 1: // 声音设置
                        switch (keyCode) {
                            case -6: // 确定返回
                            case -5:
                            case 20:
                            case 21:
                            case KEY_NUM5:
                                subState = 0;
                                break;
                            case -4: // 方向键切换
                            case -3:
                            case -2:
                            case -1:
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                            case KEY_NUM2:
                            case KEY_NUM4:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                // Any direction flips the setting; it takes effect the next time
                                // startMusic is called.
                                soundOn = !soundOn;
                                break;
                        }
                        break;
                        
                    case 2: // 排行榜
                        switch (keyCode) {
                            case -7:
                            case 22:
                                subState = 0;
                                break;
                        }
                        break;
                        
                    case 3: // 帮助说明
                        switch (keyCode) {
                            case -7:
                            case -6:
                            case 21:
                            case 22:
                                subState = 0;
                                textIndex = 0;
                                break;
                            case -4: // 下
                            case 5:
                            case -2:
                            case 6:
                            case KEY_NUM6:
                            case KEY_NUM8:
                                textIndex++;
                                if (textIndex > helpTexts.length - 1) {
                                    textIndex = 0;
                                }
                                break;
                            case -3: // 上
                            case 2:
                            case -1:
                            case 1:
                            case KEY_NUM4:
                            case KEY_NUM2:
                                textIndex--;
                                if (textIndex < 0) {
                                    textIndex = helpTexts.length - 1;
                                }
                                break;
                        }
                        break;
                        
                    case 4: // 开始新游戏时的选择
                        switch (keyCode) {
                            case -7: // 返回
                            case 22:
                                subState = 0;
                                // Back to the main list with the start item selected.
                                menuIndex = 1;
                                break;
                            case -1: // 上
                            case 1:
                            case KEY_NUM2:
                                menuIndex--;
                                if (menuIndex < 6) {
                                    menuIndex = 7;
                                }
                                break;
                            case -2: // 下
                            case 6:
                            case KEY_NUM8:
                                menuIndex++;
                                if (menuIndex > 7) {
                                    menuIndex = 6;
                                }
                                break;
                            case -5: // 确定
                            case 20:
                            case KEY_NUM5:
                            case -6:
                            case 21:
                                switch (menuIndex) {
                                    case 6: // 开始新游戏
                                        skipIntro = false;
                                        level = 0;
                                        score = 0;
                                        comboCount = 0;
                                        returnState = 60;
                                        state = 10;
                                        pendingState = 20;
                                        break;
                                    case 7: // 读取存档
                                        skipIntro = false;
                                        // Restores the saved level, score and combo, then loading
                                        // goes straight to that level's intro, skipping help;
                                        // loadGameImages builds a fresh round because skipIntro is
                                        // false.
                                        loadRecord();
                                        returnState = 60;
                                        state = 10;
                                        pendingState = 25;
                                        break;
                                }
                                break;
                        }
                        break;
                }
                break;
                
            case 70: // 游戏暂停
                switch (keyCode) {
                    case -7:
                    case 22:
                        // Resume: the music restarts only if sound is on and the player is
                        // prefetched.
                        startMusic();
                        state = 30;
                        break;
                }
                break;
                
            case 90: // 短信提示
                switch (keyCode) {
                    case -7: // 返回
                    case 22:
                        // Back to the title screen.
                        state = 5;
                        break;
                }
                break;
        }
    }
    
    /**
     * 键盘释放回调
     */
    protected final void keyReleased(int keyCode) {
    }
    
    /**
     * 检查答案
     */
    private void checkAnswer(int answer) {
        // Records the pick for the current slot; a correct pick waits for updateGame's attack
        // animation before questionIndex advances, while a wrong one advances at once.
        playerAnswers[questionIndex] = answer;
        awaitingInput = false;
        if (playerAnswers[questionIndex] == answers[questionIndex]) {
            answerCorrect = true;
            // 20 points per correct pick, plus 50 and a combo step when the previous slot was also
            // correct; three correct in a row from slot 0 give 20 + 70 + 70 = 160 and comboCount
            // 2.
            score += 20;
            if (questionIndex > 0 && playerAnswers[questionIndex - 1] == answers[questionIndex - 1]) {
                comboCount++;
                score += 50;
                frameTimer = 8;
                // The third combo step becomes an extra life and the bar empties.
                if (comboCount == 3) {
                    comboCount = 0;
                    lives++;
                }
            }
        } else {
            questionIndex++;
            flashTimer = 12;
            answerCorrect = false;
            // A wrong pick leaves input open; the round's outcome is decided only after every slot
            // is filled.
            awaitingInput = true;
        }
    }
    
    /**
     * 更新游戏逻辑
     */
    private void updateGame() {
        // A correct attack takes ten ticks: three moving in, four boom frames, one tick that ends
        // the boom and removes a piece, one moving back, and one that advances the slot and
        // reopens input.
        if (answerCorrect) {
            if (animPhase < 3) {
                animPhase++;
            } else if (animPhase == 3) {
                boomPhase++;
                if (boomPhase > 4) {
                    partCount--;
                    boomPhase = 0;
                    animPhase++;
                }
            } else if (animPhase < 5) {
                animPhase++;
            } else {
                animPhase = 0;
                questionIndex++;
                flashTimer = 12;
                answerCorrect = false;
                awaitingInput = true;
            }
        } else if (questionIndex >= questionCount) {
            boolean allCorrect = true;
            for (int i = 0; i < questionCount; i++) {
                if (playerAnswers[i] != answers[i]) {
                    allCorrect = false;
                    break;
                }
            }
            if (allCorrect) {
                endResult = 2;
                frameTimer = 0;
                state = 35;
            } else {
                lives--;
                endResult = 1;
                frameTimer = 0;
                state = 35;
            }
            return;
        }
        // The timers also run during the attack animation, so the animation uses up round time.
        if (frameTimer > 0) {
            frameTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        // The round times out when timeLeft drops below 0, so a start value of 100 lasts 101
        // ticks.
        timeLeft--;
        if (timeLeft < 0) {
            endResult = 0;
            frameTimer = 0;
            state = 35;
        }
    }
    
    /**
     * 更新关卡开场演示
     */
    private void updateIntro() {
        // Shows the banner for 10 ticks, then plays each attacker of answers in order with the
        // same ten-tick attack as updateGame, then switches to GO.
        if (frameTimer < 10) {
            frameTimer++;
            return;
        } else if (frameTimer == 10) { // 按正确顺序演示一遍袭击
            if (animPhase < 3) {
                animPhase++;
            } else if (animPhase == 3) {
                boomPhase++;
                if (boomPhase > 4) {
                    partCount--;
                    boomPhase = 0;
                    animPhase++;
                }
            } else if (animPhase < 5) {
                animPhase++;
            } else {
                animPhase = 0;
                questionIndex++;
                // After the last demonstrated attacker the outfit is restored and frameTimer
                // becomes 11, the GO stage in which keyPressed accepts the start key.
                if (questionIndex >= answers.length) {
                    questionIndex = 0;
                    frameTimer++;
                    partCount = 7;
                    return;
                }
            }
        } else { // 显示GO，等待按键
            frameTimer++;
            // The GO stage cycles frameTimer 11 to 51 until a confirm key starts play.
            if (frameTimer > 51) {
                frameTimer = 11;
            }
        }
    }
    
    /**
     * 游戏主循环
     */
    public final void run() {
        // Each tick runs one update for the current state, repaints, then sleeps for the rest of
        // 100 ms; the loop ends only when quitRequested is set, and quit then destroys the MIDlet.
        while (!quitRequested) {
            long startTime = System.currentTimeMillis();
            // 状态机更新
            switch (state) {
                case 5: // 标题画面
                    // Blink cycle 0 to 60 for the title prompt.
                    if (frameTimer < 60) {
                        frameTimer++;
                    } else {
                        frameTimer = 0;
                    }
                    break;
                case 10: // 加载中
                    // Dropping comes before loading, so the old and new image sets are not held at
                    // the same time.
                    switch (returnState) { // 根据返回状态卸载资源
                        case 5:
                            unloadTitleImages();
                            break;
                        case 20:
                            // The help picture was loaded into sceneImg, so that field alone is
                            // cleared.
                            sceneImg = null;
                            break;
                        case 30:
                            unloadGameImages();
                            break;
                        case 35:
                            unloadGameImages();
                            break;
                        case 40:
                            overImg = null;
                            loadProgress++;
                            repaint();
                            break;
                        case 45:
                            picImg = null;
                            loadProgress++;
                            repaint();
                            break;
                        case 60:
                            unloadMenuImages();
                            break;
                        case 80:
                            // Puts this canvas back on the display before the form parts are
                            // dropped.
                            midlet.display.setCurrent(this);
                            nameForm = null;
                            nameField = null;
                            okCommand = null;
                            backCommand = null;
                            break;
                    }
                    switch (pendingState) { // 根据待进入状态加载资源
                        case 20:
                            try {
                                // The help picture uses sceneImg, which loadGameImages later
                                // replaces with the street scene.
                                sceneImg = Image.createImage("/help.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            state = 20;
                            break;
                        case 25:
                            // Images load first, so startMusic finds the player that
                            // loadGameImages just prefetched.
                            loadGameImages();
                            startMusic();
                            state = 25;
                            break;
                        case 30:
                            loadGameImages();
                            startMusic();
                            state = 30;
                            break;
                        case 35:
                            state = 35;
                            break;
                        case 40:
                            try {
                                overImg = Image.createImage("/over.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            state = 40;
                            break;
                        case 50:
                            state = 50;
                            break;
                        case 55:
                            // Pictures alternate by level pair: level 2 gives 2 / 2 % 2 = 1 and
                            // pic2.png, level 4 gives 0 and pic1.png.
                            int picIndex = level / 2 % 2;
                            try {
                                picImg = Image.createImage("/pic" + (picIndex + 1) + ".png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            state = 55;
                            break;
                        case 60:
                            loadMenuImages();
                            state = 60;
                            subState = 0;
                            // The continue item is preselected only when the menu was opened from
                            // a running game.
                            if (skipIntro) {
                                menuIndex = 0;
                            } else {
                                menuIndex = 1;
                            }
                            break;
                        case 80:
                            nameForm = new Form("请输入姓名");
                            // Default "AAAA", at most 4 characters, no input limit.
                            nameField = new TextField("请输入姓名", "AAAA", 4, TextField.ANY);
                            okCommand = new Command("确定", Command.OK, 1);
                            backCommand = new Command("返回", Command.CANCEL, 1);
                            nameForm.append(nameField);
                            nameForm.addCommand(okCommand);
                            nameForm.addCommand(backCommand);
                            nameForm.setCommandListener(this);
                            state = 80;
                            midlet.display.setCurrent(nameForm);
                            break;
                    }
                    // One loading pass finishes within a single tick; the dots start over on the
                    // next one.
                    loadProgress = 0;
                    break;
                case 25: // 过场动画
                    updateIntro();
                    break;
                case 30: // 游戏进行中
                    updateGame();
                    break;
                case 35: // 本轮结束
                    if (frameTimer < 30) {
                        frameTimer++;
                    } else {
                        switch (endResult) {
                            case 0: // 时间到
                                // A time-out replays the same level from its intro; resetLevel
                                // also sets lives back to 3.
                                resetLevel();
                                state = 25;
                                break;
                            case 1: // 失败
                                // updateGame has already lowered lives, and resetLevel would set
                                // it back to 3, so the value is carried across the reset.
                                int savedLives = lives;
                                resetLevel();
                                lives = savedLives;
                                if (lives <= 0) {
                                    frameTimer = 0;
                                    returnState = 30;
                                    state = 10;
                                    pendingState = 40;
                                } else {
                                    state = 25;
                                }
                                break;
                            case 2: // 成功，通过本关
                                skipIntro = false;
                                // Progress is saved after every cleared level.
                                level++;
                                saveRecord();
                                // When the new level is even, level / 2 names a new image set, so
                                // the game images are dropped and the picture and dialog come
                                // before the next intro; after an odd level the loaded set still
                                // fits and the next round starts at once.
                                if (level % 2 == 0) { // 每2关通关动画
                                    returnState = 30;
                                    state = 10;
                                    pendingState = 55;
                                } else {
                                    resetLevel();
                                    state = 25;
                                }
                                break;
                        }
                    }
                    break;
                case 40: // Game Over
                    frameTimer++;
                    if (frameTimer >= 40) {
                        // Past the first level, name entry for the high scores comes first;
                        // otherwise play returns to the menu with a fresh start.
                        if (level > 0) {
                            returnState = 40;
                            state = 10;
                            pendingState = 80;
                        } else {
                            skipIntro = false;
                            returnState = 40;
                            state = 10;
                            pendingState = 60;
                        }
                    }
                    break;
                case 50: // 胜利
                    frameTimer++;
                    // The win screen also leads to name entry after 50 ticks.
                    if (frameTimer >= 50) {
                        frameTimer = 0;
                        returnState = 50;
                        state = 10;
                        pendingState = 80;
                    }
                    break;
                case 55: // 过关图片
                    frameTimer++;
                    if (frameTimer >= 50) {
                        frameTimer = 0;
                        state = 45;
                    }
                    break;
            }
            // 重绘画面
            repaint();
            // 限制循环速度（约10fps）
            long elapsed = System.currentTimeMillis() - startTime;
            // Sleeps for the rest of 100 ms, so each tick lasts at least that long and every tick
            // count above is at least that many tenths of a second.
            if (elapsed < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        quit();
    }
    
    /**
     * 保存游戏记录
     */
    private void saveRecord() {
        try {
            // Opens or creates "street" and writes level, score and comboCount as three ints, 12
            // bytes, into record 1; loadRecord reads them back in this order.
            recordStore = RecordStore.openRecordStore("street", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The level after the last one is stored as 9.
            if (level > 9) {
                dos.writeInt(9);
            } else {
                dos.writeInt(level);
            }
            dos.writeInt(score);
            dos.writeInt(comboCount);
            byte[] data = baos.toByteArray();
            // The first save adds record 1; later saves overwrite it.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            dos.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached whether or not the save worked; a failure is only printed.
        recordStore = null;
    }
    
    /**
     * 加载游戏记录
     */
    private void loadRecord() {
        try {
            // Opened without creating it, so a missing store throws and leaves level, score and
            // comboCount as they were; the menu calls this only after hasRecordStore found the
            // store.
            recordStore = RecordStore.openRecordStore("street", false);
            if (recordStore.getNumRecords() == 0) {
                level = 0;
                score = 0;
                comboCount = 0;
            } else {
                byte[] data = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                level = dis.readInt();
                score = dis.readInt();
                comboCount = dis.readInt();
                dis.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recordStore = null;
    }
    
    /**
     * 检查记录存储是否存在
     */
    private static boolean hasRecordStore(String storeName) {
        // listRecordStores returns null when the MIDlet suite has no record stores.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        // Searches from the end; a name must match exactly.
        for (int i = stores.length; --i >= 0; ) {
            if (stores[i].equals(storeName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 绘制排行榜
     */
    private void drawScores(Graphics g) {
        g.setColor(0xffffff);
        // Five rows 20 px apart from y 30 show rank, name and score, reading entries 0 to 4 of
        // HighScores.
        for (int i = 0; i < 5; i++) {
            g.drawString((i + 1) + "", 0, 30 + i * 20, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores.names[i], 20, 30 + i * 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + scores.scores[i], 80, 30 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * 命令回调
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == okCommand) { // 输入完姓名后点确定键，保存排行并进入主菜单
            // A blank or whitespace-only name leaves the form up with both commands.
            String name = nameField.getString();
            if (name.trim().length() <= 0) {
                return;
            }
            nameForm.removeCommand(okCommand);
            nameForm.removeCommand(backCommand);
            nameForm.append("请稍候!");
            // The score is added to a new HighScores and saved; the loading pass then returns to
            // this canvas and the menu.
            HighScores rankings = new HighScores();
            rankings.add(name, score);
            rankings.save();
            rankings.sort();
            skipIntro = false;
            returnState = 80;
            state = 10;
            pendingState = 60;
        } else if (cmd == backCommand) { // 输入完姓名后点返回键，直接进入主菜单
            // Back leaves the score unsaved and returns to the menu.
            skipIntro = false;
            returnState = 80;
            state = 10;
            pendingState = 60;
        }
    }
    
    /**
     * 播放音乐
     */
    private void startMusic() {
        // Starts only a ready, stopped player.
        if (soundOn && player != null && player.getState() == Player.PREFETCHED) {
            try {
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 停止音乐
     */
    private void stopMusic() {
        // Only a playing player is stopped; stopping returns it to PREFETCHED, the state
        // startMusic requires.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                // Rewinding makes the next start begin from the top.
                player.stop();
                player.setMediaTime(0L);
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 加载音乐
     */
    private void loadMusic() {
        // Realizing and prefetching now lets the later start be quick, and loop count -1 repeats
        // the MIDI without end; if any step fails, the error is printed and startMusic's state
        // check skips the player.
        InputStream resource = getClass().getResourceAsStream("/bg.mid");
        try {
            player = Manager.createPlayer(resource, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 释放音乐
     */
    private void releaseMusic() {
        // close frees the player's resources; null tells startMusic and stopMusic there is no
        // player.
        if (player == null) return;
        player.close();
        player = null;
    }
    
    /**
     * 从 "sms" 记录读取进度值
     */
    private synchronized void loadSoundSetting() {
        // Reads the first byte of the "sms" store into unlockedLevel; with no record it keeps its
        // default of 0.
        byte[] data;
        if ((data = accessRecord(true, null, "sms")) != null) {
            unlockedLevel = data[0];
        }
    }
    
    /**
     * 把进度值写入 "sms" 记录
     */
    public final synchronized void saveSoundSetting() {
        // Stores unlockedLevel as a one-byte record; the loader thread calls this after each
        // unlock step.
        accessRecord(false, new byte[]{unlockedLevel}, "sms");
    }
    
    /**
     * 访问记录存储 - 读取/写入数据
     */
    private static byte[] accessRecord(boolean mode, byte[] data, String recordName) {
        // mode true reads record 1 and returns it; false writes data and returns null. Errors are
        // swallowed, so a failed read also returns null.
        byte[] sourceData = null;
        // A write with no data does nothing.
        if (data == null && !mode) {
            return null;
        }
        if (!mode) {
            try {
                // A write deletes the whole store first, so the store recreated below holds data
                // as its only record.
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e) {
            }
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
            // An empty store gets data added as record 1 on a write, and a read returns null.
            if (recordStore.getNumRecords() == 0) {
                if (!mode) {
                    recordStore.addRecord(data, 0, data.length);
                }
            } else {
                if (mode) {
                    sourceData = recordStore.getRecord(1);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e2) {
        }
        return sourceData;
    }
}
