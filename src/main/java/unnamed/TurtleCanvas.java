/*
 * Runs one session of a hopping game on a scrolling canvas. A mouse hops between eight 20 px
 * squares, from home at x 0 over six turtles to the far end at x 140 and back, while drops rising
 * from below make turtles dive. The constructor builds the state, calls initialize (which calls
 * resetGame) and schedules tickTask on a Timer every 100 ms. update advances one tick: blink runs
 * while the level banner is up, otherwise updateGame moves everything and writes sprite frames and
 * positions into the SceneRenderer, which paint draws. keyPressed only records intent in
 * pendingKey and keyBuffer for updateGame to consume, and a soft key opens a pause List that
 * commandAction handles.
 */
package unnamed;

import com.lanlenia.games.turtles.full.common.TurtlesMidlet;
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Nearly every timer is a wall-clock long compared with now, which update refreshes before any
 * game step runs.
 */
public class TurtleCanvas extends SceneCanvas implements CommandListener {
  public int score;
  public int lives;
  public boolean lightCycleEnded;
  public boolean alertCycleEnded;
  public boolean hudDirty;
  public boolean bonusActive = false;
  public TurtlesMidlet midlet;
  private SceneRenderer renderer;
  private HighScoreCanvas highScores;
  /**
   * Six turtles. dy 0 floats at y 31, dy 1 dives and dy 2 resurfaces.
   */
  private Vector2[] turtles;
  /**
   * Eight drop slots. expired marks a slot in flight, and dy 1 makes it move up.
   */
  private Actor[] drops;
  /**
   * The player. delay holds its hop state, and active is set by a home arrival, respawn or reset
   * until the far end is reached.
   */
  private Particle mouse;
  private Random random;
  private Timer timer;
  private GameTimerTask tickTask;
  private long now;
  private long cheatStartTime;
  private long blinkStartTime;
  private long blinkToggleTime;
  private long spawnStartTime;
  private long lastDropTime;
  private long dropInterval;
  private long leftBankCycleStart;
  private long rightBankCycleStart;
  private long stormTime;
  private long hitTime;
  /**
   * resetGame sets the bank timings: the left bank cycles every 5000 ms and is open for the first
   * 2500, and the right cycles every 4000 ms and is open for the first 2000.
   */
  private long leftBankCycle;
  private long leftBankCloseAfter;
  private long bonusTime;
  private long gameEndTime;
  private long vibrateTime;
  private long rightBankCycle;
  private long rightBankCloseAfter;
  private long lastScoreTime;
  private int bonusX;
  private int bonusY;
  /**
   * Home arrivals needed per level: 3 at the start, 5 from level 5, 7 from level 10 and 10 from
   * level 20.
   */
  private int packagesNeeded;
  /**
   * keyPressed stores the key as an action. updateGame reads it once and clears it, so at most one
   * hop starts per tick, and the value 10 requests the pause menu.
   */
  private int pendingKey;
  private int cloudDirection;
  private int packagesDelivered;
  private int homeX;
  private int homeY;
  /**
   * Either 0 or 1. It selects whether the next vibration toggle stops the motor or restarts it.
   */
  private int vibraStopped;
  /**
   * Horizontal view offset. It stays between getWidth() - 160 and 0.
   */
  private int scrollX;
  private int scrollY;
  private int groundY;
  private int cloudX;
  private int cloudY;
  private int animFrame;
  private int blinkFrame;
  private int targetX;
  private int stopX;
  private int landLane;
  private int maxDrops;
  private int dropCount;
  /**
   * The score at which the next extra life is granted. It rises by 100 each time one is granted.
   */
  private int nextLevelScore = 100;
  private boolean soundEnabled;
  private boolean vibrating;
  private boolean vibrationEnabled;
  private boolean extraHazardsOn;
  private boolean lightningOn;
  private boolean lostLife;
  private boolean scoreRecordable;
  private boolean firstDropStarted;
  private boolean endNotified;
  private boolean leftBankOpen;
  private boolean rightBankOpen;
  private MainCanvas menu;
  private String keyBuffer;
  private Command backCommand;
  private List pauseMenu;

  /**
   * The renderer must exist before initialize, which configures it and resets the game. The Timer
   * is started after that, with no delay and a 100 ms period.
   */
  public TurtleCanvas(TurtlesMidlet midlet, HighScoreCanvas highScores, MainCanvas menu) {
    this.midlet = midlet;
    this.menu = menu;
    this.renderer = new SceneRenderer(this);
    this.highScores = highScores;
    this.initialize();
    this.timer = new Timer();
    this.tickTask = new GameTimerTask(this);
    this.timer.schedule(this.tickTask, 0L, 100L);
  }

  public void initialize() {
    this.vibrationEnabled = true;
    this.soundEnabled = true;
    if (this.menu.vibrateOn == 0) {
      this.vibrationEnabled = false;
    }

    if (this.menu.soundOn == 0) {
      this.soundEnabled = false;
    }

    // Drops start at y 58 and rise to y 42, below the turtles at y 31.
    this.groundY = 58;
    this.random = new Random(System.currentTimeMillis());
    this.renderer.start(24);
    this.renderer.setBackground(0);
    this.turtles = new Vector2[6];

    int index;
    for(index = 0; index < 6; ++index) {
      // Turtle i sits at x 20 + 20i, so the lanes cover x 20 to 120, and a mouse x that is a
      // multiple of 20 maps back to its lane with x / 20 - 1.
      this.turtles[index] = new Vector2(index * 20 + 20, 31);
    }

    this.drops = new Actor[8];

    for(index = 0; index < 8; ++index) {
      this.drops[index] = new Actor(0, this.groundY);
    }

    // homeX and homeY are still 0 here. resetGame sets them and moves the mouse, so the mouse must
    // exist first.
    this.mouse = new Particle(this.homeX, this.homeY);
    this.resetGame();
    Display.getDisplay(this.midlet).setCurrent(this);
    this.menu.loading = false;
    this.menu.animating = false;
  }

  public void quit() {
    // The timer is cancelled first so no tick runs after leaving. If addScore returns false,
    // the menu is shown here.
    this.timer.cancel();
    if (!this.gameOver && !this.gameEnded) {
      if (!this.highScores.addScore(this.score, this.menu)) {
        Display.getDisplay(this.midlet).setCurrent(this.menu);
      }
    } else {
      Display.getDisplay(this.midlet).setCurrent(this.menu);
    }

  }

  /**
   * The game step runs only while gameEnded is clear. The level banner takes precedence, and a
   * pause or game over freezes all state. repaint is requested only while renderer.inFrame is set.
   */
  public void update() {
    this.now = System.currentTimeMillis();
    if (!this.gameEnded) {
      if (this.levelComplete) {
        this.blink();
      } else if (!this.paused && !this.gameOver) {
        this.updateGame();
      }
    }

    if (this.renderer.inFrame) {
      this.repaint();
    }

    // endNotified makes the high-score hand-off happen once, 2000 ms after gameEndTime.
    if (this.now - this.gameEndTime >= 2000L && this.gameEnded && !this.endNotified) {
      this.endNotified = true;
      this.highScores.addScore(this.score, this);
    }

  }

  /**
   * Shows layer 22 and flips its frame between 0 and 1 whenever 300 ms have passed since the last
   * flip. Once 3000 ms have passed since blinkStartTime, it hides the layer and clears
   * levelComplete, which lets updateGame run again on the next update.
   */
  private void blink() {
    this.renderer.setVisible(22, true);
    if (this.now - this.blinkToggleTime >= 300L) {
      if (this.blinkFrame == 0) {
        this.blinkFrame = 1;
      } else {
        this.blinkFrame = 0;
      }

      this.renderer.setFrame(22, this.blinkFrame);
      this.blinkToggleTime = this.now;
    }

    if (this.now - this.blinkStartTime >= 3000L) {
      this.renderer.setVisible(22, false);
      this.levelComplete = false;
    }

  }

  /**
   * One game tick in a fixed order: extra life and cheat checks, hop start, drops and bank timers,
   * vibration, storm, cloud, turtle dives, landing check, drop and hop movement, scrolling,
   * arrivals, bonus, and finally sprite positions, so the renderer receives this tick's final
   * coordinates.
   */
  private void updateGame() {
    // At most one extra life is granted per tick. For example, a score of 103 adds one life and
    // moves the threshold to 200.
    if (this.score >= this.nextLevelScore) {
      ++this.lives;
      this.nextLevelScore += 100;
      this.hudDirty = true;
    }

    // Typing "11111" grants twenty seconds of invulnerability.
    if (this.keyBuffer.length() >= 5) {
      // Keeping only the last five characters bounds the buffer. Presses of 4 and 6 used for
      // hopping are appended here too.
      this.keyBuffer = this.keyBuffer.substring(this.keyBuffer.length() - 5);
      if (this.keyBuffer.equals("11111")) {
        this.cheatStartTime = this.now;
        this.invincible = true;
        this.keyBuffer = "";
      }
    }

    // Invulnerability ends 20000 ms after the code is entered. While it lasts, drops start no
    // dives and lightning does not hit.
    if (this.invincible && this.now - this.cheatStartTime >= 20000L) {
      this.invincible = false;
    }

    int lane;
    // A left hop is blocked at home. From homeX + 20 it is allowed only while the left bank is open
    // and mouse.active is clear. Leaving that square pushes the left bank's timer back 1000 ms.
    if (this.pendingKey == Canvas.KEY_NUM4 && this.mouse.delay == 0) {
      if ((this.mouse.x != this.homeX + 20 || this.leftBankOpen && !this.mouse.active) && this.mouse.x != this.homeX) {
        if (this.soundEnabled) {
          MainCanvas.playSound(1, 1);
        }

        if (this.mouse.x == this.homeX + 20) {
          this.leftBankCycleStart += 1000L;
        }

        // delay 1 starts a left hop. targetX records the starting square and stopX the square 20
        // px to the left where the hop ends.
        this.mouse.delay = 1;
        this.targetX = this.mouse.x;
        this.stopX = this.targetX - 20;
        this.renderer.setFrame(19, 1);
      }
    } else if (this.pendingKey == Canvas.KEY_NUM6 && this.mouse.delay == 0 && (this.mouse.x != this.homeX + 120 || this.rightBankOpen && this.mouse.active) && this.mouse.x != this.homeX + 140) {
      if (this.soundEnabled) {
        MainCanvas.playSound(1, 1);
      }

      if (this.mouse.x == this.homeX + 120) {
        this.rightBankCycleStart += 1000L;
      }

      this.mouse.delay = 2;
      this.targetX = this.mouse.x;
      this.stopX = this.targetX + 20;
      this.renderer.setFrame(19, 3);
    }

    // The key is consumed even when no hop could start, so presses made during a hop are dropped
    // rather than queued.
    this.pendingKey = 0;
    int index;
    // The first drop waits 300 ms after spawnStartTime. Each later drop needs dropInterval since
    // the last one and dropCount below maxDrops.
    if (this.firstDropStarted) {
      if (this.now - this.lastDropTime >= this.dropInterval && this.dropCount < this.maxDrops) {
        ++this.dropCount;
        // findFreeDrop picks the slot and pickFreeTurtle picks a lane whose turtle is afloat. The
        // drop starts at x lane * 20 + 20, directly below that turtle, and the turtle shows frame
        // 2.
        index = this.findFreeDrop();
        this.drops[index].dy = 1;
        this.drops[index].expired = true;
        lane = this.pickFreeTurtle();
        this.drops[index].setPosition(lane * 20 + 20, this.groundY);
        this.lastDropTime = this.now;
        this.renderer.setFrame(lane + 9, 2);
      }

      // The left bank opens at the start of each leftBankCycle unless the mouse is at home. It
      // closes once leftBankCloseAfter has passed in the same cycle: 5000 and 2500 ms after
      // resetGame.
      if (this.now - this.leftBankCycleStart >= this.leftBankCycle) {
        if (this.mouse.x != this.homeX) {
          this.renderer.setVisible(15, true);
          this.renderer.setVisible(16, true);
          this.leftBankOpen = true;
        }

        this.leftBankCycleStart = this.now;
      } else if (this.now - this.leftBankCycleStart >= this.leftBankCloseAfter) {
        this.renderer.setVisible(15, false);
        this.renderer.setVisible(16, false);
        this.leftBankOpen = false;
        this.lightCycleEnded = true;
      }

      // The right bank follows the same cycle with its own timings, but it opens wherever the
      // mouse is.
      if (this.now - this.rightBankCycleStart >= this.rightBankCycle) {
        this.renderer.setVisible(17, true);
        this.rightBankOpen = true;
        this.rightBankCycleStart = this.now;
      } else if (this.now - this.rightBankCycleStart >= this.rightBankCloseAfter) {
        this.renderer.setVisible(17, false);
        this.rightBankOpen = false;
        this.alertCycleEnded = true;
      }
    } else if (this.now - this.spawnStartTime > 300L) {
      // The first drop also starts the bonus timer.
      this.bonusTime = this.now;
      ++this.dropCount;
      index = this.findFreeDrop();
      this.firstDropStarted = true;
      this.drops[index].dy = 1;
      this.drops[index].expired = true;
      lane = this.pickFreeTurtle();
      this.drops[index].setPosition(lane * 20 + 20, this.groundY);
      this.lastDropTime = this.now;
      this.renderer.setFrame(lane + 9, 2);
    }

    // While vibrating, each tick after 50 ms toggles the motor off or on until loseLife or
    // resetGame clears vibrating. Catching Throwable keeps a failing DeviceControl call from
    // ending the tick.
    if (this.vibrating && this.now - this.vibrateTime > 50L) {
      if (this.vibraStopped == 0) {
        try {
          DeviceControl.stopVibra();
        } catch (Throwable ignored) {
        }

        this.vibraStopped = 1;
      } else {
        try {
          DeviceControl.startVibra(50, 1000L);
        } catch (Throwable ignored) {
        }

        this.vibraStopped = 0;
      }
    }

    if (this.extraHazardsOn) {
      // Lightning comes every 4000 ms and lasts 1000 ms.
      if (this.now - this.stormTime >= 4000L) {
        this.renderer.setVisible(21, true);
        this.stormTime = this.now;
        this.lightningOn = true;
      } else if (this.now - this.stormTime >= 1000L) {
        this.renderer.setVisible(21, false);
        this.lightningOn = false;
      }

      // A hit needs the cloud and mouse centres under 6 px apart during lightning. lostLife
      // limits it to once per life.
      if (this.lightningOn && !this.lostLife && !this.invincible && Math.abs(this.cloudX + 8 - (this.mouse.x + 8)) < 6) {
        if (this.vibrationEnabled) {
          try {
            DeviceControl.startVibra(50, 1000L);
            DeviceControl.flashLights(1800L);
          } catch (Throwable ignored) {
          }

          this.vibrateTime = this.now;
          this.vibrating = true;
        }

        if (this.soundEnabled) {
          try {
            MainCanvas.playSound(2, 1);
          } catch (Exception ignored) {
          }
        }

        // delay 6 stops hop movement and the landing check, because both need delay below 5.
        this.hitTime = this.now;
        this.mouse.delay = 6;
        this.lostLife = true;
      }

      // The hit animation alternates frames 4 and 5 every tick, and the life is lost 2500 ms after
      // the hit. This runs only while the storm is on, the only place delay 6 is set.
      if (this.mouse.delay == 6) {
        if (this.animFrame == 0) {
          this.renderer.setFrame(19, 4);
          this.animFrame = 1;
        } else {
          this.renderer.setFrame(19, 5);
          this.animFrame = 0;
        }

        if (this.now - this.hitTime >= 2500L) {
          this.loseLife();
        }
      }
    }

    // The cloud patrols x 20..120 at 1 px per tick. It starts at 140 with direction 0, so it first
    // walks left into range.
    if (this.cloudDirection == 0) {
      if (this.cloudX > 20) {
        --this.cloudX;
      } else {
        this.cloudDirection = 1;
      }
    } else if (this.cloudX < 120) {
      ++this.cloudX;
    } else {
      this.cloudDirection = 0;
    }

    if (!this.invincible) {
      for(index = 0; index < 8; ++index) {
        if (this.drops[index].expired && this.drops[index].y <= 45) {
          // Subtracting 16 and dividing by 20 recovers the lane. For example, a drop at x 60 gives
          // 44 / 20 = 2.
          lane = (this.drops[index].x - 16) / 20;
          this.turtles[lane].dy = 1;
          this.renderer.setFrame(lane + 9, 1);
        }
      }
    }

    // Landing is checked only on whole squares and at most once per life, through lostLife. x 60
    // gives lane 2. Home (lane -1) and the far end (lane 6) fall outside 0 to 5 and are never
    // checked here.
    if (this.mouse.delay < 5 && this.mouse.x % 20 == 0 && !this.lostLife) {
      this.landLane = this.mouse.x / 20 - 1;
      if (this.landLane < 6 && this.landLane >= 0 && this.turtles[this.landLane].dy > 0) {
        this.lostLife = true;
        if (this.soundEnabled) {
          try {
            MainCanvas.playSound(2, 1);
          } catch (Exception ignored) {
          }
        }

        if (this.vibrationEnabled) {
          try {
            DeviceControl.startVibra(50, 1000L);
            DeviceControl.flashLights(500L);
          } catch (Throwable ignored) {
          }

          this.vibrateTime = this.now;
          this.vibrating = true;
        }

        this.mouse.delay = 5;
        this.renderer.setFrame(19, 6);
      }
    }

    // Each rising drop moves up 1 px per tick and is retired at y 42, which frees its dropCount
    // slot. From 58 this takes 16 ticks, and the dive check above fires while the drop is at 45,
    // 44 and 43.
    for(index = 0; index < 8; ++index) {
      if (this.drops[index].dy == 1) {
        this.drops[index].setPosition(this.drops[index].x, this.drops[index].y - 1);
        if (this.drops[index].y <= 42) {
          this.drops[index].dy = 0;
          this.drops[index].expired = false;
          --this.dropCount;
        }
      }
    }

    // mouse.delay is the hop state. 1 and 2 rise left or right, 3 and 4 fall left or right, 5 sinks
    // after landing on a diving turtle, and 6 is the lightning hit. Each hop tick moves 5 px across
    // and 2 px vertically. From y 17 the mouse rises to 15 and 13, then falls to 15 and 17,
    // covering exactly the 20 px to stopX in four ticks.
    switch(this.mouse.delay) {
    case 1:
      this.mouse.setPosition(this.mouse.x - 5, this.mouse.y - 2);
      break;
    case 2:
      // lostLife is cleared only here and in resetGame. After a lost life it stays set, blocking
      // scoring and further hits, until the next right hop.
      this.lostLife = false;
      this.mouse.setPosition(this.mouse.x + 5, this.mouse.y - 2);
      break;
    case 3:
      this.mouse.setPosition(this.mouse.x - 5, this.mouse.y + 2);
      break;
    case 4:
      this.mouse.setPosition(this.mouse.x + 5, this.mouse.y + 2);
    }

    // Reaching y 14 or less turns a rise into the matching fall. Reaching stopX ends the hop with
    // a standing frame: 0 after a left hop, 2 after a right one.
    if (this.mouse.delay != 0 && this.mouse.delay < 5) {
      if (this.mouse.y <= 14) {
        if (this.mouse.delay == 1) {
          this.mouse.delay = 3;
        } else if (this.mouse.delay == 2) {
          this.mouse.delay = 4;
        }
      } else if (this.mouse.x == this.stopX) {
        if (this.mouse.delay == 3) {
          this.renderer.setFrame(19, 0);
        } else if (this.mouse.delay == 4) {
          this.renderer.setFrame(19, 2);
        }

        this.mouse.delay = 0;
      }
    }

    // The mouse sinks 3 px per tick. From y 17 it reaches 41 after eight ticks, and the life is
    // lost on the next tick.
    if (this.mouse.delay == 5) {
      if (this.mouse.y < 41) {
        this.mouse.setPosition(this.mouse.x, this.mouse.y + 3);
      } else {
        this.loseLife();
      }
    }

    // dy 1 moves the turtle down 2 px per tick until y 35 switches it to dy 2 with frame 1. dy 2
    // brings it back up until y 31, which resets dy and the frame to 0. From 31 the path is 33,
    // 35, 37, then 35, 33, 31.
    for(index = 0; index < 6; ++index) {
      if (this.turtles[index].dy == 1) {
        if (this.turtles[index].y >= 35) {
          this.turtles[index].dy = 2;
          this.renderer.setFrame(index + 9, 1);
        }

        this.turtles[index].setPosition(this.turtles[index].x, this.turtles[index].y + 2);
      } else if (this.turtles[index].dy == 2) {
        this.turtles[index].setPosition(this.turtles[index].x, this.turtles[index].y - 2);
        if (this.turtles[index].y == 31) {
          this.renderer.setFrame(index + 9, 0);
          this.turtles[index].dy = 0;
        }
      }
    }

    // The view is 160 px wide. With the mouse past x 72 it scrolls 7 px per tick toward getWidth()
    // - 160; below 72 it scrolls back toward 0. Both ends are clamped.
    if (this.mouse.x > 72 && this.scrollX >= this.getWidth() - 160) {
      this.scrollX -= 7;
      // On a 128 px wide screen the bound is -32, so scrollX goes 0, -7, -14, -21, -28 and is then
      // clamped to -32.
      if (this.scrollX < this.getWidth() - 160) {
        this.scrollX = this.getWidth() - 160;
      }

      this.redrawNeeded = true;
    } else if (this.mouse.x < 72 && this.scrollX < 0) {
      this.scrollX += 7;
      if (this.scrollX > 0) {
        this.scrollX = 0;
      }

      this.redrawNeeded = true;
    }

    // Reaching home with the left bank open and mouse.active clear sets mouse.active and shows
    // sprite 18 above the mouse. The far-end branch below clears both again for 3 points.
    if (this.mouse.x == this.homeX && this.leftBankOpen && !this.mouse.active) {
      this.renderer.setFrame(19, 2);
      this.renderer.setPosition(18, this.mouse.x, this.mouse.y - 8);
      this.renderer.setVisible(18, true);
      this.renderer.setVisible(15, false);
      if (this.soundEnabled) {
        MainCanvas.playSound(0, 1);
      }

      this.mouse.active = true;
      this.leftBankOpen = false;
      // Points fall with the time since the last home visit: under 9 s gives 12, under 14 s gives
      // 10, under 17 s gives 6, otherwise 3. While score is still 0, nothing is scored or counted
      // toward packagesNeeded.
      if (this.score > 0 && !this.lostLife) {
        // Faster round trips earn more points.
        long elapsed = this.now - this.lastScoreTime;
        if (elapsed < 9000L) {
          this.score += 12;
        } else if (elapsed < 14000L) {
          this.score += 10;
        } else if (elapsed < 17000L) {
          this.score += 6;
        } else {
          this.score += 3;
        }

        this.hudDirty = true;
      }

      // lastScoreTime is refreshed on every home arrival, scored or not, so the next round trip is
      // timed from this moment.
      this.lastScoreTime = this.now;
      if (this.score > 0 && !this.lostLife) {
        ++this.packagesDelivered;
      }

      // packagesDelivered is compared with ==, so it is reset to 0 before advanceLevel may raise
      // packagesNeeded.
      if (this.packagesDelivered == this.packagesNeeded) {
        this.packagesDelivered = 0;
        this.advanceLevel();
        this.levelComplete = true;
        this.blinkStartTime = this.now;
      }
    } else if (this.mouse.x == this.homeX + 140 && this.rightBankOpen && this.mouse.active) {
      if (this.soundEnabled) {
        MainCanvas.playSound(0, 1);
      }

      this.renderer.setFrame(19, 0);
      this.renderer.setVisible(17, false);
      this.renderer.setVisible(18, false);
      this.mouse.active = false;
      this.rightBankOpen = false;
      this.score += 3;
      this.hudDirty = true;
    }

    // The bonus appears 16000 ms after bonusTime and stays for 4500 ms. bonusX is one of 24, 44 up
    // to 144, which match squares x 20 to 140.
    if (this.now - this.bonusTime >= 16000L && !this.bonusActive) {
      this.bonusTime = this.now;
      this.bonusActive = true;
      this.renderer.setVisible(23, true);
      this.bonusX = (Math.abs(this.random.nextInt() % 7) + 1) * 20 + 4;
      this.bonusY = 15;
    } else if (this.now - this.bonusTime >= 4500L && this.bonusActive) {
      this.bonusTime = this.now;
      this.bonusActive = false;
      this.renderer.setVisible(23, false);
    }

    // The bonus centre is bonusX + 4 and the mouse centre is mouse.x + 8. So a bonus at 24 (centre
    // 28) is caught with the mouse on the x 20 square (centre 28).
    if (this.bonusActive && Math.abs(this.bonusX + 4 - (this.mouse.x + 8)) < 4) {
      // Catching the bonus pays 2 points and restarts the 16000 ms wait.
      this.score += 2;
      this.bonusTime = this.now;
      this.bonusActive = false;
      this.renderer.setVisible(23, false);
      this.hudDirty = true;
      if (this.soundEnabled) {
        MainCanvas.playSound(3, 1);
      }
    }

    // Layers: 0 background, 1-8 drops, 9-14 turtles, 15-16 left bank, 17 right bank, 18 the
    // sprite 8 px above the mouse, 19 mouse, 20 cloud, 21 lightning, 22 blink banner, 23 bonus. All
    // positioned here are offset by scrollX.
    this.renderer.setPosition(0, this.scrollX, this.scrollY);

    for(index = 0; index < 8; ++index) {
      this.renderer.setPosition(index + 1, this.drops[index].x + this.scrollX, this.drops[index].y);
      this.renderer.setVisible(index + 1, this.drops[index].expired);
    }

    this.renderer.setPosition(9, this.turtles[0].x + this.scrollX, this.turtles[0].y);
    this.renderer.setPosition(10, this.turtles[1].x + this.scrollX, this.turtles[1].y);
    this.renderer.setPosition(11, this.turtles[2].x + this.scrollX, this.turtles[2].y);
    this.renderer.setPosition(12, this.turtles[3].x + this.scrollX, this.turtles[3].y);
    this.renderer.setPosition(13, this.turtles[4].x + this.scrollX, this.turtles[4].y);
    this.renderer.setPosition(14, this.turtles[5].x + this.scrollX, this.turtles[5].y);
    this.renderer.setPosition(15, this.scrollX, 14);
    this.renderer.setPosition(16, this.scrollX, 0);
    this.renderer.setPosition(17, 144 + this.scrollX, 0);
    this.renderer.setPosition(18, this.mouse.x + this.scrollX, this.mouse.y - 8);
    this.renderer.setPosition(19, this.mouse.x + this.scrollX, this.mouse.y);
    this.renderer.setPosition(20, this.cloudX + this.scrollX, this.cloudY);
    this.renderer.setPosition(21, this.cloudX + this.scrollX, this.cloudY + 8);
    this.renderer.setPosition(23, this.bonusX + this.scrollX, this.bonusY);
  }

  /**
   * Soft keys -5, -6 and -7 open the pause menu, and digits feed keyBuffer. The LEFT and RIGHT
   * game actions become KEY_NUM4 and KEY_NUM6 for the hop code.
   */
  public void keyPressed(int keyCode) {
    switch(keyCode) {
    case -7:
      this.pendingKey = 10;
      break;
    case -6:
      this.pendingKey = 10;
      break;
    case -5:
      this.pendingKey = 10;
      break;
    case Canvas.KEY_NUM1:
      this.keyBuffer = this.keyBuffer + "1";
      break;
    case Canvas.KEY_NUM2:
      this.keyBuffer = this.keyBuffer + "2";
      break;
    case Canvas.KEY_NUM3:
      this.keyBuffer = this.keyBuffer + "3";
      break;
    case Canvas.KEY_NUM4:
      this.keyBuffer = this.keyBuffer + "4";
      break;
    case Canvas.KEY_NUM5:
      this.keyBuffer = this.keyBuffer + "5";
      break;
    case Canvas.KEY_NUM6:
      this.keyBuffer = this.keyBuffer + "6";
      break;
    case Canvas.KEY_NUM7:
      this.keyBuffer = this.keyBuffer + "7";
      break;
    case Canvas.KEY_NUM8:
      this.keyBuffer = this.keyBuffer + "8";
      break;
    case Canvas.KEY_NUM9:
      this.keyBuffer = this.keyBuffer + "9";
    }

    // The menu is rebuilt on every request, so its first item reads Pause or Resume according to
    // the current paused flag.
    if (this.pendingKey == 10) {
      String[] items = new String[3];
      if (this.paused) {
        items[0] = "Resume";
      } else {
        items[0] = "Pause";
      }

      items[1] = "Restart Game";
      items[2] = "Quit";
      // An IMPLICIT list delivers a choice as List.SELECT_COMMAND. commandAction matches these
      // labels by text, so they must stay identical.
      this.pauseMenu = new List("Turtles", List.IMPLICIT, items, null);
      this.backCommand = new Command("Back", Command.BACK, 1);
      this.pauseMenu.addCommand(this.backCommand);
      this.pauseMenu.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.pauseMenu);
    }

    // While the game is not paused, the raw keyCode is kept, so it also replaces a pause request.
    // LEFT and RIGHT game actions are then turned into KEY_NUM4 and KEY_NUM6, and any other code
    // starts no hop.
    if (!this.paused) {
      this.pendingKey = keyCode;
      switch(this.getGameAction(keyCode)) {
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:
        this.pendingKey = Canvas.KEY_NUM4;
        break;
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6:
        this.pendingKey = Canvas.KEY_NUM6;
      }
    }

    // Every press is dropped while the level banner is showing.
    if (this.levelComplete) {
      this.pendingKey = 0;
    }

  }

  /**
   * Places every layer at its base coordinates without scrollX, hides the bonus and puts the
   * banner at (24, 0). resetGame calls this only after setting scrollX to 0, so the two agree.
   */
  private void redrawAll() {
    this.renderer.setVisible(23, false);
    this.renderer.setPosition(0, this.scrollX, this.scrollY);

    int index;
    for(index = 0; index < 8; ++index) {
      this.renderer.setPosition(index + 1, this.drops[index].x, this.drops[index].y);
    }

    for(index = 0; index < 6; ++index) {
      this.renderer.setPosition(index + 9, this.turtles[index].x, this.turtles[index].y);
    }

    this.renderer.setPosition(15, 0, 14);
    this.renderer.setPosition(16, 0, 0);
    this.renderer.setPosition(17, 144, 0);
    this.renderer.setPosition(18, this.mouse.x, this.mouse.y - 8);
    this.renderer.setPosition(19, this.mouse.x, this.mouse.y);
    this.renderer.setPosition(20, this.cloudX, this.cloudY);
    this.renderer.setPosition(21, this.cloudX, this.cloudY + 8);
    this.renderer.setPosition(22, 24, 0);
  }

  public void paint(Graphics graphics) {
    this.renderer.paint(graphics);
  }

  /**
   * Walks forward while the slot at found is in flight, so it returns the first slot whose expired
   * flag is clear. For example, flags true, true, false give 2. If slots 0 to 6 are all in flight,
   * it returns 7.
   */
  private int findFreeDrop() {
    int found = 0;

    for(int index = 0; index < 8; ++index) {
      if (this.drops[found].expired) {
        found = index;
      }
    }

    return found;
  }

  /**
   * Math.abs of nextInt() % 6 gives 0 to 5 for either sign. It keeps drawing until the turtle in
   * that lane has dy 0.
   */
  private int pickFreeTurtle() {
    int lane = Math.abs(this.random.nextInt() % 6);
    boolean found = false;

    while(!found) {
      if (this.turtles[lane].dy == 0) {
        found = true;
      } else {
        lane = Math.abs(this.random.nextInt() % 6);
      }
    }

    return lane;
  }

  /**
   * Raises level and applies the settings listed for that exact level, and levels with no entry,
   * such as 6, 8 or 9, keep the previous values. For example, level 5 turns the storm on, cuts
   * dropInterval to 1700 ms, allows two drops at once and needs 5 arrivals.
   */
  private void advanceLevel() {
    if (this.soundEnabled) {
      try {
        MainCanvas.playSound(4, 1);
      } catch (Exception ignored) {
      }
    }

    ++this.level;
    if (this.level == 2) {
      this.dropInterval = 2800L;
      this.maxDrops = 1;
    }

    if (this.level == 3) {
      this.dropInterval = 2300L;
      this.maxDrops = 1;
    }

    if (this.level == 4) {
      this.dropInterval = 1800L;
      this.maxDrops = 1;
    }

    if (this.level == 5) {
      this.extraHazardsOn = true;
      this.dropInterval = 1700L;
      this.packagesNeeded = 5;
      this.maxDrops = 2;
    }

    if (this.level == 7) {
      this.dropInterval = 1500L;
      this.maxDrops = 2;
    }

    if (this.level == 10) {
      this.dropInterval = 1300L;
      this.maxDrops = 2;
      this.packagesNeeded = 7;
    }

    if (this.level == 15) {
      this.dropInterval = 1300L;
      this.maxDrops = 3;
      this.packagesNeeded = 7;
    }

    if (this.level == 20) {
      this.dropInterval = 800L;
      this.maxDrops = 5;
      this.packagesNeeded = 10;
    }

  }

  private void loseLife() {
    this.hudDirty = true;
    this.redrawNeeded = true;
    if (this.vibrationEnabled) {
      try {
        DeviceControl.stopVibra();
      } catch (Throwable ignored) {
      }

      this.vibrating = false;
    }

    --this.lives;
    // At zero lives the score goes to highScores. Otherwise the mouse respawns at home with
    // mouse.active set and the view scrolled back.
    if (this.lives == 0) {
      // With gameOver set, update no longer calls updateGame.
      this.gameOver = true;
      this.highScores.addScore(this.score, this);
    } else {
      this.mouse.delay = 0;
      this.mouse.active = true;
      this.renderer.setVisible(18, true);
      this.renderer.setFrame(19, 2);
      this.mouse.setPosition(this.homeX, this.homeY);
      // The left bank counts as open at once, while its sprite on layer 15 stays hidden.
      this.leftBankOpen = true;
      this.renderer.setVisible(15, false);
      this.scrollX = 0;
    }
  }

  /**
   * Restores the level 1 settings. It sets levelComplete with a fresh blinkStartTime, so each game
   * opens with the 3000 ms banner. spawnStartTime is more than 300 ms old by the time the banner
   * ends, so the first drop comes on the first tick after it.
   */
  private void resetGame() {
    this.packagesDelivered = 0;
    this.homeX = 0;
    this.homeY = 17;
    this.bonusActive = false;
    this.gameOver = false;
    this.mouse.setPosition(this.homeX, this.homeY);
    this.mouse.active = true;
    this.renderer.setFrame(19, 2);
    this.hudDirty = true;
    this.redrawNeeded = true;
    this.firstDropStarted = false;
    this.paused = false;
    this.invincible = false;
    this.leftBankOpen = true;
    this.renderer.setVisible(15, false);
    this.rightBankOpen = false;
    this.scoreRecordable = true;
    this.keyBuffer = "";
    this.levelComplete = true;
    this.extraHazardsOn = false;
    this.lightningOn = false;
    this.spawnStartTime = System.currentTimeMillis();
    this.dropInterval = 2500L;
    this.lostLife = false;
    this.vibrating = false;
    this.packagesNeeded = 3;
    this.leftBankCycle = 5000L;
    // Each bank stays open for the first half of its cycle.
    this.leftBankCloseAfter = this.leftBankCycle / 2L;
    this.rightBankCycle = 4000L;
    this.rightBankCloseAfter = this.rightBankCycle / 2L;
    this.level = 1;
    this.blinkFrame = 0;
    this.scrollX = 0;
    this.cloudX = 140;
    this.cloudY = 0;
    this.score = 0;
    this.nextLevelScore = 100;
    this.maxDrops = 1;
    this.dropCount = 0;
    for(int index = 0; index < 8; ++index) {
      this.drops[index].dy = 0;
      this.drops[index].expired = false;
    }
    this.scrollY = 0;
    this.blinkStartTime = System.currentTimeMillis();
    this.lives = 3;
    this.redrawAll();
    this.mouse.delay = 0;
    this.renderer.setVisible(21, false);
    this.gameEnded = false;
  }

  public void hideNotify() {
  }

  /**
   * redrawNeeded is raised each time the canvas is shown again, such as on return from the pause
   * menu.
   */
  public void showNotify() {
    this.redrawNeeded = true;
  }

  /**
   * Selections are matched by their label text. Pause, Resume, Restart and Back return to the
   * canvas, and only Pause and Resume change paused. Restart relies on the Timer still running,
   * because resetGame does not touch it. Quit goes through quit, which cancels the Timer.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (command == List.SELECT_COMMAND) {
      String selected = this.pauseMenu.getString(this.pauseMenu.getSelectedIndex());
      if (selected.equals("Pause")) {
        this.paused = true;
        this.hudDirty = true;
        Display.getDisplay(this.midlet).setCurrent(this);
      } else if (selected.equals("Resume")) {
        this.paused = false;
        this.hudDirty = true;
        // Only the drop timer restarts on resume, so no drop fires at once. The bank, storm and
        // bonus timers keep running on wall time.
        this.lastDropTime = System.currentTimeMillis();
        Display.getDisplay(this.midlet).setCurrent(this);
      } else if (selected.equals("Quit")) {
        this.scoreRecordable = false;
        this.quit();
      } else if (selected.equals("Restart Game")) {
        this.resetGame();
        this.paused = false;
        Display.getDisplay(this.midlet).setCurrent(this);
      }
    }

    if (command == this.backCommand) {
      Display.getDisplay(this.midlet).setCurrent(this);
      this.hudDirty = true;
    }

  }
}
