/*
 * Drives the profile screen through the harness and reads its state from GameCanvas statics:
 * screenState 0 is the name grid, 1 the gender page, 3 a resumed slot and 4 the slot list. The
 * harness keeps one in-memory record store across destroy() and toProfile(), so a profile saved in
 * one run is resumed, listed or found deleted in the next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The profile screen (6): the name grid, a new profile saved in the record store "etc", resumed, listed, deleted. */
public class ProfileTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    /**
     * The name typed so far, read through toString of messageBuffer.
     */
    private String name() throws Exception {
        return game.staticField("messageBuffer").toString();
    }

    @Test
    public void theNameGridRefusesAnEmptyNameTakesSixLettersAndDeletes() throws Exception {
        game.toProfile();
        for (int row = 0; row < 4; row++) game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        assertEquals("an empty name stays on the grid", 0, game.staticInt("screenState"));
        assertEquals(41, game.staticInt("charCount"));
        game.pressKey(MidletHarness.UP);
        // Seven presses on the same letter give only six letters; the seventh is refused once the
        // name is full.
        for (int i = 0; i < 7; i++) game.pressKey('5');
        assertEquals("aaaaaa", name());
        game.pressKey(MidletHarness.RIGHT);
        game.pressKey('5');
        assertEquals("aaaaaa", name());
        // From the grid's bottom row, LEFT reaches Del, and two presses take the name from six
        // letters to four.
        for (int row = 0; row < 4; row++) game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.LEFT);
        game.pressKey('5');
        game.pressKey('5');
        assertEquals("Del takes the last letter", "aaaa", name());
        game.pressKey(MidletHarness.RIGHT);
        game.pressKey('5');
        assertEquals("OK goes on to the gender page", 1, game.staticInt("screenState"));
    }

    @Test
    public void aNewProfileIsSavedAndResumedOnTheNextStart() throws Exception {
        game.newProfile();
        assertEquals("a new profile goes to the placement round", 23, game.staticInt("nextScreen"));
        // destroy() leaves the harness's record store in place, so the next start finds the saved
        // slot.
        game.destroy();
        game.toProfile();
        assertEquals("the last slot is resumed", 3, game.staticInt("screenState"));
        assertEquals("a", name());
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(8);
    }

    @Test
    public void aSlotIsDeletedThroughItsConfirmPromptAndAnEmptySlotTakesANewName() throws Exception {
        game.newProfile();
        game.destroy();
        game.toProfile();
        game.pressKey(MidletHarness.SOFT_RIGHT);
        assertEquals("the slot list", 4, game.staticInt("screenState"));
        assertEquals("a", ((String[]) game.staticField("slotNames"))[0]);
        // A second right soft key asks to delete the slot; fire on the prompt's default answers
        // No, so the slot's flag in saveData stays 1.
        game.pressKey(MidletHarness.SOFT_RIGHT);
        assertEquals(true, game.staticField("confirmPending"));
        game.pressKey('5');
        assertEquals("No keeps the slot", 1, ((byte[]) game.staticField("saveData"))[0]);
        game.pressKey(MidletHarness.SOFT_RIGHT);
        // UP moves the prompt to Yes, and fire clears the slot's flag to 0.
        game.pressKey(MidletHarness.UP);
        game.pressKey('5');
        assertEquals(0, ((byte[]) game.staticField("saveData"))[0]);
        // The second slot is empty, so opening it goes to the name grid; the steps after it type
        // b, pick the second gender and save it as slot 1.
        game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        assertEquals("an empty slot starts a name", 0, game.staticInt("screenState"));
        game.pressKey(MidletHarness.RIGHT);
        game.pressKey('5');
        for (int row = 0; row < 4; row++) game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(23);
        game.destroy();
        game.toProfile();
        assertEquals("the new slot is resumed", "b", name());
        assertEquals(1, game.staticInt("gender"));
        assertEquals(1, game.staticInt("saveSlot"));
    }

    /** Goes down the main menu to an entry and opens it. */
    private void openMenuEntry(int entry) throws Exception {
        // At most nine presses, so an entry the cursor never reaches ends the loop rather than
        // hanging; fire then opens whatever row the cursor is on.
        for (int i = 0; i < 9 && game.staticInt("cursor") != entry; i++) game.pressKey(MidletHarness.DOWN);
        game.pressKey('5');
    }

    @Test
    public void theMainMenuProfileEntryOpensAndDeletesSlots() throws Exception {
        game.toMainMenu();
        // With promotions, row 3 is the promotion entry and the profile entry moves to row 4; the
        // promotion screen is opened and left once it has loaded (state 1).
        boolean promos = (Boolean) game.staticField("IgpPromo", "hasPromos");
        if (promos) {
            openMenuEntry(3);
            game.waitUntil("promo menu", 10000, () -> ((Number) game.staticField("IgpPromo", "state")).intValue() == 1);
            game.pressKey(MidletHarness.SOFT_RIGHT);
            game.waitForScreen(8);
        }
        openMenuEntry(promos ? 4 : 3);
        game.waitForScreen(6);
        assertEquals(3, game.staticInt("screenState"));
        assertEquals("a", name());
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.pressKey('5');
        assertEquals("the used slot is opened", 3, game.staticInt("screenState"));
        game.pressKey(MidletHarness.SOFT_LEFT);
        game.waitForScreen(8);
        openMenuEntry(promos ? 4 : 3);
        game.waitForScreen(6);
        // Slot list, delete prompt, Yes: the only slot is deleted, so the next start shows the
        // name grid.
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.pressKey(MidletHarness.SOFT_RIGHT);
        game.pressKey(MidletHarness.UP);
        game.pressKey('5');
        game.destroy();
        game.toProfile();
        assertEquals("the deleted slot is gone: the name grid", 0, game.staticInt("screenState"));
    }
}
