package unnamed;

import java.util.TimerTask;

/* Used to scheduale animation increments */
public class UpdateTask extends TimerTask {
  public TurtlesGameCanvas game;
 
  // save the game canvas
  public UpdateTask (TurtlesGameCanvas game) {
    this.game = game;
  }
 
  // timertask sees this
  public void run() {
   // Runs on the Timer's own thread, not the UI event thread.
   game.tick();
  }
}
