/*
 * On the first startApp, takes the display, creates the StreetGame canvas, makes it current and
 * starts its thread. destroyApp sets the game's loadFlag and then tells the platform that the
 * MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 应用程序主类
 * The MIDlet that the phone starts; it shows the game canvas and runs its thread.
 */
public final class StreetMid extends MIDlet {
    // 显示对象
    Display display;
    // 游戏画面
    StreetGame game;
    
    /**
     * 启动回调
     */
    protected final void startApp() {
        // startApp runs again after a pause, so the game is made only once.
        if (game == null) {
            display = Display.getDisplay(this);
            game = new StreetGame(this);
            display.setCurrent(game);
            game.startThread();
        }
    }
    
    /**
     * 暂停回调
     */
    protected final void pauseApp() {
        // The canvas pauses itself in hideNotify.
    }
    
    /**
     * 退出回调
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Stops the SMS loader thread before the MIDlet ends.
        game.loadFlag = true;
        // This runs whatever unconditional is, so destroyApp always ends the MIDlet.
        notifyDestroyed();
    }
}
