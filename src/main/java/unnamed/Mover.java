package unnamed;

/* Basic mover class, has velocity and a state */

public class Mover {
  public int x, y, velX, velY;
  /**
   * Every mover starts with state -2, which the constructor leaves unchanged.
   */
  public int state=-2;

  // sets defaults
  public Mover (int x, int y) {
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
