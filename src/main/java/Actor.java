/**
 * Position and collision box shared by map items and sprites. The box hangs above y for sprites
 * and walls, and spans width by height from the top left for drawn items.
 */
public class Actor
{
       public int x;
       public int y;
       public int boxWidth;
       public int boxHeight;
}
