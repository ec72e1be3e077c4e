/*
 * Checks that the sixth main menu entry, chosen with key -5, stops the game loop and ends the
 * MIDlet in the emulator.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitEntryEndsTheMidlet() throws Exception
    {
        GameContext context = GameTestSupport.boot();
        GameTestSupport.toMenu();
        MenuScreen.instance.menuIndex = 5;
        GameTestSupport.press(-5);
        assertNull(context.thread);
        assertNotSame(GameTestSupport.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
