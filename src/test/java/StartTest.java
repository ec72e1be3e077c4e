/*
 * Forces a fresh splash screen by clearing SplashScreen.instance and requesting SPLASH, runs it to
 * its title phase, and checks that a key there opens the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashHandsOverToTheMainMenuAfterAKeyOnTheTitle() throws Exception
    {
        GameContext context = GameTestSupport.boot();
        GameTestSupport.toMenu();
        SplashScreen.instance = null;
        context.nextState = GameContext.SPLASH;
        context.nextFrame();
        SplashScreen splash = SplashScreen.instance;
        // At most 100 frames, so a splash that never reaches the title fails the assertion below
        // instead of looping.
        for (int i = 0; i < 100 && splash.phase != splash.phaseTitle; i++)
        {
            context.nextFrame();
        }
        assertEquals(splash.phaseTitle, splash.phase);
        context.keyPressed(-5);
        context.nextFrame();
        assertEquals(1, context.state);
        assertEquals(MenuScreen.instance, context.screen);
    }
}
