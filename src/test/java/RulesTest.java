/*
 * Shares one static GameScreen across its tests, started for map 0 and then given a hand-made 12
 * by 10 tile map so every rule is checked against known tiles. Rows 5 and 9 are solid tile 1, tile
 * 5 forms a ladder in column 4 from row 5 to row 8, one tile 2 sits at row 4 column 8, and every
 * other tile is -1. With tiles 20 by 25 pixels the map is 240 by 250, which mapWidth and mapHeight
 * are set to match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map probes, box overlap, camera and placement rules that movement and pickups rest on. */
public class RulesTest
{
    static GameScreen game;

    @BeforeClass
    public static void setUp() throws Exception
    {
        GameTestSupport.fresh();
        game = GameTestSupport.play(0);
        game.map = new byte[10][12];
        for (int r = 0; r < 10; r++)
        {
            for (int c = 0; c < 12; c++)
            {
                game.map[r][c] = (byte) (r == 5 || r == 9 ? 1 : -1);
            }
        }
        for (int r = 5; r < 9; r++)
        {
            game.map[r][4] = 5;
        }
        game.map[4][8] = 2;
        game.mapRows = 10;
        game.mapCols = 12;
        game.mapWidth = 240;
        game.mapHeight = 250;
    }

    @Test
    public void groundBelowStopsAFallAndOpenAirStartsOne()
    {
        // Row 4 ends at y 124, right over solid row 5, and gives 0; y 128 lies inside row 5 and
        // gives 1.
        assertEquals(0, game.tileBlocksSprite(20, 124, (byte) 4, (byte) 0));
        assertEquals(1, game.tileBlocksSprite(20, 128, (byte) 4, (byte) 0));
        // y 174 ends row 6 over the open row 7 and gives 2 in states 4 and 1, but 0 in state 3.
        assertEquals(2, game.tileBlocksSprite(20, 174, (byte) 4, (byte) 0));
        assertEquals(2, game.tileBlocksSprite(20, 174, (byte) 1, (byte) 0));
        assertEquals(0, game.tileBlocksSprite(20, 174, (byte) 3, (byte) 0));
        // 1 is also returned at y 20 near the top, at x -20 left of the map, and in state 0 at y
        // 160.
        assertEquals(1, game.tileBlocksSprite(20, 20, (byte) 4, (byte) 0));
        assertEquals(1, game.tileBlocksSprite(-20, 124, (byte) 4, (byte) 0));
        assertEquals(1, game.tileBlocksSprite(20, 160, (byte) 0, (byte) 0));
    }

    @Test
    public void ladderProbesFindLadderTilesOnly()
    {
        // Column 4 spans x 80 to 99 and row 6 spans y 150 to 174; probes at x 70 and 75 return 3,
        // while x 50, y 30 and x 300 beyond the 240-pixel map return 1.
        assertEquals(3, game.probeTile(70, 150, (byte) 10, (byte) 0));
        assertEquals(3, game.probeTile(75, 150, (byte) 10, (byte) 1));
        assertEquals(1, game.probeTile(50, 150, (byte) 10, (byte) 0));
        assertEquals(1, game.probeTile(70, 30, (byte) 10, (byte) 0));
        assertEquals(1, game.probeTile(300, 150, (byte) 10, (byte) 0));
        // At x 70, y 124 the sprite stands on the ladder's top; probeVertical(true) succeeds there
        // and sets state 2.
        Sprite climber = new Sprite(game, game.playerImages, game.playerFrames, (byte) 0, 4, 99,
                true, 70, 124);
        assertTrue(climber.probeVertical(true));
        assertEquals(2, climber.state);
        // At y 224, the last ladder row above the floor at row 9, probeVertical(false) succeeds
        // too.
        climber.y = 224;
        assertTrue(climber.probeVertical(false));
        // At x 150, away from the ladder, it fails and leaves state 0 as it was.
        climber.x = 150;
        climber.state = 0;
        assertFalse(climber.probeVertical(false));
        assertEquals(0, climber.state);
    }

    @Test
    public void solidTilesAheadAndTheMapEdgesBlockWalking()
    {
        // At row 4 (y 100 to 124), x 140 returns 1 with tile 2 one column further right at x 160,
        // x 100 returns 0, and the ladder at x 80, y 150 returns 0.
        assertEquals(1, game.probeBlocked(140, 120, true, (byte) 1, (byte) 0, (byte) 0));
        assertEquals(0, game.probeBlocked(100, 120, true, (byte) 1, (byte) 0, (byte) 0));
        assertEquals(0, game.probeBlocked(80, 150, true, (byte) 1, (byte) 0, (byte) 1));
        // x 205 near the right edge, x -1 left of the map and y 30 near the top all return 1.
        assertEquals(1, game.probeBlocked(205, 120, true, (byte) 1, (byte) 0, (byte) 0));
        assertEquals(1, game.probeBlocked(-1, 120, true, (byte) 1, (byte) 0, (byte) 1));
        assertEquals(1, game.probeBlocked(100, 30, true, (byte) 1, (byte) 0, (byte) 1));
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea()
    {
        // Boxes are x, y, width, height with exclusive far sides: a box from 0 with width 10 ends
        // before 10, so boxes that only share the edge at 10 do not overlap.
        assertTrue(game.boxesOverlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue(game.boxesOverlap(2, 2, 2, 2, 0, 0, 10, 10));
        assertFalse(game.boxesOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(game.boxesOverlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse(game.boxesOverlap(0, 0, 10, 10, 30, 30, 5, 5));
    }

    @Test
    public void theCameraFollowsThePlayerAndStopsAtTheMapEdges()
    {
        // On a 640 by 450 map the camera stays at 0 near the origin, keeps the player at 80, 80 at
        // (200, 200), and stops at -464 and -242 for (600, 400), leaving a 176 by 208 view with
        // the player at 600 - 464 = 136.
        game.mapWidth = 640;
        game.mapHeight = 450;
        game.scrollCamera(40, 50, true);
        assertEquals(0, game.scrollX);
        assertEquals(0, game.scrollY);
        assertEquals(40, game.playerScreenX);
        game.scrollCamera(200, 200, true);
        assertEquals(-120, game.scrollX);
        assertEquals(-120, game.scrollY);
        assertEquals(80, game.playerScreenX);
        assertEquals(80, game.playerScreenY);
        game.scrollCamera(600, 400, true);
        assertEquals(-464, game.scrollX);
        assertEquals(-242, game.scrollY);
        assertEquals(136, game.playerScreenX);
        // With the last argument false the camera keeps its place.
        game.scrollCamera(10, 10, false);
        assertEquals(-464, game.scrollX);
        // The shared map size is put back, since the other tests read it.
        game.mapWidth = 240;
        game.mapHeight = 250;
    }

    @Test
    public void placementUsesEachGroundSpotOnce()
    {
        // Counts pairs of side-by-side tiles that MapsTest.ground accepts, passes three under that
        // count to placeWalls, and then requires that no two walls share a position.
        int spots = 0;
        for (int r = 0; r < game.mapRows; r++)
        {
            for (int c = 0; c + 1 < game.mapCols; c++)
            {
                spots += MapsTest.ground(game, r, c) && MapsTest.ground(game, r, c + 1) ? 1 : 0;
            }
        }
        game.placeWalls(spots - 3, 3);
        for (int i = 0; i < game.walls.length; i++)
        {
            for (int j = 0; j < i; j++)
            {
                assertFalse(game.walls[i].x == game.walls[j].x && game.walls[i].y == game.walls[j].y);
            }
        }
        // Props and traps are emptied first so only these calls' placements are checked; each prop
        // must sit on a ground tile, found by dividing its position by 20 and 25, no two may share
        // a spot, and exactly five traps are placed.
        game.props.removeAllElements();
        game.placeItems((byte) 1);
        game.traps.removeAllElements();
        game.placeTraps((byte) 5);
        for (int i = 0; i < game.props.size(); i++)
        {
            Item prop = (Item) game.props.elementAt(i);
            assertTrue(MapsTest.ground(game, prop.y / 25, prop.x / 20));
            for (int j = 0; j < i; j++)
            {
                Item other = (Item) game.props.elementAt(j);
                assertFalse(prop.x == other.x && prop.y == other.y);
            }
        }
        assertEquals(5, game.traps.size());
    }
}
