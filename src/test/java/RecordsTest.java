/*
 * Each test starts from GameTestSupport.fresh(), and the first one finds room in the table before
 * anything is saved, so these checks run against an empty score store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The score table's order and ten slots, its "name&score" records, and text wrapping. */
public class RecordsTest
{
    GameContext context;

    @Before
    public void setUp() throws Exception
    {
        context = GameTestSupport.fresh();
    }

    @Test
    public void scoresStayHighestFirstAndTheTableKeepsTen()
    {
        // With room left in the table even a score of 0 qualifies.
        assertTrue(GameMidlet.isHighScore(0));
        int[] saved = {50, 10, 90, 30, 70, 20, 80, 60, 40, 100};
        for (int i = 0; i < saved.length; i++)
        {
            GameMidlet.saveScore("n" + saved[i], saved[i]);
        }
        // Once the table is full and its lowest score is 10, a tie of 10 does not qualify but 11
        // does.
        assertFalse(GameMidlet.isHighScore(10));
        assertTrue(GameMidlet.isHighScore(11));
        // 65 pushes out 10 and lands fifth after 100, 90, 80 and 70; 5 is refused, so ten records
        // remain with 20 last.
        GameMidlet.saveScore("late", 65);
        GameMidlet.saveScore("low", 5);
        ScoreStore store = new ScoreStore(RecordKeys.SCORE_KEY);
        assertEquals(10, store.getRecordCount());
        assertEquals("n100&100", store.readString(0));
        assertEquals("late&65", store.readString(4));
        assertEquals("n20&20", store.readString(9));
        store.closeStore();
    }

    @Test
    public void theHighScoresReadNameAndScoreFromEachRecord()
    {
        ScoreStore store = new ScoreStore(RecordKeys.SCORE_KEY);
        store.appendString("Tom&1200");
        store.appendString("a&b&300");
        store.closeStore();
        // Switching to state 3 builds MenuScreen.instance, which reads the two records.
        context.nextState = 3;
        context.nextFrame();
        MenuScreen menu = MenuScreen.instance;
        assertEquals("Tom", menu.names[0]);
        assertEquals(1200, menu.scores[0]);
        // From "a&b&300" the name read is b and the score 300, so the first field is not taken as
        // the name.
        assertEquals("b", menu.names[1]);
        assertEquals(300, menu.scores[1]);
    }

    @Test
    public void textWrapsAtTheWidthAndAtEachNewLine()
    {
        // The width holds three m's: seven m's split into 3, 3 and 1, two newlines in a row keep
        // an empty line, and empty input gives no lines at all.
        int w = GameContext.font.charWidth('m');
        Vector lines = GameMidlet.wrapText("title\nmmmmmmm\n\nmm", w * 3, GameContext.font);
        assertEquals(6, lines.size());
        assertEquals("title", lines.elementAt(0));
        assertEquals("mmm", lines.elementAt(1));
        assertEquals("mmm", lines.elementAt(2));
        assertEquals("m", lines.elementAt(3));
        assertEquals("", lines.elementAt(4));
        assertEquals("mm", lines.elementAt(5));
        assertEquals(0, GameMidlet.wrapText("", 100, GameContext.font).size());
    }
}
