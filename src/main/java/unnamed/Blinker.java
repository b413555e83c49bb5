/*
 * Holds a position plus a timer, a step counter and a done flag, all reset to zero or false on
 * construction.
 */
package unnamed;

/* Basic blinker class */

public class Blinker {
  public int x, y;
  public int timer=0;
  public boolean done;
  public int step=0;

  // sets defaults
  public Blinker (int x, int y) {
    this.x = x;
    this.y = y;
    
    timer = 0;
    step = 0;
    done = false;
  }
       
  
  // sets position
  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  } 
}
