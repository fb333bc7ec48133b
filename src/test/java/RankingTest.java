/*
 * Each test continues a save with level 1 cleared and 500 points, loses three rounds, and at the
 * name form fires one of the game's commands. It then opens the menu's Ranking screen and reads
 * the game's HighScores. Kept scores go into the "rank" store in HighScores' own layout, five UTF
 * name and int score pairs, before the phone starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Name entry after a game over with a cleared level, and the ranking it fills.
 */
public class RankingTest extends PhoneTest {
    private static final String[] NAMES = {"P0", "P1", "P2", "P3", "P4"};

    @Test
    public void okStoresTheScoreInOrderAndABlankNameKeepsTheForm() throws Exception {
        gameOverAfterAClearedLevel(new int[] {100, 900, 300, 700, 50});
        // A name of only spaces is refused: the state stays 80 and the same form stays current.
        Form form = enter("   ", "okCommand");
        assertEquals(80, game.state);
        assertEquals(form, midlet.display.getCurrent());
        enter("BOB", "okCommand");
        HighScores ranking = ranking();
        assertArrayEquals(new String[] {"P1", "P3", "BOB", "P2", "P0"}, ranking.names);
        // 500 replaces the lowest score, 50 (P4), and sorting then puts it third: 900, 700, 500,
        // 300, 100.
        assertArrayEquals(new int[] {900, 700, 500, 300, 100}, ranking.scores);
    }

    @Test
    public void backStoresNothing() throws Exception {
        gameOverAfterAClearedLevel(null);
        enter("BOB", "backCommand");
        HighScores ranking = ranking();
        // Back saves nothing, and with no "rank" store the table keeps its defaults.
        assertArrayEquals(new String[] {"AAAA", "AAAA", "AAAA", "AAAA", "AAAA"}, ranking.names);
        assertArrayEquals(new int[5], ranking.scores);
    }

    @Test
    public void aScoreBelowAllFiveDoesNotEnter() throws Exception {
        gameOverAfterAClearedLevel(new int[] {550, 600, 700, 800, 900});
        enter("BOB", "okCommand");
        HighScores ranking = ranking();
        assertArrayEquals(new String[] {"P4", "P3", "P2", "P1", "P0"}, ranking.names);
        // 500 is below all five scores, so the table is only shown sorted, highest first.
        assertArrayEquals(new int[] {900, 800, 700, 600, 550}, ranking.scores);
    }

    /** One level cleared and 500 points, three rounds lost, then the name form; no kept scores, no "rank" store. */
    private void gameOverAfterAClearedLevel(int[] kept) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A null kept writes no bytes, and the third record is then never stored.
        for (int i = 0; kept != null && i < 5; i++) {
            out.writeUTF(NAMES[i]);
            out.writeInt(kept[i]);
        }
        String[] stores = kept == null ? new String[] {"sms", "street"} : new String[] {"sms", "street", "rank"};
        start(stores, new byte[][] {{4}, save(1, 500, 0), bytes.toByteArray()});
        continueSave();
        for (int round = 0; round < 3; round++) {
            failRound();
        }
        await(40, 5);
        press(FIRE);
    }

    private Form enter(String name, String command) throws Exception {
        Form form = awaitNameForm();
        ((TextField) form.get(0)).setString(name);
        // Fires the game's private command directly, as if the user had chosen it on the form.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) get(game, command), form);
        return form;
    }

    /** The menu's Ranking screen, drawn, and the table it draws. */
    private HighScores ranking() throws Exception {
        await(60, 5);
        // Two DOWNs from item 1 reach item 3, the Ranking screen, which is subState 2.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, getInt("subState"));
        paint();
        return (HighScores) get(game, "scores");
    }
}
