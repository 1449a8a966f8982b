import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The challenge from the main menu: four games in fast mode (each ended by the game's cheat '#'
 * then '5': 30 right, the clock run out), the tally on screen 24, the high scores and the
 * statistics pages that show the saved session.
 */
public class ChallengeTest {
    /**
     * Each test starts its own copy of the MIDlet through this harness, and tearDown ends it.
     */
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    /** Main menu, cheat mode on ('#1379'), the challenge entry, four rounds; ends on the tally. */
    private void playChallenge() throws Exception {
        game.toMainMenu();
        for (char c : "#1379".toCharArray()) game.pressKey(c);
        game.pressKey('5');
        for (int round = 0; round < 4; round++) {
            game.waitForScreen(23);
            // The round's game is read from the static "sequence" once its round card shows.
            // Screen 12 + mode is that game's screen.
            int mode = ((int[]) game.staticField("sequence"))[round];
            game.pressKey('5');
            game.waitForScreen(12 + mode);
            // '#' then '5' ends the game with 30 right, so every round adds the same score.
            game.pressKey('#');
            game.pressKey('5');
        }
        game.waitForScreen(24);
    }

    private void waitForBox(int step) throws Exception {
        // A step counts only while its box is pending. This test meets steps 14, 12 and 15 in that
        // order.
        game.waitUntil("box " + step, 20000, () -> Boolean.TRUE.equals(game.staticField("dialogPending")) && game.staticInt("dialogStep") == step);
    }

    @Test
    public void challengeOfFourGamesEndsInTheHighScores() throws Exception {
        playChallenge();
        waitForBox(14);
        // 4 rounds of 30 right: 600 points, level 100%
        assertEquals(600, game.staticInt("cursorPos"));
        assertEquals(100, game.staticInt("levelPercent"));
        game.pressKey(MidletHarness.SOFT_LEFT);
        waitForBox(12);
        assertEquals(600, ((int[]) game.staticField("highScores"))[0]);
        assertEquals(true, game.staticField("newHighScore"));
        assertEquals(600, game.staticInt("finalScore"));
        game.pressKey(MidletHarness.SOFT_LEFT);
        waitForBox(15);
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(8);
        assertEquals(false, game.staticField("challengeMode"));
        assertEquals(100, game.staticInt("bestTime"));
    }

    @Test
    public void statisticsShowTheSavedChallenge() throws Exception {
        playChallenge();
        // back leaves the tally at once; the session was already saved
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
        // The record store outlives restart(), so the fresh copy reads the session saved before.
        game.restart();
        game.waitForScreen(4);
        // This is the same path as toProfile(): picture 29, then the profile screen 6.
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT);
        game.waitForScreen(29);
        game.pressKey('5');
        game.waitForScreen(6);
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(8);
        assertEquals(600, ((int[]) game.staticField("highScores"))[0]);
        byte[][] rounds = (byte[][]) game.staticField("boardData");
        for (byte[] row : rounds) {
            assertEquals(1, row[0]);
            assertEquals(30, row[1]);
            assertEquals(0, row[2]);
        }
        waitForBox(5);
        game.pressKey('5');
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        game.waitForScreen(25);
        // six pages, right turns them and wraps; a page that fails to paint stops the keys
        for (int page = 1; page <= 6; page++) {
            game.pressKey(MidletHarness.RIGHT);
            // The sixth press wraps to page 0, so LEFT from there lands on the last page, 5.
            assertEquals(page % 6, game.staticInt("statsPage"));
        }
        game.pressKey(MidletHarness.LEFT);
        assertEquals(5, game.staticInt("statsPage"));
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.waitForScreen(8);
    }
}
