package unnamed;

/* Basic walker class */

public class Walker {
  public int x, y, velX, velY;
  /**
   * Starts inactive; setPosition changes neither velocity nor active.
   */
  public boolean active = false;

  // sets defaults
  public Walker (int x, int y) {
    this.x = x;
    this.y = y;
    velX = 0;
    velY = 0;
  }
       
  
  // sets position
  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  } 
}
