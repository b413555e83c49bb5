package unnamed;

import com.nokia.mid.ui.FullCanvas;

/* The game canvas state that SceneRenderer reads while it draws */
public abstract class SceneCanvas extends FullCanvas {
  public boolean invincible;
  public boolean paused;
  public boolean gameOver;
  public boolean gameEnded = false;
  public boolean levelComplete;
  public int level;
  public boolean redrawNeeded;
}
