import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Training from the main menu: category, game, difficulty, title card, a round of a three-choice mode, its results. */
public class TrainingTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    /** Main menu → Training → category and game (flat index 0..10) → difficulty screen 11. */
    private void toDifficulty(int index) throws Exception {
        // The groups hold 4, 3 and 4 games, at flat indices 0-3, 4-6 and 7-10; index 5 is group 1,
        // entry 1.
        int group = index < 4 ? 0 : index < 7 ? 1 : 2;
        game.toDifficulty(group, index - (group == 0 ? 0 : group == 1 ? 4 : 7));
        // lastKey holds the flat index of the chosen game.
        assertEquals(index, game.staticInt("lastKey"));
    }

    /** Easy, the title card, then the game loads and shows its first question. */
    private void play(int index) throws Exception {
        toDifficulty(index);
        game.pressKey('5');
        game.waitForScreen(30);
        game.pressKey('5');
        // Each game has its own screen at 12 plus its flat index: index 0 is screen 12, index 6 is
        // screen 18.
        game.waitForScreen(12 + index);
        ready();
    }

    private void ready() throws Exception {
        // A question is ready once two items are revealed and no answer is locked or shown.
        game.waitUntil("a question", 10000, () -> game.staticInt("revealedIndex") >= 2
                && !(Boolean) game.staticField("answerLocked") && !(Boolean) game.staticField("answerShown"));
    }

    /** Moves the cursor down onto the option and picks it. */
    private void pick(int option) throws Exception {
        // There are at most three down presses for three options, so an option above the cursor
        // fails the assert instead of looping.
        for (int i = 0; i < 3 && game.staticInt("selectedIndex") != option; i++) game.pressKey(MidletHarness.DOWN);
        assertEquals(option, game.staticInt("selectedIndex"));
        game.pressKey('5');
    }

    /** One right and one wrong answer: each is counted, and the score of the round follows. */
    private void answerRightThenWrong() throws Exception {
        int right = game.staticInt("correctIndex");
        pick(right);
        assertEquals(1, game.staticInt("correctCount"));
        assertTrue((Boolean) game.staticField("lastAnswerCorrect"));
        // '5' dismisses the answer and moves to the next question.
        game.pressKey('5');
        ready();
        // With three options, (correctIndex + 1) % 3 is always wrong; for example, 2 gives 0.
        pick((game.staticInt("correctIndex") + 1) % 3);
        assertEquals(1, game.staticInt("correctCount"));
        assertEquals(1, game.staticInt("wrongCount"));
        assertFalse((Boolean) game.staticField("lastAnswerCorrect"));
    }

    @Test
    public void pictureObservation() throws Exception {
        play(0);
        answerRightThenWrong();
    }

    @Test
    public void grammarMistakes() throws Exception {
        play(1);
        answerRightThenWrong();
    }

    /** Match fills its three blanks in order: the right sequence scores, a swapped one does not. */
    @Test
    public void match() throws Exception {
        play(2);
        assertTrue((Boolean) game.staticField("isScrolling"));
        // The order is copied so that picking cannot change what the test reads.
        int[] order = ((int[]) game.staticField("correctOrder")).clone();
        for (int blank : order) pick(blank);
        assertEquals(1, game.staticInt("correctCount"));
        game.pressKey('5');
        ready();
        order = ((int[]) game.staticField("correctOrder")).clone();
        // Swapping the first two blanks makes a wrong sequence.
        pick(order[1]);
        pick(order[0]);
        pick(order[2]);
        assertEquals(1, game.staticInt("correctCount"));
        assertEquals(1, game.staticInt("wrongCount"));
    }

    @Test
    public void tenses() throws Exception {
        play(3);
        answerRightThenWrong();
    }

    @Test
    public void idioms() throws Exception {
        play(5);
        answerRightThenWrong();
    }

    @Test
    public void slang() throws Exception {
        play(6);
        answerRightThenWrong();
    }

    /**
     * A round runs 60 s with warnings at 50 and 55 s and the time-up sound at 60 s, then the
     * results: the rank, the history page of this game, back to the training list; the session is
     * in the slot's history after a restart.
     */
    @Test
    public void roundEndsOnResultsAndIsSavedInTheSlot() throws Exception {
        play(0);
        answerRightThenWrong();
        game.pressKey('5');
        StringBuilder tracks = new StringBuilder();
        // The round runs 60 s, so the wait allows 80 s; tracks 4-6 are each recorded once, in the
        // order first heard.
        game.waitUntil("results", 80000, () -> {
            int track = game.staticInt("currentTrack");
            if (track >= 4 && track <= 6 && tracks.indexOf("" + track) < 0) tracks.append(track);
            return game.staticInt("nextScreen") == 24;
        });
        // The warnings at 50 and 55 s and time-up at 60 s play tracks 4, 5 and 6 in that order.
        assertEquals("456", tracks.toString());
        assertEquals(3, game.staticInt("cursorPos"));
        game.waitUntil("rank", 10000, () -> (Boolean) game.staticField("dialogPending"));
        assertTrue((Boolean) game.staticField("animFinished"));
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitUntil("history page", 5000, () -> game.staticInt("screenState") == 1);
        assertArrayEquals(new byte[] {1, 1, 1}, java.util.Arrays.copyOf((byte[]) game.staticField("fileBuffer"), 3));
        game.waitUntil("history box", 10000, () -> (Boolean) game.staticField("dialogPending"));
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(9);
        // The MIDlet is destroyed and the profile reopened, so the bytes read next come from the
        // saved slot.
        game.destroy();
        game.toProfile();
        byte[] easy = ((byte[][]) game.staticField("cellData"))[0];
        // The same three bytes survive the restart, so the session was saved.
        assertArrayEquals(new byte[] {1, 1, 1}, java.util.Arrays.copyOf(easy, 3));
    }

    /** A row that holds one question gives it again once it is used, as the next question. */
    @Test(timeout = 60000)
    public void aRowOfOneQuestionIsPickedAgain() throws Exception {
        game.start();
        Class<?> canvas = game.gameClass(MidletHarness.CANVAS);
        // These methods are static, hence invoke(null, ...).
        canvas.getMethod("allocateSlotGrid", int.class, int.class, int.class, int.class).invoke(null, 1, 1, 1, 1);
        ((int[]) game.staticField("sectionLayout"))[7] = 1;
        // Picking twice from a row of one question must give question 0 both times rather than run
        // out.
        for (int pick = 0; pick < 2; pick++) {
            canvas.getMethod("pickRandomSlot", int.class).invoke(null, 0);
            assertEquals(0, game.staticInt("chapterId"));
        }
    }

    /** The later levels of the last group stay locked until earned: the cursor stays on Easy. */
    @Test
    public void lockedDifficultyIsRefused() throws Exception {
        toDifficulty(7);
        assertEquals(1, ((int[]) game.staticField("inventory"))[7]);
        // Down is refused, and up from Easy stays on Easy, so the cursor ends at 0.
        game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.UP);
        assertEquals(0, game.staticInt("cursor"));
        game.pressKey('5');
        game.waitForScreen(30);
        // '5' on this screen starts the round at Easy.
        assertEquals(0, game.staticInt("difficulty"));
    }
}
