/*
 * Builds a fresh MicroEmulator headless phone in this process for each test, with in-memory record
 * stores, fills the named stores, then starts StreetMid and keeps the MIDlet and its game. Tests
 * alternate press, which sends a key and waits until the display's serial queue has passed it,
 * with await, which polls game.state and then paints the screen. get and set reach private fields
 * by reflection, and stop sets quitRequested after each test so the game thread ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts StreetMid in MicroEmulator's headless phone, in this process, and plays it by keys.
 */
public abstract class PhoneTest {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    StreetMid midlet;
    StreetGame game;

    /** Starts the phone with an empty record store; stores given before the start go into it. */
    void start(String[] storeNames, byte[][] records) throws Exception {
        Headless headless = new Headless();
        // The Headless front end keeps its Common emulator in a private field, so the field is
        // taken by reflection.
        Common emulator = (Common) get(headless, "emulator");
        ArrayList params = new ArrayList();
        // --rms memory keeps the record stores in memory, so each start begins empty.
        // StreetGame.jad supplies the app properties, such as SMS-Address and SMS-Text.
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "StreetGame.jad", "StreetMid"};
        for (int i = 0; i < args.length; i++) {
            params.add(args[i]);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        for (int i = 0; i < storeNames.length; i++) {
            // The stores are filled after initParams and before initMIDlet, so the game already
            // finds them when it first starts. Each new store's first record gets id 1, the id the
            // game and record() read.
            RecordStore store = RecordStore.openRecordStore(storeNames[i], true);
            store.addRecord(records[i], 0, records[i].length);
            store.closeRecordStore();
        }
        emulator.initMIDlet(true);
        midlet = (StreetMid) MIDletBridge.getCurrentMIDlet();
        // midlet.game is read straight after the start, so the tests rely on startApp having run
        // by then.
        game = midlet.game;
    }

    /** Starts behind the purchase check: the four SMS steps are stored first. */
    void startUnlocked() throws Exception {
        start(new String[] {"sms"}, new byte[][] {{4}});
    }

    /** A "street" save as the game writes it: level, score, combo. */
    static byte[] save(int level, int score, int combo) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(score);
        out.writeInt(combo);
        return bytes.toByteArray();
    }

    /** Record 1 of a record store, as the game wrote it. */
    static byte[] record(String storeName) throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @After
    public void stop() throws Exception {
        if (game != null) {
            set(game, "quitRequested", Boolean.TRUE);
            // The 300 ms gives the game thread time to end before the next test starts another
            // phone.
            Thread.sleep(300);
        }
    }

    /** Presses a key through the phone's display and waits until the game has handled it. */
    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // A one-element array lets the anonymous Runnable set a flag that this method can wait on.
        final boolean[] done = {false};
        // callSerially runs after the key event already queued, so once the Runnable has run, the
        // game has handled the key.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                // The 2 s timeout only guards against a missed notify; the loop keeps waiting
                // until the Runnable has run.
                done.wait(2000);
            }
        }
    }

    /** Waits for a state, then paints it, so a drawing fault fails the test. */
    void await(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (game.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + game.state + ", waited for " + state);
            }
            Thread.sleep(20);
        }
        paint();
    }

    /** Paints the game's screen as the phone would; a drawing fault fails the test. */
    void paint() {
        // Draws to an offscreen 128 × 160 image, so an exception in paint fails the test.
        game.paint(Image.createImage(128, 160).getGraphics());
    }

    /** Waits for the name entry form, which the game thread puts on the display after state 80. */
    Form awaitNameForm() throws Exception {
        await(80, 5);
        // The form appears a little after state 80, so this polls up to 100 × 20 ms.
        for (int i = 0; i < 100 && !(midlet.display.getCurrent() instanceof Form); i++) {
            Thread.sleep(20);
        }
        return (Form) midlet.display.getCurrent();
    }

    /** From the title of an unlocked game to the main menu. */
    void openMenu() throws Exception {
        await(5, 5);
        press(FIRE);
        await(60, 5);
    }

    /** Unlocked, the menu's Start with no save, then the help picture, to the level intro. */
    void newGame() throws Exception {
        startUnlocked();
        openMenu();
        press(FIRE);
        // Start leads to the help picture (state 20), and FIRE leaves it for the level intro.
        await(20, 5);
        press(FIRE);
    }

    /** From the title to the saved game's level intro. */
    void continueSave() throws Exception {
        openMenu();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        await(25, 5);
    }

    /** Plays a round with every pick wrong and skips its result. */
    void failRound() throws Exception {
        play();
        int[] answers = (int[]) get(game, "answers");
        for (int i = 0; i < answers.length; i++) {
            // (answer + 1) % length is always a wrong slot.
            pick((answers[i] + 1) % answers.length);
        }
        await(35, 5);
        press(FIRE);
    }

    /** Moves the cursor to a slot and picks it; a right pick waits for its attack to end. */
    void pick(int slot) throws Exception {
        while (getInt("cursorIndex") < slot) {
            press(RIGHT);
        }
        while (getInt("cursorIndex") > slot) {
            press(LEFT);
        }
        int question = getInt("questionIndex");
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for questionIndex to move, and gives up without failing when it does
        // not.
        while (getInt("questionIndex") == question && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Waits for GO after the level intro and starts play. */
    void play() throws Exception {
        await(25, 10);
        // GO shows once frameTimer passes 10, and the FIRE is pressed only after that.
        while (getInt("frameTimer") <= 10) {
            Thread.sleep(20);
        }
        press(FIRE);
        await(30, 5);
    }

    /** Picks every answer right. */
    void clearRound() throws Exception {
        int[] answers = (int[]) get(game, "answers");
        for (int i = 0; i < answers.length; i++) {
            pick(answers[i]);
        }
    }

    int getInt(String name) throws Exception {
        // Only Integer fields work here; any other type throws ClassCastException.
        return ((Integer) get(game, name)).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the owner's own class and not in its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
