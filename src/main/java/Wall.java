import javax.microedition.lcdui.Image;

/**
 * A collectable on the map: a coin (kind 2) or a power-up (kind 3, itemType 12 to 15). Once
 * collected it shows its pickup frame while fadeTimer is above 10, the sparkle from 10 down to 0,
 * and is hidden after that.
 */
public class Wall extends Item
{
       public static final byte STATUS_SPINNING = 0;
       public static final byte STATUS_COLLECTED = 1;
       public static final byte STATUS_HIDDEN = 2;

       boolean active = true;
       byte status = STATUS_SPINNING;
       byte itemType;
       int fadeTimer = 14;

       public Wall(int x, int y, Image image, int width, int height, int count, byte kind,
              byte itemType)
       {
           super(x, y, image, width, height, count, kind);
           this.itemType = itemType;
       }

       /**
        * Counts fadeTimer down after collection; spinning walls are left as they are.
        */
       public void update()
       {
           if (status == STATUS_COLLECTED)
           {
               fadeTimer--;
               if (fadeTimer < 0)
               {
                   status = STATUS_HIDDEN;
               }
           }
       }
}
