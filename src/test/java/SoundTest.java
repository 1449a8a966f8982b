import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Music through MMAPI: the tracks are the streams the boot loaded from /s. Without a sound device
 * the host's MIDI player makes no sound, but it is still created and started, so the game's
 * player and currentTrack tell which track plays.
 */
public class SoundTest {
    private final MidletHarness game = new MidletHarness();

    @After
    public void tearDown() throws Exception {
        game.destroy();
    }

    private int playing() throws Exception {
        Player player = (Player) game.staticField("musicPlayer");
        // -1 means no track plays: there is no player, or it is not in the STARTED state.
        if (player == null || player.getState() != Player.STARTED) return -1;
        return game.staticInt("currentTrack");
    }

    @Test
    public void menuMusicPlaysWithSoundOnNotWithSoundOffAndStopsWhenHidden() throws Exception {
        game.toMainMenu();
        // Music starts on its own schedule, so the test waits up to 2 s for track 0.
        game.waitUntil("menu music", 2000, () -> playing() == 0);
        game.pressKey(MidletHarness.UP); // closes the greeting
        // The sound entry (row 6 with the promotion entry) turns it off.
        for (int i = 0; i < 6; i++) game.pressKey(MidletHarness.DOWN);
        game.pressKey(MidletHarness.SELECT);
        assertEquals(false, game.staticField("soundOn"));
        assertEquals(-1, playing());
        // Moving plays the move sound (track 1) only with sound on.
        game.pressKey(MidletHarness.UP);
        // Up from row 6 lands on row 5, and with sound off no player is created for the move
        // sound.
        assertEquals(5, game.staticInt("cursor"));
        assertNull(game.staticField("musicPlayer"));
        game.pressKey(MidletHarness.DOWN);
        // Selecting the sound entry again turns sound on, and menu music (track 0) plays again.
        game.pressKey(MidletHarness.SELECT);
        assertEquals(0, playing());
        // A call comes in: the phone pauses the MIDlet, which hides the canvas.
        MIDletBridge.getMIDletAccess(game.midlet()).pauseApp();
        // Pausing both stops the track and drops the player.
        assertEquals(-1, playing());
        assertNull(game.staticField("musicPlayer"));
    }
}
