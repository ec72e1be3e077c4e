import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMidlet once per JVM in the headless emulator, with records in memory, then stops its
 * loop so that the tests run the frames themselves through GameContext.nextFrame.
 */
public class GameTestSupport
{
    static GameMidlet midlet;
    static GameContext context;

    static GameContext boot() throws InterruptedException
    {
        if (context == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "176", "208", "GameMidlet"});
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            context = midlet.context;
            Thread loop = context.thread;
            context.thread = null;
            loop.join();
        }
        return context;
    }

    /**
     * Shows the canvas again and clears the records, so that each test starts from the main
     * menu of a first run.
     */
    static GameContext fresh() throws Exception
    {
        boot();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
        {
            RecordStore.deleteRecordStore(stores[i]);
        }
        midlet.display.setCurrent(context);
        waitForCurrent(context);
        toMenu();
        return context;
    }

    /**
     * Display changes are carried out by the emulator's event thread, and a canvas that comes
     * back is painted there too: both are waited for before the test goes on.
     */
    static boolean waitForCurrent(Displayable d) throws InterruptedException
    {
        for (int i = 0; i < 100 && midlet.display.getCurrent() != d; i++)
        {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        context.serviceRepaints();
        return midlet.display.getCurrent() == d;
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            context.nextFrame();
        }
    }

    /** Runs frames until the context is in state s, at most limit of them. */
    static void framesUntil(int s, int limit)
    {
        for (int i = 0; i < limit && context.state != s; i++)
        {
            context.nextFrame();
        }
    }

    /** Leaves the current screen for the main menu, as the screens do. */
    static void toMenu()
    {
        context.nextState = 1;
        context.nextFrame();
    }

    static void press(int key)
    {
        context.keyPressed(key);
        context.keyReleased(key);
    }

    /** Starts play at the given level the way the intro does, and runs its opening wipe. */
    static GameScreen play(int level)
    {
        toMenu();
        context.savedLevel = (byte) level;
        context.score = 0;
        context.nextState = 0;
        GameScreen game = GameScreen.getInstance(context);
        for (int i = 0; i < 20 && (context.state != 0 || game.state != 0); i++)
        {
            context.nextFrame();
        }
        return game;
    }
}
