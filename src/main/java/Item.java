/*
 * An Actor that carries an image, its size and two tags, kind and frameIndex. The constructor
 * sizes the collision box to exactly the given width and height.
 */
import javax.microedition.lcdui.Image;

public class Item extends Actor
{
       byte kind;
       Image image;
       public int width;
       public int height;
       public int frameIndex ;

       public Item(int x,
              int y,
              Image image,
              int width,
              int height,
              int count,
              byte type)
       {
           this.x = x;
           this.y = y;
           this.image = image;
           this.width = width;
           this.height = height;
           // The collision box matches the drawn size.
           boxWidth = this.width;
           boxHeight = this.height ;

           this.frameIndex = count;
           this.kind = type;
       }      

      
}
