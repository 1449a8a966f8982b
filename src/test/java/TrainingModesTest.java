/*
 * Opens training modes through the main menu and plays them only by key presses, reading the
 * game's static fields both to choose the next key and to check scores. The open helper reaches a
 * mode's own screen by way of the difficulty screen and title card screen 30. talkReady and choose
 * step through a conversation line by line. typeLetter drives the on-screen letter keyboard used
 * by hangman and draw. answerTwoChoices gives one right and one wrong answer in the two-choice
 * modes.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Training modes 16 and 19-22, opened from the main menu's training entry and played by keys. */
public class TrainingModesTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    /** Main menu, training, the game's group and entry, the difficulty and the title card: the game's screen. */
    private void open(int group, int entry, int difficulty, int screen) throws Exception {
        // Down is pressed difficulty times from where the cursor starts, for example once for the
        // conversation test, before the first '5' confirms the level and the second '5' leaves the
        // title card.
        game.toDifficulty(group, entry);
        for (int i = 0; i < difficulty; i++) game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        game.waitForScreen(30);
        game.pressKey('5');
        game.waitForScreen(screen);
    }

    private int intOf(String name) throws Exception {
        return game.staticInt(name);
    }

    private boolean isSet(String name) throws Exception {
        return (Boolean) game.staticField(name);
    }

    private String line(int index) throws Exception {
        return ((String[]) game.staticField("lines"))[index];
    }

    /** Waits until the conversation's current line is revealed and takes keys. */
    private void talkReady() throws Exception {
        // A line is ready when no answer feedback shows and either it offers no choices or
        // revealedIndex has reached 2.
        game.waitUntil("line ready", 5000, () -> !isSet("answerShown") && (intOf("choiceCount") == 0 || intOf("revealedIndex") >= 2));
    }

    /**
     * Confirms the narrator's line, then picks the shown choice whose header jumps to the given
     * line, and confirms the line it lands on (its ending).
     */
    private void choose(int jump) throws Exception {
        talkReady();
        game.pressKey('5');
        talkReady();
        // Choice lines follow the current line: with chapterId 1, choice k is read at clueStart +
        // 2 + k.
        int start = intOf("clueStart"), at = intOf("chapterId");
        assertEquals(1, at);
        // The wanted choice is the first line ending in the jump target as two digits plus a 0, so
        // jump 5 looks for the suffix 050.
        int choice = 0;
        while (!line(start + at + 1 + choice).endsWith(String.format("%02d0", jump))) choice++;
        while (intOf("selectedIndex") != choice) game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        talkReady();
        assertEquals(jump, intOf("chapterId"));
        // startsWith accepts currentLine being either the whole target line or its opening part.
        assertTrue(line(start + jump).startsWith((String) game.staticField("currentLine")));
        game.pressKey('5');
    }

    @Test
    public void conversationFollowsItsChoicesToTheirJumpTargets() throws Exception {
        open(1, 0, 1, 16);
        assertEquals(476 + 9, ((String[]) game.staticField("lines")).length);   // /NormalConversation0
        choose(5);
        assertEquals(1, intOf("lineEnding"));
        game.pressKey('5');
        assertEquals(2, intOf("answeredCount"));   // on to the next conversation
        // Choice 6 is taken three times; each time lineEnding is 2, and the next '5' leaves the
        // dialog at step 13.
        for (int fail = 0; fail < 3; fail++) {
            choose(6);
            assertEquals(2, intOf("lineEnding"));
            game.pressKey('5');
            assertEquals(13, intOf("dialogStep"));
            game.pressKey('5');
        }
        game.waitForScreen(9);                 // the third failure ends the conversations
    }

    /** Moves the keyboard cursor right to the letter's key (keys taken are skipped) and presses it. */
    private void typeLetter(char c, boolean fire) throws Exception {
        while (intOf("cursor") != c - 'A') game.pressKey(MidletHarness.RIGHT);
        // cursor counts letters from 'A', so 'C' needs cursor 2 before '5' types it.
        if (fire) game.pressKey('5');
    }

    @Test
    public void hangmanScoresASolvedAndALostWord() throws Exception {
        open(2, 0, 0, 19);
        String word = ((String[]) game.staticField("answers"))[0].toUpperCase();
        // miss becomes the first letter from 'A' that is not in the word, so typing it adds
        // exactly one miss.
        char miss = 'A';
        while (word.indexOf(miss) >= 0) miss++;
        typeLetter(miss, true);
        assertEquals(1, intOf("missCount"));
        // Spaces are skipped, and a letter is typed only if its correctFlags entry is set at that
        // moment.
        for (char c : word.toCharArray()) if (c != ' ' && ((boolean[]) game.staticField("correctFlags"))[c - 'A']) typeLetter(c, true);
        assertTrue(isSet("resultShown") && isSet("puzzleWon"));
        game.waitUntil("result shown", 5000, () -> intOf("resultTimer") >= 20);
        game.pressKey('5');
        assertEquals(1, intOf("correctCount"));
        String next = ((String[]) game.staticField("answers"))[0].toUpperCase();
        // Letters missing from the new word are typed in order from 'A' until missCount reaches
        // 10, which loses the puzzle.
        for (char c = 'A'; intOf("missCount") < 10; c++) if (next.indexOf(c) < 0) typeLetter(c, true);
        assertTrue(isSet("resultShown") && !isSet("puzzleWon"));
        game.waitUntil("result shown", 5000, () -> intOf("resultTimer") >= 20);
        game.pressKey('5');
        assertEquals(1, intOf("correctCount"));
        assertEquals(1, intOf("wrongCount"));
    }

    /** Up picks the first answer, down the second. */
    private void answerTwoChoices(int screen) throws Exception {
        game.waitUntil("question", 5000, () -> !isSet("answerShown") && !isSet("answerLocked"));
        // correctIndex 0 makes Up the right answer; the second question presses the opposite key
        // to answer wrong.
        game.pressKey(intOf("correctIndex") == 0 ? MidletHarness.UP : MidletHarness.DOWN);
        assertEquals(1, intOf("correctCount"));
        game.waitUntil("next question", 5000, () -> !isSet("answerShown") && !isSet("answerLocked"));
        game.pressKey(intOf("correctIndex") == 0 ? MidletHarness.DOWN : MidletHarness.UP);
        assertEquals(1, intOf("correctCount"));
        assertEquals(1, intOf("wrongCount"));
        // After both answers the mode is still on its own screen.
        assertEquals(screen, intOf("nextScreen"));
    }

    @Test
    public void spellingScoresARightAndAWrongAnswer() throws Exception {
        open(2, 1, 0, 20);
        answerTwoChoices(20);
    }

    @Test
    public void illusionScoresARightAndAWrongAnswer() throws Exception {
        open(2, 3, 0, 22);
        answerTwoChoices(22);
    }

    @Test
    public void drawTakesTheTypedWordForThePicture() throws Exception {
        open(2, 2, 0, 21);
        game.pressKey('5');
        assertTrue(isSet("inputActive"));
        game.pressKey('5');                    // 'A', the first key
        // Soft left submits the typed text, and a lone A is judged wrong.
        game.pressKey(MidletHarness.SOFT_LEFT);
        assertTrue(isSet("answerWrong"));
        game.waitUntil("input closed", 5000, () -> !isSet("inputActive"));
        game.pressKey('5');
        // The first answer, trimmed and uppercased, is typed letter by letter, so it may hold only
        // the letters A to Z.
        for (char c : ((String[]) game.staticField("answers"))[0].trim().toUpperCase().toCharArray()) typeLetter(c, true);
        game.pressKey(MidletHarness.SOFT_LEFT);
        assertTrue(isSet("answerCorrect"));
        assertEquals(1, intOf("correctCount"));
    }
}
