import javax.microedition.lcdui.Graphics;

/**
 * A canvas screen that GameContext drives: loaded when its state is entered, released before the
 * state changes, updated and rendered once per frame, and handed the canvas's keys and
 * visibility changes.
 */
public interface Drawable
{
       void loadResources();

       void release();

       void update();

       void render(Graphics g);

       void keyPressed(int keyCode);

       void keyReleased(int keyCode);

       void onPause();

       void onStart();
}
