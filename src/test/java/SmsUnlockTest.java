/*
 * Runs the purchase flow against the test Connection class in org.microemu.cldc.sms. The "sms"
 * store holds the count of steps sent, and four steps unlock the menu; a refused send goes back to
 * the title and keeps the count. Each test sets accepting itself, and stop resets it and empties
 * sent so the next test starts refused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * The SMS unlock, the game's purchase check, against the billing stand-in.
 */
public class SmsUnlockTest extends PhoneTest {
    /** Refuses again once the game, and with it the SMS loader, has stopped. */
    @After
    public void stop() throws Exception {
        super.stop();
        Connection.accepting = false;
        Connection.sent.removeAllElements();
    }

    @Test
    public void refusedMessageReturnsToTheTitleWithTheStepsKept() throws Exception {
        // Two steps are already done, and accepting is left false, so the next send is refused.
        start(new String[] {"sms"}, new byte[][] {{2}});
        await(5, 5);
        press(FIRE);
        await(5, 5);
        assertEquals(2, game.unlockedLevel);
        assertEquals(0, Connection.sent.size());
        // The refusal leaves the stored step count at 2.
        assertArrayEquals(new byte[] {2}, record("sms"));
    }

    @Test
    public void fourSentMessagesUnlockAndOpenTheMenu() throws Exception {
        start(new String[0], new byte[0][]);
        Connection.accepting = true;
        await(5, 5);
        press(FIRE);
        await(60, 5);
        // Starting from no record, all four steps are sent, each to the descriptor's address with
        // its text.
        assertEquals(4, Connection.sent.size());
        for (int i = 0; i < 4; i++) {
            String[] message = (String[]) Connection.sent.elementAt(i);
            assertEquals(midlet.getAppProperty("SMS-Address"), message[0]);
            assertEquals(midlet.getAppProperty("SMS-Text"), message[1]);
        }
        assertArrayEquals(new byte[] {4}, record("sms"));
    }

    @Test
    public void rightSoftKeyOnTheNoticeReturnsToTheTitle() throws Exception {
        start(new String[0], new byte[0][]);
        Connection.accepting = true;
        await(5, 5);
        // Holding the stand-in's list keeps the first message in sending.
        synchronized (Connection.sent) {
            press(FIRE);
            // Vector.addElement is synchronized on the list, so while this block holds it the
            // first send cannot finish and the notice (state 90) stays on screen.
            await(90, 5);
            press(RIGHT_SOFT);
            // This is checked inside the lock, so the title comes back before the first message
            // has been accepted.
            assertEquals(5, game.state);
        }
    }
}
