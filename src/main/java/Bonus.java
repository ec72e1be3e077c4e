import javax.microedition.lcdui.Image;

/**
 * A cloud behind the map. It drifts right by speed pixels a frame and comes back in at the left
 * edge of the map once it has left on the right.
 */
public class Bonus extends Item
{
       int speed;
       GameScreen screen;

       public Bonus(int x, int y, Image image, int width, int height, int count, byte kind,
              byte speed, GameScreen screen)
       {
           super(x, y, image, width, height, count, kind);
           this.speed = speed;
           this.screen = screen;
       }

       public void drift()
       {
           x += speed;
           if (x > screen.mapWidth)
           {
               x = -width;
           }
       }
}
