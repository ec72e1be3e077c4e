/*
 * Draws and drives the front-end screens of the game canvas: the main menu, a loading picture, the
 * high-score table and scrolling help text. Every entry point (loadResources, update, render,
 * keyPressed, release) switches on game.state, so images loaded for one state are only drawn and
 * freed while that state is current. Key handlers never switch screens themselves; they set
 * game.nextState. The score table comes from a ScoreStore whose records hold "name&score" strings.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单类，包括帮助屏幕，得分屏幕，和载入背景
 */
public class MenuScreen implements Drawable
{

	/**
	 * Serves game state 1 (main menu), 2 (loading image), 3 (high scores) and 5 (help text). Loading, drawing,
	 * keys and release all switch on game.state.
	 */
	GameContext game;

	static MenuScreen instance = null;

	/**
	 * Ten slots filled by loadScores; slots without a stored record get a default name and a score
	 * of 0.
	 */
	String[] names;
	int[] scores;

	ScoreStore scoreStore;

	Vector helpLines;
	/**
	 * Index of the first help line drawn; handleHelpKey wraps it at both ends.
	 */
	int scrollIndex = 0;

	Image loadingImage;

	Image helpBackground;

	Image okImage;

	/**
	 * Page chosen by the keys, 0 or 1 with five scores each; update copies it into scorePage,
	 * which is what renderScores draws.
	 */
	byte selectedPage;

	/**
	 * Counts update calls and restarts at 0 after passing 1000; (animCounter / 4) % 2 flips every
	 * 4 updates to bob the arrow frames by 3 pixels.
	 */
	int animCounter = 0;

	Image selectorImage;

	byte scorePage = 0;

	Image mainMenuImage = null;

	static final String[] MENU_ITEMS = { "开始游戏", "继续游戏", "游戏设置", "排行榜", "游戏帮助", "退出游戏" };

	byte menuIndex = 0;

	public static MenuScreen getInstance(GameContext game)
	{
		if (instance == null)
		{
			instance = new MenuScreen(game);
		}
		return instance;
	}

	public MenuScreen(GameContext game)
	{
		this.game = game;
	}

	/**
	 * 移除图片资源
	 */
	public void release()
	{
		// Only the images of the current state are dropped, plus okImage; loadingImage and
		// selectorImage stay loaded.
		switch (game.state)
		{
			case 1:
				mainMenuImage = null;
				break;
			case 3:
				releaseScores();
				break;
			case 5:
				releaseHelp();
				break;
		}

		okImage = null;
		System.gc();
	}

	/** 释放帮助页面 */
	void releaseHelp()
	{

		mainMenuImage = null;
		helpLines = null;
		// The help text is wrapped from game.helpText, which is reset to empty here.
		game.helpText = "";
		helpBackground = null;
		System.gc();
	}

	/** 释放成绩 */
	void releaseScores()
	{
		names = null;
		scores = null;
		scoreStore = null;
		helpBackground = null;
		System.gc();
	}

	/** 加载页面资源 */
	public void loadResources()
	{
		switch (game.state)
		{
			case 1:
				mainMenuImage = GameMidlet.loadImage(mainMenuImage, "/mainMenu.png");
				break;
			case 2:
				loadLoadingScreen();
				break;
			case 3:
				loadScores();
				break;
			case 5:
				loadHelp();
				break;

		}
	}

	/** 加载启动画面 */
	void loadLoadingScreen()
	{
		loadingImage = GameMidlet.loadImage(loadingImage, "/loading.png");
	}

	/** 加载帮助页面 */
	void loadHelp()
	{

		mainMenuImage = GameMidlet.loadImage(mainMenuImage, "/mainMenu.png");
		okImage = GameMidlet.loadImage(okImage, "/ok.png");
		helpBackground = GameMidlet.loadImage(helpBackground, "/helpbg.png");
		selectorImage = GameMidlet.loadImage(selectorImage, "/menusel.png");

		// Wraps game.helpText to 140 pixels with the game font, so handleGameMenuKey must have
		// copied HELP_TEXT into game.helpText first; releaseHelp empties it again.
		helpLines = GameMidlet.wrapText(game.helpText, 140, GameContext.font);
		scrollIndex = 0;
	}

	/** 加载最高成绩 */
	void loadScores()
	{
		{
			okImage = GameMidlet.loadImage(okImage, "/ok.png");
			selectorImage = GameMidlet.loadImage(selectorImage, "/menusel.png");

			scoreStore = new ScoreStore(RecordKeys.SCORE_KEY);

			names = new String[10];
			scores = new int[10];

			// Slots are read by zero-based index; readString adds 1 to reach the store's record
			// IDs.
			int tot = scoreStore.getRecordCount();

			String buf = "";
			selectedPage = 0;
			int n = 0, last = 0, i = 0;
			for (; i < 10; i++)
			{
				// A record exists for slot i only while i <= tot - 1; with tot = 3, slots 0 to 2
				// are read and slots 3 to 9 get defaults.
				if (i <= tot - 1)
				{
					buf = scoreStore.readString(i);

					last = 0;
					// 记录格式: 名字&分数
					String name = "";

					// After the loop, last points just past the final '&', so the score is the
					// text after the last '&' and the name is the part before it. "ab&c&120" gives
					// name "c" and score 120; with no '&' the name stays empty and the whole
					// string is parsed.
					while ((n = buf.indexOf("&", last)) != -1)
					{
						name = buf.substring(last, n);
						last = n + 1;
					}
					names[i] = name;
					// Integer.parseInt throws NumberFormatException for a non-numeric tail, and
					// nothing here catches it.
					scores[i] = Integer.parseInt(buf.substring(last, buf.length()));

				}
				else
				{
					names[i] = "玩家";
					scores[i] = 0;
				}

			}

			// The store is opened and closed within this one load, so nothing stays open while the
			// table is shown.
			scoreStore.closeStore();
		}
		helpBackground = GameMidlet.loadImage(helpBackground, "/helpbg.png");

	}

	/** 周期调用 */
	public void update()
	{
		animCounter++;
		// The reset keeps the counter small; the animation only uses its value divided by 4,
		// modulo 2.
		if (animCounter > 1000)
		{
			animCounter = 0;
		}
		switch (game.state)
		{
			case 3:
				// A page change made in handleScoreKey reaches the screen on the next update, not
				// at the moment of the key press.
				if (scorePage != selectedPage)
				{

					scorePage = selectedPage;

				}
				break;

		}
	}

	/** 渲染，根据不同的状态调用不同函数 */
	public void render(Graphics g)
	{

		switch (game.state)
		{
			case 1:
				renderGameMenu(g);
				break;
			case 2:
				renderLoading(g);
				break;
			case 3:
				renderScores(g);
				break;
			case 5:
				renderHelp(g);
				break;
		}
	}

	void renderHelp(Graphics g)
	{
		g.drawImage(mainMenuImage, 0, 0, 0);
		String line;
		int col = g.getColor();
		g.drawImage(helpBackground, 10, 10, 0);
		if (helpLines != null)
		{
			g.setColor(0);
			int posy = 20;

			for (int i = 0; i < 10; i++)
			{
				if (scrollIndex + i < helpLines.size())
				{
					if (scrollIndex + i == 0)
					{
						line = (String) helpLines.elementAt(scrollIndex + i);

						g.drawString(line, (176 - GameContext.font
								.stringWidth((String) helpLines
										.elementAt(scrollIndex + i))) >> 1, posy,
								0);
					}
					else
					{
						g.drawString((String) helpLines.elementAt(scrollIndex + i), 18,
								posy, 0);

					}

					posy += 15;

				}

			}
		}
		g.setColor(col);
		// Frames 0 and 1 of selectorImage, 13 by 9 pixels each, are the scroll arrows; the top one
		// alternates between y 5 and 2, the bottom one between 174 and 177.
		GameMidlet.drawFrame(g, selectorImage, 81, (5 - (animCounter / 4) % 2 * 3), 13, 9,
				0);
		GameMidlet.drawFrame(g, selectorImage, 81, (174 + (animCounter / 4) % 2 * 3), 13,
				9, 1);
		g.drawImage(okImage, 0, 185, 0);
	}

	/** 渲染主菜单, 选中项加底框 */
	void renderGameMenu(Graphics g)
	{
		g.drawImage(mainMenuImage, 0, 0, 0);
		// Items are 22 pixels apart; the selected one gets an 18-high panel starting 2 pixels
		// above its text, so item 2 has its panel at y 92 and its text at y 94.
		for (int i = 0; i < MENU_ITEMS.length; i++)
		{
			int color = 0xFFFFFF;
			if (i == menuIndex)
			{
				GameMidlet.drawPanel(g, 48, 48 + i * 22, 80, 18, 0x804000, 0xFFFF00);
				color = 0xFFFF00;
			}
			GameMidlet.drawText(g, MENU_ITEMS[i], color,
					(176 - GameContext.font.stringWidth(MENU_ITEMS[i])) >> 1, 50 + i * 22);
		}
	}

	/** 渲染成绩 */
	void renderScores(Graphics g)
	{
		g.drawImage(helpBackground, 10, 10, 0);
		int h = 40;

		// Page 0 lists slots 0 to 4 and page 1 lists slots 5 to 9, in rows 25 pixels apart
		// starting at y 40.
		for (int i = scorePage * 5; i < 5 + (scorePage * 5); i++)
		{

			GameMidlet.drawText(g, "" + (i + 1) + " .", 0, 15, h);

			GameMidlet.drawText(g, names[i], 0, 35, h);

			GameMidlet.drawText(g, String.valueOf(scores[i]), 0, 100, h);
			h += 25;

		}

		GameMidlet.drawFrame(g, selectorImage, 81,
				20 - ((animCounter / 4) % 2 * 3), 13, 9, 0);
		GameMidlet.drawFrame(g, selectorImage, 81,
				156 + ((animCounter / 4) % 2 * 3), 13, 9, 1);

		g.drawImage(okImage, 0, 185, 0);
	}

	/** 渲染加载画面 */
	void renderLoading(Graphics g)
	{
		g.drawImage(loadingImage, 23, 75, 0);

	}

	/** 点击判断 */
	public void keyPressed(int keyCode)
	{
		switch (game.state)
		{
			case 1:
				handleGameMenuKey(keyCode);
				break;
			case 3:
				handleScoreKey(keyCode);
				break;
			case 5:
				handleHelpKey(keyCode);
				break;
		}
	}

	/** 主菜单的键, 上下选择循环 */
	void handleGameMenuKey(int keyCode)
	{
		// The selection wraps: moving down past item 5 returns to 0, and moving up from 0 goes to
		// 5.
		switch (keyCode)
		{
			case -2:
			case 56:
				menuIndex++;
				if (menuIndex >= MENU_ITEMS.length)
				{
					menuIndex = 0;
				}
				break;
			case -1:
			case 50:
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = (byte) (MENU_ITEMS.length - 1);
				}
				break;
			// Confirm acts on the highlighted item. Start clears savedLevel and score, while
			// continue reads savedLevel from the record under RECORD_KEY; both then go to state 2,
			// loading. Exit calls destroyApp before notifyDestroyed.
			case -6:
			case -5:
			case 53:
				switch (menuIndex)
				{
					case 0:
						game.savedLevel = 0;
						game.score = 0;
						game.nextState = 2;
						break;
					case 1:
						game.savedLevel = game.midlet.readByte(RecordKeys.RECORD_KEY, (byte) 0);
						game.score = 0;
						game.nextState = 2;
						break;
					case 2:
						game.nextState = 4;
						break;
					case 3:
						game.nextState = 3;
						break;
					case 4:
						// The help text is copied in here because loadHelp wraps game.helpText,
						// not HELP_TEXT directly.
						game.helpText = GameContext.HELP_TEXT;
						game.nextState = 5;
						break;
					case 5:
						game.midlet.destroyApp(true);
						game.midlet.notifyDestroyed();
						break;
				}
				break;
		}
	}

	/** 帮助界面的键 */
	void handleHelpKey(int keyCode)
	{

		// Scrolling moves one line at a time and wraps between the first and last line; the
		// confirm group returns to the menu.
		switch (keyCode)
		{
			case -2:
			case 56:
				if (helpLines != null)
				{
					scrollIndex++;
					if (scrollIndex >= helpLines.size())
					{
						scrollIndex = 0;
					}
				}
				break;
			case -1:
			case 50:
				if (helpLines != null)
				{
					scrollIndex--;
					if (scrollIndex < 0)
					{
						scrollIndex = helpLines.size() - 1;
					}
				}
				break;

			case -7:
			case -6:
			case -5:
			case 53:
				game.nextState = 1;
				break;

		}

	}

	/** 得分界面的键 */
	void handleScoreKey(int keyCode)
	{
		switch (keyCode)
		{

			case -7:
			case -6:
			case -5:
			case 53:
				game.nextState = 1;
				break;

			case -2:
			case 56:
				// There are only two pages, so both directions wrap between 0 and 1.
				selectedPage++;
				if (selectedPage > 1)
				{

					selectedPage = 0;
				}
				break;
			case -1:
			case 50:
				selectedPage--;

				if (selectedPage < 0)
				{
					selectedPage = 1;
				}

				break;

		}
	}

	/**
	 * 释放键
	 */
	public void keyReleased(int keyCode)
	{
	}

	public void onPause()
	{
	}

	public void onStart()
	{
	}

}
