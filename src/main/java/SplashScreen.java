import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动画面
 */
public class SplashScreen implements Drawable
{

       GameContext game;
       /**
        * Shared object returned by getInstance; unlike the dialog and menu screens, nothing here
        * clears it.
        */
       static SplashScreen instance = null;

       /**
        * Logo images.
        */

       public Image logo1Image;
       public Image logo22Image;
       public Image logo2Image;

       public static Image logoImage;

       Image copyrightImage;

       /**
        * A frame counter.
        */
       byte frameCounter = 0;

       /**
        * Banner X offset.
        */
       int bannerX;

       /**
        * Banner Y offset.
        */
       int bannerY;

       /**
        * A random number generator.
        */
       Random random = new Random();

       /**
        * The current phase the sequence is in.
        */
       byte phase = -1;

       /**
        * Logo screen active.
        */
       final byte phaseLogo = 0;

       /**
        * Second logo screen; like the other phase values it is a constant variable, so it can
        * serve as a switch case label.
        */
       final byte phaseLogoTwo = 1;

       /**
        * Title screen active.
        */
       final byte phaseTitle = 2;

       /**
        * Transition wipe active.
        */
       final byte phaseScroll = 3;

       /**
        * Animation timer.
        */
       byte animTimer = 0;

       /**
        * Phase entered when the wipe ends; stays -1 until startPhase runs.
        */
       int nextPhase = -1;



        /**
         * Selects the wipe: 0 columns, 1 rows, 2 both edges closing in.
         */
        byte scrollStyle;

       public static SplashScreen getInstance(GameContext game)
       {
               if (instance == null) {
                       instance = new SplashScreen(game);
               }
               return instance;
       } 

       
       public SplashScreen(GameContext game)
       {
               this.game = game;
       }

      
       /**
        * Releases the logo images and the random generator.
        */
       public void release()
       {

               // Also drops random, so startPhase depends on it still being set.
               logo1Image = null;
               logo2Image = null;
               random = null;
               logo22Image = null;
               System.gc();
       }


       /**
        * Start the intro sequence.
        */
       public void loadResources()
       {

               bannerX = -1792;
               bannerY = 160;

               logoImage = GameMidlet.loadImage(logoImage, "/logo.png");
               logo1Image = GameMidlet.loadImage(logo1Image, "/logo1.png");
               logo2Image = GameMidlet.loadImage(logo2Image, "/logo2.png");
               logo22Image = GameMidlet.loadImage(logo22Image, "/logo22.png");
               copyrightImage = GameMidlet.loadImage(copyrightImage, "/copyright.png");

               // The sequence opens with a wipe into the first logo, not with the logo itself.
               startPhase(0);

       }

      
       public void update()
       {
               switch (this.phase)
               {
                       case phaseLogo:
                       {
                               this.frameCounter++;

                               // frameCounter is never reset between phases, so the thresholds
                               // count from the start of the sequence: this check passes on the
                               // second update of the first logo.
                               if (frameCounter > 1)
                               {

                                       try {
                                               // Blocks the calling thread for one second before
                                               // the wipe to the next logo begins.
                                               Thread.sleep(1000);
                                       }
                                       catch (InterruptedException e)
                                       {
                                       }
                                       startPhase(phaseLogoTwo);
                               }
                               break;
                       }

                       case phaseLogoTwo:
                       {
                               this.frameCounter++;

                               // frameCounter is already above 1 when this phase starts, so the
                               // check passes on its first update and the 2-second sleep sets how
                               // long the logos stay up.
                               if (this.frameCounter > 1)
                               {
                                       try {
                                               Thread.sleep(2000);
                                       }
                                       catch (InterruptedException e)
                                       {
                                       }
                                       startPhase(phaseTitle);
                               }
                               break;
                       }

                       case phaseTitle:
                       {
                               this.frameCounter++;
                               // Reached when the shared count passes 20, which is 17 updates
                               // after the title starts (the counter enters it at 3).
                               if (this.frameCounter > 20)
                               {
                                       game.nextState = 1;
                               }
                               break;
                       }

                       case phaseScroll:
                       {
                               animTimer++;
                               // The wipe lasts until animTimer reaches 6; a nextPhase outside 0
                               // to 2 leaves it running.
                               if (animTimer > 5)
                               {
                                       switch (nextPhase)
                                       {
                                               case phaseLogo:
                                                       this.phase = phaseLogo;
                                                       break;
                                               case phaseLogoTwo:
                                                       this.phase = phaseLogoTwo;
                                                       break;
                                               case phaseTitle:
                                                       this.phase = phaseTitle;
                                                       break;
                                       }
                               }
                               break;
                       }
               }
       }

       public void render(Graphics g)
       {

               switch (phase)
               {
                       case phaseLogo:
                               g.setColor(255, 255, 255);
                               g.fillRect(0, 0, 176, 208);
                               // Centred: a 100-pixel-wide logo starts at x (176 - 100) >> 1 = 38.
                               g.drawImage(
                                       logo1Image,
                                       (176 - logo1Image.getWidth()) >> 1,
                                       (208 - logo1Image.getHeight()) >> 1,
                                       0);
                               break;
                       case phaseLogoTwo:
                       {
                               // The previous colour is saved and restored so later drawing is
                               // unaffected.
                               int co = g.getColor();
                               g.setColor(255, 255, 255);
                               g.fillRect(0, 0, 176, 208);
                              
                               g.drawImage(logo22Image, 20, 10,
                                       0);
                               
                               // Horizontally centred and placed 50 pixels below the vertical
                               // centre, under logo22Image.
                               g.drawImage(
                                       logo2Image,
                                       (176 - logo2Image.getWidth()) >> 1,
                                       ((208 - logo2Image.getHeight()) >> 1) + 50,
                                       0);
                               
                               g.setColor(co);

                               break;
                       }
                       case phaseTitle:
                               g.setColor(255, 255, 255);
                               g.fillRect(0, 0, 176, 208);
                               g.drawImage(logoImage,
                                       (176 - logoImage.getWidth()) >> 1,
                                       (208 - logoImage.getHeight()) >> 1, 0);
                                       
                               g.drawImage(copyrightImage, 16, 197, 0);
                               break;
                       case phaseScroll:
                       {
                               renderScroll(g);
                               break;
                       }
               }
       }

     
       public void keyPressed(int keyCode)
       {
               // Keys are ignored during a wipe, and only the title phase reacts to them.
               if (phase == phaseScroll)
               {
                       // can't accept input.
                       return;
               }

               switch (phase)
               {
                       case phaseTitle:
                               game.nextState = 1;
                               break;

               }
       }

     
       public void keyReleased(int keyCode)
       {
       }


       void renderScroll(Graphics g)
       {
               // Any other style value draws nothing for that frame.
               switch (scrollStyle)
               {
                       case 0:
                               renderColumnWipe(g);
                               break;
                       case 1:
                               renderRowWipe(g);
                               break;
                       case 2:
                               renderEdgeWipe(g);
                               break;
               }
       }

       void renderColumnWipe(Graphics g)
       {
               int col = g.getColor();

               g.setColor(0, 0, 0);
               // 19 strips 10 pixels apart, each animTimer * 2 wide; at animTimer 5 they are 10
               // wide and together cover 190 pixels, more than the 176-pixel width.
               for (int i = 0; i < 19; i++)
               {
                       g.fillRect((i * 10), 0, animTimer * 2, 208);
               }
               g.setColor(col);

       }

       void renderRowWipe(Graphics g)
       {
               int col = g.getColor();
               g.setColor(0, 0, 0);
               // 22 bands 10 pixels apart cover 220 rows, enough for the 208-pixel height once
               // animTimer reaches 5.
               for (int i = 0; i < 22; i++)
               {
                       g.fillRect(0, (i * 10), 176, animTimer * 2);
               }
               g.setColor(col);
       }

       void renderEdgeWipe(Graphics g)
       {
               int col = g.getColor();
               g.setColor(0, 0, 0);

               // Each side grows 18 pixels per step; at animTimer 5 both are 90 wide and overlap
               // past the centre at 88.
               g.fillRect(0, 0, animTimer * 18, 208);
               g.fillRect(176 - (animTimer * 18), 0, animTimer * 18, 208);
               g.setColor(col);
       }

       /**
        * Resets animTimer but not frameCounter, so the phase thresholds in update keep counting
        * from the start.
        */
       void startPhase(int next)
       {
               animTimer = 0;
               nextPhase = next;
               // Only styles 0 to 2 have a renderer in renderScroll.
               scrollStyle = (byte) GameMidlet.randomInt(random, 3);
               phase = phaseScroll;

       }

      
       public void onPause()
       {
       }

      
       public void onStart()
       {
       }

}
