/*
 * Shows a picture with wrapped text scrolling upward, for owner state 7 (intro) and state 8
 * (credits), with each public method choosing its branch by owner.state. loadResources wraps the
 * text to width 140 and resets scrollOffset, and it must run before render, because painting reads
 * the line list. Each update moves the text up one pixel. When the last line has passed the top,
 * paint sets scrollOffset to -1, and the next update then sets owner.nextState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameIntroScreen implements Drawable
{
	GameContext owner;

	/**
	 * Created on the first getInstance call; later calls return it and ignore their ctx argument.
	 */
	static GameIntroScreen instance = null;
	Image introImage;
	Vector introLines;
	// scroll position of the text; -1 once the last line has scrolled out
	int scrollOffset = 0;
	Image creditsImage;
	Vector creditsLines;

	public static GameIntroScreen getInstance(GameContext ctx)
	{
		if (instance == null)
		{
			instance = new GameIntroScreen(ctx);
		}
		return instance;
	}

	public GameIntroScreen(GameContext ctx)
	{
		owner = ctx;
	}

	// state 7 shows the intro, state 8 the congratulation text
	public void release()
	{
		switch (owner.state)
		{
		case 7:
			releaseIntro();
			break;
		case 8:
			releaseCredits();
			break;
		}
	}

	void releaseCredits()
	{
		creditsImage = null;
		creditsLines = null;
		// After this, render in state 8 needs loadResources again, since creditsLines is null.
		System.gc();
	}

	void releaseIntro()
	{
		introImage = null;
		introLines = null;
		System.gc();
	}

	public void loadResources()
	{
		switch (owner.state)
		{
		case 7:
			loadIntro();
			break;
		case 8:
			loadCredits();
			break;
		}
	}
	void loadCredits()
	{
		creditsImage = GameMidlet.loadImage(creditsImage, "/congratuation.png");
		creditsLines = GameMidlet.wrapText(owner.creditsText, 140, GameContext.font);
		scrollOffset = 0;
	}
	void loadIntro()
	{
		introImage = GameMidlet.loadImage(introImage, "/gameintro.png");
		introLines = GameMidlet.wrapText(owner.introText, 140, GameContext.font);
		scrollOffset = 0;
	}

	public void update()
	{
		switch (owner.state)
		{
		case 7:
			updateIntro();
			break;
		case 8:
			updateCredits();
			break;
		}
	}

	void updateCredits()
	{
		// Once the scroll has ended, this branch runs on every update: it goes to state 6 when the
		// score qualifies as a high score, otherwise to state 1.
		if (scrollOffset == -1)
		{
			if (GameMidlet.isHighScore(owner.score))
			{
				owner.nextState = 6;
			}
			else
			{
				owner.nextState = 1;
			}
			if (owner.midlet.soundEnabled)
			{
				owner.sound.play((byte) 1);
			}
			return;
		}
		scrollOffset++;
	}

	void updateIntro()
	{
		if (scrollOffset == -1)
		{
			owner.nextState = 0;
		}
		else
		{
			scrollOffset++;
		}
	}

	public void render(Graphics g)
	{
		switch (owner.state)
		{
		case 7:
			paintIntro(g);
			break;
		case 8:
			paintCredits(g);
			break;
		}
	}

	void paintCredits(Graphics g)
	{
		int tmpColor = g.getColor();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(creditsImage, 11, 3, 0);

		g.setColor(255, 255, 255);

		g.setClip(0, 90, 176, 100);

		int lines = creditsLines.size();

		// With offset 0 the first line sits at y 190, the bottom edge of the clip. After 30
		// updates it is at 160.
		int y = 190 - scrollOffset;

		for (int i = 0; i < lines; i++)
		{

			// A line above 70 counts as scrolled out, but y still advances so the lines below keep
			// 15-pixel spacing.
			if (y < 70)
			{
				y += 15;
				if (i == lines - 1) 
				{
					scrollOffset = -1;
				}
				continue;
			}

			g.drawString((String) creditsLines.elementAt(i), 18, y, 0);
			y += 15;

			// Lines below 190 fall outside the clip, so drawing stops there.
			if (y > 190)
			{
				break;
			}
		}

		g.setClip(0, 0, 176, 208);
		g.setColor(tmpColor);

	}


	void paintIntro(Graphics g)
	{
		int tmpColor = g.getColor();

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(introImage, 11, 3, 0);

		g.setColor(255, 255, 255);

		g.setClip(0, 90, 176, 100);

		int lines = introLines.size();

		// Uses the same layout and end-of-scroll rule as paintCredits.
		int y = 190 - scrollOffset;

		for (int i = 0; i < lines; i++)
		{

			if (y < 70)
			{
				y += 15;
				if (i == lines - 1) 
				{
					scrollOffset = -1;
				}
				continue;
			}

			g.drawString((String) introLines.elementAt(i), 18, y, 0);
			y += 15;

			if (y > 190)
			{
				break;
			}
		}

		g.setClip(0, 0, 176, 208);
		g.setColor(tmpColor);
	}

	public void keyPressed(int keyCode)
	{
		switch (owner.state)
		{
		case 7:
			skipIntro(keyCode);
			break;
		case 8:
			skipToEnd(keyCode);
			break;
		}
	}

	void skipToEnd(int keyCode)
	{
		// Ends the scroll, so the next update picks the following state.
		scrollOffset = -1;
	}

	void skipIntro(int keyCode)
	{
		owner.nextState = 0;
	}

	public void keyReleased(int keyCode)
	{
	}

	public void onSignal(int signal)
	{
	}

	public void onPause()
	{
	}

	public void onStart()
	{
	}
}
