import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop. Each state is served by one screen: 0 play (GameScreen), 1 main
 * menu, 2 loading picture, 3 high scores and 5 help (MenuScreen), 4 settings and 6 name entry
 * (DialogScreen's forms), 7 intro and 8 credits (GameIntroScreen), and SPLASH (SplashScreen).
 */
public class GameContext extends Canvas implements Runnable
{
       static final int SPLASH = 9;
       static final int FRAME_TIME = 50;

       static final String HELP_TEXT = "游戏帮助\n"
               + "收集地图上所有的金币就能过关。跳起来踩到敌人头上能把它打晕；碰到敌人或陷阱会掉血，血没了游戏结束。\n"
               + "4、6或左右键：行走\n5或确认键：跳跃\n1、3：向左、向右跳\n2、8或上下键：爬梯子\n"
               + "左软键：暂停菜单\n7：加满血\n9：直接过关\n#：直接无敌\n(7、9、#需发短信，资费1元)";

       static Font font = Font.getDefaultFont();
       static Random random = new Random();

       GameMidlet midlet;
       /** The same GameMidlet as midlet. */
       GameMidlet resources;
       Thread thread;
       int state = -1;
       int nextState = SPLASH;
       int score;
       byte savedLevel;
       SoundPlayer sound = new SoundPlayer();
       String introText = "很久很久以前，小镇上的金币被一群怪物四处乱丢。\n"
               + "勇敢的你要跑遍八个地方，沿着梯子上上下下，把金币一枚不落地捡回来。\n"
               + "小心怪物和陷阱，出发吧！";
       String creditsText = "恭喜你！\n八个地方的金币都已找回，小镇又恢复了平静。\n感谢您的游玩！";
       /** Holds the help text while the help screen is shown. */
       String helpText = "";

       Drawable screen;

       public GameContext(GameMidlet midlet)
       {
               this.midlet = midlet;
               this.resources = midlet;
               thread = new Thread(this);
               thread.start();
       }

       public void run()
       {
               while (thread != null)
               {
                       nextFrame();
                       try
                       {
                               Thread.sleep(FRAME_TIME);
                       }
                       catch (InterruptedException e)
                       {
                       }
               }
       }

       /**
        * Enters nextState when it differs from state, then updates and paints the current
        * screen. The old screen is released while state still names it, and the new one is
        * current before it loads, since GameScreen paints its progress while loading.
        */
       void nextFrame()
       {
               int next = nextState;
               if (next != state)
               {
                       // Paints that come in while screens change draw nothing.
                       Drawable old = screen;
                       screen = null;
                       if (old != null)
                       {
                               old.release();
                       }
                       state = next;
                       screen = screenFor(next);
                       if (screen != null)
                       {
                               screen.loadResources();
                       }
                       else
                       {
                               DialogScreen dialog = DialogScreen.getInstance(this);
                               dialog.showScreen();
                               midlet.display.setCurrent(dialog.form);
                       }
               }
               if (screen != null)
               {
                       screen.update();
                       repaint();
                       serviceRepaints();
                       // The loading picture has been painted: the intro follows.
                       if (state == 2)
                       {
                               nextState = 7;
                       }
               }
       }

       Drawable screenFor(int s)
       {
               switch (s)
               {
                       case 0:
                               return GameScreen.getInstance(this);
                       case 1:
                       case 2:
                       case 3:
                       case 5:
                               return MenuScreen.getInstance(this);
                       case 4:
                       case 6:
                               return null;
                       case 7:
                       case 8:
                               return GameIntroScreen.getInstance(this);
                       default:
                               return SplashScreen.getInstance(this);
               }
       }

       protected void paint(Graphics g)
       {
               Drawable current = screen;
               if (current != null)
               {
                       current.render(g);
               }
       }

       protected void keyPressed(int keyCode)
       {
               Drawable current = screen;
               if (current != null)
               {
                       current.keyPressed(keyCode);
               }
       }

       protected void keyReleased(int keyCode)
       {
               Drawable current = screen;
               if (current != null)
               {
                       current.keyReleased(keyCode);
               }
       }

       protected void hideNotify()
       {
               Drawable current = screen;
               if (current != null)
               {
                       current.onPause();
               }
       }

       protected void showNotify()
       {
               Drawable current = screen;
               if (current != null)
               {
                       current.onStart();
               }
       }
}
