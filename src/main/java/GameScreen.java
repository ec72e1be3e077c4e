/*
 * Runs the in-game screen of a tile-based platform game. It loads art and a level map, places
 * scenery, traps, collectables and enemies at random on solid tiles, steps the simulation each
 * frame, and paints the scene, the menus and the screen wipes. update() and render() branch first
 * on state (loading, transition, playing) and then on gamePhase (playing, cleared, game over);
 * startTransition puts state into a wipe, and update() returns it to playing after six ticks.
 * loadResources must run first, because it fills the images, frame tables and object lists that
 * startLevel, updateGame and the draw methods read. World positions are pixels on a grid of 20x25
 * tiles, and they become screen positions by adding the zero-or-negative scrollX and scrollY that
 * scrollCamera keeps.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The public update, render, key and onPause methods are the Drawable side that a caller drives;
 * getInstance hands out one shared instance.
 */
public class GameScreen implements Drawable {

   GameContext context;
   /**
    * Created on the first getInstance call and kept after that; release() frees its resources but
    * leaves the instance itself in place.
    */
   static GameScreen instance = null;
   /**
    * Used only by startTransition to pick a wipe style; level placement draws from
    * GameContext.random instead.
    */
   Random random = new Random();
   /**
    * Top-level mode, one of the MODE_ constants. It is -1 until loadResources sets MODE_LOADING,
    * and for -1 both render() and update() do nothing.
    */
   byte state = -1;
   final byte MODE_PLAYING = 0;
   final byte MODE_LOADING = 1;
   final byte MODE_TRANSITION = 2;
   /**
    * Width in pixels of the white fill in the loading bar. loadResources adds 20 seven times to
    * reach 140, which fills the inside of the 141-pixel outline that drawLoading draws.
    */
   int loadProgress = 0;
   /**
    * Counts update() calls during a wipe. The wipe draw methods scale their black bars by it, and
    * update() ends the wipe once it passes 5.
    */
   byte transitionTick = 0;
   /**
    * Mode to switch to when the wipe ends; update() acts only on MODE_PLAYING.
    */
   int transitionTarget = -1;
   /**
    * One of the TRANSITION_ constants, picked at random by startTransition.
    */
   byte transitionType;
   /**
    * Zero-based level index at which clearing a level sets context.nextState to 8 instead of
    * offering another map.
    */
   final byte LEVEL_COUNT = 8;
   public static final byte BASE_PROP_COUNT = 15;
   public static final byte DIR_LEFT = 0;
   public static final byte DIR_RIGHT = 1;
   public static final byte SPRITE_IDLE = 0;
   public static final byte SPRITE_WALK = 1;
   public static final byte SPRITE_ATTACK = 2;
   public static final byte SPRITE_HURT = 3;
   public static final byte STATE_NORMAL = 0;
   public static final byte STATE_SHOOT = 1;
   public static final byte STATE_JUMP = 2;
   public static final byte STATE_FALL = 3;
   public static final byte STATE_DEAD = 4;
   public static final byte STATE_WIN = 6;
   public static final byte STATE_PAUSE = 7;
   public static final byte STATE_MENU = 8;
   public static final byte MAX_HP = 20;
   public static final boolean DEBUG_ON = true;
   public static final boolean DEBUG_OFF = false;
   final byte PHASE_PLAYING = 0;
   final byte PHASE_CLEARED = 1;
   final byte PHASE_GAME_OVER = 2;
   final byte PHASE_SAVING = 3;
   /**
    * Full health. The status bar clip is health pixels wide, so 40 fills the bar and each 10-point
    * hit removes 10 pixels.
    */
   final byte MAX_HEALTH = 40;
   final int TRANSFORM_TIME = 600;
   public static final byte CELL_SIZE = 32;
   public static final int SCREEN_HALF_W = 150;
   public static final int SCREEN_HALF_H = 250;
   public static final byte SPEED_LOW = 4;
   public static final byte SPEED_HIGH = 10;
   final byte TRANSITION_COLUMNS = 0;
   final byte TRANSITION_ROWS = 1;
   final byte TRANSITION_CURTAIN = 2;
   Image backgroundImage;
   Image groundTileImage;
   Image ladderTileImage;
   Image bombImage;
   /**
    * Player images: index 0 for standing and walking, 1 for climbing, 2 for jumping, matching rows
    * 0 to 2 of playerFrames; loadResources reads them from the pack in the order 2, 1, 0.
    */
   Image[] playerImages = null;
   /**
    * Each enemy set holds two images, 0 for ground movement and 1 for climbing. The disguise
    * power-up copies one of these arrays onto the player.
    */
   Image[] enemy0Images = null;
   Image[] enemy1Images = null;
   Image[] enemy2Images = null;
   Image[] enemy3Images = null;
   Image[] enemy4Images = null;
   Image[] enemy5Images = null;
   Image smallPropImage;
   Image narrowPropImage;
   Image tallPropImage;
   Image mediumPropImage;
   Image largePropImage;
   Image flatPropImage;
   Image trapImage;
   Image largeTrapImage;
   Image bonusImageLarge;
   Image bonusImageSmall;
   Image sparkleImage;
   Image pickupImage;
   Image spareImage;
   Image digitsImage;
   Image menuTextImage;
   Image soundIconImage;
   Image cursorImage;
   Image healthBarImage;
   Image explosionImage;
   Image starsImage;
   Image gameOverImage;
   Image congratsImage;
   Image levelLabelImage;
   /**
    * While true, updateGame skips everything except bonus drift and paintGame overlays the pause
    * menu; opening the SMS dialog also sets it.
    */
   boolean paused = false;
   /**
    * Pause menu row: 0 resumes, 1 toggles sound, 2 quits. It wraps around in both directions.
    */
   byte pauseCursor = 0;
   /**
    * Tile grid indexed [row][col]. Negative values are empty, 0 to 4 are solid ground frames and 5
    * to 7 are ladder frames, which is how drawMap and the probe methods read them.
    */
   byte[][] map;
   int mapCols = 0;
   /**
    * Screen offset at which the player is held while the camera follows, horizontally here and
    * vertically with cameraMarginY.
    */
   int cameraMarginX = 80;
   int cameraMarginY = 80;
   int mapRows = 0;
   /**
    * Set by the continue entry of the clear menu; update() consumes it to load the next map.
    */
   boolean nextLevelRequested = false;
   /**
    * Player position on screen. Only scrollCamera writes it, and drawPlayer uses it for most
    * states.
    */
   int playerScreenX;
   int playerScreenY;
   int reserved1 = 0;
   int reserved2 = 0;
   /**
    * Camera offsets, zero or negative. A world point x appears on screen at x + scrollX, which the
    * draw code writes as x - -1 * scrollX.
    */
   int scrollX = 0;
   int scrollY = 0;
   /**
    * Map size in pixels, cols * 20 by rows * 25, set by loadMap.
    */
   int mapWidth = 0;
   int mapHeight = 0;
   /**
    * x of the first background copy. It starts at -player.x and moves by half the player's speed
    * on each camera scroll.
    */
   int backgroundOffset = 0;
   int reserved3 = 0;
   Sprite player;
   /**
    * Key code that updateGame replays every frame; -99 means no key is held.
    */
   int heldKey = -99;
   /**
    * Animation clock. update adds one each tick and wraps it to 0 after 1000; frame indices come
    * from it by division and modulo.
    */
   int frameCounter = 0;
   /**
    * Nokia DirectGraphics for the current paint, refreshed by paintGame and passed to every
    * flipped draw.
    */
   DirectGraphics directGraphics = null;
   /**
    * Frame tables: row k gives the width, the height and a third value for images[k] of the set
    * that uses them.
    */
   byte[][] enemy0Frames;
   byte[][] enemy1Frames;
   byte[][] enemy2Frames;
   byte[][] enemy3Frames;
   byte[][] enemy4Frames;
   byte[][] enemy5Frames;
   /**
    * Three rows, one per player image; only the third value of the jump row (7) differs.
    */
   byte[][] playerFrames;
   /**
    * Built by spawnEnemies with 4 + level entries. Every slot is filled, so loops over it need no
    * null check.
    */
   Sprite[] enemies;
   /**
    * Zero-based index of the current level; the map file loaded for it is numbered level + 1.
    */
   byte level = 0;
   /**
    * props holds scenery Items from placeItems, traps holds Trap objects from placeTraps, and
    * bonuses holds drifting Bonus images. All three are cleared and refilled for each level.
    */
   Vector props;
   Vector traps;
   Vector bonuses;
   /**
    * Collectables still to pick up. Reaching 0 clears the level, and the status bar shows the
    * count.
    */
   int coinsLeft;
   /**
    * Collectables (kind 2) and power-ups (kind 3). placeWalls fills every slot, with the power-ups
    * in the lowest slots.
    */
   Wall[] walls;
   byte health = 0;
   /**
    * Ticks since game over, capped at 60; the cursor shows and keys are accepted only at 60.
    */
   int gameOverTimer = 0;
   /**
    * Position and speed used by the drop-and-bounce in drawGameOver; resetPlayerState sets both to
    * 0 for each level.
    */
   int gameOverY = 0;
   int gameOverVelocity = 0;
   /**
    * Clear menu row: 0 continues, 1 saves, 2 quits.
    */
   byte clearMenuCursor = 0;
   /**
    * One of the PHASE_ constants; it only matters while state is MODE_PLAYING.
    */
   byte gamePhase = 0;
   boolean saving = false;
   /**
    * Counts down from 35 while saving. drawProgressBar shows a bar while it is above 5 and a done
    * panel at 5 or below.
    */
   byte saveTimer = 35;
   /**
    * Which of the three key hints the bottom line shows, 0 to 2.
    */
   int hintIndex = 0;
   /**
    * Set by the invincibility message; updateGame then refills health and clears invulnerable
    * every frame.
    */
   boolean godMode = false;
   boolean smsDialogShown = false;
   /**
    * Which paid option the SMS dialog offers, named after the key that opened it: 7, 9, or 10 for
    * the # key.
    */
   int smsOption = 7;
   /**
    * 0 selects the confirm row, 1 the back row.
    */
   int smsCursor = 0;

   /**
    * Only stores the context; nothing is loaded until loadResources runs.
    */
   public GameScreen(GameContext context) {
      this.context = context;
   }

   /**
    * Creates the single instance lazily; any context passed on a later call is ignored.
    */
   public static GameScreen getInstance(GameContext context) {
      if(instance == null) {
         instance = new GameScreen(context);
      }

      return instance;
   }

   /**
    * Drops the references to all images, the map, the sprites and the lists, then asks for garbage
    * collection. The frame tables are nulled as well, so the next loadResources rebuilds them;
    * loadResources must run again before update or render touch the game.
    */
   public void release() {
      this.backgroundImage = null;
      this.groundTileImage = null;
      this.ladderTileImage = null;
      this.bombImage = null;
      this.playerImages = null;
      this.enemy0Images = null;
      this.enemy1Images = null;
      this.enemy2Images = null;
      this.enemy3Images = null;
      this.enemy4Images = null;
      this.enemy5Images = null;
      this.smallPropImage = null;
      this.narrowPropImage = null;
      this.tallPropImage = null;
      this.mediumPropImage = null;
      this.largePropImage = null;
      this.flatPropImage = null;
      this.trapImage = null;
      this.largeTrapImage = null;
      this.bonusImageLarge = null;
      this.bonusImageSmall = null;
      this.sparkleImage = null;
      this.pickupImage = null;
      this.spareImage = null;
      this.digitsImage = null;
      this.menuTextImage = null;
      this.soundIconImage = null;
      this.cursorImage = null;
      this.healthBarImage = null;
      this.explosionImage = null;
      this.starsImage = null;
      this.gameOverImage = null;
      this.congratsImage = null;
      this.levelLabelImage = null;
      this.map = null;
      this.player = null;
      this.directGraphics = null;
      this.enemy0Frames = null;
      this.enemy1Frames = null;
      this.enemy2Frames = null;
      this.enemy3Frames = null;
      this.enemy4Frames = null;
      this.enemy5Frames = null;
      this.playerFrames = null;
      this.enemies = null;
      this.props = null;
      this.traps = null;
      this.bonuses = null;
      this.walls = null;
      System.gc();
   }

   /**
    * Loads a new map with freshly chosen background and tile art, while keeping the sprite images
    * from loadResources.
    */
   void startLevel(byte mapIndex) {
      this.backgroundImage = null;
      // The art is chosen at random: a background index, and a gametile set whose sheet with
      // suffix 1 gives the ground and suffix 2 the ladders.
      this.backgroundImage = GameMidlet.loadImage(this.backgroundImage, "/background" + GameMidlet.randomInt(GameContext.random, 3) + ".png");
      this.groundTileImage = null;
      this.groundTileImage = GameMidlet.loadImage(this.groundTileImage, "/gametile" + (GameMidlet.randomInt(GameContext.random, 2) + 1) + "1.png");
      this.ladderTileImage = null;
      this.ladderTileImage = GameMidlet.loadImage(this.ladderTileImage, "/gametile" + (GameMidlet.randomInt(GameContext.random, 2) + 1) + "2.png");
      // The player and enemies are dropped before allocation so their old objects can be
      // collected; spawnEnemies creates new ones.
      this.player = null;
      this.enemies = null;
      System.gc();
      if(this.traps == null) {
         this.traps = new Vector();
      }

      this.traps.removeAllElements();
      if(this.props == null) {
         this.props = new Vector();
      }

      this.props.removeAllElements();
      if(this.bonuses == null) {
         this.bonuses = new Vector();
      }

      this.bonuses.removeAllElements();
      // The order matters. loadMap sets map, mapCols, mapRows and mapWidth, which addBonusItems
      // and buildLevel read, and resetPlayerState needs the player that buildLevel spawns.
      this.loadMap(mapIndex);
      this.addBonusItems();
      this.buildLevel(mapIndex);
      this.health = this.MAX_HEALTH;
      this.resetPlayerState();
   }

   /**
    * Full load at game start. It fills the images from one packed resource stream plus a few PNG
    * files, builds the frame tables, loads the saved or first level and starts a wipe into play.
    * Between steps it repaints with state MODE_LOADING, so drawLoading shows the progress.
    */
   public void loadResources() {
      this.state = this.MODE_LOADING;
      this.loadProgress = 0;
      // Asks the context to repaint and to service repaints right away, so the bar is painted
      // before the next load step runs.
      this.context.repaint();
      this.context.serviceRepaints();
      this.nextLevelRequested = false;
      this.backgroundImage = null;
      this.backgroundImage = GameMidlet.loadImage(this.backgroundImage, "/background" + GameMidlet.randomInt(GameContext.random, 2) + ".png");
      this.groundTileImage = null;
      this.groundTileImage = GameMidlet.loadImage(this.groundTileImage, "/gametile" + (GameMidlet.randomInt(GameContext.random, 2) + 1) + "1.png");
      this.ladderTileImage = null;
      this.ladderTileImage = GameMidlet.loadImage(this.ladderTileImage, "/gametile" + (GameMidlet.randomInt(GameContext.random, 2) + 1) + "2.png");
      System.gc();
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      // Every read from here to the close takes the next image from this one stream. The order of
      // the readImage calls must therefore match the order in the pack; adding or moving one call
      // shifts every image after it.
      InputStream is = this.getClass().getResourceAsStream("/a0.r");
      this.largePropImage = this.context.resources.readImage(this.largePropImage, is);
      this.mediumPropImage = this.context.resources.readImage(this.mediumPropImage, is);
      this.tallPropImage = this.context.resources.readImage(this.tallPropImage, is);
      this.levelLabelImage = this.context.resources.readImage(this.levelLabelImage, is);
      this.soundIconImage = this.context.resources.readImage(this.soundIconImage, is);
      // this image in the pack is not used and is skipped
      this.context.resources.readImage(null, is);
      this.starsImage = this.context.resources.readImage(this.starsImage, is);
      this.playerImages = null;
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      // Filled from index 2 down to 0 to follow the order in the pack.
      this.playerImages = new Image[3];
      this.playerImages[2] = this.context.resources.readImage(this.playerImages[2], is);
      this.playerImages[1] = this.context.resources.readImage(this.playerImages[1], is);
      this.playerImages[0] = this.context.resources.readImage(this.playerImages[0], is);
      this.digitsImage = this.context.resources.readImage(this.digitsImage, is);
      this.healthBarImage = this.context.resources.readImage(this.healthBarImage, is);
      this.largeTrapImage = this.context.resources.readImage(this.largeTrapImage, is);
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      this.cursorImage = this.context.resources.readImage(this.cursorImage, is);
      this.pickupImage = this.context.resources.readImage(this.pickupImage, is);
      this.flatPropImage = this.context.resources.readImage(this.flatPropImage, is);
      this.menuTextImage = this.context.resources.readImage(this.menuTextImage, is);
      this.narrowPropImage = this.context.resources.readImage(this.narrowPropImage, is);
      this.smallPropImage = this.context.resources.readImage(this.smallPropImage, is);
      this.trapImage = this.context.resources.readImage(this.trapImage, is);
      // Enemy sets are read from set 5 down to set 0, each as its climbing image (1) and then its
      // ground image (0).
      this.enemy5Images = null;
      this.enemy5Images = new Image[2];
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      this.enemy5Images[1] = this.context.resources.readImage(this.enemy5Images[1], is);
      this.enemy5Images[0] = this.context.resources.readImage(this.enemy5Images[0], is);
      this.enemy4Images = null;
      this.enemy4Images = new Image[2];
      this.enemy4Images[1] = this.context.resources.readImage(this.enemy4Images[1], is);
      this.enemy4Images[0] = this.context.resources.readImage(this.enemy4Images[0], is);
      this.enemy3Images = null;
      this.enemy3Images = new Image[2];
      this.enemy3Images[1] = this.context.resources.readImage(this.enemy3Images[1], is);
      this.enemy3Images[0] = this.context.resources.readImage(this.enemy3Images[0], is);
      this.enemy2Images = null;
      this.enemy2Images = new Image[2];
      this.enemy2Images[1] = this.context.resources.readImage(this.enemy2Images[1], is);
      this.enemy2Images[0] = this.context.resources.readImage(this.enemy2Images[0], is);
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      this.enemy1Images = null;
      this.enemy1Images = new Image[2];
      this.enemy1Images[1] = this.context.resources.readImage(this.enemy1Images[1], is);
      this.enemy1Images[0] = this.context.resources.readImage(this.enemy1Images[0], is);
      this.enemy0Images = null;
      this.enemy0Images = new Image[2];
      this.enemy0Images[1] = this.context.resources.readImage(this.enemy0Images[1], is);
      this.enemy0Images[0] = this.context.resources.readImage(this.enemy0Images[0], is);
      this.bonusImageSmall = this.context.resources.readImage(this.bonusImageSmall, is);
      this.bonusImageLarge = this.context.resources.readImage(this.bonusImageLarge, is);
      this.explosionImage = this.context.resources.readImage(this.explosionImage, is);
      this.sparkleImage = this.context.resources.readImage(this.sparkleImage, is);

      // A failure to close is ignored, since all the images have already been read.
      try {
         is.close();
      } catch (IOException ioe) {
      }

      this.bombImage = GameMidlet.loadImage(this.bombImage, "/bombbig.png");
      // The frame tables are built only once and survive later loads until release() nulls them.
      if(this.enemy0Frames == null) {
         this.enemy0Frames = new byte[2][3];
         this.enemy0Frames[0][0] = 33;
         this.enemy0Frames[0][1] = 37;
         this.enemy0Frames[0][2] = 5;
         this.enemy0Frames[1][0] = 26;
         this.enemy0Frames[1][1] = 37;
         this.enemy0Frames[1][2] = 5;
      }

      if(this.enemy1Frames == null) {
         this.enemy1Frames = new byte[2][3];
         this.enemy1Frames[0][0] = 33;
         this.enemy1Frames[0][1] = 37;
         this.enemy1Frames[0][2] = 5;
         this.enemy1Frames[1][0] = 27;
         this.enemy1Frames[1][1] = 37;
         this.enemy1Frames[1][2] = 5;
      }

      if(this.enemy2Frames == null) {
         this.enemy2Frames = new byte[2][3];
         this.enemy2Frames[0][0] = 20;
         this.enemy2Frames[0][1] = 36;
         this.enemy2Frames[0][2] = 5;
         this.enemy2Frames[1][0] = 25;
         this.enemy2Frames[1][1] = 36;
         this.enemy2Frames[1][2] = 5;
      }

      if(this.enemy3Frames == null) {
         this.enemy3Frames = new byte[2][3];
         this.enemy3Frames[0][0] = 33;
         this.enemy3Frames[0][1] = 37;
         this.enemy3Frames[0][2] = 5;
         this.enemy3Frames[1][0] = 26;
         this.enemy3Frames[1][1] = 37;
         this.enemy3Frames[1][2] = 5;
      }

      if(this.enemy4Frames == null) {
         this.enemy4Frames = new byte[2][3];
         this.enemy4Frames[0][0] = 33;
         this.enemy4Frames[0][1] = 37;
         this.enemy4Frames[0][2] = 5;
         this.enemy4Frames[1][0] = 27;
         this.enemy4Frames[1][1] = 37;
         this.enemy4Frames[1][2] = 5;
      }

      if(this.enemy5Frames == null) {
         this.enemy5Frames = new byte[2][3];
         this.enemy5Frames[0][0] = 33;
         this.enemy5Frames[0][1] = 37;
         this.enemy5Frames[0][2] = 5;
         this.enemy5Frames[1][0] = 26;
         this.enemy5Frames[1][1] = 37;
         this.enemy5Frames[1][2] = 5;
      }

      if(this.playerFrames == null) {
         this.playerFrames = new byte[3][3];
         this.playerFrames[0][0] = 25;
         this.playerFrames[0][1] = 37;
         this.playerFrames[0][2] = 5;
         this.playerFrames[1][0] = 25;
         this.playerFrames[1][1] = 37;
         this.playerFrames[1][2] = 5;
         this.playerFrames[2][0] = 25;
         this.playerFrames[2][1] = 37;
         this.playerFrames[2][2] = 7;
      }

      if(this.traps == null) {
         this.traps = new Vector();
      }

      this.traps.removeAllElements();
      if(this.props == null) {
         this.props = new Vector();
      }

      this.props.removeAllElements();
      if(this.bonuses == null) {
         this.bonuses = new Vector();
      }

      this.bonuses.removeAllElements();
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      // A saved level resumes where it was left; otherwise play starts at level 0, which uses
      // map1.
      if(this.context.savedLevel != 0) {
         this.level = this.context.savedLevel;
      } else {
         this.level = 0;
      }

      // The map file number is level + 1, the same rule update() uses when it moves to the next
      // map.
      this.loadMap(this.level + 1);
      this.addBonusItems();
      this.buildLevel((byte)(this.level + 1));
      this.health = this.MAX_HEALTH;
      this.resetPlayerState();
      this.loadProgress += 20;
      this.context.repaint();
      this.context.serviceRepaints();
      // Starts sound 1 only when sound is on; quitting from the pause or clear menu stops it
      // again.
      if(this.context.resources.soundEnabled) {
         this.context.sound.play((byte)1);
      }

      // Play starts behind a wipe, and update() moves state to MODE_PLAYING when the wipe ends.
      this.startTransition(this.MODE_PLAYING);
   }

   /**
    * Places the player and 4 + level enemies on random cells that have solid tiles (0 to 4) at
    * both col and col + 1. Each placement retries until its cell qualifies, so the map must
    * contain at least one such pair. Example: level 2 gives 6 enemies, one from each image set 0
    * to 5 in turn.
    */
   void spawnEnemies() {
      int enemyCount = 4 + this.level;

      while(true) {
         int col = GameMidlet.randomInt(GameContext.random, this.mapCols);
         // The last column is never used, because the test also reads col + 1.
         if(col == this.mapCols - 1) {
            continue;
         }

         int row = GameMidlet.randomInt(GameContext.random, this.mapRows);
         // a spawn point needs two solid tiles side by side
         if(this.map[row][col] >= 0 && this.map[row][col] <= 4 && this.map[row][col + 1] >= 0 && this.map[row][col + 1] <= 4) {
            // x is col * 20 and y is one pixel above the top of that row; for example row 4 gives
            // y 99.
            this.player = new Sprite(this, this.playerImages, this.playerFrames, (byte)0, 4, 99, true, col * 20, row * 25 - 1);
            this.player.resetAnimation();
            this.enemies = new Sprite[enemyCount];
            int i1 = 0;

            while(i1 < enemyCount) {
               while(true) {
                  int enemyCol = GameMidlet.randomInt(GameContext.random, this.mapCols);
                  if(enemyCol == this.mapCols - 1) {
                     continue;
                  }

                  int enemyRow = GameMidlet.randomInt(GameContext.random, this.mapRows);
                  if(this.map[enemyRow][enemyCol] >= 0 && this.map[enemyRow][enemyCol] <= 4 && this.map[enemyRow][enemyCol + 1] >= 0 && this.map[enemyRow][enemyCol + 1] <= 4) {
                     // Enemy i uses image set i % 6, so the sets repeat once there are more than
                     // six enemies.
                     switch(i1 % 6) {
                     case 0:
                        this.enemies[i1] = new Sprite(this, this.enemy0Images, this.enemy0Frames, (byte)1, 2, 99, false, enemyCol * 20, enemyRow * 25 - 1);
                        break;
                     case 1:
                        this.enemies[i1] = new Sprite(this, this.enemy1Images, this.enemy1Frames, (byte)0, 2, 99, false, enemyCol * 20, enemyRow * 25 - 1);
                        break;
                     case 2:
                        this.enemies[i1] = new Sprite(this, this.enemy2Images, this.enemy2Frames, (byte)1, 2, 99, false, enemyCol * 20, enemyRow * 25 - 1);
                        break;
                     case 3:
                        this.enemies[i1] = new Sprite(this, this.enemy3Images, this.enemy3Frames, (byte)1, 2, 99, false, enemyCol * 20, enemyRow * 25 - 1);
                        break;
                     case 4:
                        this.enemies[i1] = new Sprite(this, this.enemy4Images, this.enemy4Frames, (byte)0, 2, 99, false, enemyCol * 20, enemyRow * 25 - 1);
                        break;
                     case 5:
                        this.enemies[i1] = new Sprite(this, this.enemy5Images, this.enemy5Frames, (byte)1, 2, 99, false, enemyCol * 20, enemyRow * 25 - 1);
                        break;
                     default:
                        break;
                     }

                     this.enemies[i1].resetAnimation();
                     ++i1;
                     break;
                  }
               }
            }

            // Returns after the first qualifying player cell; the outer loop repeats only when a
            // cell fails.
            return;
         }
      }
   }

   /**
    * Resets the per-level menu, timer and cheat state, then snaps the camera onto the player. It
    * reads player, so it must run after spawnEnemies.
    */
   void resetPlayerState() {
      this.gamePhase = this.PHASE_PLAYING;
      this.paused = false;
      this.smsDialogShown = false;
      this.godMode = false;
      this.gameOverY = 0;
      this.gameOverVelocity = 0;
      this.saveTimer = 35;
      this.pauseCursor = 0;
      this.heldKey = -99;
      this.clearMenuCursor = 0;
      this.gameOverTimer = 0;
      this.saving = false;
      // The background starts shifted left by the player's x, and later scrolling moves it from
      // there.
      this.backgroundOffset = this.player.x * -1;
      this.scrollCamera(this.player.x, this.player.y, true);
   }

   /**
    * Adds four drifting Bonus images at random pixel positions within the map size, alternating
    * the large (75x48) and the small (49x34) art. The last value passed to each is a random draw
    * plus 2.
    */
   void addBonusItems() {
      this.bonuses.addElement(new Bonus(GameMidlet.randomInt(GameContext.random, this.mapWidth), GameMidlet.randomInt(GameContext.random, this.mapHeight), this.bonusImageLarge, 75, 48, 0, (byte)0, (byte)(GameMidlet.randomInt(GameContext.random, 3) + 2), this));
      this.bonuses.addElement(new Bonus(GameMidlet.randomInt(GameContext.random, this.mapWidth), GameMidlet.randomInt(GameContext.random, this.mapHeight), this.bonusImageSmall, 49, 34, 0, (byte)0, (byte)(GameMidlet.randomInt(GameContext.random, 3) + 2), this));
      this.bonuses.addElement(new Bonus(GameMidlet.randomInt(GameContext.random, this.mapWidth), GameMidlet.randomInt(GameContext.random, this.mapHeight), this.bonusImageLarge, 75, 48, 0, (byte)0, (byte)(GameMidlet.randomInt(GameContext.random, 3) + 2), this));
      this.bonuses.addElement(new Bonus(GameMidlet.randomInt(GameContext.random, this.mapWidth), GameMidlet.randomInt(GameContext.random, this.mapHeight), this.bonusImageSmall, 49, 34, 0, (byte)0, (byte)(GameMidlet.randomInt(GameContext.random, 3) + 2), this));
   }

   /**
    * Places 15 + mapIndex / 3 scenery items on separate cells that have two solid tiles, each with
    * a random type for createPickup. For example mapIndex 5 gives 16 items. A cell that already
    * holds an item is retried and not counted.
    */
   void placeItems(byte mapIndex) {
      int i = BASE_PROP_COUNT + (mapIndex / 3);

      while(i > 0) {
         int type = GameMidlet.randomInt(GameContext.random, 7);

         while(true) {
            int col = GameMidlet.randomInt(GameContext.random, this.mapCols);
            if(col == this.mapCols - 1) {
               continue;
            }

            int row = GameMidlet.randomInt(GameContext.random, this.mapRows);
            if(this.map[row][col] >= 0 && this.map[row][col] <= 4 && this.map[row][col + 1] >= 0 && this.map[row][col + 1] <= 4) {
               boolean taken = false;
               int size = this.props.size();

               for(int l = 0; l < size; ++l) {
                  Item item = (Item)this.props.elementAt(l);
                  // Positions are stored in pixels, so cells are compared as col * 20 and row *
                  // 25.
                  if(item.x == col * 20 && item.y == row * 25) {
                     taken = true;
                     break;
                  }
               }

               if(!taken) {
                  this.props.addElement(this.createPickup(col * 20, row * 25, (byte)type));
                  --i;
                  break;
               }
            }
         }
      }

   }

   /**
    * Maps a type from 0 to 6 to an image and a size. Types 0 and 1 share the small image with
    * frame 0 or 1, and any other value falls back to type 0.
    */
   Item createPickup(int i, int j, byte type) {
      switch(type) {
      case 0:
         return new Item(i, j, this.smallPropImage, 17, 19, 0, (byte)0);
      case 1:
         return new Item(i, j, this.smallPropImage, 17, 19, 1, (byte)0);
      case 2:
         return new Item(i, j, this.tallPropImage, 32, 72, 0, (byte)0);
      case 3:
         return new Item(i, j, this.mediumPropImage, 36, 53, 0, (byte)0);
      case 4:
         return new Item(i, j, this.narrowPropImage, 24, 34, 0, (byte)0);
      case 5:
         return new Item(i, j, this.largePropImage, 65, 66, 0, (byte)0);
      case 6:
         return new Item(i, j, this.flatPropImage, 36, 13, 0, (byte)0);
      default:
         return new Item(i, j, this.smallPropImage, 17, 19, 0, (byte)0);
      }
   }

   /**
    * Places count + level / 2 traps on separate cells, each randomly small or large, 10 pixels
    * below the top of the row. For example count 5 at level 3 gives 6 traps.
    */
   void placeTraps(byte count) {
      int remaining = count + this.level / 2;

      while(remaining > 0) {
         int type = GameMidlet.randomInt(GameContext.random, 2);

         while(true) {
            int col = GameMidlet.randomInt(GameContext.random, this.mapCols);
            if(col == this.mapCols - 1) {
               continue;
            }

            int row = GameMidlet.randomInt(GameContext.random, this.mapRows);
            if(this.map[row][col] >= 0 && this.map[row][col] <= 4 && this.map[row][col + 1] >= 0 && this.map[row][col + 1] <= 4) {
               boolean flag = false;
               int m = this.traps.size();

               for(int n = 0; n < m; ++n) {
                  Item trap = (Item)this.traps.elementAt(n);
                  // Duplicates are found using the same +10 on y that is used when adding.
                  if(trap.x == col * 20 && trap.y == row * 25 + 10) {
                     flag = true;
                     break;
                  }
               }

               if(!flag) {
                  this.traps.addElement(this.createTrap(col * 20, row * 25 + 10, (byte)type));
                  --remaining;
                  break;
               }
            }
         }
      }

   }

   /**
    * Fills a new array of coinCount + powerUpCount entries on separate cells, 5 pixels above the
    * top of the row. Because j counts down from the total, the power-ups are placed first.
    */
   void placeWalls(int coinCount, int powerUpCount) {
      this.walls = null;
      this.walls = new Wall[coinCount + powerUpCount];
      int j = coinCount + powerUpCount;

      while(j > 0) {
         int itemType;
         // The first `powerUpCount` iterations (j above `coinCount`) create kind-3 power-ups with
         // itemType 12..15. The rest create kind-2 collectables with a frame offset.
         if(j <= coinCount) {
            itemType = GameMidlet.randomInt(GameContext.random, 11);
         } else {
            itemType = GameMidlet.randomInt(GameContext.random, 4) + 12;
         }

         while(true) {
            int col = GameMidlet.randomInt(GameContext.random, this.mapCols);
            if(col == this.mapCols - 1) {
               continue;
            }

            int row = GameMidlet.randomInt(GameContext.random, this.mapRows);
            if(this.map[row][col] >= 0 && this.map[row][col] <= 4 && this.map[row][col + 1] >= 0 && this.map[row][col + 1] <= 4) {
               boolean flag = false;
               int slot;

               // Slots fill in order, so the first null slot is the next free one and also ends
               // the duplicate scan; flag marks a clash with an item already placed.
               for(slot = 0; slot < this.walls.length; ++slot) {
                  Wall wall = this.walls[slot];
                  if(wall == null) {
                     break;
                  }

                  if(wall.x == col * 20 && wall.y == row * 25 - 5) {
                     flag = true;
                     break;
                  }
               }

               if(!flag) {
                  if(j <= coinCount) {
                     // For collectables (kind 2), drawWalls uses itemType as an animation phase;
                     // for power-ups (kind 3), it is the fixed frame and the effect code in
                     // checkWallHits.
                     this.walls[slot] = new Wall(col * 20, row * 25 - 5, this.pickupImage, 16, 16, 0, (byte)2, (byte)itemType);
                  } else {
                     this.walls[slot] = new Wall(col * 20, row * 25 - 5, this.pickupImage, 16, 16, 0, (byte)3, (byte)itemType);
                  }

                  --j;
                  break;
               }
            }
         }
      }

   }

   /**
    * Both trap kinds share the last three arguments; type 1 picks the larger image and any other
    * value the small one.
    */
   Item createTrap(int i, int j, byte type) {
      switch(type) {
      case 0:
         return new Trap(i, j, this.trapImage, 20, 9, 0, (byte)1, (byte)5, (byte)2);
      case 1:
         return new Trap(i, j, this.largeTrapImage, 27, 14, 0, (byte)1, (byte)5, (byte)2);
      default:
         return new Trap(i, j, this.trapImage, 20, 9, 0, (byte)1, (byte)5, (byte)2);
      }
   }

   /**
    * Builds the objects of a level in order: scenery, traps, collectables and power-ups, then the
    * sprites. For mapIndex 2 that is 15 items, 5 + level / 2 traps, 38 collectables and (5 + 4) >>
    * 1 = 4 power-ups.
    */
   void buildLevel(byte mapIndex) {
      this.placeItems(mapIndex);
      this.placeTraps((byte)5);
      this.coinsLeft = 30 + mapIndex * 4;
      // The shift applies to the whole sum because + binds tighter than >>, which gives mapIndex +
      // 2 power-ups.
      this.placeWalls(this.coinsLeft, 5 + mapIndex * 2 >> 1);
      this.spawnEnemies();
   }

   /**
    * Keys 8 and 2, with the negative codes paired with them, move the climbing player down or up;
    * other keys do nothing on a ladder.
    */
   void handleClimbingKey(int keyCode) {
      switch(keyCode) {
      case -2:
      case 56:
         this.player.state = Sprite.SPRITE_CLIMBING_MOVING;
         this.player.moveDown();
         break;
      case -1:
      case 50:
         this.player.state = Sprite.SPRITE_CLIMBING_MOVING;
         this.player.moveUp();
         break;
      default:
         break;
      }
   }

   /**
    * Sends a held key to the handler for the player's current movement state; states without a
    * handler ignore keys.
    */
   void dispatchKey(byte state, int keyCode) {
      switch(state) {
      case Sprite.SPRITE_STOPPED:
         this.handleStandingKey(keyCode);
         break;
      case Sprite.SPRITE_WALKING:
         this.handleWalkingKey(keyCode);
         break;
      case Sprite.SPRITE_CLIMBING:
         this.handleClimbingKey(keyCode);
         break;
      case Sprite.SPRITE_JUMPING:
         this.handleJumpingKey(keyCode);
         break;
      case Sprite.SPRITE_FALLING:
         this.handleFallingKey(keyCode);
         break;
      case Sprite.SPRITE_CLIMBING_MOVING:
         this.handleClimbingMovingKey(keyCode);
         break;
      default:
         break;
      }

   }

   /**
    * In the air, keys 6, 3 and their paired code steer with phase 0, and keys 4, 1 and theirs
    * steer with phase 1. Key 2 probes upward with probeVertical(false); no new jump can start in
    * mid-air.
    */
   void handleJumpingKey(int keyCode) {
      switch(keyCode) {
      case -4:
      case 51:
      case 54:
         this.player.phase = 0;
         this.player.walk();
         break;
      case -3:
      case 49:
      case 52:
         this.player.phase = 1;
         this.player.walk();
         break;
      case -1:
      case 50:
         this.player.probeVertical(false);
         break;
      default:
         break;
      }
   }

   /**
    * Same key mapping as handleClimbingKey, applied while the player is already moving on a
    * ladder.
    */
   void handleClimbingMovingKey(int keyCode) {
      switch(keyCode) {
      case -2:
      case 56:
         this.player.state = Sprite.SPRITE_CLIMBING_MOVING;
         this.player.moveDown();
         break;
      case -1:
      case 50:
         this.player.state = Sprite.SPRITE_CLIMBING_MOVING;
         this.player.moveUp();
         break;
      default:
         break;
      }
   }

   /**
    * Same steering as handleJumpingKey, so the player can drift sideways while falling.
    */
   void handleFallingKey(int keyCode) {
      switch(keyCode) {
      case -4:
      case 51:
      case 54:
         this.player.phase = 0;
         this.player.walk();
         break;
      case -3:
      case 49:
      case 52:
         this.player.phase = 1;
         this.player.walk();
         break;
      case -1:
      case 50:
         this.player.probeVertical(false);
         break;
      default:
         break;
      }
   }

   /**
    * While walking, keys 6 and 4 walk with phase 0 or 1, keys 8 and 2 probe down or up, and keys 1
    * and 3 start a sideways jump with phase 1 or 0.
    */
   void handleWalkingKey(int keyCode) {
      switch(keyCode) {
      case -4:
      case 54:
         this.player.state = Sprite.SPRITE_WALKING;
         this.player.phase = 0;
         this.player.walk();
         break;
      case -3:
      case 52:
         this.player.state = Sprite.SPRITE_WALKING;
         this.player.phase = 1;
         this.player.walk();
         break;
      case -2:
      case 56:
         this.player.probeVertical(true);
         break;
      case -1:
      case 50:
         this.player.probeVertical(false);
         break;
      case 49:
         this.player.phase = 1;
         this.player.startJump();
         this.player.walk();
         break;
      case 51:
         this.player.phase = 0;
         this.player.startJump();
         this.player.walk();
         break;
      default:
         break;
      }
   }

   /**
    * Standing adds key 5 and its paired code for a straight jump, which the walking handler lacks;
    * the other keys match handleWalkingKey.
    */
   void handleStandingKey(int keyCode) {
      switch(keyCode) {
      case -5:
      case 53:
         this.player.startJump();
         break;
      case -4:
      case 54:
         this.player.state = Sprite.SPRITE_WALKING;
         this.player.phase = 0;
         this.player.walk();
         break;
      case -3:
      case 52:
         this.player.state = Sprite.SPRITE_WALKING;
         this.player.phase = 1;
         this.player.walk();
         break;
      case -2:
      case 56:
         this.player.probeVertical(true);
         break;
      case -1:
      case 50:
         this.player.probeVertical(false);
         break;
      case 49:
         this.player.phase = 1;
         this.player.startJump();
         this.player.walk();
         break;
      case 51:
         this.player.phase = 0;
         this.player.startJump();
         this.player.walk();
         break;
      default:
         break;
      }
   }

   /**
    * Tests the player's box, inset 8 pixels on each side, against each trap. A hit starts
    * invulnerability and costs 10 health, and reaching 0 switches to game over behind a wipe.
    */
   void checkTrapHits() {
      int i = this.traps.size();

      for(int j = 0; j < i; ++j) {
         Trap s = (Trap)this.traps.elementAt(j);
         // The player's top edge is y + 10 - boxHeight, and the trap's is y - height.
         // Invulnerability and the flash state both block further hits.
         if(this.boxesOverlap(this.player.x + 8, this.player.y + 10 - this.player.boxHeight, this.player.boxWidth - 16, this.player.boxHeight, s.x, s.y - s.height, s.boxWidth, s.boxHeight) && !this.player.invulnerable && this.player.state != Sprite.SPRITE_FLASH) {
            this.player.startInvulnerable();
            // Damage is 10 per frame of overlap. From the full 40, four hits end the game unless
            // invulnerable is set by startInvulnerable().
            this.health -= 10;
            if(this.health <= 0) {
               this.health = 0;
               this.startTransition(this.MODE_PLAYING);
               this.gamePhase = this.PHASE_GAME_OVER;
            }
         }
      }

   }

   /**
    * Contact damage from enemies that are not frozen, using a player box shrunk by 8 pixels on
    * every side; the health cost and the game over work as in checkTrapHits.
    */
   void checkEnemyHits() {
      // No contact damage while disguiseTimer runs; the disguise power-up sets it to 600 frames.
      if(this.player.disguiseTimer > 0) {
         return;
      }

      for(int j = 0; j < this.enemies.length; ++j) {
         // The enemy's top edge is y + 10 minus the height of its first frame, which matches where
         // drawSprites draws it.
         if(this.enemies[j].state != Sprite.SPRITE_FREEZED && this.boxesOverlap(this.player.x + 8, this.player.y + 10 - this.player.boxHeight + 8, this.player.boxWidth - 16, this.player.boxHeight - 16, this.enemies[j].x, this.enemies[j].y + 10 - this.enemies[j].frameTable[0][1], this.enemies[j].boxWidth, this.enemies[j].boxHeight) && !this.player.invulnerable && this.player.state != Sprite.SPRITE_FLASH) {
            this.player.startInvulnerable();
            this.health -= 10;
            if(this.health <= 0) {
               this.health = 0;
               this.startTransition(this.MODE_PLAYING);
               this.gamePhase = this.PHASE_GAME_OVER;
            }
         }
      }

   }

   /**
    * Collects any active collectable or power-up that touches the player's box (inset 3 pixels
    * horizontally and 5 vertically), and marks it collected so it cannot be taken twice. Nothing
    * is collected during the flash state.
    */
   void checkWallHits() {
      if(this.player.state == Sprite.SPRITE_FLASH) {
         return;
      }

      for(int j = 0; j < this.walls.length; ++j) {
         if(this.walls[j].active && this.boxesOverlap(this.player.x + 3, this.player.y + 10 - this.player.boxHeight + 5, this.player.boxWidth - 6, this.player.boxHeight - 10, this.walls[j].x, this.walls[j].y - this.walls[j].height, this.walls[j].boxWidth, this.walls[j].boxHeight)) {
            this.walls[j].active = false;
            this.walls[j].status = Wall.STATUS_COLLECTED;
            if(this.walls[j].kind == 2) {
               // Clearing the last collectable ends the level. After the eighth level, nextState
               // 8 is requested instead of another map.
               --this.coinsLeft;
               this.context.score += 10;
               if(this.coinsLeft <= 0) {
                  this.startTransition(this.MODE_PLAYING);
                  this.gamePhase = this.PHASE_CLEARED;
                  ++this.level;
                  if(this.level >= this.LEVEL_COUNT) {
                     this.context.nextState = 8;
                  }
               }
            } else if(this.walls[j].kind == 3) {
               switch(this.walls[j].itemType) {
               case 12:
                  // Heals 10, capped at MAX_HEALTH: from 35 the result is 40, not 45.
                  this.health += 10;
                  if(this.health > this.MAX_HEALTH) {
                     this.health = this.MAX_HEALTH;
                  }
                  break;
               case 13:
                  this.player.startSpeedBoost();
                  break;
               case 14:
                  // Power-up 14 stuns every enemy.
                  for(int e = 0; e < this.enemies.length; ++e) {
                     this.enemies[e].startStun();
                  }
                  break;
               case 15:
                  // the player takes the look of a random enemy for a while
                  switch(GameMidlet.randomInt(GameContext.random, 6)) {
                  case 0:
                     this.player.images = this.enemy0Images;
                     this.player.frameTable = this.enemy0Frames;
                     this.player.resetAnimation();
                     break;
                  case 1:
                     this.player.images = this.enemy1Images;
                     this.player.frameTable = this.enemy1Frames;
                     this.player.resetAnimation();
                     break;
                  case 2:
                     this.player.images = this.enemy2Images;
                     this.player.frameTable = this.enemy2Frames;
                     this.player.resetAnimation();
                     break;
                  case 3:
                     this.player.images = this.enemy3Images;
                     this.player.frameTable = this.enemy3Frames;
                     this.player.resetAnimation();
                     break;
                  case 4:
                     this.player.images = this.enemy4Images;
                     this.player.frameTable = this.enemy4Frames;
                     this.player.resetAnimation();
                     break;
                  case 5:
                     this.player.images = this.enemy5Images;
                     this.player.frameTable = this.enemy5Frames;
                     this.player.resetAnimation();
                     break;
                  default:
                     break;
                  }

                  // Starts the disguise timer; checkEnemyHits and checkSpriteHits both return
                  // early while it runs.
                  this.player.disguiseTimer = this.TRANSFORM_TIME;
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Only walls whose status is not STATUS_HIDDEN are advanced.
    */
   void updateWalls() {
      for(int j = 0; j < this.walls.length; ++j) {
         if(this.walls[j].status != Wall.STATUS_HIDDEN) {
            this.walls[j].update();
         }
      }

   }

   /**
    * Stomp test: a 5-pixel strip at the player's feet against a 5-pixel strip at each enemy's
    * head, both narrowed by 5 pixels on each side. A hit freezes and stuns the enemy, adds 50 to
    * the score and bounces the player by restarting the jump with jumpTimer 20. It is skipped
    * while the player is disguised.
    */
   void checkSpriteHits() {
      int len = this.enemies.length;
      if(this.player.disguiseTimer > 0) {
         return;
      }

      for(int j = 0; j < len; ++j) {
         if(this.enemies[j].state != Sprite.SPRITE_FREEZED && this.boxesOverlap(this.player.x + 5, this.player.y - 5, this.player.boxWidth - 10, 5, this.enemies[j].x + 5, this.enemies[j].y - this.enemies[j].frameTable[0][1], this.enemies[j].boxWidth - 10, 5)) {
            this.enemies[j].startFreeze();
            this.enemies[j].startStun();
            this.context.score += 50;
            this.player.startJump();
            this.player.jumpTimer = 20;
         }
      }

   }

   /**
    * One simulation step. Bonuses drift even while paused; everything else runs only when not
    * paused.
    */
   void updateGame() {
      ++this.frameCounter;
      if(this.frameCounter > 1000) {
         this.frameCounter = 0;
      }

      if(this.bonuses != null) {
         for(int j = 0; j < this.bonuses.size(); ++j) {
            ((Bonus)this.bonuses.elementAt(j)).drift();
         }
      }

      if(!this.paused) {
         this.player.tick();
         // && binds tighter than ||, so stomps are tested while falling or during the late part of
         // a jump (jumpTimer 10 or less).
         if(this.player.state == Sprite.SPRITE_FALLING || this.player.state == Sprite.SPRITE_JUMPING && this.player.jumpTimer <= 10) {
            this.checkSpriteHits();
         }

         this.updateWalls();
         this.checkEnemyHits();
         this.checkTrapHits();
         this.checkWallHits();

         for(int j = 0; j < this.enemies.length; ++j) {
            this.enemies[j].update();
         }

         // Replays the held key every frame, which gives continuous movement until keyReleased
         // sets it back to -99.
         if(this.heldKey != -99) {
            this.dispatchKey(this.player.state, this.heldKey);
         }

         // Invincibility keeps health full and clears invulnerable, so drawPlayer does not show
         // the blink.
         if(this.godMode) {
            this.health = this.MAX_HEALTH;
            this.player.invulnerable = false;
         }

         return;
      }
   }

   /**
    * Advances one tick according to state and gamePhase. The cleared and game-over phases only run
    * their timers and load their images on demand.
    */
   public void update() {
      switch(this.state) {
      case MODE_PLAYING:
         switch(this.gamePhase) {
         case PHASE_PLAYING:
            this.updateGame();
            return;
         case PHASE_CLEARED:
            // The congratulation image is loaded the first time it is needed and then kept.
            if(this.congratsImage == null) {
               this.congratsImage = GameMidlet.loadImage(this.congratsImage, "/congratuation.png");
            }

            ++this.frameCounter;
            if(this.frameCounter > 1000) {
               this.frameCounter = 0;
            }

            // When the save countdown runs out, saving stops and the level after savedLevel is
            // written with 0L as the second argument.
            if(this.saving) {
               --this.saveTimer;
               if(this.saveTimer <= 0) {
                  this.stopSaving();
                  GameMidlet.saveProgress(this.context.savedLevel + 1, 0L);
               }
            }

            // level was already raised when the level cleared, so level + 1 is the next map; for
            // example clearing level 0 loads map2.
            if(this.nextLevelRequested) {
               this.startLevel((byte)(this.level + 1));
               // The phase goes back to playing behind a new wipe, so the new level first appears
               // after the wipe.
               this.gamePhase = this.PHASE_PLAYING;
               this.startTransition(this.MODE_PLAYING);
               this.nextLevelRequested = false;
            }

            return;
         case PHASE_GAME_OVER:
            if(this.gameOverImage == null) {
               this.gameOverImage = GameMidlet.loadImage(this.gameOverImage, "/gameover.png");
            }

            ++this.frameCounter;
            if(this.frameCounter > 1000) {
               this.frameCounter = 0;
            }

            // Capped at 60 so that keyPressed and drawGameOver can test for exactly 60.
            ++this.gameOverTimer;
            if(this.gameOverTimer > 60) {
               this.gameOverTimer = 60;
            }

            return;
         default:
            return;
         }
      case MODE_TRANSITION:
         ++this.transitionTick;
         // Ends after the sixth tick; by tick 5 every wipe style already covers the whole 176x208
         // screen.
         if(this.transitionTick > 5) {
            switch(this.transitionTarget) {
            case MODE_PLAYING:
               this.state = this.MODE_PLAYING;
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Tiles the background image across the 176-pixel screen starting at backgroundOffset, each
    * copy overlapping the previous one by 2 pixels.
    */
   void drawBackground(Graphics g) {
      int j = this.backgroundImage.getWidth();

      for(int i = this.backgroundOffset; i < 176; i += j - 2) {
         g.drawImage(this.backgroundImage, i, 0, 0);
      }

   }

   /**
    * Draws the player at playerScreenX and playerScreenY, picking the image, size and frame by
    * state: images[k] with the width and height from frameTable[k], placed so its bottom sits 10
    * pixels below y.
    */
   void drawPlayer(Graphics g) {
      // While invulnerable, stars are drawn above the player and the sprite blinks: it is skipped
      // while frameCounter / 2 is even, so counters 0 and 1 hide it and 2 and 3 show it.
      if(this.player.invulnerable) {
         GameMidlet.drawFrame(g, this.starsImage, this.player.x - -1 * this.scrollX, this.player.y + 10 - this.player.frameTable[0][1] - -1 * this.scrollY - 20, 32, 17, this.frameCounter / 4 % 3);
         if(this.frameCounter / 2 % 2 == 0) {
            return;
         }
      }

      switch(this.player.state) {
      case Sprite.SPRITE_STOPPED:
         if(this.player.phase == 0) {
            // Standing shows frame 0, drawn normally for phase 0 and flipped for phase 1.
            GameMidlet.drawFrame(g, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], 0);
         } else {
            GameMidlet.drawFrameFlipped(g, this.directGraphics, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], 0, 5);
         }
         break;
      case Sprite.SPRITE_WALKING:
         if(this.player.phase == 0) {
            // Walk frames change every 4 ticks and cycle through 5 frames.
            GameMidlet.drawFrame(g, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], this.frameCounter / 4 % 5);
         } else {
            GameMidlet.drawFrameFlipped(g, this.directGraphics, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], this.frameCounter / 4 % 5, 5);
         }
         break;
      case Sprite.SPRITE_CLIMBING:
         GameMidlet.drawFrame(g, this.player.images[1], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[1][1], this.player.frameTable[1][0], this.player.frameTable[1][1], 0);
         break;
      case Sprite.SPRITE_JUMPING:
         // A disguised player carries a two-image enemy set, so its jump falls back to walk
         // frames; only the player's own three-image set has a jump image.
         if(this.player.images.length > 2) {
            if(this.player.phase == 0) {
               // The jump frame follows the timer: jumpTimer 20 gives frame 0 and 11 gives frame
               // 3.
               GameMidlet.drawFrame(g, this.player.images[2], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[2][1], this.player.frameTable[2][0], this.player.frameTable[2][1], (20 - this.player.jumpTimer) / 3);
            } else {
               GameMidlet.drawFrameFlipped(g, this.directGraphics, this.player.images[2], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[2][1], this.player.frameTable[2][0], this.player.frameTable[2][1], (20 - this.player.jumpTimer) / 3, this.player.frameTable[2][2]);
            }
         } else if(this.player.phase == 0) {
            GameMidlet.drawFrame(g, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], this.frameCounter / 4 % 5);
         } else {
            GameMidlet.drawFrameFlipped(g, this.directGraphics, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], this.frameCounter / 4 % 5, 5);
         }
         break;
      case Sprite.SPRITE_FALLING:
         if(this.player.phase == 0) {
            GameMidlet.drawFrame(g, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], this.frameCounter / 4 % 5);
         } else {
            GameMidlet.drawFrameFlipped(g, this.directGraphics, this.player.images[0], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[0][1], this.player.frameTable[0][0], this.player.frameTable[0][1], this.frameCounter / 4 % 5, 5);
         }
         break;
      case 5:
      default:
         break;
      case Sprite.SPRITE_CLIMBING_MOVING:
         GameMidlet.drawFrame(g, this.player.images[1], this.playerScreenX, this.playerScreenY + 10 - this.player.frameTable[1][1], this.player.frameTable[1][0], this.player.frameTable[1][1], this.frameCounter / 4 % 5);
         break;
      case Sprite.SPRITE_FLASH:
         // Explosion frames advance every 6 ticks of flashTimer: 32 gives frame 0 and 20 gives
         // frame 2.
         GameMidlet.drawFrame(g, this.explosionImage, this.playerScreenX - 10, this.playerScreenY + 10 - 40, 42, 43, (32 - this.player.flashTimer) / 6 % 4);
      }

   }

   /**
    * Draws the scenery that overlaps the visible area, with its bottom edge 10 pixels below the
    * stored y, like the sprites.
    */
   void drawPickups(Graphics g) {
      int j = this.props.size();

      for(int i = 0; i < j; ++i) {
         Item w = (Item)this.props.elementAt(i);
         // The horizontal test keeps items that are partly off the left edge; the vertical test
         // extends the bottom limit by the item's height.
         if(w.x > -1 * this.scrollX - w.width && w.x < -1 * this.scrollX + 176 && w.y > -1 * this.scrollY && w.y < -1 * this.scrollY + 208 + w.height) {
            GameMidlet.drawFrame(g, w.image, w.x - -1 * this.scrollX, w.y + 10 - w.height - -1 * this.scrollY, w.width, w.height, w.frameIndex);
         }
      }

   }

   /**
    * Draws bonus images whose top-left corner lies near the view; 75 is the width of the wider
    * bonus art.
    */
   void drawBonuses(Graphics g) {
      if(this.bonuses != null) {
         for(int i = 0; i < this.bonuses.size(); ++i) {
            Bonus bb = (Bonus)this.bonuses.elementAt(i);
            if(bb.x > -1 * this.scrollX - 75 && bb.x < -1 * this.scrollX + 176 && bb.y > -1 * this.scrollY && bb.y < -1 * this.scrollY + 256) {
               g.drawImage(bb.image, bb.x - -1 * this.scrollX, bb.y - -1 * this.scrollY, 0);
            }
         }

         return;
      }
   }

   /**
    * Paints one game frame: background, bonuses and tiles, then for the current phase either the
    * full play scene with the status bar and pause menu, or the clear or game-over overlay once
    * its image has loaded. The key hint line and the SMS dialog are drawn last, over everything
    * else.
    */
   void paintGame(Graphics g) {
      // Refreshed from this Graphics before any flipped draw uses it.
      this.directGraphics = DirectUtils.getDirectGraphics(g);
      this.drawBackground(g);
      this.drawBonuses(g);
      this.drawMap(g);
      switch(this.gamePhase) {
      case PHASE_PLAYING:
         this.drawPlayer(g);
         this.drawSprites(g);
         this.drawPickups(g);
         this.drawTraps(g);
         this.drawWalls(g);
         this.drawStatusBar(g);
         if(this.paused) {
            this.drawPauseMenu(g);
         }
         break;
      case PHASE_CLEARED:
         if(this.congratsImage != null) {
            this.drawClearMenu(g);
            if(this.saving) {
               this.drawProgressBar(g);
            }
         }
         break;
      case PHASE_GAME_OVER:
         if(this.gameOverImage != null) {
            this.drawGameOver(g);
         }
         break;
      default:
         break;
      }

      // The hint advances on each paint where frameCounter is a multiple of 50, cycling 0, 1, 2.
      if(this.frameCounter % 50 == 0) {
         ++this.hintIndex;
         if(this.hintIndex > 2) {
            this.hintIndex = 0;
         }
      }

      this.drawHint(g, this.hintIndex);
      if(this.smsDialogShown) {
         this.drawSmsDialog(g, this.smsOption);
      }

   }

   /**
    * Draws one of three shortcut hints on the bottom line at y 195: the key name in red, then its
    * effect in white right after it, and finally restores the previous color. Hint 0 is key 7 for
    * full health, hint 1 is key 9 to clear the level, hint 2 is the # key for invincibility.
    */
   void drawHint(Graphics g, int hintFlag) {
      int tempColor = g.getColor();
      String key = "数字键7";
      String replace = "加满血";
      switch(hintFlag) {
      case 0:
         g.setColor(255, 255, 255);
         key = "数字键7";
         replace = "加满血";
         g.setColor(255, 0, 0);
         g.drawString(key, 0, 195, 0);
         g.setColor(255, 255, 255);
         g.drawString(replace, GameContext.font.stringWidth(key), 195, 0);
         g.setColor(tempColor);
         break;
      case 1:
         g.setColor(255, 255, 255);
         key = "数字键9";
         replace = "直接过关";
         g.setColor(255, 0, 0);
         g.drawString(key, 0, 195, 0);
         g.setColor(255, 255, 255);
         g.drawString(replace, GameContext.font.stringWidth(key), 195, 0);
         g.setColor(tempColor);
         break;
      case 2:
         g.setColor(255, 255, 255);
         key = "#号键";
         replace = "直接无敌";
         g.setColor(255, 0, 0);
         g.drawString(key, 0, 195, 0);
         g.setColor(255, 255, 255);
         g.drawString(replace, GameContext.font.stringWidth(key), 195, 0);
         g.setColor(tempColor);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the paid-option dialog: the offer text chosen by smsType, the price line, the confirm
    * and back entries 20 pixels apart, and a cursor at smsCursor.
    */
   void drawSmsDialog(Graphics g, int smsType) {
      GameMidlet.drawPanel(g, 30, 33, 130, 100, 16640123, 16640123);
      String content = "";
      switch(smsType) {
      case 7:
         content = "发短信加满血!";
         break;
      case 9:
         content = "发送短信直接过关!";
         break;
      case 10:
         content = "发送短信无敌状态!";
         break;
      default:
         break;
      }

      int savedColor = g.getColor();
      g.setColor(0, 0, 0);
      g.drawString(content, 35, 40, 0);
      g.drawString("资费1元", 35, 60, 0);
      g.drawString("确定", 75, 95, 0);
      g.drawString("返回", 75, 115, 0);
      // The cursor y is 95 + smsCursor * 20, which matches the confirm line (95) and the back line
      // (115); its frame toggles every tick.
      GameMidlet.drawFrame(g, this.cursorImage, 50, 95 + this.smsCursor * 20, 12, 12, this.frameCounter % 2);
      g.setColor(savedColor);
   }

   /**
    * Clear menu: three rows of label frames 18 pixels apart, a cursor at clearMenuCursor, and the
    * congratulation image below.
    */
   void drawClearMenu(Graphics g) {
      GameMidlet.drawPanel(g, 50, 47, 90, 65, 16640123, 16640123);
      GameMidlet.drawFrame(g, this.menuTextImage, 75, 55, 27, 13, 1);
      GameMidlet.drawFrame(g, this.menuTextImage, 103, 55, 27, 13, 2);
      GameMidlet.drawFrame(g, this.menuTextImage, 75, 73, 27, 13, 3);
      GameMidlet.drawFrame(g, this.menuTextImage, 103, 73, 27, 13, 2);
      GameMidlet.drawFrame(g, this.menuTextImage, 75, 90, 27, 13, 0);
      GameMidlet.drawFrame(g, this.menuTextImage, 103, 90, 27, 13, 2);
      GameMidlet.drawFrame(g, this.cursorImage, 60, 55 + this.clearMenuCursor * 18, 12, 12, this.frameCounter % 2);
      g.drawImage(this.congratsImage, 11, 120, 0);
   }

   /**
    * Top bar showing the collectables left, the health bar and the level number.
    */
   void drawStatusBar(Graphics g) {
      GameMidlet.drawFrame(g, this.pickupImage, 130, 3, 16, 16, 4);
      this.drawNumber(g, this.coinsLeft, 150, 3);
      GameMidlet.drawFrame(g, this.pickupImage, 3, 3, 16, 16, 12);
      GameMidlet.drawFrame(g, this.healthBarImage, 20, 5, 41, 9, 0);
      // The clip width equals health, so 40 shows 40 pixels and 20 shows half. Drawing the sheet
      // at x -20 puts its column 41 at screen x 21, which reveals the second 41-pixel frame inside
      // the clip.
      g.setClip(21, 5, this.health, 9);
      g.drawImage(this.healthBarImage, -20, 5, 0);
      // Restores the full-screen clip for the draws that follow.
      g.setClip(0, 0, 176, 208);
      g.drawImage(this.levelLabelImage, 70, 3, 0);
      // The level is shown counting from 1.
      this.drawNumber(g, this.level + 1, 110, 5);
   }

   /**
    * Draws the decimal digits of num from left to right using the digit sheet, 11 pixels apart.
    * For example 34 draws frame 3 at x and frame 4 at x + 11. It expects num to be zero or more.
    */
   void drawNumber(Graphics g, int num, int x, int y) {
      String number = String.valueOf(num);
      int j = 0;

      for(int i = 0; j < number.length(); ++j) {
         int index = Integer.parseInt(number.substring(j, j + 1));
         GameMidlet.drawFrame(g, this.digitsImage, x + i, y, 10, 11, index);
         i += 11;
      }

   }

   /**
    * Draws the collectables and power-ups near the view. While fadeTimer is above 10 the item
    * itself is shown; otherwise a sparkle plays in its place.
    */
   void drawWalls(Graphics g) {
      for(int j = 0; j < this.walls.length; ++j) {
         if((this.walls[j].active || this.walls[j].status != Wall.STATUS_HIDDEN) && this.walls[j].x > -1 * this.scrollX - 16 && this.walls[j].x < -1 * this.scrollX + 176 && this.walls[j].y > -1 * this.scrollY && this.walls[j].y < -1 * this.scrollY + 224) {
            if(this.walls[j].fadeTimer > 10) {
               if(this.walls[j].kind == 2) {
                  // Spinning collectables offset the clock by itemType so they do not all turn
                  // together: frameCounter 40 with itemType 4 gives 36 / 4 % 11 = 9.
                  GameMidlet.drawFrame(g, this.walls[j].image, this.walls[j].x - -1 * this.scrollX, this.walls[j].y - -1 * this.scrollY - this.walls[j].height, this.walls[j].width, this.walls[j].height, this.walls[j].status == Wall.STATUS_SPINNING?Math.abs(this.frameCounter - this.walls[j].itemType) / 4 % 11:this.walls[j].itemType);
               } else if(this.walls[j].kind == 3) {
                  GameMidlet.drawFrame(g, this.walls[j].image, this.walls[j].x - -1 * this.scrollX, this.walls[j].y - -1 * this.scrollY - this.walls[j].height, this.walls[j].width, this.walls[j].height, this.walls[j].itemType);
               }
            } else {
               // The sparkle frame is 5 - fadeTimer / 2, so fadeTimer 10 gives frame 0 and 0 gives
               // frame 5. The 32-pixel frame is centred on the 16-pixel item.
               GameMidlet.drawFrame(g, this.sparkleImage, this.walls[j].x - -1 * this.scrollX - 8, this.walls[j].y - -1 * this.scrollY - 16 - 8, 32, 32, 5 - this.walls[j].fadeTimer / 2);
            }
         }
      }

   }

   /**
    * Traps cycle through frameCount frames, one step every 5 ticks.
    */
   void drawTraps(Graphics g) {
      int j = this.traps.size();

      for(int i = 0; i < j; ++i) {
         Trap trap = (Trap)this.traps.elementAt(i);
         if(trap.x > -1 * this.scrollX - 40 && trap.x < -1 * this.scrollX + 176 && trap.y > -1 * this.scrollY && trap.y < -1 * this.scrollY + 248) {
            GameMidlet.drawFrame(g, trap.image, trap.x - -1 * this.scrollX, trap.y - trap.height - -1 * this.scrollY, trap.width, trap.height, this.frameCounter / 5 % trap.frameCount);
         }
      }

   }

   /**
    * Draws the enemies near the view by state, as drawPlayer does, plus a bomb over stunned
    * enemies and stars over frozen ones. Enemies in the jumping state are not drawn.
    */
   void drawSprites(Graphics g) {
      if(this.enemies == null) {
         return;
      }

      int j = this.enemies.length;

      for(int i = 0; i < j; ++i) {
         if(this.enemies[i].x > -1 * this.scrollX - 40 && this.enemies[i].x < -1 * this.scrollX + 176 && this.enemies[i].y > -1 * this.scrollY && this.enemies[i].y < -1 * this.scrollY + 248) {
            if(this.enemies[i].stunned) {
               // Bomb frame is (10 - stunTimer) >> 1, since - binds before >>.
               GameMidlet.drawFrame(g, this.bombImage, this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y - this.enemies[i].frameTable[0][1] - -1 * this.scrollY - 10, 40, 21, 10 - this.enemies[i].stunTimer >> 1);
            }

            switch(this.enemies[i].state) {
            case Sprite.SPRITE_STOPPED:
               if(this.enemies[i].phase == 0) {
                  GameMidlet.drawFrame(g, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], 0);
               } else {
                  GameMidlet.drawFrameFlipped(g, this.directGraphics, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], 0, 5);
               }
               break;
            case Sprite.SPRITE_WALKING:
               if(this.enemies[i].phase == 0) {
                  GameMidlet.drawFrame(g, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], this.frameCounter / 4 % 5);
               } else {
                  GameMidlet.drawFrameFlipped(g, this.directGraphics, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], this.frameCounter / 4 % 5, 5);
               }
               break;
            case Sprite.SPRITE_CLIMBING:
               GameMidlet.drawFrame(g, this.enemies[i].images[1], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[1][1] - -1 * this.scrollY, this.enemies[i].frameTable[1][0], this.enemies[i].frameTable[1][1], 0);
               break;
            case Sprite.SPRITE_JUMPING:
            case 5:
            default:
               break;
            case Sprite.SPRITE_FALLING:
               if(this.enemies[i].phase == 0) {
                  GameMidlet.drawFrame(g, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], 0);
               } else {
                  GameMidlet.drawFrameFlipped(g, this.directGraphics, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], 0, 5);
               }
               break;
            case Sprite.SPRITE_CLIMBING_MOVING:
               GameMidlet.drawFrame(g, this.enemies[i].images[1], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[1][1] - -1 * this.scrollY, this.enemies[i].frameTable[1][0], this.enemies[i].frameTable[1][1], this.frameCounter / 4 % 5);
               break;
            case Sprite.SPRITE_FLASH:
               GameMidlet.drawFrame(g, this.explosionImage, this.enemies[i].x - 10 - -1 * this.scrollX, this.enemies[i].y + 10 - 40 - -1 * this.scrollY, 42, 43, (32 - this.enemies[i].flashTimer) / 6 % 4);
               break;
            // Frozen enemies stay on their first frame, with stars above them.
            case Sprite.SPRITE_FREEZED:
               if(this.enemies[i].phase == 0) {
                  GameMidlet.drawFrame(g, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], 0);
               } else {
                  GameMidlet.drawFrameFlipped(g, this.directGraphics, this.enemies[i].images[0], this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY, this.enemies[i].frameTable[0][0], this.enemies[i].frameTable[0][1], 0, 5);
               }

               GameMidlet.drawFrame(g, this.starsImage, this.enemies[i].x - -1 * this.scrollX, this.enemies[i].y + 10 - this.enemies[i].frameTable[0][1] - -1 * this.scrollY - 20, 32, 17, this.frameCounter / 4 % 3);
            }
         }
      }

   }

   /**
    * Chooses what to paint by state; other states paint nothing.
    */
   public void render(Graphics g) {
      switch(this.state) {
      case MODE_PLAYING:
         this.paintGame(g);
         break;
      case MODE_LOADING:
         this.drawLoading(g);
         break;
      case MODE_TRANSITION:
         this.drawTransition(g);
         break;
      default:
         break;
      }

   }

   /**
    * Sends result as a text message to the given number through the Wireless Messaging API and
    * reports whether it went out. An IOException, or a null message from newMessage, makes it call
    * itself again with the same arguments; any other Throwable sets the result to false. The
    * result is returned only if the connection then closes without error; otherwise it returns
    * false.
    */
   public boolean sendSms(String fromAddr, String result) {
      MessageConnection messageConnectionForSending = null;
      boolean flag = true;

      try {
         String address = "sms://" + fromAddr;
         messageConnectionForSending = (MessageConnection)Connector.open(address);
         if(messageConnectionForSending.newMessage("text") == null) {
            return this.sendSms(fromAddr, result);
         }

         TextMessage message = (TextMessage)messageConnectionForSending.newMessage("text");
         message.setAddress(address);
         message.setPayloadText("" + result);
         messageConnectionForSending.send(message);
      } catch (IOException ioe) {
         return this.sendSms(fromAddr, result);
      } catch (Throwable t) {
         flag = false;
      }

      if(messageConnectionForSending != null) {
         try {
            messageConnectionForSending.close();
            return flag;
         } catch (Exception ex) {
            return false;
         }
      }

      return false;
   }

   /**
    * Handles keys only while state is MODE_PLAYING. During play the SMS dialog takes keys first,
    * and keys 7, 9 and # open it. After that, the key goes by gamePhase to the pause menu, the
    * held-key slot, the clear menu or the exit from game over.
    */
   public void keyPressed(int keyCode) {
      if(this.state != this.MODE_PLAYING) {
         return;
      }

      if(this.gamePhase != this.PHASE_GAME_OVER && this.gamePhase != this.PHASE_CLEARED) {
         if(this.smsDialogShown) {
            switch(keyCode) {
            case -6:
            case -5:
            case 53:
               this.smsDialogShown = false;
               this.paused = false;
               // Only the confirm row (0) sends a message; the back row just closes the dialog.
               if(this.smsCursor == 0) {
                  String fromAddr = "5550100";
                  String result = "SERVICE_CODE_INVINCIBLE";
                  switch(this.smsOption) {
                  case 7:
                     // Each effect is applied only when sendSms returns true.
                     if(this.sendSms(fromAddr, "SERVICE_CODE_HEALTH")) {
                        this.health = 40;
                     }
                     break;
                  case 9:
                     if(this.sendSms(fromAddr, "SERVICE_CODE_SKIP")) {
                        // Setting the remaining count to zero takes the same level-clear steps as
                        // collecting the last item in checkWallHits.
                        this.coinsLeft = 0;
                        if(this.coinsLeft <= 0) {
                           this.startTransition(0);
                           this.gamePhase = 1;
                           ++this.level;
                           if(this.level >= 8) {
                              this.context.nextState = 8;
                           }
                        }
                     }
                     break;
                  case 10:
                     if(this.sendSms(fromAddr, "SERVICE_CODE_INVINCIBLE")) {
                        this.godMode = true;
                     }
                     break;
                  default:
                     break;
                  }

                  this.smsCursor = 0;
               }
               break;
            case -2:
               ++this.smsCursor;
               if(this.smsCursor > 1) {
                  this.smsCursor = 1;
               }
               break;
            case -1:
               --this.smsCursor;
               if(this.smsCursor < 0) {
                  this.smsCursor = 0;
               }
               break;
            default:
               break;
            }

            return;
         }

         switch(keyCode) {
         // The # key (code 35) breaks instead of returning, so it then reaches the pause-menu
         // switch below, where it matches no case and returns.
         case 35:
            this.smsDialogShown = true;
            this.smsOption = 10;
            this.paused = true;
            break;
         case 55:
            this.smsDialogShown = true;
            this.smsOption = 7;
            this.paused = true;
            return;
         case 57:
            this.smsDialogShown = true;
            this.smsOption = 9;
            this.paused = true;
            return;
         default:
            break;
         }
      }

      switch(this.gamePhase) {
      case PHASE_PLAYING:
         // While paused, the pause menu takes every key: -7 resumes, and select acts on
         // pauseCursor.
         if(this.paused) {
            switch(keyCode) {
            case -7:
               this.paused = false;
               break;
            case -6:
            case -5:
            case 53:
               switch(this.pauseCursor) {
               case 0:
                  this.paused = false;
                  break;
               case 1:
                  if(this.context.resources.soundEnabled) {
                     this.context.resources.soundEnabled = false;
                     this.context.sound.stop((byte)1);
                     break;
                  }

                  this.context.resources.soundEnabled = true;
                  this.context.sound.play((byte)1);
                  break;
               case 2:
                  // Sets context.nextState to 1 for the context to act on, and stops the music if
                  // it is playing.
                  this.context.nextState = 1;
                  if(this.context.resources.soundEnabled) {
                     this.context.sound.stop((byte)1);
                  }
                  break;
               default:
                  break;
               }
               break;
            case -2:
            case 56:
               ++this.pauseCursor;
               if(this.pauseCursor > 2) {
                  this.pauseCursor = 0;
               }
               break;
            case -1:
            case 50:
               --this.pauseCursor;
               if(this.pauseCursor < 0) {
                  this.pauseCursor = 2;
               }
               break;
            default:
               break;
            }

            return;
         }

         // -6 pauses; any other key becomes the held key that updateGame replays.
         if(keyCode == -6) {
            this.paused = true;
            return;
         }

         this.heldKey = keyCode;
         break;
      case PHASE_CLEARED:
         // Menu keys are ignored while a save is running.
         if(!this.saving) {
            switch(keyCode) {
            case -6:
            case -5:
            case 53:
               switch(this.clearMenuCursor) {
               case 0:
                  // Continue remembers the reached level, and update() loads the next map on its
                  // next pass.
                  this.context.savedLevel = this.level;
                  this.nextLevelRequested = true;
                  break;
               case 1:
                  this.startSaving();
                  break;
               case 2:
                  this.context.nextState = 1;
                  if(this.context.resources.soundEnabled) {
                     this.context.sound.stop((byte)1);
                  }
                  break;
               default:
                  break;
               }

               return;
            case -2:
            case 56:
               ++this.clearMenuCursor;
               if(this.clearMenuCursor > 2) {
                  this.clearMenuCursor = 0;
               }
               break;
            case -1:
            case 50:
               --this.clearMenuCursor;
               if(this.clearMenuCursor < 0) {
                  this.clearMenuCursor = 2;
               }
               break;
            default:
               break;
            }

            return;
         }
         break;
      case PHASE_GAME_OVER:
         // Any key leaves game over, but only after the 60 ticks of the drop animation.
         if(this.gameOverTimer == 60) {
            this.context.nextState = 1;
            if(this.context.resources.soundEnabled) {
               this.context.sound.stop((byte)1);
            }
         }

         return;
      default:
         break;
      }

   }

   /**
    * Any release clears the held key, turns walking into standing and ladder movement into hanging
    * on the ladder. Other states are left alone, so a jump carries on.
    */
   public void keyReleased(int keyCode) {
      this.heldKey = -99;
      if(this.player != null) {
         if(this.player.state == Sprite.SPRITE_WALKING) {
            this.player.state = Sprite.SPRITE_STOPPED;
         } else if(this.player.state == Sprite.SPRITE_CLIMBING_MOVING) {
            this.player.state = Sprite.SPRITE_CLIMBING;
         }
      }

   }

   void drawTransition(Graphics g) {
      switch(this.transitionType) {
      case TRANSITION_COLUMNS:
         this.drawColumnWipe(g);
         break;
      case TRANSITION_ROWS:
         this.drawRowWipe(g);
         break;
      case TRANSITION_CURTAIN:
         this.drawCurtain(g);
         break;
      default:
         break;
      }

   }

   /**
    * 19 black columns 10 pixels apart, each widening by 2 pixels a tick, meet at tick 5.
    */
   void drawColumnWipe(Graphics g) {
      int savedColor = g.getColor();
      g.setColor(0, 0, 0);

      for(int i = 0; i < 19; ++i) {
         g.fillRect(i * 10, 0, this.transitionTick * 2, 208);
      }

      g.setColor(savedColor);
   }

   /**
    * 22 black rows 10 pixels apart grow by 2 pixels a tick, which covers the 208-pixel height by
    * tick 5.
    */
   void drawRowWipe(Graphics g) {
      int savedColor = g.getColor();
      g.setColor(0, 0, 0);

      for(int i = 0; i < 22; ++i) {
         g.fillRect(0, i * 10, 176, this.transitionTick * 2);
      }

      g.setColor(savedColor);
   }

   /**
    * Two black panels close in from the sides at 18 pixels a tick; at tick 5 each is 90 pixels
    * wide, 180 in all.
    */
   void drawCurtain(Graphics g) {
      int savedColor = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, this.transitionTick * 18, 208);
      g.fillRect(176 - this.transitionTick * 18, 0, this.transitionTick * 18, 208);
      g.setColor(savedColor);
   }

   /**
    * Drawing switches to the wipe until update() reaches the target.
    */
   void startTransition(int target) {
      // Drawing switches to the wipe immediately; transitionTick restarts at 0 for each new wipe.
      this.transitionTick = 0;
      this.transitionTarget = target;
      this.transitionType = (byte)GameMidlet.randomInt(this.random, 3);
      this.state = this.MODE_TRANSITION;
   }

   /**
    * Black screen with a red outline and a white fill loadProgress pixels wide. The label x is
    * (176 - width) >> 1, which centres it because - binds before >>.
    */
   void drawLoading(Graphics g) {
      int savedColor = g.getColor();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 176, 208);
      g.setColor(255, 0, 0);
      g.drawRect(17, 93, 141, 6);
      g.setColor(255, 255, 255);
      g.fillRect(18, 94, this.loadProgress, 5);
      g.drawString("资源装载中", 176 - GameContext.font.stringWidth("资源装载中") >> 1, 110, 0);
      g.setColor(savedColor);
   }

   public void onStart() {
   }

   /**
    * Pauses only during active play; menus and wipes are left as they are.
    */
   public void onPause() {
      if(this.state == this.MODE_PLAYING && this.gamePhase == this.PHASE_PLAYING) {
         this.paused = true;
      }

   }

   /**
    * Reads /map<index>.dat: one byte for the rows, one for the columns, then rows * cols tile
    * bytes row by row. For example a 10x40 map gives mapWidth 800 and mapHeight 250. Read errors
    * are ignored, and the pixel sizes are still set from whatever rows and cols hold.
    */
   void loadMap(int index) {
      InputStream is = this.getClass().getResourceAsStream("/map" + index + ".dat");

      try {
         this.map = null;
         System.gc();
         // Each read is cast to byte, so stored values above 127 come back negative; 255 becomes
         // the empty tile -1.
         this.mapRows = (byte)is.read();
         this.mapCols = (byte)is.read();
         this.map = new byte[this.mapRows][this.mapCols];

         for(int row = 0; row < this.mapRows; ++row) {
            for(int col = 0; col < this.mapCols; ++col) {
               this.map[row][col] = (byte)is.read();
            }
         }

         is.close();
      } catch (IOException ioe) {
      }

      this.mapWidth = this.mapCols * 20;
      this.mapHeight = this.mapRows * 25;
   }

   /**
    * Places the camera on a world point when follow is true. Near the left or top edge the view
    * stays at 0 and the player moves on screen; near the right or bottom edge the view locks to
    * the end of the map; in between, the player is held at the 80-pixel margin. With mapWidth 800,
    * x 300 gives scrollX -220 and screen x 80, while x 750 is past 700 and gives scrollX -624 and
    * screen x 126.
    */
   public void scrollCamera(int iCamPosX, int iCamPosY, boolean follow) {
      if(!follow) {
         return;
      }

      int cameraX = this.scrollX;
      if(iCamPosX < this.cameraMarginX) {
         this.scrollX = 0;
         this.playerScreenX = iCamPosX;
      } else if(iCamPosX > this.mapWidth - 100) {
         this.scrollX = -1 * (this.mapWidth - 176);
         this.playerScreenX = iCamPosX - (this.mapWidth - 176);
      } else {
         this.scrollX = -(iCamPosX - this.cameraMarginX);
         this.playerScreenX = this.cameraMarginX;
      }

      // The vertical axis follows the same rule with the 208-pixel screen height and a 130-pixel
      // threshold at the bottom. For example mapHeight 500 and y 400, which is above 370, give
      // scrollY -292 and screen y 108.
      if(iCamPosY < this.cameraMarginY) {
         this.scrollY = 0;
         this.playerScreenY = iCamPosY;
      } else if(iCamPosY > this.mapHeight - 130) {
         this.scrollY = -1 * (this.mapHeight - 208);
         this.playerScreenY = iCamPosY - (this.mapHeight - 208);
      } else {
         this.scrollY = -(iCamPosY - this.cameraMarginY);
         this.playerScreenY = this.cameraMarginY;
      }

      // the background scrolls at half the player's speed
      if(cameraX != this.scrollX) {
         // A smaller scrollX means the view moved right, so the background shifts left by half the
         // player's speed.
         if(cameraX > this.scrollX) {
            this.backgroundOffset -= this.player.speed / 2;
         } else {
            this.backgroundOffset += this.player.speed / 2;
         }
      }

   }

   /**
    * Draws the visible window of tiles. It starts at the cell given by the scroll, covers nine
    * more cells across and down plus one more when the scroll is mid-tile, and clamps to the map.
    * For example scrollX -230 gives firstCol 11, offsetX 10 and lastCol 21, drawn starting at
    * screen x -10.
    */
   void drawMap(Graphics g) {
      int firstCol = -1 * this.scrollX / 20;
      int firstRow = -1 * this.scrollY / 25;
      int lastCol = firstCol + 9;
      int lastRow = firstRow + 9;
      int offsetX = -1 * this.scrollX % 20;
      int offsetY = -1 * this.scrollY % 25;
      if(offsetX != 0) {
         ++lastCol;
      }

      if(offsetY != 0) {
         ++lastRow;
      }

      int screenCol = 0;
      int screenRow = 0;
      if(lastCol >= this.mapCols) {
         lastCol = this.mapCols - 1;
      }

      if(lastRow >= this.mapRows) {
         lastRow = this.mapRows - 1;
      }

      for(int row = firstRow; row <= lastRow; ++row) {
         for(int col = firstCol; col <= lastCol; ++col) {
            byte tile = this.map[row][col];
            // Negative tiles are empty. Tiles 0 to 4 are 20-pixel ground frames, 5 to 7 are ladder
            // frames 0 to 2, 23 pixels wide, and higher values draw nothing.
            if(tile >= 0) {
               if(tile <= 4) {
                  GameMidlet.drawFrame(g, this.groundTileImage, screenCol * 20 - offsetX, screenRow * 25 - offsetY, 20, 25, tile);
               } else if(tile <= 7) {
                  GameMidlet.drawFrame(g, this.ladderTileImage, screenCol * 20 - offsetX, screenRow * 25 - offsetY, 23, 25, tile - 5);
               }
            }

            ++screenCol;
         }

         ++screenRow;
         screenCol = 0;
      }

   }

   /**
    * Classifies the cell holding (x, y) for a moving sprite, by its state.
    */
   public byte tileBlocksSprite(int x, int y, byte state, byte phase) {
      int col = x / 20;
      int row = y / 25;
      if(col < this.mapCols && col >= 0 && row >= 0 && row < this.mapRows) {
         // Points less than 31 pixels below the top of the map always block.
         if(y - 31 < 0) {
            return 1;
         } else if(y - 31 > 0 && state == 0 && (this.map[(y - 31) / 25][col] >= 0 && this.map[(y - 31) / 25][col] <= 4 || this.map[(y - 31) / 25][col + 1] >= 0 && this.map[(y - 31) / 25][col + 1] <= 4)) {
            return 1;
         } else {
            // Returns 1 when blocked or outside the map. Returns 2 when the 2x2 tiles from this
            // cell are all empty or all above 4 and state is 0, 1 or 4. Otherwise it returns 0 or
            // 1, depending on the solid tiles.
            return (byte)((this.map[row][col + 1] == -1 && this.map[row][col] == -1 && this.map[row + 1][col + 1] == -1 && this.map[row + 1][col] == -1 || this.map[row][col + 1] > 4 && this.map[row][col] > 4 && this.map[row + 1][col + 1] > 4 && this.map[row + 1][col] > 4) && (state == 1 || state == 0 || state == 4)?2:(state == 2?(this.map[row][col] == 2?0:1):(this.map[row][col] >= 0 && this.map[row][col] <= 4?1:(this.map[row][col + 1] >= 0 && this.map[row][col + 1] <= 4?1:0))));
         }
      } else {
         return 1;
      }
   }

   /**
    * Ladder probe: returns 3 when the probed cell holds a ladder tile (5 to 7), and 1 otherwise.
    * Points outside the map or less than 37 pixels from the top also give 1.
    */
   public byte probeTile(int x, int y, byte offset, byte phase) {
      byte ladderOffset = 5;
      // A sprite moving right (phase 0) probes offset pixels right of x, one moving left 5 pixels.
      int col = (x + (phase == 0?offset:ladderOffset)) / 20;
      int row = y / 25;
      if(col < this.mapCols && col >= 0 && row >= 0 && row < this.mapRows) {
         if(y - 37 < 0) {
            return 1;
         } else if(this.map[row][col] >= 5 && this.map[row][col] <= 7) {
            return 3;
         } else {
            return 1;
         }
      } else {
         return 1;
      }
   }

   /**
    * Blocking probe for moving sideways: 0 means the cell ahead is empty or a ladder, 1 means
    * blocked. With mapWidth 800 and phase 0, x 760 probes 785, which is still within the 785
    * limit; x 761 probes 786 and is blocked.
    */
   public byte probeBlocked(int x, int y, boolean iDirection, byte state, byte isFixed, byte phase) {
      int reach = 25;
      // A sprite moving right (phase 0) tests the tile 25 pixels ahead of x, so it stops before
      // walking into it. The extra 15-pixel right margin keeps that probe inside the map.
      int col = (x + (phase == 0?reach:0)) / 20;
      int row = y / 25;
      if(x >= 0 && y >= 0 && x + (phase == 0?reach:0) <= this.mapWidth - 15 && y <= this.mapHeight && col < this.mapCols && col >= 0 && row >= 0 && row < this.mapRows) {
         if(y - 37 < 0) {
            return 1;
         } else {
            return (byte)(this.map[row][col] == -1 || this.map[row][col] >= 5 && this.map[row][col] <= 7?0:1);
         }
      } else {
         return 1;
      }
   }

   /**
    * The first test (box 1 strictly inside box 2) is already covered by the second, so the result
    * is the usual strict overlap test. Boxes that only share an edge do not overlap, for example x
    * 0 to 10 against 10 to 20.
    */
   boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 > x2 && x1 + w1 < x2 + w2 && y1 > y2 && y1 + h1 < y2 + h2?true:(x1 < x2 + w2 && x1 + w1 > x2 && y1 < y2 + h2 && y1 + h1 > y2);
   }

   /**
    * Same test as boxesOverlap for two Actors, taking each box's top edge as y - boxHeight.
    */
   boolean rectsOverlap(Actor r1, Actor r2) {
      int y1 = r1.y - r1.boxHeight;
      int y2 = r2.y - r2.boxHeight;
      return r1.x > r2.x && r1.x + r1.boxWidth < r2.x + r2.boxWidth && y1 > y2 && y1 + r1.boxHeight < y2 + r2.boxHeight?true:(r1.x < r2.x + r2.boxWidth && r1.x + r1.boxWidth > r2.x && y1 < y2 + r2.boxHeight && y1 + r1.boxHeight > y2);
   }

   /**
    * Pause menu: three rows 20 pixels apart, the middle one showing the sound icon frame for the
    * current setting, and a cursor at pauseCursor that blinks every 4 ticks.
    */
   void drawPauseMenu(Graphics g) {
      GameMidlet.drawPanel(g, 38, 50, 100, 70, 16640123, 16640123);
      GameMidlet.drawFrame(g, this.menuTextImage, 68, 60, 27, 13, 1);
      GameMidlet.drawFrame(g, this.menuTextImage, 95, 60, 27, 13, 2);
      GameMidlet.drawFrame(g, this.menuTextImage, 68, 80, 27, 13, 4);
      if(!this.context.resources.soundEnabled) {
         GameMidlet.drawFrame(g, this.soundIconImage, 95, 80, 14, 13, 0);
      } else {
         GameMidlet.drawFrame(g, this.soundIconImage, 95, 80, 14, 13, 1);
      }

      GameMidlet.drawFrame(g, this.menuTextImage, 68, 100, 27, 13, 0);
      GameMidlet.drawFrame(g, this.menuTextImage, 95, 100, 27, 13, 2);
      GameMidlet.drawFrame(g, this.cursorImage, 50, 60 + this.pauseCursor * 20, 12, 12, this.frameCounter / 4 % 2);
   }

   /**
    * Moves and draws the game-over image. Its state changes on every paint, so the drop advances
    * once per paint.
    */
   void drawGameOver(Graphics g) {
      int offset = 100;
      // the image drops in and bounces, positions are in 1/32 pixel
      this.gameOverY += this.gameOverVelocity;
      // Gravity adds 34 per paint until gameOverTimer reaches 46, then velocity is held at 0.
      if(this.gameOverTimer < 46) {
         this.gameOverVelocity += 34;
      } else {
         this.gameOverVelocity = 0;
      }

      // Past y 100 (3200 in these units) the overshoot is mirrored back and the velocity is halved
      // and reversed; for example 3300 becomes 3100. After tick 45 the bounce ends at rest.
      if(this.gameOverY > offset << 5) {
         this.gameOverY = (offset << 5) - (this.gameOverY - (offset << 5));
         this.gameOverVelocity = -(this.gameOverVelocity / 2);
         if(this.gameOverTimer > 45) {
            this.gameOverVelocity = 0;
         }
      }

      g.drawImage(this.gameOverImage, 11, this.gameOverY >> 5, 0);
      if(this.gameOverTimer == 60) {
         GameMidlet.drawFrame(g, this.cursorImage, 130, 150, 12, 12, this.frameCounter / 4 % 2);
      }

   }

   /**
    * Starts the 35-tick save countdown that update() runs down during the cleared phase.
    */
   void startSaving() {
      this.saving = true;
      this.saveTimer = 35;
   }

   void stopSaving() {
      this.saving = false;
   }

   /**
    * Draws the countdown bar, whose yellow part is (saveTimer - 5) * 2 pixels wide: 60 at the
    * start and empty at 5. At 5 or below it shows a done panel instead, with the text centred in
    * the 70-pixel panel.
    */
   void drawProgressBar(Graphics g) {
      if(this.saveTimer > 5) {
         g.setColor(0);
         g.drawRect(57, 99, 61, 11);
         g.setColor(16711680);
         g.fillRect(58, 100, 60, 10);
         g.setColor(16763904);
         g.fillRect(58, 100, (this.saveTimer - 5) * 2, 10);
      } else {
         GameMidlet.drawPanel(g, 63, 60, 70, 30, 16640123, 16640123);
         GameMidlet.drawText(g, "存档完成", 0, 63 + (70 - GameContext.font.stringWidth("存档完成") >> 1), 70);
      }

   }
}
