/*
 * Drives one game screen frame by frame through GameTestSupport and checks walking, jumping,
 * climbing, falling, enemies, pickups, damage, level clearing, pausing and the credits. setUp
 * rebuilds the context, turns sound on, seeds GameContext.random with 5 so every random draw
 * repeats from run to run, and starts map index 0. The helpers empty the hazards, put the player
 * on a tile and hold a key for a set number of frames. Each test then reads positions, states,
 * health and score straight from the screen's fields, with tiles 20 pixels wide and 25 tall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class PlayTest
{
    GameContext context;
    GameScreen game;
    Sprite player;

    @Before
    public void setUp() throws Exception
    {
        context = GameTestSupport.fresh();
        context.midlet.soundEnabled = true;
        // A fixed seed gives the same sequence of random values in each run, so the positions and
        // counts these tests read back do not change between runs.
        GameContext.random = new Random(5);
        game = GameTestSupport.play(0);
        player = game.player;
    }

    /** Leaves the player alone on the map, so that nothing but the test touches it. */
    void clearHazards()
    {
        game.enemies = new Sprite[0];
        game.traps.removeAllElements();
    }

    void standAt(int col, int row)
    {
        // A y of row*25-1 is the last pixel above the top of that row, so the player stands on the
        // tile at row; row 3, for example, gives y 74.
        player.x = col * 20;
        player.y = row * 25 - 1;
        // State 0 is the standing state that the tests below expect after walking, landing and
        // climbing.
        player.state = 0;
        // Moves the camera to the new spot; RulesTest shows the camera keeping its place when this
        // flag is false.
        game.scrollCamera(player.x, player.y, true);
    }

    int bottomRow()
    {
        return game.mapRows - 1;
    }

    /** The column and top row of a ladder whose top is open above. */
    int[] ladder()
    {
        // Starting at row 3 keeps r - 1 inside the map; tiles of 5 and above are taken as ladder,
        // as in RulesTest, and -1 as empty.
        for (int r = 3; r < game.mapRows; r++)
        {
            for (int c = 0; c < game.mapCols; c++)
            {
                if (game.map[r][c] >= 5 && game.map[r - 1][c] == -1)
                {
                    return new int[] {c, r};
                }
            }
        }
        // Null when no ladder top with open air above is found.
        return null;
    }

    /**
     * The key stays down for exactly frames game frames and is released before the method returns.
     */
    void hold(int key, int frames)
    {
        context.keyPressed(key);
        GameTestSupport.frames(frames);
        context.keyReleased(key);
    }

    /** Leaves one wall on the map, under the player's feet. */
    Wall wallAtPlayer(int kind, int itemType)
    {
        // The 16 by 16 box sits 5 pixels right of and 5 above the player's position, so it
        // overlaps the player on the next frame; the tests use kind 2 for a coin and kind 3 for
        // power-ups.
        Wall wall = new Wall(player.x + 5, player.y - 5, game.pickupImage, 16, 16, 0, (byte) kind,
                (byte) itemType);
        // Replaces every other wall, so a pickup from earlier in the same test no longer exists.
        game.walls = new Wall[] {wall};
        return wall;
    }

    @Test
    public void walkingGoesOnWhileHeldAndStopsOnRelease()
    {
        clearHazards();
        standAt(2, bottomRow());
        // From x 40 (column 2), ten frames at 4 pixels per frame reach x 80.
        hold(-4, 10);
        assertEquals(80, player.x);
        assertEquals(0, player.state);
        // Once the key is released the player no longer moves.
        GameTestSupport.frames(5);
        assertEquals(80, player.x);
        // Key 52 (MIDP KEY_NUM4) walks the other way: five frames at 4 pixels take x from 80 back
        // to 60, and phase becomes 1, as it does for the leftward jump below.
        hold(52, 5);
        assertEquals(60, player.x);
        assertEquals(1, player.phase);
    }

    @Test
    public void jumpsRiseAndComeDownWhereTheyStarted()
    {
        clearHazards();
        // Finds the first column where that tile and its right neighbour, four rows above the
        // floor, are both empty, giving the jump headroom.
        int col = 0;
        while (game.map[bottomRow() - 4][col] != -1 || game.map[bottomRow() - 4][col + 1] != -1)
        {
            col++;
        }
        standAt(col, bottomRow());
        int ground = player.y;
        // One frame of key 53 starts the jump; ten frames later the player is 55 pixels above the
        // floor.
        hold(53, 1);
        GameTestSupport.frames(10);
        assertEquals(ground - 55, player.y);
        // Thirty frames later it is back on the floor and standing again.
        GameTestSupport.frames(30);
        assertEquals(ground, player.y);
        assertEquals(0, player.state);

        // Key 49 jumps to the left: the single held frame already moves x 4 pixels left and sets
        // phase 1.
        hold(49, 1);
        assertEquals(1, player.phase);
        assertEquals(col * 20 - 4, player.x);
        GameTestSupport.frames(30);
        assertEquals(ground, player.y);
    }

    @Test
    public void laddersAreClimbedUpAndDownAndSteppedOffAtTheOtherFloor()
    {
        clearHazards();
        int[] ladder = ladder();
        // Walks down the ladder column to the first row that is not ladder, the floor the ladder
        // stands on.
        int bottom = ladder[1] + 1;
        while (game.map[bottom][ladder[0]] >= 5)
        {
            bottom++;
        }
        standAt(ladder[0], bottom);
        // Sixty frames of key -1 climb to the top ladder tile, where y is ladder[1]*25-1 as
        // standAt would set it.
        hold(-1, 60);
        assertEquals(ladder[1] * 25 - 1, player.y);
        // Three frames after release the player is standing on the upper floor.
        GameTestSupport.frames(3);
        assertEquals(0, player.state);
        // Key 56 climbs back down to the starting floor.
        hold(56, 60);
        GameTestSupport.frames(3);
        assertEquals(bottom * 25 - 1, player.y);
    }

    @Test
    public void walkingOffAnEdgeFallsToTheFloorBelow()
    {
        clearHazards();
        int row = 0, col = 0;
        // row stays 0 until a match is found and the outer condition uses that to stop; any real
        // match has r of at least 3, so 0 cannot be a found row, and the inner break only leaves
        // the column loop.
        for (int r = 3; r < bottomRow() && row == 0; r++)
        {
            for (int c = 0; c + 3 < game.mapCols; c++)
            {
                if (game.map[r][c] >= 0 && game.map[r][c] <= 4 && game.map[r][c + 1] == -1
                        && game.map[r][c + 2] == -1)
                {
                    row = r;
                    col = c;
                    break;
                }
            }
        }
        // Starts one column left of the edge tile; 12 frames at 4 pixels carry the player 48
        // pixels right to x col*20+28, over the empty tile col+1.
        standAt(col - 1, row);
        hold(-4, 12);
        GameTestSupport.frames(60);
        assertEquals(0, player.state);
        // Below the starting floor, and with (y+1) a multiple of 25 the player rests on a tile
        // top, as standAt places it.
        assertTrue(player.y > row * 25);
        assertEquals(0, (player.y + 1) % 25);
    }

    @Test
    public void enemiesMoveByThemselvesAndCloudsDrift()
    {
        int[] xs = new int[game.enemies.length];
        int[] ys = new int[game.enemies.length];
        for (int i = 0; i < xs.length; i++)
        {
            xs[i] = game.enemies[i].x;
            ys[i] = game.enemies[i].y;
        }
        // The first bonus is cast to Bonus and moves speed pixels each frame.
        Bonus cloud = (Bonus) game.bonuses.elementAt(0);
        int cloudX = cloud.x;
        GameTestSupport.frames(3);
        assertEquals(cloudX + 3 * cloud.speed, cloud.x);
        GameTestSupport.frames(40);
        int moved = 0;
        for (int i = 0; i < xs.length; i++)
        {
            if (game.enemies[i].x != xs[i] || game.enemies[i].y != ys[i])
            {
                moved++;
            }
        }
        // Every enemy has moved within the 43 frames.
        assertEquals(xs.length, moved);
        // A cloud placed at the right map edge wraps on the next frame to just off the left edge,
        // at minus its width.
        cloud.x = game.mapWidth;
        GameTestSupport.frames(1);
        assertEquals(-cloud.width, cloud.x);
    }

    @Test
    public void walkingOverACoinCollectsIt()
    {
        clearHazards();
        standAt(5, bottomRow());
        Wall coin = wallAtPlayer(2, 3);
        // Shifts the coin 20 pixels ahead of the player at x 100, who covers 24 pixels in six
        // frames and reaches it.
        coin.x += 20;
        int coins = game.coinsLeft;
        hold(-4, 6);
        assertFalse(coin.active);
        assertEquals(coins - 1, game.coinsLeft);
        // Each coin adds 10 points; the credits test shows the same step from 700 to 710.
        assertEquals(10, context.score);
        GameTestSupport.frames(5);
        // The wall fades out before it is hidden: 17 frames after the pickup its status is
        // STATUS_HIDDEN.
        assertTrue(coin.fadeTimer <= 10);
        GameTestSupport.frames(12);
        assertEquals(Wall.STATUS_HIDDEN, coin.status);
    }

    @Test
    public void powerUpsHealBoostStunAndDisguise()
    {
        standAt(5, bottomRow());
        game.traps.removeAllElements();
        // Keeps a single enemy at x 400, away from the player at x 100, so it touches the player
        // only when the test moves it there.
        Sprite enemy = game.enemies[0];
        game.enemies = new Sprite[] {enemy};
        enemy.x = 400;

        // Item 12 heals 10 but not past 40: 20 becomes 30, and 35 becomes 40 rather than 45.
        game.health = 20;
        wallAtPlayer(3, 12);
        GameTestSupport.frames(1);
        assertEquals(30, game.health);
        game.health = 35;
        wallAtPlayer(3, 12);
        GameTestSupport.frames(1);
        assertEquals(40, game.health);

        // Item 13 raises speed from 4 to 6, and 250 frames later it is back at 4.
        wallAtPlayer(3, 13);
        GameTestSupport.frames(1);
        assertEquals(6, player.speed);
        GameTestSupport.frames(250);
        assertEquals(4, player.speed);

        wallAtPlayer(3, 14);
        GameTestSupport.frames(1);
        // Item 14 stuns the enemy even though it is 300 pixels away.
        assertTrue(enemy.stunned);

        wallAtPlayer(3, 15);
        GameTestSupport.frames(1);
        // Item 15 swaps the player's images for others.
        assertFalse(player.images == game.playerImages);
        // While disguised, an enemy on the player's spot neither takes health (it stays 40) nor is
        // frozen into state 8 as in the landing test.
        enemy.x = player.x;
        enemy.y = player.y;
        enemy.state = 0;
        GameTestSupport.frames(5);
        assertEquals(40, game.health);
        assertFalse(enemy.state == 8);
        enemy.x = 400;
        // Within 600 frames the disguise ends and both the images and the frame table are the
        // screen's originals again.
        GameTestSupport.frames(600);
        assertSame(game.playerImages, player.images);
        assertSame(game.playerFrames, player.frameTable);
    }

    @Test
    public void landingOnAnEnemyFreezesItAndScores()
    {
        game.traps.removeAllElements();
        Sprite enemy = game.enemies[0];
        game.enemies = new Sprite[] {enemy};
        // The enemy stands on the floor row and the player starts 35 pixels above it in state 4,
        // so one frame is enough for the landing to count.
        enemy.x = 200;
        enemy.y = bottomRow() * 25 - 1;
        enemy.state = 0;
        player.x = 200;
        player.y = enemy.y - 35;
        player.state = 4;
        GameTestSupport.frames(1);
        // The enemy freezes in state 8, the player goes to state 3, 50 points are scored and no
        // health is lost.
        assertEquals(8, enemy.state);
        assertEquals(3, player.state);
        assertEquals(50, context.score);
        assertEquals(40, game.health);
        // The freeze has worn off within 151 more frames.
        GameTestSupport.frames(151);
        assertFalse(enemy.state == 8);
    }

    @Test
    public void enemiesAndTrapsHurtUntilTheGameIsOverThenAKeyLeadsToTheMenu()
    {
        clearHazards();
        standAt(5, bottomRow());
        // A trap 10 pixels below the player's y is met on the first frame and takes 10 health.
        Trap trap = (Trap) game.createTrap(player.x, player.y + 10, (byte) 0);
        game.traps.addElement(trap);
        GameTestSupport.frames(1);
        assertEquals(30, game.health);
        // After a hit the player is invulnerable, so 20 more frames on the trap still leave health
        // at 30.
        assertTrue(player.invulnerable);
        GameTestSupport.frames(20);
        assertEquals(30, game.health);
        game.traps.removeAllElements();

        // An enemy on the player's own spot for 200 frames drains health to 0 and ends the game.
        Sprite enemy = new Sprite(game, game.enemy0Images, game.enemy0Frames, (byte) 0, 0, 99,
                false, player.x, player.y);
        enemy.state = 0;
        game.enemies = new Sprite[] {enemy};
        GameTestSupport.frames(200);
        assertEquals(0, game.health);
        assertEquals(game.PHASE_GAME_OVER, game.gamePhase);
        // Seventy frames into the game-over phase gameOverTimer reads 60.
        GameTestSupport.frames(70);
        assertEquals(60, game.gameOverTimer);
        // A key then stops the music (sound.player is null) and the next frame switches the
        // context to state 1, the menu that StartTest also reaches.
        GameTestSupport.press(-5);
        assertNull(context.sound.player);
        context.nextFrame();
        assertEquals(1, context.state);
    }

    @Test
    public void takingTheLastCoinClearsTheLevelWithContinueSaveAndMenu() throws Exception
    {
        clearHazards();
        standAt(5, bottomRow());
        // With one coin left, the coin under the player clears map 0 and moves level to 1.
        game.coinsLeft = 1;
        wallAtPlayer(2, 0);
        GameTestSupport.frames(10);
        assertEquals(game.PHASE_CLEARED, game.gamePhase);
        assertEquals(1, game.level);

        // From entry 0, one move down and a confirm start a save; 40 frames later saving is over
        // and the record under RECORD_KEY holds 1, the new level.
        game.clearMenuCursor = 0;
        GameTestSupport.press(-2);
        GameTestSupport.press(-5);
        GameTestSupport.frames(40);
        assertFalse(game.saving);
        assertEquals(1, context.midlet.readByte(RecordKeys.RECORD_KEY, (byte) 0));

        // Back up to entry 0 and confirm: one frame later the next map is loaded with 38 coins,
        // and seven more frames return to PHASE_PLAYING with the screen's own state at 0.
        GameTestSupport.press(-1);
        GameTestSupport.press(-5);
        GameTestSupport.frames(1);
        assertEquals(38, game.coinsLeft);
        GameTestSupport.frames(7);
        assertEquals(game.PHASE_PLAYING, game.gamePhase);
        assertEquals(0, game.state);

        // With the cleared phase forced and the cursor on entry 2, key 53 confirms and the next
        // frame leaves for the menu.
        game.gamePhase = game.PHASE_CLEARED;
        game.clearMenuCursor = 2;
        GameTestSupport.press(53);
        context.nextFrame();
        assertEquals(1, context.state);
    }

    @Test
    public void thePauseMenuResumesTogglesSoundAndLeaves()
    {
        // Sound was turned on in setUp, so the music player exists.
        assertNotNull(context.sound.player);
        // Key -6 pauses: five frames leave player.x unchanged, and key -7 resumes.
        GameTestSupport.press(-6);
        assertTrue(game.paused);
        int x = player.x;
        GameTestSupport.frames(5);
        assertEquals(x, player.x);
        GameTestSupport.press(-7);
        assertFalse(game.paused);

        // In the pause menu, one move with 56 and a confirm turn sound off and drop the music
        // player; confirming again turns it back on.
        GameTestSupport.press(-6);
        GameTestSupport.press(56);
        GameTestSupport.press(-5);
        assertFalse(context.midlet.soundEnabled);
        assertNull(context.sound.player);
        GameTestSupport.press(-5);
        assertTrue(context.midlet.soundEnabled);
        assertNotNull(context.sound.player);
        // Two more moves down and a confirm unpause the game.
        GameTestSupport.press(-2);
        GameTestSupport.press(-2);
        GameTestSupport.press(-5);
        assertFalse(game.paused);

        // Calling hideNotify also pauses the game.
        context.hideNotify();
        assertTrue(game.paused);
        // Key 50 and a confirm quit from the pause menu: the music stops and the next frame is the
        // menu.
        GameTestSupport.press(50);
        GameTestSupport.press(-5);
        assertNull(context.sound.player);
        context.nextFrame();
        assertEquals(1, context.state);
    }

    @Test
    public void clearingMapEightLeadsToTheCreditsWithTheScore()
    {
        // play(7) starts map eight on a new screen, so player must be read again.
        game = GameTestSupport.play(7);
        player = game.player;
        clearHazards();
        standAt(5, bottomRow());
        // Clearing the last map goes straight to context state 8 within two frames, keeping the
        // score plus the coin's 10.
        context.score = 700;
        game.coinsLeft = 1;
        wallAtPlayer(2, 0);
        GameTestSupport.frames(2);
        assertEquals(8, context.state);
        assertEquals(710, context.score);
    }
}
