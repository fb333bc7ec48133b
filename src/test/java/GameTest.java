/*
 * Drives the real StreetMid in the headless phone through PhoneTest's key and wait helpers, and
 * reads the game's private fields by reflection. Each test starts a fresh MIDlet. Most tests store
 * the "sms" step count 4 first so the title leads to the menu, and a "street" save puts a test
 * straight into a later level. The state numbers follow the game: 5 is the title, 20 the help
 * picture, 25 the level intro, 30 play, 35 the round result, 40 game over, 60 the menu, 70 pause
 * and 80 name entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game behind the purchase check, played by keys in the started MIDlet.
 */
public class GameTest extends PhoneTest {
    @Test
    public void startShowsTheBlinkingTitle() throws Exception {
        // No stores are given, so the game starts locked.
        start(new String[0], new byte[0][]);
        await(5, 5);
        int first = getInt("frameTimer");
        Thread.sleep(300);
        // A frameTimer that changes within 300 ms shows that the game thread is ticking on the
        // title.
        assertTrue(getInt("frameTimer") != first);
    }

    @Test
    public void unlockedTitleOpensTheMenuOnAnyKey() throws Exception {
        startUnlocked();
        await(5, 5);
        // 50 is MIDP's KEY_NUM2, a key that is neither fire nor a soft key.
        press(50);
        await(60, 5);
    }

    @Test
    public void rightSoftKeyOnTitleAndExitItemEndTheMidlet() throws Exception {
        startUnlocked();
        await(5, 5);
        awaitEnd(RIGHT_SOFT);

        // A second phone is started in the same test, because the first MIDlet has ended.
        startUnlocked();
        openMenu();
        // With no save, UP from item 1 wraps to item 5, the exit item.
        press(UP);
        assertEquals(5, game.menuIndex);
        awaitEnd(FIRE);
    }

    /** Presses the key that ends the MIDlet, with no wait on its display, which the end takes away. */
    private void awaitEnd(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // Polls for up to 250 × 20 ms, about 5 s, until the emulator no longer holds this MIDlet.
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void menuWrapsOverItsFiveItemsWithoutContinue() throws Exception {
        startUnlocked();
        openMenu();
        // Without a game in progress, the menu starts at item 1 and item 0, Continue, is skipped
        // both ways.
        assertEquals(1, game.menuIndex);
        press(UP);
        assertEquals(5, game.menuIndex);
        press(DOWN);
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void newGameShowsHelpThenIntroThenPlayWithLoopingMusic() throws Exception {
        newGame();
        await(25, 5);
        Player player = (Player) get(game, "player");
        assertEquals(Player.STARTED, player.getState());
        // The demonstration takes outfit pieces off and puts them back before GO.
        while (getInt("frameTimer") <= 10) {
            Thread.sleep(20);
        }
        // Once frameTimer passes 10, the demonstration is over and all seven pieces are back.
        assertEquals(7, getInt("partCount"));
        press(FIRE);
        await(30, 5);
        // Level 0 is the first level.
        assertEquals(0, getInt("level"));
        assertEquals(Player.STARTED, player.getState());
    }

    @Test
    public void rightPicksScoreComboAndClearTheLevelWithAnAutosave() throws Exception {
        newGame();
        play();
        clearRound();
        await(35, 5);
        // endResult 2 is a cleared round; in the other tests 1 is a round lost by a wrong pick and
        // 0 a round that timed out.
        assertEquals(2, getInt("endResult"));
        // Three right: 3 * 20, and two combos of 50.
        assertEquals(160, getInt("score"));
        assertEquals(2, getInt("comboCount"));
        // partCount goes from 7 at the intro to 4 after three right picks.
        assertEquals(4, getInt("partCount"));
        await(25, 5);
        assertEquals(1, getInt("level"));
        // The autosave has the same three-int layout that save() builds: level 1, score 160, combo
        // 2.
        assertArrayEquals(save(1, 160, 2), record("street"));
    }

    @Test
    public void cursorScrollsAndAWrongPickCostsALife() throws Exception {
        newGame();
        play();
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, getInt("cursorIndex"));
        assertEquals(0, getInt("scrollOffset"));
        press(LEFT);
        press(LEFT);
        // Two steps left from slot 2 scroll the row one step, to offset -1.
        assertEquals(-1, getInt("scrollOffset"));
        int[] answers = (int[]) get(game, "answers");
        // (answer + 1) % 3 is always another of the three slots, so an answer of 2 gives slot 0.
        pick((answers[0] + 1) % 3);
        assertEquals(1, getInt("questionIndex"));
        assertTrue(getInt("flashTimer") > 0);
        pick(answers[1]);
        // A second fire right after a wrong last pick comes before the tick that ends the round.
        set(game, "cursorIndex", new Integer((answers[2] + 1) % 3));
        game.keyPressed(FIRE);
        game.keyPressed(FIRE);
        await(35, 5);
        // The round is lost, the same level follows, and lives reads 2.
        assertEquals(1, getInt("endResult"));
        await(25, 5);
        assertEquals(0, getInt("level"));
        assertEquals(2, getInt("lives"));
    }

    @Test
    public void timeOutRepeatsTheLevel() throws Exception {
        newGame();
        play();
        // No pick is made, so the round runs until its timer ends it; the 15 s allows for that.
        await(35, 15);
        assertEquals(0, getInt("endResult"));
        await(25, 5);
        assertEquals(0, getInt("level"));
    }

    @Test
    public void everySecondClearedLevelShowsAPictureAndTheDialog() throws Exception {
        // A save at level 1, so the cleared level makes level 2, which brings the picture (state
        // 55) and then the dialog (state 45).
        start(new String[] {"sms", "street"}, new byte[][] {{4}, save(1, 0, 0)});
        continueSave();
        play();
        clearRound();
        await(55, 10);
        assertTrue(get(game, "picImg") != null);
        press(FIRE);
        await(45, 5);
        press(FIRE);
        press(FIRE);
        await(25, 5);
        assertEquals(2, getInt("level"));
    }

    @Test
    public void clearingTheTenthLevelWinsAndAsksForAName() throws Exception {
        // Level index 9 is the tenth level, and clearing it leads through the win screens to the
        // name form (state 80).
        start(new String[] {"sms", "street"}, new byte[][] {{4}, save(9, 0, 0)});
        continueSave();
        play();
        clearRound();
        await(55, 10);
        press(FIRE);
        await(45, 5);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        await(50, 5);
        press(FIRE);
        awaitNameForm();
    }

    @Test
    public void noLivesLeftIsGameOverAndWithNoClearedLevelTheMenu() throws Exception {
        newGame();
        for (int round = 0; round < 3; round++) {
            failRound();
        }
        // Three failed rounds use up all the lives and reach game over (40). With level 0 never
        // cleared, FIRE goes to the menu and not to the name form.
        await(40, 5);
        assertTrue(get(game, "overImg") != null);
        press(FIRE);
        await(60, 5);
    }

    @Test
    public void continueRestoresTheAutosaveAndThreeCombosGiveALife() throws Exception {
        start(new String[] {"sms", "street"}, new byte[][] {{4}, save(1, 300, 2)});
        continueSave();
        assertEquals(1, getInt("level"));
        assertEquals(300, getInt("score"));
        assertEquals(2, getInt("comboCount"));
        play();
        int[] answers = (int[]) get(game, "answers");
        pick(answers[0]);
        pick(answers[1]);
        // 390 = 300 + 20 + 20 + 50. The one combo brings the count to three, which resets it to 0
        // and adds a life, making 4.
        assertEquals(390, getInt("score"));
        assertEquals(0, getInt("comboCount"));
        assertEquals(4, getInt("lives"));
    }

    @Test
    public void pauseStopsTheMusicAndHidingTheScreenPausesToo() throws Exception {
        newGame();
        play();
        Player player = (Player) get(game, "player");
        press(RIGHT_SOFT);
        await(70, 5);
        // Pausing (state 70) stops the player back to PREFETCHED, and a second RIGHT_SOFT resumes
        // play and music.
        assertEquals(Player.PREFETCHED, player.getState());
        press(RIGHT_SOFT);
        await(30, 5);
        assertEquals(Player.STARTED, player.getState());
        // Showing another screen hides the canvas, and that pauses the game as the soft key does.
        midlet.display.setCurrent(new Form("other"));
        await(70, 5);
        assertEquals(Player.PREFETCHED, player.getState());
    }

    @Test
    public void inGameMenuOffersContinueAndResumesTheSameRound() throws Exception {
        newGame();
        play();
        int[] answers = (int[]) get(game, "answers");
        pick(answers[0]);
        press(LEFT_SOFT);
        await(60, 5);
        // The in-game menu starts on item 0, Continue, and UP then DOWN comes back to it.
        assertEquals(0, game.menuIndex);
        press(UP);
        press(DOWN);
        assertEquals(0, game.menuIndex);
        press(FIRE);
        await(30, 5);
        assertEquals(1, getInt("questionIndex"));
        assertEquals(20, getInt("score"));
        // The kept score and answer show that Continue resumes the round instead of starting it
        // again.
        assertEquals(answers[1], ((int[]) get(game, "answers"))[1]);
    }

    @Test
    public void soundOffPlaysNoMusic() throws Exception {
        startUnlocked();
        openMenu();
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        // Going DOWN from item 1 and pressing FIRE reaches the setting, and RIGHT turns soundOn
        // off.
        assertEquals(Boolean.FALSE, get(game, "soundOn"));
        paint();
        press(FIRE);
        press(UP);
        press(FIRE);
        await(20, 5);
        press(FIRE);
        await(25, 5);
        // With sound off, the player is not started at the level intro.
        assertTrue(((Player) get(game, "player")).getState() != Player.STARTED);
    }

    @Test
    public void helpTurnsFourPagesAndBackLeaves() throws Exception {
        startUnlocked();
        openMenu();
        // Two UPs from item 1 go through item 5 to item 4, the help screen (subState 3).
        press(UP);
        press(UP);
        press(FIRE);
        assertEquals(3, getInt("subState"));
        // The four help pages wrap: UP from page 0 goes to page 3, and DOWN goes back to 0.
        press(UP);
        assertEquals(3, getInt("textIndex"));
        press(DOWN);
        assertEquals(0, getInt("textIndex"));
        press(RIGHT_SOFT);
        assertEquals(0, getInt("subState"));
    }
}
