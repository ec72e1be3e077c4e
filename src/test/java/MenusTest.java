/*
 * Drives the menu screens frame by frame from a fresh main menu, through splash, intro and
 * credits, continue, name entry, high scores, settings and help. A state change set by a key or by
 * nextState takes effect only in the next nextFrame, and tests that show a form wait for the
 * emulator's event thread before checking the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenusTest
{
    GameContext context;

    /**
     * Clears the records and returns to the main menu, so each test sees a first run.
     */
    @Before
    public void setUp() throws Exception
    {
        context = GameTestSupport.fresh();
    }

    @Test
    public void splashWipesIntoEachPhaseAndWaitingLeadsToTheMainMenu()
    {
        GameTestSupport.toMenu();
        // Dropping the instance before the splash state is entered lets the test read the splash
        // screen that this frame sets up.
        SplashScreen.instance = null;
        context.nextState = GameContext.SPLASH;
        context.nextFrame();
        SplashScreen splash = SplashScreen.instance;
        StringBuilder phases = new StringBuilder();
        // A phase digit is added only when it differs from the last one, so "303132" means phase 3
        // comes before each of phases 0, 1 and 2.
        for (int i = 0; i < 100 && context.state == GameContext.SPLASH; i++)
        {
            if (phases.length() == 0 || phases.charAt(phases.length() - 1) != (char) ('0' + splash.phase))
            {
                phases.append(splash.phase);
            }
            context.nextFrame();
        }
        assertEquals("303132", phases.toString());
        assertEquals(1, context.state);
    }

    @Test
    public void mainMenuMovesWrapsAndOpensEachEntry()
    {
        MenuScreen menu = MenuScreen.instance;
        assertEquals(0, menu.menuIndex);
        // Moving back from entry 0 wraps to entry 5, and the 8 key wraps forward to 0.
        GameTestSupport.press(-1);
        assertEquals(5, menu.menuIndex);
        GameTestSupport.press(56);
        assertEquals(0, menu.menuIndex);
        // Entries 0 to 4 lead to states 2, 2, 4, 3 and 5: new game and continue both pass through
        // the loading picture, then come settings, high scores and help.
        int[] opens = {2, 2, 4, 3, 5};
        for (int item = 0; item < opens.length; item++)
        {
            GameTestSupport.toMenu();
            menu.menuIndex = (byte) item;
            GameTestSupport.press(-5);
            context.nextFrame();
            assertEquals(opens[item], context.state);
        }
    }

    @Test
    public void newGameShowsTheLoadingPictureThenTheIntroThenPlaysMapOne()
    {
        context.score = 99;
        MenuScreen.instance.menuIndex = 0;
        // 53 is the 5 key, which opens the entry as the select key does.
        GameTestSupport.press(53);
        context.nextFrame();
        assertEquals(2, context.state);
        // Entering state 2 sets nextState to 7 in the same frame, after the picture is painted, so
        // one more frame reaches the intro.
        context.nextFrame();
        assertEquals(7, context.state);
        GameIntroScreen intro = GameIntroScreen.instance;
        GameTestSupport.frames(5);
        assertTrue(intro.scrollOffset > 0);
        GameTestSupport.press(-5);
        context.nextFrame();
        assertEquals(0, context.state);
        assertEquals(0, GameScreen.instance.level);
        // Map one holds 30 + 1 × 4 = 34 coins.
        assertEquals(34, GameScreen.instance.coinsLeft);
        assertEquals(0, context.score);
    }

    @Test
    public void introEndsByItselfOnceItsTextHasScrolledOut()
    {
        context.nextState = 7;
        // Left alone, the intro ends and play begins within 1000 frames.
        GameTestSupport.framesUntil(0, 1000);
        assertEquals(0, context.state);
    }

    @Test
    public void continueStartsAtTheSavedLevelOrAtMapOne() throws Exception
    {
        MenuScreen.instance.menuIndex = 1;
        // With no GAMERECORD record yet, continue keeps savedLevel at 0.
        GameTestSupport.press(-5);
        assertEquals(0, context.savedLevel);

        GameScreen game = GameTestSupport.play(2);
        // Forcing the cleared phase at level 3 with the second entry chosen makes the select key
        // save progress, and the 40 frames let saving finish.
        game.gamePhase = game.PHASE_CLEARED;
        game.level = 3;
        game.clearMenuCursor = 1;
        GameTestSupport.press(-5);
        GameTestSupport.frames(40);
        assertFalse(game.saving);

        GameTestSupport.toMenu();
        context.score = 99;
        MenuScreen.instance.menuIndex = 1;
        GameTestSupport.press(-5);
        assertEquals(0, context.score);
        GameTestSupport.framesUntil(7, 5);
        // Play is entered without waiting for the intro to scroll out.
        context.nextState = 0;
        context.nextFrame();
        // Play resumes at the level saved after the cleared map.
        assertEquals(3, game.level);
    }

    @Test
    public void creditsLeadToNameEntryForATableScoreElseToTheMenu() throws Exception
    {
        // 500 makes the table because no scores are saved yet, and fewer than ten entries always
        // count as high.
        context.score = 500;
        context.nextState = 8;
        context.nextFrame();
        GameIntroScreen credits = GameIntroScreen.instance;
        GameTestSupport.frames(3);
        assertTrue(credits.scrollOffset > 0);
        GameTestSupport.press(-5);
        context.nextFrame();
        // Leaving the credits asks for a name while the music player is still set.
        assertEquals(6, context.nextState);
        assertNotNull(context.sound.player);
        context.nextFrame();
        assertTrue(GameTestSupport.waitForCurrent(DialogScreen.instance.form));

        DialogScreen.instance.commandAction(DialogScreen.instance.backCommand, DialogScreen.instance.form);
        GameTestSupport.waitForCurrent(context);
        // Ten scores from 1000 to 1009 fill the table, so 100 no longer beats the lowest, 1000.
        for (int i = 0; i < 10; i++)
        {
            GameMidlet.saveScore("p" + i, 1000 + i);
        }
        context.nextFrame();
        context.score = 100;
        context.nextState = 8;
        GameTestSupport.framesUntil(8, 3);
        // Up to 2000 frames let the credits scroll out by themselves and return to the main menu.
        GameTestSupport.framesUntil(1, 2000);
        assertEquals(1, context.state);
    }

    @Test
    public void nameEntrySavesOnOkOnlyAndBothLeadToTheHighScores() throws Exception
    {
        context.score = 300;
        context.nextState = 6;
        context.nextFrame();
        DialogScreen dialog = DialogScreen.instance;
        // A name of only spaces is saved under the default name checked below.
        dialog.nameField.setString("  ");
        dialog.commandAction(dialog.okCommand, dialog.form);
        assertTrue(GameTestSupport.waitForCurrent(context));
        context.nextFrame();
        assertEquals(3, context.state);
        assertEquals("3GP", MenuScreen.instance.names[0]);
        assertEquals(300, MenuScreen.instance.scores[0]);

        GameTestSupport.toMenu();
        context.score = 400;
        context.nextState = 6;
        context.nextFrame();
        DialogScreen.instance.nameField.setString("Tom");
        // Back discards the typed name and the score, so the table still starts with the earlier
        // entry.
        DialogScreen.instance.commandAction(DialogScreen.instance.backCommand, DialogScreen.instance.form);
        GameTestSupport.waitForCurrent(context);
        context.nextFrame();
        assertEquals(3, context.state);
        assertEquals("3GP", MenuScreen.instance.names[0]);
    }

    @Test
    public void highScoresShowTenRowsOnTwoPagesAndOkReturns()
    {
        GameMidlet.saveScore("Ann", 70);
        GameMidlet.saveScore("Bob", 90);
        context.nextState = 3;
        context.nextFrame();
        MenuScreen menu = MenuScreen.instance;
        // Bob's 90 goes above Ann's 70, and rows beyond the saved ones show the placeholder name
        // with 0.
        assertEquals("Bob", menu.names[0]);
        assertEquals(70, menu.scores[1]);
        assertEquals("玩家", menu.names[9]);
        assertEquals(0, menu.scores[9]);
        // Key -2, the 8 key and the 2 key each flip between the two pages.
        GameTestSupport.press(-2);
        context.nextFrame();
        assertEquals(1, menu.scorePage);
        GameTestSupport.press(56);
        context.nextFrame();
        assertEquals(0, menu.scorePage);
        GameTestSupport.press(50);
        context.nextFrame();
        assertEquals(1, menu.scorePage);
        GameTestSupport.press(-5);
        context.nextFrame();
        assertEquals(1, context.state);
    }

    @Test
    public void settingsShowTheSoundFlagOkKeepsItAndBackLeavesIt() throws Exception
    {
        context.midlet.soundEnabled = true;
        context.nextState = 4;
        context.nextFrame();
        DialogScreen dialog = DialogScreen.instance;
        assertEquals(0, dialog.soundChoice.getSelectedIndex());
        // Choosing the second option and OK turns sound off and writes FLAG_OFF to the SOUND
        // record.
        dialog.soundChoice.setSelectedIndex(1, true);
        dialog.commandAction(dialog.okCommand, dialog.form);
        GameTestSupport.waitForCurrent(context);
        context.nextFrame();
        assertEquals(1, context.state);
        assertFalse(context.midlet.soundEnabled);
        assertEquals(RecordKeys.FLAG_OFF, context.midlet.readByte(RecordKeys.SOUND_KEY, RecordKeys.FLAG_ON));

        context.nextState = 4;
        context.nextFrame();
        dialog = DialogScreen.instance;
        assertEquals(1, dialog.soundChoice.getSelectedIndex());
        dialog.soundChoice.setSelectedIndex(0, true);
        // Back leaves the setting as it was, and the dialog instance is gone once the menu is
        // back.
        dialog.commandAction(dialog.backCommand, dialog.form);
        GameTestSupport.waitForCurrent(context);
        context.nextFrame();
        assertEquals(1, context.state);
        assertFalse(context.midlet.soundEnabled);
        assertNull(DialogScreen.instance);
    }

    @Test
    public void helpShowsTheWrappedTextScrollsAndWrapsAndOkReturns()
    {
        MenuScreen menu = MenuScreen.instance;
        menu.menuIndex = 4;
        GameTestSupport.press(-5);
        context.nextFrame();
        assertEquals(5, context.state);
        // The first wrapped line is the heading, the text before the first line break.
        assertEquals("游戏帮助", menu.helpLines.elementAt(0));
        int lines = menu.helpLines.size();
        for (int i = 0; i < lines; i++)
        {
            assertTrue(GameContext.font.stringWidth((String) menu.helpLines.elementAt(i)) <= 140);
        }
        // Key -1 from the top wraps to the last line, the 8 key wraps back to 0 and key -2 steps
        // to 1.
        GameTestSupport.press(-1);
        assertEquals(lines - 1, menu.scrollIndex);
        GameTestSupport.press(56);
        assertEquals(0, menu.scrollIndex);
        GameTestSupport.press(-2);
        assertEquals(1, menu.scrollIndex);
        // The 5 key leaves help and empties helpText again.
        GameTestSupport.press(53);
        context.nextFrame();
        assertEquals(1, context.state);
        assertEquals("", context.helpText);
    }
}
