import javax.microedition.lcdui.Image;

/**
 * A hazard on the ground. Its strip is drawn one frame per delay (5) updates, cycling through
 * frameCount frames.
 */
public class Trap extends Item
{
       int frameCount;

       public Trap(int x, int y, Image image, int width, int height, int count, byte kind,
              byte delay, byte frames)
       {
           super(x, y, image, width, height, count, kind);
           this.frameCount = frames;
       }
}
