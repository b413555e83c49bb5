/*
 * Keeps a fixed table of sprites, indexed by role, and on each paint call draws them in index
 * order over a background image, then adds overlays read from the SceneCanvas flags. The owner
 * calls start with the sprite count to load every frame image and set ready, and until then paint
 * draws nothing. Game code drives sprites only through setFrame, setPosition, setVisible and
 * setBackground, addressing slots by number. The inFrame flag is false while paint runs and true
 * afterwards, and the level-complete overlay keeps needsRedraw and the canvas's redrawNeeded set
 * so drawing repeats.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Renders sprites stored as images in a sprite array */

public class SceneRenderer {
  /**
   * Stays false until start has filled the sprites array, and paint checks it so it never reads a
   * missing array.
   */
  public boolean ready = false;
  /**
   * Set on construction and by the level-complete overlay; paint clears it once the sprites are
   * drawn.
   */
  public boolean needsRedraw;
  /**
   * False while paint is running and true once it returns, including when ready is false.
   */
  public boolean inFrame;
  private SceneCanvas canvas;
  /**
   * Number of slots paint walks, set by loadSprites to the requested count.
   */
  private int spriteCount = 0;
  /**
   * Slot 0 is the background, 1 to 8 fish, 9 to 14 turtles, 15 and 18 packages, 16 and 17 givers,
   * 19 mouse, 20 cloud, 21 storm cloud, 22 level frame and 23 powerup.
   */
  public Sprite[] sprites;
  private Image pausedImage;
  private Image gameOverImage;
  private Image buffer;
  private Graphics bufferGraphics; 

  // allocates buffer and sets up for first update
  public SceneRenderer (SceneCanvas aCanvas) {
    canvas = aCanvas;
    // Off-screen image matching the canvas size, with its Graphics taken once here.
    buffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
    bufferGraphics = buffer.getGraphics();
    needsRedraw = true;
  }
 
  // loads the sprites and enables drawing
  public void start(int sprites) {
    // create the sprites array
    loadSprites (sprites);
    
    // only draw when ready
    ready = true;
  }    

  // change background image
  public void setBackground(int frame) {
    // Frames 0 and 1 load the same day image, any other value leaves the background unchanged, and
    // a failed load is swallowed so the previous image stays. This must follow start, since
    // sprites[0] only exists after loadSprites.
    try {
      switch (frame) {
        case 0:
          sprites[0].frames[0] = doubleFlip(ImageLoader.loadImage("bgday.png"));
        break;
        case 1:
          sprites[0].frames[0] = doubleFlip(ImageLoader.loadImage("bgday.png"));
        break;
        case 2:
          sprites[0].frames[0] = doubleFlip(ImageLoader.loadImage("bgdusk.png"));
        break;
        case 3:
          sprites[0].frames[0] = doubleFlip(ImageLoader.loadImage("bgnight.png"));
        break;
      }
    }
    catch (Exception e) {
    }  
  }
  
  // returns a double-width image: the original followed by its horizontal mirror
  private Image doubleFlip (Image image) {
     try {
		   // Size is fixed at 160 by 128 regardless of the source image, so the result is 320 by
		   // 128.
		   int w = 160;
		   int h = 128;
		   int x = w;
		   int xp = 0;
		   Image flip = Image.createImage (w*2, h);
		   Graphics g = flip.getGraphics();
		   g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		   // Each pass clips to one column i of the right half and shifts the whole image so that
		   // column shows a mirrored pixel: i = 160 has xp = 1 and draws at x = 1, showing source
		   // column 159; i = 161 has xp = 2 and draws at 3, showing 158; so column 160+k shows
		   // source column 159-k.
		   for (int i =x; i < w*2; i++) {
		    xp++;
        g.setClip(i, 0, 1, h);
        g.drawImage(image, i-w+xp, 0, Graphics.TOP | Graphics.LEFT);
		   }
		   return flip;
	   } catch (Exception e) {
	     // Failures are printed and yield null instead of throwing.
	     System.out.println("doubleFlipped:"+e.toString());
	     return null;
	   }	 
  }

  // creates the sprites array and loads their frames
  private void loadSprites(int numberOfSpites) {
    // paint walks every slot below this count, and the fixed assignments below reach index 23, so
    // a count under 24 makes an assignment throw, which the catch below absorbs.
    spriteCount = numberOfSpites;
    sprites = new Sprite[numberOfSpites];
    
    try {
      // local art
      Image[] transparentFrames = new Image[1];
      // A blank 1 by 1 placeholder for the background until setBackground swaps in a real image.
      transparentFrames[0] = Image.createImage(1, 1);

      Image[] turtleFrames = new Image[3];
      turtleFrames[0] = ImageLoader.loadImage("turtle0.png");
      turtleFrames[1] = ImageLoader.loadImage("turtle1.png");
      turtleFrames[2] = ImageLoader.loadImage("turtle2.png");
      pausedImage = ImageLoader.loadImage("paused.png");
      gameOverImage = ImageLoader.loadImage("gameover.png");
      
      Image[] fishFrames = new Image[1];
      fishFrames[0] = ImageLoader.loadImage("fish.png");  
      
      Image[] giverLeftFrames = new Image[1];
      giverLeftFrames[0] = ImageLoader.loadImage("giver_left.png");  

      Image[] giverRightFrames = new Image[1];
      giverRightFrames[0] = ImageLoader.loadImage("giver_right.png");  

      Image[] cloudFrames = new Image[1];
      cloudFrames[0] = ImageLoader.loadImage("cloud.png");    

      // Lightning first, then the plain cloud, so switching the frame between 0 and 1 toggles the
      // flash.
      Image[] cloudStormFrames = new Image[2];
      cloudStormFrames[0] = ImageLoader.loadImage("cloud_lightning.png");   
      cloudStormFrames[1] = ImageLoader.loadImage("cloud.png");  

      // Slots 15 and 18 are built from this same array, as all fish slots share fishFrames, so
      // those sprites reference the same images.
      Image[] packageFrames = new Image[1];
      packageFrames[0] = ImageLoader.loadImage("package.png");  

      // Frame indices here are what setFrame addresses, so callers depend on this order; slots 1
      // and 2 load mouse2 then mouse1.
      Image[] mouseFrames = new Image[11];
      mouseFrames[0] = ImageLoader.loadImage("mouse0.png"); 
      mouseFrames[1] = ImageLoader.loadImage("mouse2.png"); 
      mouseFrames[2] = ImageLoader.loadImage("mouse1.png");
      mouseFrames[3] = ImageLoader.loadImage("mouse3.png"); 
      mouseFrames[4] = ImageLoader.loadImage("mouse_electrify0.png");  
      mouseFrames[5] = ImageLoader.loadImage("mouse_electrify1.png");
      mouseFrames[6] = ImageLoader.loadImage("mouse_drown.png");
      mouseFrames[7] = ImageLoader.loadImage("mouse4.png");
      mouseFrames[8] = ImageLoader.loadImage("mouse5.png");  
      mouseFrames[9] = ImageLoader.loadImage("mouse6.png"); 
      mouseFrames[10] = ImageLoader.loadImage("mouse7.png"); 

      Image[] levelFrames = new Image[2];
      levelFrames[0] = ImageLoader.loadImage("levelframe0.png");  
      levelFrames[1] = ImageLoader.loadImage("levelframe1.png");
      
      Image[] powerupFrames = new Image[1];
      powerupFrames[0] = ImageLoader.loadImage("powerup.png");     

      // background
      sprites[0] = new Sprite(transparentFrames);

      // fish
      for (int i = 1; i < 9; i++)
        sprites[i] = new Sprite(fishFrames);
        
      // turtles
      for (int i = 9; i < 15; i++)
        sprites[i] = new Sprite(turtleFrames);

      // package
      sprites[15] = new Sprite(packageFrames);

      // giver left, right
      sprites[16] = new Sprite(giverLeftFrames);
      sprites[17] = new Sprite(giverRightFrames);

      // second package
      sprites[18] = new Sprite(packageFrames);
      
      // mouse
      sprites[19] = new Sprite(mouseFrames);

      // cloud
      sprites[20] = new Sprite(cloudFrames);

      // cloud lightning
      sprites[21] = new Sprite(cloudStormFrames);

      // level complete
      sprites[22] = new Sprite(levelFrames);
      
      sprites[23] = new Sprite(powerupFrames);
    }
    catch (Exception e) {
      // A failed load stops construction at that point, leaving every slot not yet assigned null,
      // while start still sets ready.
      System.out.println("here:" + e);
    }  
  } 
  
  // sets sprites frame.
  public void setFrame (int sprite,int frame) {
    // There is no bounds check: the frame must be a valid index into that sprite's frames, or the
    // next paint throws.
    sprites[sprite].frame = frame;
  }

  // sets sprites position.
  public void setPosition (int sprite,int x, int y) {
    sprites[sprite].setPosition (x,y);
  }
  
  // sets sprites visibility.
  public void setVisible (int sprite, boolean visible) {
    sprites[sprite].visible = visible;
  }
  
  /**
   * The background is drawn from slot 0 frame 0 without a visibility check, then slots 1 up to
   * spriteCount in order, so higher slots cover lower ones.
   */
  public void paint (Graphics g) { 
    inFrame = false;
   	if (ready) { 
     // draw background
      g.drawImage(sprites[0].frames[0], sprites[0].x, sprites[0].y, Graphics.TOP | Graphics.LEFT); 
      // draw all sprites
      for (int i=1;i<spriteCount;i++) {
        // if sprite is visible
        if (sprites[i].visible && sprites[i].isOnScreen()) {  
		      // A sprite draws only when visible and isOnScreen, which accepts x strictly between
		      // -width and 180+width. The mouse is anchored top-centre at x+10 rather than
		      // top-left, and slot 22 is skipped here and drawn only by the level-complete
		      // overlay.
		      if (i == 19) {
		        g.drawImage(sprites[i].frames[sprites[i].frame], sprites[i].x+10, sprites[i].y, Graphics.TOP | Graphics.HCENTER);
		      } else
		        if (i != 22) {
		          g.drawImage(sprites[i].frames[sprites[i].frame], sprites[i].x, sprites[i].y, Graphics.TOP | Graphics.LEFT);
		        }  
        }
   		}
   	  
     // clear redraw flag
   		if(needsRedraw) {
   			needsRedraw = false;
   		}

      // font for text layering
      Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
      // draw string if person is a hacker
      if (canvas.invincible) {
        g.setFont(f);
        String str = "Cheater";
        g.setColor(0xffffff);
        // The box left edge is the centre minus half the text width; the rectangle starts 3 pixels
        // further left and is 4 pixels wider and taller than the text.
        int x = canvas.getWidth()/2 - f.stringWidth(str)/2;
        int y = 10;
        int w = f.stringWidth(str) + 4;
        int h = f.getHeight() + 4;
        g.fillRect(x-3, y, w, h);
        g.setColor(0x000000);
        g.drawString(str, canvas.getWidth()/2, y+3, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(x-3, y, w, h);
      }
      
      // paused image
      if (canvas.paused) { 
        // Paused and game-over images are both centred at half the canvas width and y 64, so when
        // both flags are set the later one covers the first.
        g.drawImage(pausedImage, canvas.getWidth()/2, 64, Graphics.VCENTER | Graphics.HCENTER);
      } 

      // game over image
      if (canvas.gameOver) { 
        g.drawImage(gameOverImage, canvas.getWidth()/2, 64, Graphics.VCENTER | Graphics.HCENTER);
      }  
      
      // demo version notice
      if (canvas.gameEnded) { 
        g.setColor(0xffffff);
        g.fillRect(0, 10, 95, 33);
        g.setColor(0x000000);
        g.drawString("- Demo Version -", 49, 14, Graphics.TOP | Graphics.HCENTER);
        g.drawString("For full version see", 49, 23, Graphics.TOP | Graphics.HCENTER);
        g.drawString("publisher.example", 49, 32, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(0, 10, 95, 33);
      }
      
      if (canvas.levelComplete) {
        // Large bold font for the level number drawn over the level frame.
        f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(f);

        // draw level complete sprites
        int width = sprites[22].frames[sprites[22].frame].getWidth();
        // The frame size places the number: its right-bottom anchor sits at the image's
        // right-bottom corner minus xShift and yShift. For a 100 by 40 frame that is x = canvas
        // width/2 + 42 and y = 64 + 20 - 3 = 81.
        int height = sprites[22].frames[sprites[22].frame].getHeight();
        // A hidden slot 22 still sizes the number, so the number draws even when the frame image
        // does not.
        if (sprites[22].visible) {
          g.drawImage(sprites[22].frames[sprites[22].frame], canvas.getWidth()/2, 64, Graphics.VCENTER | Graphics.HCENTER);
        }
        
        // outline level complete text
        g.setColor(0x000000);
        int xShift = 8;
        int yShift = 3;
        // Four black copies offset one pixel diagonally form an outline under the green number
        // drawn last.
        g.drawString( canvas.level+"", canvas.getWidth()/2 + width/2 - xShift-1, 64 + height/2 - yShift +1, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString( canvas.level+"", canvas.getWidth()/2 + width/2 - xShift-1, 64 + height/2 - yShift -1, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString( canvas.level+"", canvas.getWidth()/2 + width/2 - xShift+1, 64 + height/2 - yShift +1, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawString( canvas.level+"", canvas.getWidth()/2 + width/2 - xShift+1, 64 + height/2 - yShift -1, Graphics.RIGHT | Graphics.BOTTOM);
        
        // draw level complete text
        g.setColor(0x82c876);
        g.drawString( canvas.level+"", canvas.getWidth()/2 + width/2 - xShift, 64 + height/2 - yShift, Graphics.RIGHT | Graphics.BOTTOM);
        
        // Setting both flags on every paint keeps this overlay requesting redraws for as long as
        // levelComplete holds.
        needsRedraw = true;
        canvas.redrawNeeded = true;
        
      }       
    }
    // Reached whether or not ready was set.
    inFrame = true;
  }
}
