package unnamed;

import javax.microedition.lcdui.Image;

/* Holds SceneRenderer sprite data, each sprite should have its
own reference in a sprite array */
public class Sprite {
  public int x, y, width, height;
  public int frame; 
  public boolean visible;
  public Image[] frames;
    
  // create a sprite with one or more frames, set visible to the start
  public Sprite(Image[] frames) {
    // frames are supplied here
    this.frames = frames;
     
    // The size comes from the first frame only, so frames must hold at least one image.
    width = frames[0].getWidth();
    height = frames[0].getHeight();
    
    // set all defaults
    x = 0;
    y = 0;
    frame = 0;
    visible = true;
  }  
 
  // sets the sprites position
  public void setPosition(int newX, int newY) {
    x = newX;
    y = newY;
  } 
  
  // true if the position is on the screen
  public boolean isOnScreen () {
     // Only x is tested, against a fixed 180-wide area. With width 20, x from -19 to 199 counts as
     // on screen.
     return (x < (180+width) && (x > -width));
  }
}
