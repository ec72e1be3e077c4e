/*
 * Builds maps 1 to 8 on one play screen from a fixed seed and checks the counts of coins,
 * power-ups, enemies, props and traps, and that each collectable stands on two ground cells at its
 * own spot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class MapsTest
{
    /**
     * Cell values 0 to 4 count as ground.
     */
    static boolean ground(GameScreen game, int row, int col)
    {
        return game.map[row][col] >= 0 && game.map[row][col] <= 4;
    }

    @Test
    public void eachMapBuildsWithItsCoinsAndPowerUpsOnDistinctGroundSpots() throws Exception
    {
        GameTestSupport.fresh();
        GameContext.random = new Random(3);
        GameScreen game = GameTestSupport.play(0);
        for (byte map = 1; map <= 8; map++)
        {
            game.level = (byte) (map - 1);
            game.startLevel(map);
            assertEquals(30 + map * 4, game.coinsLeft);
            int coins = 0;
            for (int i = 0; i < game.walls.length; i++)
            {
                Wall wall = game.walls[i];
                coins += wall.kind == 2 ? 1 : 0;
                // A collectable covers two 20-pixel columns and y + 5 over 25 gives its row: x 40,
                // y 70 checks columns 2 and 3 of row 3.
                int col = wall.x / 20, row = (wall.y + 5) / 25;
                assertTrue(ground(game, row, col) && ground(game, row, col + 1));
                for (int j = 0; j < i; j++)
                {
                    assertTrue(game.walls[j].x != wall.x || game.walls[j].y != wall.y);
                }
            }
            assertEquals(game.coinsLeft, coins);
            // Map 1 has (5 + 2) >> 1 = 3 power-ups.
            assertEquals((5 + map * 2) >> 1, game.walls.length - coins);
            assertEquals(4 + game.level, game.enemies.length);
            assertEquals(15 + map / 3, game.props.size());
            assertEquals(5 + game.level / 2, game.traps.size());
        }
    }
}
