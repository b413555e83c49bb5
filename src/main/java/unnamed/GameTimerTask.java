/*
 * Lets a java.util.Timer drive the game: each run of the task calls update on the stored
 * TurtleCanvas.
 */
package unnamed;

import java.util.TimerTask;

public class GameTimerTask extends TimerTask {
    
    public TurtleCanvas game;
    
    public GameTimerTask(TurtleCanvas _game) {
        game = _game;
    }
    
    public void run() {
        game.update();
    }

}
