import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.ui.DirectGraphics;

/**
 * The MIDlet the phone starts. It creates the GameContext, shows it full screen and holds the
 * drawing, text and record helpers that the screens share.
 */
public class GameMidlet extends MIDlet
{
       Display display;

       /** Read from the SOUND record at start; on when there is none. */
       boolean soundEnabled;

       GameContext context;

       protected void startApp()
       {
               if (context == null)
               {
                       display = Display.getDisplay(this);
                       soundEnabled = readByte(RecordKeys.SOUND_KEY, RecordKeys.FLAG_ON) == RecordKeys.FLAG_ON;
                       context = new GameContext(this);
                       context.setFullScreenMode(true);
                       display.setCurrent(context);
               }
       }

       protected void pauseApp()
       {
       }

       protected void destroyApp(boolean unconditional)
       {
               if (context != null)
               {
                       context.thread = null;
                       context.sound.stop((byte) 1);
               }
       }

       /**
        * Returns img when it is already loaded, else the image at path, or null when it can't be
        * read.
        */
       public static Image loadImage(Image img, String path)
       {
               if (img != null)
               {
                       return img;
               }
               try
               {
                       return Image.createImage(path);
               }
               catch (IOException e)
               {
                       e.printStackTrace();
                       return null;
               }
       }

       /**
        * Reads the next entry of an image pack: an int length, then that many bytes of PNG. The
        * entry is always read, so the stream stays in step when img is already loaded or null is
        * passed to skip it.
        */
       public static Image readImage(Image img, InputStream pack)
       {
               try
               {
                       DataInputStream in = new DataInputStream(pack);
                       byte[] data = new byte[in.readInt()];
                       in.readFully(data);
                       if (img != null)
                       {
                               return img;
                       }
                       return Image.createImage(data, 0, data.length);
               }
               catch (IOException e)
               {
                       e.printStackTrace();
                       return img;
               }
       }

       /** Returns 0 to n - 1. */
       public static int randomInt(Random random, int n)
       {
               return random.nextInt(n);
       }

       /**
        * Splits text into lines no wider than width, breaking between any two characters and at
        * each '\n'.
        */
       public static Vector wrapText(String text, int width, Font font)
       {
               Vector lines = new Vector();
               int start = 0;
               for (int i = 0; i < text.length(); i++)
               {
                       if (text.charAt(i) == '\n')
                       {
                               lines.addElement(text.substring(start, i));
                               start = i + 1;
                       }
                       else if (i > start && font.substringWidth(text, start, i + 1 - start) > width)
                       {
                               lines.addElement(text.substring(start, i));
                               start = i;
                       }
               }
               if (start < text.length())
               {
                       lines.addElement(text.substring(start));
               }
               return lines;
       }

       /**
        * Draws frame number frame of a strip of w by h frames laid side by side.
        */
       public static void drawFrame(Graphics g, Image img, int x, int y, int w, int h, int frame)
       {
               g.setClip(x, y, w, h);
               g.drawImage(img, x - frame * w, y, 0);
               g.setClip(0, 0, 176, 208);
       }

       /**
        * Draws frame number frame of a strip mirrored left to right. In the mirrored strip, frame
        * f stands at frameCount - 1 - f.
        */
       public static void drawFrameFlipped(Graphics g, DirectGraphics dg, Image img, int x, int y,
               int w, int h, int frame, int frameCount)
       {
               g.setClip(x, y, w, h);
               dg.drawImage(img, x - (frameCount - 1 - frame) * w, y, 0, DirectGraphics.FLIP_HORIZONTAL);
               g.setClip(0, 0, 176, 208);
       }

       public static void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border)
       {
               int col = g.getColor();
               g.setColor(fill);
               g.fillRect(x, y, w, h);
               g.setColor(border);
               g.drawRect(x, y, w, h);
               g.setColor(col);
       }

       public static void drawText(Graphics g, String text, int color, int x, int y)
       {
               int col = g.getColor();
               g.setColor(color);
               g.drawString(text, x, y, 0);
               g.setColor(col);
       }

       /** The score of a "name&score" record: the text after the last '&'. */
       static int scoreOf(String record)
       {
               return Integer.parseInt(record.substring(record.lastIndexOf('&') + 1));
       }

       /**
        * True while the table has fewer than ten scores, or score beats the lowest of the ten.
        */
       public static boolean isHighScore(int score)
       {
               ScoreStore store = new ScoreStore(RecordKeys.SCORE_KEY);
               int count = store.getRecordCount();
               boolean high = count < 10 || score > scoreOf(store.readString(count - 1));
               store.closeStore();
               return high;
       }

       /**
        * Puts "name&score" in its place in the table, kept highest first and at most ten long:
        * lower entries move down one and the tenth drops out.
        */
       public static void saveScore(String name, int score)
       {
               ScoreStore store = new ScoreStore(RecordKeys.SCORE_KEY);
               int count = store.getRecordCount();
               int slot = count;
               for (int i = 0; i < count; i++)
               {
                       if (score > scoreOf(store.readString(i)))
                       {
                               slot = i;
                               break;
                       }
               }
               if (slot < 10)
               {
                       if (count < 10)
                       {
                               store.appendString("");
                               count++;
                       }
                       for (int i = count - 1; i > slot; i--)
                       {
                               store.updateString(store.readString(i - 1), i);
                       }
                       store.updateString(name + "&" + score, slot);
               }
               store.closeStore();
       }

       public static void setSound(boolean on)
       {
               writeRecord(RecordKeys.SOUND_KEY, new byte[] {on ? RecordKeys.FLAG_ON : RecordKeys.FLAG_OFF});
       }

       /** Writes the level to continue from and the value beside it to the GAMERECORD record. */
       public static void saveProgress(int level, long value)
       {
               byte[] data = new byte[9];
               data[0] = (byte) level;
               for (int i = 0; i < 8; i++)
               {
                       data[8 - i] = (byte) (value >> (i * 8));
               }
               writeRecord(RecordKeys.RECORD_KEY, data);
       }

       /** Keeps data as the one record of the named store. */
       static void writeRecord(String name, byte[] data)
       {
               try
               {
                       RecordStore store = RecordStore.openRecordStore(name, true);
                       if (store.getNumRecords() == 0)
                       {
                               store.addRecord(data, 0, data.length);
                       }
                       else
                       {
                               store.setRecord(1, data, 0, data.length);
                       }
                       store.closeRecordStore();
               }
               catch (RecordStoreException e)
               {
                       e.printStackTrace();
               }
       }

       /** The first byte of the named store's record, or fallback when there is none. */
       byte readByte(String name, byte fallback)
       {
               try
               {
                       RecordStore store = RecordStore.openRecordStore(name, true);
                       byte value = store.getNumRecords() == 0 ? fallback : store.getRecord(1)[0];
                       store.closeRecordStore();
                       return value;
               }
               catch (RecordStoreException e)
               {
                       e.printStackTrace();
                       return fallback;
               }
       }
}
