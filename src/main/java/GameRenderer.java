/*
 * Loads a fixed set of PNG images into an indexed array of Sprite slots and paints them, with text
 * and image overlays, onto a Graphics each frame. The owning GameScreen calls initialize once to
 * build the slots. It then moves, shows and picks frames for slots by index through setPosition,
 * setVisible and setFrame, and calls draw to paint. loadBackground writes into slot 0, so it needs
 * initialize first. draw reads the screen's cheating, gameOver, demoVersion and showScore flags to
 * choose which overlays to add.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameRenderer
{
	/**
	 * Set only by initialize; until then draw paints nothing and just toggles drawing.
	 */
	public boolean loaded = false;
	public boolean dirty;
	/**
	 * Set false when draw starts and true when it finishes, whether or not anything was painted.
	 */
	public boolean drawing;
	private GameScreen game;
	private int spriteCount = 0;
	/**
	 * Slot layout from loadSprites: 0 background, 1-8 fish, 9-14 turtles, 15 and 18 package, 16
	 * and 17 giver left and right, 19 mouse, 20 cloud, 21 storm cloud, 22 level frame, 23 powerup.
	 */
	public Sprite[] sprites;

	private Image gameOverImage;

	public GameRenderer(GameScreen screen)
	{
		game = screen;
		dirty = true;
	}

	/**
	 * The slot count becomes the upper bound of draw's sprite loop, which covers indexes 1 to
	 * spriteCount-1.
	 */
	public void initialize(int spriteCount)
	{
		loadSprites(spriteCount);
		loaded = true;
	}

	/**
	 * Clears each slot's image array and then the slot itself; initialize has to run again before
	 * any slot is used.
	 */
	public void releaseSprites()
	{
		for(int i = 0; i < sprites.length; i++)
		{
		sprites[i].images = null;
		sprites[i] = null;
		}
	}
	/**
	 * Values 0 and 1 both load the day image, 2 dusk and 3 night; any other value, or a failed
	 * load, leaves slot 0's current image in place.
	 */
	public void loadBackground(int which)
	{
		switch(which)
		{
			case 0:
				try
				{
					sprites[0].images[0] = Image.createImage("/bgday.png");
				}
				catch(Exception e)
				{
				}
				break;
				case 1:
				try
				{
					sprites[0].images[0] = Image.createImage("/bgday.png");
				}
				catch(Exception e)
				{
				}
				break;
				case 2:
				try
				{
					sprites[0].images[0] = Image.createImage("/bgdusk.png");
				}
				catch(Exception e)
				{
				}
				break;
				case 3:
				try
				{
					sprites[0].images[0] = Image.createImage("/bgnight.png");
				}
				catch(Exception e)
				{
				}
				break;
		}
	}
	private void loadSprites(int spriteCount)
	{
		this.spriteCount = spriteCount;
		sprites = new Sprite[spriteCount];

		try
		{
			// A 1x1 image fills the background slot until loadBackground replaces it.
			Image[] bgFrames = { Image.createImage(1,1) };
			Image[] turtleFrames = {	Image.createImage("/turtle0.png"), Image.createImage("/turtle1.png"), Image.createImage("/turtle2.png") 	};
			gameOverImage=Image.createImage("/gameover.png");
			Image[] fishFrames = {Image.createImage("/fish.png") };
			Image[] giverLeftFrames = {Image.createImage("/giver_left.png") };
			Image[] giverRightFrames = {Image.createImage("/giver_right.png") };
			Image[] cloudFrames = {Image.createImage("/cloud.png") };
			Image[] cloudStormFrames = {Image.createImage("/cloud_lightning.png"), Image.createImage("/cloud.png") };
			Image[] packageFrames = {Image.createImage("/package.png") };
			Image[] mouseFrames = {Image.createImage("/mouse0.png"),Image.createImage("/mouse2.png"), Image.createImage("/mouse1.png"),Image.createImage("/mouse3.png"), Image.createImage("/mouse_electrify0.png"), Image.createImage("/mouse_electrify1.png"),Image.createImage("/mouse_drown.png"),Image.createImage("/mouse4.png"),Image.createImage("/mouse5.png"),Image.createImage("/mouse6.png"),Image.createImage("/mouse7.png") };
			Image[] levelFrames = {Image.createImage("/levelframe0.png"), Image.createImage("/levelframe1.png") };
			Image[] powerupFrames = {Image.createImage("/powerup.png") };
			sprites[0] = new Sprite(bgFrames);
			// The same frame array is passed to every fish slot, and likewise to every turtle slot
			// below.
			for(int x = 1; x < 9; x++) sprites[x] = new Sprite(fishFrames);
			for(int x = 9; x < 15; x++) sprites[x] = new Sprite(turtleFrames);
			sprites[15] = new Sprite(packageFrames);
			sprites[16] = new Sprite(giverLeftFrames);
			sprites[17] = new Sprite(giverRightFrames);
			sprites[18] = new Sprite(packageFrames);
			sprites[19] = new Sprite(mouseFrames);
			sprites[20] = new Sprite(cloudFrames);
			sprites[21] = new Sprite(cloudStormFrames);
			sprites[22] = new Sprite(levelFrames);
			sprites[23] = new Sprite(powerupFrames);
		}
		catch(Exception e)
		{
			// All images load before any Sprite is built, so one failed load leaves every slot
			// null.
			System.out.println("here:"+e);
		}
	}
	public void setFrame(int which, int frame)
	{
	sprites[which].frame = frame;
	}
	public void setPosition(int which, int x, int y)
	{
		sprites[which].setPosition(x,y);
	}
	public void setVisible(int which, boolean vis)
	{
		sprites[which].visible = vis;
	}
	public void draw(Graphics g)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		drawing = false;
		if(loaded)
		{
			// The background is painted as-is and then mirrored 80 pixels to the right, so one
			// image fills both halves.
			dg.drawImage(sprites[0].images[0],sprites[0].x,sprites[0].y,Graphics.TOP | Graphics.LEFT,0);
			dg.drawImage(sprites[0].images[0],sprites[0].x+80,sprites[0].y,Graphics.TOP | Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);

			for(int i=1;i<spriteCount;i++)
			{
				if(sprites[i].visible)
				{
					// Only visible slots whose update returns true are painted, and update is
					// called on every visible slot each frame.
					if(sprites[i].update())
					{
						// the mouse sprite is shifted right and centered horizontally
						if(i==19)	
						{
							g.drawImage(sprites[i].images[sprites[i].frame],sprites[i].x+10,sprites[i].y, Graphics.TOP | Graphics.HCENTER);
						}
						// sprites 22 and 15 are not drawn here
						else if(i!=22&&i!=15)
							{
							g.drawImage(sprites[i].images[sprites[i].frame],sprites[i].x,sprites[i].y,Graphics.TOP | Graphics.LEFT);
							}
					}
				}
			}
			if(dirty)
			{
				dirty = false;
			}
			Font scfont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			// Show if cheating..
			if(game.cheating)
			{
				g.setFont(scfont);
				String cheater = "Cheater";
				g.setColor(0xFFFFFF);
				// Example: canvas width 176 and text width 40 give cheaterX 68; the white box
				// starts at 65 and is 44 wide, around text centred at 88.
				int cheaterX = ((Canvas)game).getWidth()/2-(scfont.stringWidth(cheater)/2);
				int cheaterY = 10;
				int cheaterWidth = scfont.stringWidth(cheater)+4;
				int cheaterHeight = scfont.getHeight()+4;
				g.fillRect(cheaterX-3,cheaterY,cheaterWidth,cheaterHeight);
				g.setColor(0x000000);
				g.drawString(cheater,((Canvas)game).getWidth()/2,cheaterY+3,Graphics.TOP|Graphics.HCENTER);
				g.drawRect(cheaterX-3,cheaterY,cheaterWidth,cheaterHeight);
			}
			if(game.paused)
			{
		
			}
			if(game.gameOver)
			{
				// The game-over image is centred on the canvas over everything drawn so far.
				g.drawImage(gameOverImage,((Canvas)game).getWidth()/2,((Canvas)game).getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
			}
			if(game.demoVersion)
			{
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
				g.setColor(0xFFFFFF);
				// Three centred lines at half height minus 10, at half height and at half height
				// plus 12.
				game.drawText(g,"- Demo Version -",((Canvas)game).getWidth()/2, ((Canvas)game).getHeight()/2 - 10,  Graphics.TOP|Graphics.HCENTER,0,0xFFFFFF);	
				game.drawText(g,"For full version see",((Canvas)game).getWidth()/2,((Canvas)game).getHeight()/2 , Graphics.TOP|Graphics.HCENTER,0,0xFFFFFF);	
				game.drawText(g,"gamestudio.example",((Canvas)game).getWidth()/2,((Canvas)game).getHeight()/2 +12, Graphics.TOP|Graphics.HCENTER,0,0xFFFFFF);	
			}
			if(game.showScore)
			{
			//SHOW SCORE HERE
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL));
			// The frame size is read before the visibility check, so the score keeps its place
			// even when the level frame is hidden.
			int frameWidth = sprites[22].images[sprites[22].frame].getWidth();
			int frameHeight = sprites[22].images[sprites[22].frame].getHeight();
			if(sprites[22].visible)
			{
			g.drawImage(sprites[22].images[sprites[22].frame],((Canvas)game).getWidth()/2,((Canvas)game).getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
			}
			g.setColor(0x00000000);
			int offSetX=3;
			int offSetY=3;
			// black outline drawn at four offsets, then the score in color on top
			g.drawString(""+game.score,((Canvas)game).getWidth()/2+frameWidth/2-offSetX-1,((Canvas)game).getHeight()/2 + frameHeight/2-offSetY+1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(""+game.score,((Canvas)game).getWidth()/2+frameWidth/2-offSetX-1,((Canvas)game).getHeight()/2 + frameHeight/2-offSetY-1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(""+game.score,((Canvas)game).getWidth()/2+frameWidth/2-offSetX+1,((Canvas)game).getHeight()/2 + frameHeight/2-offSetY+1, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(""+game.score,((Canvas)game).getWidth()/2+frameWidth/2-offSetX+1,((Canvas)game).getHeight()/2 + frameHeight/2-offSetY-1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0x82C876);
			g.drawString(""+game.score,((Canvas)game).getWidth()/2+frameWidth/2-offSetX,((Canvas)game).getHeight()/2 + frameHeight/2-offSetY, Graphics.BOTTOM | Graphics.RIGHT);
			// Showing the score flags both this renderer and the GameScreen for redraw on every
			// frame it is drawn.
			dirty = true;
			game.needsRedraw = true;
			}
		}
		drawing = true;
	}
}
