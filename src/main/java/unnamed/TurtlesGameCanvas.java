/*
 * Runs one session of the river-crossing game on a full-screen canvas. The constructor schedules a
 * task on a timer every 50 ms, and tick() advances the state either through updateGame() or
 * through the level-complete blink. paint() draws the sprite scene into an off-screen image and
 * copies it below the score banners. updateGame() reads the key stored in pendingAction and moves
 * the mouse in 36 px jumps between the left bank, six turtle lanes and the right bank. It also
 * makes turtles dive when a rising hazard reaches them, opens and closes both banks on timed
 * cycles, and handles lightning, the bonus, scoring and levels. The same object listens to the
 * in-game menu list and the settings, about and instructions forms, and saves the sound, music and
 * vibrate choices as a one-byte record.
 */
package unnamed;

import com.lanlenia.games.turtles.common.TurtlesMidlet;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas. Sprite slots: 0 is the background, 1-8 hazards, 9-14 turtles, 15-16
 * left bank, 17 right bank, 18 package, 19 mouse, 20-21 storm cloud, 22 celebration, 23 bonus.
 */
public class TurtlesGameCanvas extends SceneCanvas implements CommandListener {

    //Mouse movement states
    static final int UP_LEFT = 1;
    static final int UP_RIGHT = 2;
    static final int DOWN_LEFT = 3;
    static final int DOWN_RIGHT = 4;
    /**
     * mouse.step is 0 while standing, takes these five values for the jump phases and the fall
     * into the water, and is 6 after a lightning strike. The jump movement and landing code skip
     * any value at or above DROWNING, so a struck mouse stays where it is until loseLife runs.
     */
    static final int DROWNING = 5;
    //Globally references the MIDlet
    public TurtlesMidlet midlet;
    //The player's current score
    public int score;
    public int lives;
    public boolean carryingPackage;
    public boolean turtleAlerted;
    public boolean packageAlerted;
    //redraw header
    public boolean headerDirty;
    /**
     * Holds the 24 sprite slots listed above the class. Every position written to it in updateGame
     * is a screen x, the world x plus scrollX, while y is used unchanged.
     */
    private SceneRenderer sprites;
    private HighScoreCanvas highScores;
    /**
     * Turtle velY is 0 while resting at y 72, 1 while diving 2 px per step and 2 while surfacing 2
     * px per step. state holds the frame in which a dive began, or -2 once the dive sprite frame
     * has been switched.
     */
    private Mover[] turtles;
    /**
     * Hazard velY is 1 while the hazard rises 1 px per step from spawnY. velY and active are
     * cleared together once y reaches 85.
     */
    private Walker[] hazards;
    /**
     * mouse.done is set on arrival at the open left bank and by loseLife. It is cleared on arrival
     * at the open right bank and by resetGame. The left and right jump rules and both bank tests
     * depend on it.
     */
    private Blinker mouse;
    private Random random;
    private Timer timer;
    private UpdateTask tickTask;
    private long now;
    /**
     * Time the five-key sequence turned on invincibility, which lasts 20000 ms from this moment.
     */
    private long cheatStart;
    private long celebrateStart;
    private long blinkTime;
    //When did game start?
    private long startTime;
    //Last time a hazard spawned
    private long lastSpawnTime;
    //How long to wait between spawns
    private long spawnInterval;
    /**
     * Start of the current open/closed cycle of each bank. Pushing either start forward by 1000 ms
     * delays that bank's next change by one second.
     */
    private long leftBankCycleStart;
    private long rightBankCycleStart;
    private long stormTime;
    /**
     * Time of the last lightning strike; loseLife runs 2500 ms after it.
     */
    private long lastHitTime;
    private long leftBankCycle;
    private long leftBankCloseAfter;
    private long ticksSinceEvent;
    //Total number of frames
    private long frame;
    private long bonusSpawnTime;
    private long idleStart;
    private long alertTime;
    private long rightBankCycle;
    private long rightBankCloseAfter;
    private long lastScoreTime;
    /**
     * Animation frame of the lightning sprite, always 0 or 1, advanced every fifth frame.
     */
    private int stormPhase;
    private int bonusX;
    private int bonusY;
    //How many packages does the player need per level?
    private int packagesNeeded;
    //What control is in use?
    private int pendingAction;
    /**
     * 0 moves the cloud left, 1 moves it right.
     */
    private int cloudDirection;
    private int packagesDelivered;
    /**
     * World x of the left bank, 24 after resetGame. Lane k (1 to 6) is at laneStartX + 36k, which
     * equals the turtle x of lane k-1, and the right bank is at laneStartX + 252.
     */
    private int laneStartX;
    private int startY;
    /**
     * 1 while the in-game menu list is current, 2 while the settings, about or instructions form
     * is shown. Back from a screen-2 form returns to the list; Back from anything else returns to
     * the game.
     */
    private int screen;
    private int toggleFlag;
    private int scrollX;
    private int scrollY;
    private int spawnY;
    private int cloudX;
    private int cloudY;
    private int alarmToggle;
    private int blinkToggle;
    /**
     * World x where the current jump ends, one lane (36 px) left or right of jumpTargetX.
     */
    private int jumpTargetX;
    private int jumpTargetX2;
    private int laneIndex;
    private int theme;
    /**
     * Frame number at take-off, or -2 once the in-air sprite frame has replaced the take-off
     * frame.
     */
    private int jumpFrame;
    private int maxHazards;
    private int activeHazards;
    /**
     * Score at which the next extra life is given; it is raised by 100 each time a life is
     * awarded.
     */
    private int scoreGate = 100;
    private boolean soundOn;
    //Vibrate on a bad move?
    private boolean vibrating;
    //Did the user set the game to vibrate?
    private boolean vibrateOn;
    private boolean extraHazardsOn;
    private boolean lightningOn;
    /**
     * Set by a lightning strike or a fall into the water. While it is set, neither event can fire
     * again, and a left-bank arrival adds no points and counts no delivered package.
     */
    private boolean hitting;
    private boolean running;
    //Should hazards spawn?
    private boolean spawning;
    //Set once the score has been submitted after the game ended
    private boolean scoreSubmitted;
    /**
     * Open states of the two banks, driven by the cycles in updateGame. A jump from the
     * neighbouring lane onto a bank is allowed only while that bank is open.
     */
    private boolean leftBankOpen;
    private boolean rightBankOpen;
    //Screen to return to
    private MenuCanvas menu;
    private String keyBuffer;
    private Command backCommand;
    private List menuList;
    public boolean bonusVisible = false;
    private RecordStore recordStore;
    private ChoiceGroup soundChoices;
    private Command saveCommand;
    public Image topBanner;
    public Image bottomBanner;
    public Image sceneImage;
    public Graphics sceneGraphics;

    /**
     * menu and sprites must be assigned before initGame, which reads the menu's settings and
     * starts the sprite slots. If an image fails to load, the exception is dropped and that field
     * stays null. The timer is scheduled last, with no delay and a 50 ms period, so updates begin
     * only once the game state exists.
     */
    public TurtlesGameCanvas(TurtlesMidlet midlet, HighScoreCanvas highScores, MenuCanvas menu, int theme) {
        this.midlet = midlet;
        this.menu = menu;
        this.theme = theme;
        sprites = new SceneRenderer(this);
        this.highScores = highScores;
        try {
            topBanner = ImageLoader.load("top.banner.png");
            bottomBanner = ImageLoader.load("bottom.banner.png");
            sceneImage = Image.createImage(getWidth(), 128);
            sceneGraphics = sceneImage.getGraphics();
        } catch (Exception e) {
        }
        initGame();
        timer = new Timer();
        tickTask = new UpdateTask(this);
        timer.schedule(tickTask, 0, 50);
    }

    public void initGame() {
        vibrateOn = true;
        soundOn = true;
        //Change settings from record store
        if (menu.vibrationOn == 0) {
            vibrateOn = false;
        }
        if (menu.soundOn == 0) {
            soundOn = false;
        }
        spawnY = 122;
        random = new Random(System.currentTimeMillis());
        // Reserves the 24 slots, 0 to 23, used throughout this class.
        sprites.start(24);
        //Assigns background image
        sprites.setBackground(theme);
        System.out.println(theme);
        turtles = new Mover[6];
        //Create new objects for the turtles
        for (int i = 0; i < 6; i++) {
            // Turtle lanes sit at x 60, 96, ..., 240, each resting at y 72.
            turtles[i] = new Mover(i * 36 + 60, 72);
        }
        hazards = new Walker[8];
        //Create new objects for 8 threats
        for (int i = 0; i < 8; i++) {
            hazards[i] = new Walker(0, spawnY);
        }
        // laneStartX and startY are still 0 at this point. resetGame sets them and moves the mouse
        // to the left bank, so it must follow the creation of mouse, turtles and hazards.
        mouse = new Blinker(laneStartX, startY);
        resetGame();
        // Makes this canvas the current screen and clears three flags on the menu.
        Display.getDisplay(midlet).setCurrent(this);
        menu.inGame = false;
        menu.loading = false;
        menu.repaintRequested = false;
    }

    /**
     * Stops the timer first so no more ticks run. When gameOver is set, the score was already
     * offered in loseLife, so the player goes straight back to the menu. Otherwise the score is
     * offered now, and the menu is shown only if addScore returns false.
     */
    public void exitGame() {
        timer.cancel();
        if (gameOver || gameEnded) {
            Display.getDisplay(midlet).setCurrent(menu);
        } //Otherwise, offer the score to the high score table
        else {
            if (!highScores.addScore(score, menu)) {
                Display.getDisplay(midlet).setCurrent(menu);
            }
        }
    }

    /**
     * Called by the timer every 50 ms: advances the game and repaints when needed.
     */
    public void tick() {
        ++frame;
        now = System.currentTimeMillis();
        // Exactly one branch runs per tick. Nothing advances once the game has ended; the 3 s
        // level-complete blink runs while levelComplete is set; otherwise a game step runs unless
        // the game is paused or over.
        if (gameEnded) {
        } else if (levelComplete) {
            flashCelebration();
        } else if (!paused && !gameOver) {
            updateGame();
        }
        if (sprites.inFrame) {
            repaint();
        }
        //Submit the score once after the game has ended
        if (now - idleStart >= 2000 && gameEnded && !scoreSubmitted) {
            scoreSubmitted = true;
            highScores.addScore(score, this);
        }
    }

    /**
     * Blinks sprite 22 for three seconds after a level is completed.
     */
    private void flashCelebration() {
        sprites.setVisible(22, true);
        // The celebration sprite alternates between frames 0 and 1 every 300 ms. After 3000 ms
        // from celebrateStart, levelComplete is cleared and the next tick resumes updateGame.
        if (now - blinkTime >= 300) {
            if (blinkToggle == 0) {
                blinkToggle = 1;
            } else {
                blinkToggle = 0;
            }
            sprites.setFrame(22, blinkToggle);
            blinkTime = now;
        }
        if (now - celebrateStart >= 3000) {
            sprites.setVisible(22, false);
            levelComplete = false;
        }
    }

    /**
     * Advances the game by one frame.
     */
    private void updateGame() {
        //Extra life every 100 points
        if (score >= scoreGate) {
            // Gains are at most 12 per step, so the gate cannot be skipped. For example, a score
            // going from 98 to 110 gives one life and moves the gate to 200.
            ++lives;
            scoreGate += 100;
            headerDirty = true;
        }
        // Only the last five digits typed matter. The presses 2,1,1,1,1,1 give "211111", trimmed
        // to "11111", which turns on invincibility and empties the buffer. The buffer is trimmed
        // only here, so it keeps growing while updateGame is not running.
        if (keyBuffer.length() >= 5) {
            keyBuffer = keyBuffer.substring(keyBuffer.length() - 5);
            if (keyBuffer.equals("11111")) {
                cheatStart = now;
                invincible = true;
                keyBuffer = "";
            }
        }
        //Deactivate invincibility after 20 seconds
        if (invincible && now - cheatStart >= 20000) {
            invincible = false;
        }
        //Jump left
        if (pendingAction == Canvas.KEY_NUM4 && mouse.step == 0) {
            // LEFT is mapped to KEY_NUM4 as well. A left jump is refused
            // from the left bank. From lane one (laneStartX + 36) it is only allowed while the
            // left bank is open and done is false, the same state the landing test below requires.
            if ((mouse.x != laneStartX + 36 || (leftBankOpen && !mouse.done)) && mouse.x != laneStartX) {
                if (soundOn) {
                    try {
                        MenuCanvas.playSound(1, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Leaving lane one for the left bank delays that bank's cycle by 1000 ms. For
                // example, with a cycle started at 0 and a jump at 2000, the bank now closes at
                // 3500 instead of 2500.
                if (mouse.x == laneStartX + 36) {
                    leftBankCycleStart += 1000;
                }
                mouse.step = UP_LEFT;
                //Assign leaping destination
                jumpTargetX = mouse.x;
                jumpTargetX2 = jumpTargetX - 36;
                // The take-off sprite frame is 9 for a left jump and 10 for a right jump; it stays
                // until more than one frame has passed.
                jumpFrame = (int) frame;
                sprites.setFrame(19, 9);
            }
        } else //Jump right
        {
            if (pendingAction == Canvas.KEY_NUM6 && mouse.step == 0) {
                // A right jump is refused from the right bank (laneStartX + 252).
                // From the last turtle lane it is only allowed while the right bank is open and
                // done is true.
                if ((mouse.x != laneStartX + 216 || (rightBankOpen && mouse.done)) && mouse.x != laneStartX + 252) {
                    if (soundOn) {
                        try {
                            MenuCanvas.playSound(1, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The same 1000 ms delay applies to the right bank when the mouse leaves the
                    // last lane toward it.
                    if (mouse.x == laneStartX + 216) {
                        rightBankCycleStart += 1000;
                    }
                    mouse.step = UP_RIGHT;
                    jumpTargetX = mouse.x;
                    jumpTargetX2 = jumpTargetX + 36;
                    jumpFrame = (int) frame;
                    sprites.setFrame(19, 10);
                }
            }
        }
        // The key is consumed on every step whether or not a jump starts, so presses made while
        // the mouse is in the air are not queued.
        pendingAction = 0;
        //Switch to the jump sprite one frame after take-off
        if (mouse.step != 0) {
            // Two frames after take-off the sprite changes to the in-air frame, and -2 records
            // that this was done for the current jump.
            if (jumpFrame != -2 && frame - jumpFrame > 1) {
                jumpFrame = -2;
                if (mouse.step == UP_RIGHT) {
                    sprites.setFrame(19, 3);
                } else if (mouse.step == UP_LEFT) {
                    sprites.setFrame(19, 1);
                }
            }
        }
        if (spawning) {
            // At most one hazard spawns per step, and only when spawnInterval ms have passed since
            // the last spawn and fewer than maxHazards are active. Its x is the x of a lane whose
            // turtle is resting, so (x - 60) / 36 later recovers that lane.
            if (now - lastSpawnTime >= spawnInterval && activeHazards < maxHazards) {
                ++activeHazards;
                int hazardIndex = findFreeHazard();
                hazards[hazardIndex].velY = 1;
                hazards[hazardIndex].active = true;
                int spawnLane = pickFreeLane();
                hazards[hazardIndex].setPosition(spawnLane * 36 + 60, spawnY);
                lastSpawnTime = now;
            }
            // Left bank cycle of 5000 ms, closing after 2500. The bank is open for the
            // first 2.5 s after each reset and closed for the next 2.5 s. It only reopens if the
            // mouse is not standing on it, but the cycle restarts either way.
            if (now - leftBankCycleStart >= leftBankCycle) {
                if (mouse.x != laneStartX) {
                    sprites.setVisible(15, true);
                    sprites.setVisible(16, true);
                    leftBankOpen = true;
                }
                leftBankCycleStart = now;
            } else if (now - leftBankCycleStart >= leftBankCloseAfter) {
                sprites.setVisible(15, false);
                sprites.setVisible(16, false);
                // On closing, the waiting package sprite is hidden unless done or carryingPackage
                // is set.
                if (!(mouse.done) && !carryingPackage) {
                    sprites.setVisible(18, false);
                }
                leftBankOpen = false;
                turtleAlerted = true;
            }
            // Right bank cycle of 4000 ms, closing after 2000: open for 2 s, closed for 2
            // s. Closing drops any package being carried.
            if (now - rightBankCycleStart >= rightBankCycle) {
                sprites.setVisible(17, true);
                rightBankOpen = true;
                rightBankCycleStart = now;
            } else if (now - rightBankCycleStart >= rightBankCloseAfter) {
                sprites.setVisible(17, false);
                carryingPackage = false;
                rightBankOpen = false;
                packageAlerted = true;
            }
        } else {
            // Before spawning starts, the first hazard appears 300 ms after startTime. This also
            // starts the bonus timer and turns on spawning for later steps. Because resetGame sets
            // levelComplete, the 3 s celebration runs first, so this fires on the first game step.
            if (now - startTime > 300) {
                bonusSpawnTime = now;
                ++activeHazards;
                int hazardIndex = findFreeHazard();
                spawning = true;
                hazards[hazardIndex].velY = 1;
                hazards[hazardIndex].active = true;
                int spawnLane = pickFreeLane();
                hazards[hazardIndex].setPosition(spawnLane * 36 + 60, spawnY);
                lastSpawnTime = now;
            }
        }
        // While vibrating, toggleFlag flips on every step once 50 ms have passed since the alert;
        // loseLife clears vibrating when vibrateOn is set.
        if (vibrating && now - alertTime > 50) {
            if (toggleFlag == 0) {
                toggleFlag = 1;
            } else {
                toggleFlag = 0;
            }
        }
        if (extraHazardsOn) {
            ++ticksSinceEvent;
            // stormPhase goes 0, 1, 0, 1, changing every fifth frame, which is every 250 ms at the
            // 50 ms timer period.
            if (frame % 5 == 0) {
                ++stormPhase;
            }
            if (stormPhase == 2) {
                stormPhase = 0;
            }
            // This is a 4000 ms storm cycle. At its start, lightning (sprite 21) replaces the
            // cloud (sprite 20) and lightningOn is set; from 1000 ms on, the cloud returns.
            // Lightning is therefore live for the first second of every four.
            if (now - stormTime >= 4000) {
                sprites.setVisible(20, false);
                sprites.setVisible(21, true);
                stormTime = now;
                stormPhase = 0;
                ticksSinceEvent = 0;
                lightningOn = true;
            } else if (now - stormTime >= 1000) {
                sprites.setVisible(20, true);
                sprites.setVisible(21, false);
                lightningOn = false;
            }
            sprites.setFrame(21, stormPhase);
            // Lightning hits when the centres are within 6 px. hitting stops the same contact from
            // firing again on later ticks.
            if (lightningOn && !hitting && !invincible && Math.abs((cloudX + 8) - (mouse.x + 8)) < 6) {
                if (vibrateOn) {
                    alertTime = now;
                    vibrating = true;
                }
                if (soundOn) {
                    try {
                        MenuCanvas.playSound(2, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lastHitTime = now;
                // Step 6 freezes the mouse, because the movement switch and the landing code
                // ignore values at or above DROWNING.
                mouse.step = 6;
                hitting = true;
            }
            // The struck sprite alternates between frames 4 and 5 on every step, and a life is
            // lost 2500 ms after the strike. This block runs only while the storm is on, which
            // from level 5 onward stays on.
            if (mouse.step == 6) {
                if (alarmToggle == 0) {
                    sprites.setFrame(19, 4);
                    alarmToggle = 1;
                } else {
                    sprites.setFrame(19, 5);
                    alarmToggle = 0;
                }
                if (now - lastHitTime >= 2500) {
                    loseLife();
                }
            }
        }
        // The cloud moves back and forth between x 24 and 276 at 1 px per tick.
        if (cloudDirection == 0) {
            if (cloudX > 24) {
                --cloudX;
            } else {
                cloudDirection = 1;
            }
        } else {
            if (cloudX < 276) {
                ++cloudX;
            } else {
                cloudDirection = 0;
            }
        }
        if (!invincible) {
            for (int i = 0; i < 8; i++) {
                // A hazard that has risen to y 90 or less makes the turtle in its lane dive,
                // unless invincible is set. A surfacing turtle (velY 2) is left alone, and a
                // turtle already diving keeps its original start frame.
                if (hazards[i].active && hazards[i].y <= 90) {
                    int lane = (hazards[i].x - 60) / 36;
                    if (turtles[lane].velY != 2) {
                        if (turtles[lane].velY != 1) {
                            turtles[lane].state = (int) frame;
                            sprites.setFrame(lane + 9, 2);
                        }
                        turtles[lane].velY = 1;
                    }
                }
            }
        }
        if (mouse.step < DROWNING) {
            // The test applies only when the mouse's x sits exactly on the 36 px grid, which
            // during a jump happens only on the take-off and landing steps. A diving or surfacing
            // turtle (velY above 0) under the mouse drops it into the water.
            if ((mouse.x - laneStartX) % 36 == 0 && !hitting) {
                // x 60 gives lane 0 and x 240 gives lane 5. The banks give -1 and 6, which the
                // range test rejects.
                laneIndex = ((mouse.x - laneStartX) / 36) - 1;
                //Only lanes with a turtle
                if (laneIndex < 6 && laneIndex >= 0 && turtles[laneIndex].velY > 0) {
                    hitting = true;
                    if (soundOn) {
                        try {
                            MenuCanvas.playSound(2, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (vibrateOn) {
                        alertTime = now;
                        vibrating = true;
                    }
                    //Turtle has dived, mouse falls into the water
                    mouse.step = DROWNING;
                    sprites.setFrame(19, 6);
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            if (hazards[i].velY == 1) {
                hazards[i].setPosition(hazards[i].x, hazards[i].y - 1);
                // Hazards spawn at y 122 and rise 1 px per step, so each stays active for 37
                // steps. A hazard can trigger a dive while its y is between 90 and 86.
                if (hazards[i].y <= 85) {
                    hazards[i].velY = 0;
                    hazards[i].active = false;
                    --activeHazards;
                }
            }
        }
        // Each jump step moves 4 px across and 4 px up or down, so 36 px take exactly 9 steps.
        // Only the right-up step clears hitting, so after a strike or fall it stays set until a
        // right jump or resetGame.
        switch (mouse.step) {
            case UP_LEFT:
                mouse.setPosition(mouse.x - 4, mouse.y - 4);
                break;
            case UP_RIGHT:
                hitting = false;
                mouse.setPosition(mouse.x + 4, mouse.y - 4);
                break;
            case DOWN_LEFT:
                mouse.setPosition(mouse.x - 4, mouse.y + 4);
                break;
            case DOWN_RIGHT:
                mouse.setPosition(mouse.x + 4, mouse.y + 4);
                break;
        }
        if (mouse.step != 0 && mouse.step < DROWNING) {
            // The jump rises until y is 28 or less, then descends. For example, from a lane at y
            // 48, five steps reach x+20, y 28, and four more land at x+36. On landing, y is
            // snapped back to 48 on a lane or to startY on a bank.
            if (mouse.y <= 28) {
                if (mouse.step == UP_LEFT) {
                    sprites.setFrame(19, 7);
                    mouse.step = DOWN_LEFT;
                } else if (mouse.step == UP_RIGHT) {
                    sprites.setFrame(19, 8);
                    mouse.step = DOWN_RIGHT;
                }
            } else if (mouse.x == jumpTargetX2) {
                if (mouse.step == DOWN_LEFT) {
                    sprites.setFrame(19, 0);
                } else if (mouse.step == DOWN_RIGHT) {
                    sprites.setFrame(19, 2);
                }
                mouse.step = 0;
                if (mouse.x != laneStartX && mouse.x != laneStartX + 252) {
                    mouse.y = 48;
                } else {
                    mouse.y = startY;
                }
            }
        }
        if (mouse.step == DROWNING) {
            // The fall continues at 3 px per step until y reaches 90, and then a life is lost.
            if (mouse.y < 90) {
                mouse.setPosition(mouse.x, mouse.y + 3);
            } else {
                loseLife();
            }
        }
        for (int i = 0; i < 6; i++) {
            if (turtles[i].velY == 1) {
                //Turtle diving
                if (turtles[i].y >= 85) {
                    turtles[i].velY = 2;
                    sprites.setFrame(i + 9, 1);
                }
                // Two frames after a dive starts, its sprite frame changes from 2 to 1. All turtle
                // moves are 2 px steps from y 72, so the rise stops exactly at 72. The turn at y
                // 85 happens when a dive reaches 86, and the turtle still moves on to 88 in that
                // step.
                if (turtles[i].state != -2 && frame - turtles[i].state > 2) {
                    turtles[i].state = -2;
                    sprites.setFrame(i + 9, 1);
                }
                turtles[i].setPosition(turtles[i].x, turtles[i].y + 2);
            } else if (turtles[i].velY == 2) {
                turtles[i].setPosition(turtles[i].x, turtles[i].y - 2);
                if (turtles[i].y == 72) {
                    sprites.setFrame(i + 9, 0);
                    turtles[i].velY = 0;
                }
            }
        }
        redrawNeeded = true;
        // On arriving at the open left bank without done, the package sprite is placed on the
        // mouse, done is set and points are scored. Since score must already be above 0, the very
        // first arrival scores nothing; the first points come from the right bank.
        if (mouse.x == laneStartX && leftBankOpen && !(mouse.done)) {
            sprites.setFrame(19, 2);
            sprites.setPosition(18, mouse.x + 2, mouse.y - 8);
            sprites.setVisible(18, true);
            sprites.setVisible(15, false);
            if (soundOn) {
                try {
                    MenuCanvas.playSound(0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mouse.done = true;
            //Being hit does NOT count
            if (score > 0 && !hitting) {
                //Quicker rounds earn more points
                long elapsed = now - lastScoreTime;
                // Points depend on the time since the previous left-bank arrival. For example,
                // 10000 ms falls in the 9000 to 14000 band and gives 10.
                if (elapsed < 9000) {
                    score += 12;
                } else if (elapsed < 14000) {
                    score += 10;
                } else if (elapsed < 17000) {
                    score += 6;
                } else {
                    score += 3;
                }
                headerDirty = true;
            }
            lastScoreTime = now;
            if (score > 0 && !hitting) {
                ++packagesDelivered;
            }
            // When packagesNeeded is reached, the count restarts, the level advances and the 3 s
            // celebration begins, which halts game steps until it ends.
            if (packagesDelivered == packagesNeeded) {
                packagesDelivered = 0;
                advanceLevel();
                levelComplete = true;
                celebrateStart = now;
            }
        } else if (mouse.x == laneStartX + 252 && rightBankOpen && mouse.done) {
            if (soundOn) {
                try {
                    MenuCanvas.playSound(0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sprites.setFrame(19, 0);
            sprites.setVisible(18, true);
            carryingPackage = true;
            System.out.println("in right hands");
            sprites.setPosition(18, 283 + scrollX, 39);
            mouse.done = false;
            score += 3;
            headerDirty = true;
        }
        // The bonus stays hidden for 16000 ms and is then shown for up to 4500 ms; collecting it
        // also restarts the hidden period.
        if (now - bonusSpawnTime >= 16000 && !bonusVisible) {
            bonusSpawnTime = now;
            bonusVisible = true;
            sprites.setVisible(23, true);
            // Taking % 5 before Math.abs keeps the value in -4..4, so slot is 1 to 5 and bonusX is
            // a lane x plus 4. For example, slot 2 gives 24 + 72 + 4 = 100, over the lane at 96.
            int slot = Math.abs(random.nextInt() % 5) + 1;
            bonusX = laneStartX + slot * 36 + 4;
            bonusY = 42;
        } else if (now - bonusSpawnTime >= 4500 && bonusVisible) {
            bonusSpawnTime = now;
            bonusVisible = false;
            sprites.setVisible(23, false);
        }
        if (bonusVisible) {
            // With bonusX equal to a lane x plus 4, the test becomes |lane x - mouse.x| < 4, so it
            // is met only when the mouse is exactly on that lane's x.
            if (Math.abs((bonusX + 4) - (mouse.x + 8)) < 4) {
                score += 2;
                bonusSpawnTime = now;
                bonusVisible = false;
                sprites.setVisible(23, false);
                headerDirty = true;
                if (soundOn) {
                    try {
                        MenuCanvas.playSound(3, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        //Scroll the 320 pixel wide scene to keep the mouse centred
        scrollX = -(mouse.x + 10) + getWidth() / 2;
        // Example with a 176 px wide screen: a mouse at 24 gives 54, clamped to 0, and a mouse at
        // 132 gives -54. A mouse at 240 gives -162, clamped to -144 so the right edge of the scene
        // stays on screen.
        scrollX = Math.min(scrollX, 0);
        scrollX = Math.max(scrollX, -(320 - getWidth()));
        // While the left bank offers a package, its sprite sits on that bank; while the right bank
        // holds a package, the sprite sits there.
        if (leftBankOpen && !(mouse.done) && !carryingPackage) {
            sprites.setVisible(18, true);
            sprites.setPosition(18, 10 + scrollX + 2, 29);
        } else if (rightBankOpen && carryingPackage) {
            sprites.setPosition(18, 283 + scrollX, 39);
        }
        sprites.setPosition(0, scrollX, scrollY);
        for (int i = 0; i < 8; i++) {
            sprites.setPosition(i + 1, hazards[i].x + scrollX, hazards[i].y);
            sprites.setVisible(i + 1, hazards[i].active);
        }
        // Turtle sprites are drawn 8 px above their y.
        int offset = 8;
        sprites.setPosition(9, turtles[0].x + scrollX, turtles[0].y - offset);
        sprites.setPosition(10, turtles[1].x + scrollX, turtles[1].y - offset);
        sprites.setPosition(11, turtles[2].x + scrollX, turtles[2].y - offset);
        sprites.setPosition(12, turtles[3].x + scrollX, turtles[3].y - offset);
        sprites.setPosition(13, turtles[4].x + scrollX, turtles[4].y - offset);
        sprites.setPosition(14, turtles[5].x + scrollX, turtles[5].y - offset);
        sprites.setPosition(15, 10 + scrollX, 51);
        sprites.setPosition(16, 10 + scrollX, 37);
        sprites.setPosition(17, 290 + scrollX, 37);
        // A package held by the mouse (done set) follows it.
        if (mouse.done) {
            sprites.setPosition(18, mouse.x + scrollX + 2, mouse.y - 7);
        }
        sprites.setPosition(19, mouse.x + scrollX, mouse.y);
        sprites.setPosition(20, cloudX + scrollX, cloudY);
        sprites.setPosition(21, cloudX + scrollX, cloudY);
        sprites.setPosition(23, bonusX + scrollX, bonusY);
    }

    public void showSettings() {
        try {
            screen = 2;
            // Index 0 is sound, 1 is music and 2 is vibrate; the same indices are read back when
            // Save is pressed.
            soundChoices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]{"Sound", "Music", "Vibrate"}, null);
            if (soundOn) {
                soundChoices.setSelectedIndex(0, true);
            }
            if (vibrateOn) {
                soundChoices.setSelectedIndex(2, true);
            }
            if (menu.musicOn != 0) {
                soundChoices.setSelectedIndex(1, true);
            }
            Form settings = new Form("Settings", new Item[]{soundChoices});
            saveCommand = new Command("Save", Command.BACK, 1);
            settings.addCommand(saveCommand);
            settings.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(settings);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public void keyPressed(int keyCode) {
        // Digit keys are only appended to keyBuffer here, and updateGame checks the buffer. Key
        // codes -5, -6 and -7 set pendingAction to 10 and open the menu at once.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                keyBuffer += "1";
                break;
            case Canvas.KEY_NUM2:
                keyBuffer += "2";
                break;
            case Canvas.KEY_NUM3:
                keyBuffer += "3";
                break;
            case Canvas.KEY_NUM4:
                keyBuffer += "4";
                break;
            case Canvas.KEY_NUM5:
                keyBuffer += "5";
                break;
            case Canvas.KEY_NUM6:
                keyBuffer += "6";
                break;
            case Canvas.KEY_NUM7:
                keyBuffer += "7";
                break;
            case Canvas.KEY_NUM8:
                keyBuffer += "8";
                break;
            case Canvas.KEY_NUM9:
                keyBuffer += "9";
                break;
            //Soft keys open the menu
            case -7:
                pendingAction = 10;
                break;
            case -6:
                pendingAction = 10;
                break;
            case -5:
                pendingAction = 10;
                break;
        }
        if (pendingAction == 10) {
            showMenu();
        }
        //Will not take game input while paused
        if (!paused) {
            // Every key is recorded, then arrow keys are mapped to the same key codes as 4
            // and 6. This overwrites the soft-key value 10 once the menu check above has used it.
            pendingAction = keyCode;
            switch (getGameAction(keyCode)) {
                case Canvas.LEFT:
                    pendingAction = Canvas.KEY_NUM4;
                    break;
                case Canvas.RIGHT:
                    pendingAction = Canvas.KEY_NUM6;
                    break;
                case Canvas.KEY_NUM4:
                    pendingAction = Canvas.KEY_NUM4;
                    break;
                case Canvas.KEY_NUM6:
                    pendingAction = Canvas.KEY_NUM6;
                    break;
            }
        }
        // No jump may be queued during the level-complete blink.
        if (levelComplete) {
            pendingAction = 0;
        }
    }

    //Syncs objects
    private void syncSprites() {
        // Places every slot at its unscrolled position and hides the bonus. resetGame calls it
        // after setting scrollX to 0, so world x and screen x agree.
        sprites.setVisible(23, false);
        sprites.setPosition(0, scrollX, scrollY);
        for (int i = 0; i < 8; i++) {
            sprites.setPosition(i + 1, hazards[i].x, hazards[i].y);
        }
        for (int i = 0; i < 6; i++) {
            sprites.setPosition(i + 9, turtles[i].x, turtles[i].y - 8);
        }
        sprites.setPosition(15, 10, 51);
        sprites.setPosition(16, 10, 37);
        sprites.setPosition(17, 290, 37);
        sprites.setPosition(18, mouse.x, mouse.y - 8);
        sprites.setPosition(19, mouse.x, mouse.y);
        sprites.setPosition(20, cloudX, cloudY);
        sprites.setPosition(21, cloudX, cloudY);
        sprites.setPosition(22, 26, 5);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor, int color, int backcolor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void paint(Graphics g) {
        // The scene is drawn into the off-screen image on every paint. The banners and the lives
        // and score texts are redrawn only when headerDirty is set, so any change to score or
        // lives must set it.
        sprites.paint(sceneGraphics);
        if (headerDirty) {
            g.drawImage(topBanner, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(bottomBanner, 0, 158, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            drawText(g, "" + lives, 80, 173, Graphics.LEFT | Graphics.TOP, 0, 0x82c876);
            drawText(g, "" + score, 80, 190, Graphics.LEFT | Graphics.TOP, 0, 0x82c876);
            headerDirty = false;
        }
        // The scene image, as wide as the screen and 128 px high, is copied below the top 30 px.
        g.drawImage(sceneImage, 0, 30, Graphics.TOP | Graphics.LEFT);
    }

    public void showMenu() {
        screen = 1;
        // A new list and a new Back command are built on each call, and commandAction compares
        // against the newest backCommand.
        menuList = new List("Turtles", List.IMPLICIT, new String[]{"New game", "High scores", "Settings", "Instructions", "About", "Quit"}, MenuCanvas.menuIcons);
        backCommand = new Command("Back", Command.BACK, 1);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menuList);
    }

    private int findFreeHazard() {
        //Returns the first hazard slot not in use, or the last slot if all are in use
        int found = 0;
        for (int i = 0; i < 8; i++) {
            if (hazards[found].active) {
                found = i;
            }
        }
        return found;
    }

    private int pickFreeLane() {
        // Taking % 6 before Math.abs gives a lane from 0 to 5. Lanes are drawn again until one has
        // a resting turtle (velY 0).
        int lane = Math.abs(random.nextInt() % 6);
        boolean laneFound = false;
        //Pick random lanes until one has a resting turtle
        while (!laneFound) {
            if (turtles[lane].velY == 0) {
                laneFound = true;
            } else {
                lane = Math.abs(random.nextInt() % 6);
            }
        }
        return lane;
    }

    private void advanceLevel() {
        if (soundOn) {
            try {
                MenuCanvas.playSound(4, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Levels not listed keep the previous level's settings. Level 5 also turns on the storm
        // hazard.
        ++level;
        if (level == 2) {
            spawnInterval = 2800;
            maxHazards = 1;
        }
        if (level == 3) {
            spawnInterval = 2300;
            maxHazards = 1;
        }
        if (level == 4) {
            spawnInterval = 1800;
            maxHazards = 1;
        }
        if (level == 5) {
            extraHazardsOn = true;
            spawnInterval = 1700;
            //Packages needed to reach the next level
            packagesNeeded = 5;
            maxHazards = 2;
        }
        if (level == 7) {
            spawnInterval = 1500;
            maxHazards = 2;
        }
        if (level == 10) {
            spawnInterval = 1300;
            maxHazards = 2;
            packagesNeeded = 7;
        }
        if (level == 15) {
            spawnInterval = 1300;
            maxHazards = 3;
            packagesNeeded = 7;
        }
        // From level 20 onward, hazards come every 800 ms, up to 5 at once, and 10 packages are
        // needed per level.
        if (level == 20) {
            spawnInterval = 800;
            maxHazards = 5;
            packagesNeeded = 10;
        }
    }

    private void loseLife() {
        headerDirty = true;
        redrawNeeded = true;
        if (vibrateOn) {
            vibrating = false;
        }
        --lives;
        // At zero lives the game is over and the score is offered here; tick stops calling
        // updateGame from then on.
        if (lives == 0) {
            gameOver = true;
            highScores.addScore(score, this);
        } else {
            // Otherwise the mouse restarts on the left bank with done set, the package sprite
            // shown and the view scrolled to the left edge.
            mouse.step = 0;
            mouse.done = true;
            sprites.setVisible(18, true);
            sprites.setFrame(19, 2);
            mouse.setPosition(laneStartX, startY);
            leftBankOpen = true;
            sprites.setVisible(15, false);
            scrollX = 0;
        }
    }

    private void resetGame() {
        packagesDelivered = 0;
        // Lane geometry: the left bank is at x 24 and the bank y is 37.
        laneStartX = 24;
        startY = 37;
        bonusVisible = false;
        gameOver = false;
        mouse.setPosition(laneStartX, startY);
        mouse.done = false;
        sprites.setVisible(18, false);
        sprites.setFrame(19, 2);
        headerDirty = redrawNeeded = true;
        paused = false;
        spawning = false;
        invincible = false;
        leftBankOpen = true;
        sprites.setVisible(15, false);
        rightBankOpen = false;
        running = true;
        keyBuffer = "";
        // Starting with levelComplete set and celebrateStart at now shows the 3 s celebration
        // before play. By the time it ends, startTime is more than 300 ms old, so the first hazard
        // appears on the first game step.
        levelComplete = true;
        extraHazardsOn = false;
        lightningOn = false;
        startTime = System.currentTimeMillis();
        spawnInterval = 3000;
        hitting = false;
        packagesNeeded = 3;
        leftBankCycle = 5000;
        // Each bank is open for the first half of its cycle: 2500 of 5000 ms on the left and 2000
        // of 4000 ms on the right.
        leftBankCloseAfter = leftBankCycle / 2;
        rightBankCycle = 4000;
        rightBankCloseAfter = rightBankCycle / 2;
        level = 1;
        blinkToggle = 0;
        scrollX = 0;
        cloudX = 140;
        cloudY = 0;
        score = 0;
        scoreGate = 100;
        maxHazards = 1;
        activeHazards = 0;
        for (int i = 0; i < 8; i++) {
            hazards[i].velY = 0;
            hazards[i].active = false;
        }
        scrollY = 0;
        celebrateStart = System.currentTimeMillis();
        lives = 3;
        // This call must follow scrollX = 0 and the mouse, hazard and cloud resets, since it
        // copies their positions into the sprite slots.
        syncSprites();
        mouse.step = 0;
        sprites.setVisible(21, false);
        gameEnded = false;
    }

    public void hideNotify() {
        // Runs when the canvas leaves the screen, for example when the menu list is shown, so game
        // steps stop until showNotify runs.
        paused = true;
    }

    public void showNotify() {
        paused = false;
        // Both flags force a full redraw, banners included, once the canvas is back on screen.
        redrawNeeded = true;
        headerDirty = true;
    }

    private void showAbout() {
        try {
            screen = 2;
            Form about = new Form("About Turtles");
            backCommand = new Command("Back", Command.BACK, 1);
            // The version comes from the MIDlet-Version application property, and the rest of the
            // text from entry 18 of TurtlesMidlet.strings.
            about.append("Turtles\n" + midlet.getAppProperty("MIDlet-Version") + "\nTurtles " + TurtlesMidlet.strings[18]);
            about.addCommand(backCommand);
            about.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(about);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    private void showInstructions() {
        try {
            screen = 2;
            Form instructions = new Form("Turtles instructions");
            backCommand = new Command("Back", Command.BACK, 1);
            instructions.append("Help Mack the mouse carry packages across the river by jumping over diving turtles. Use 4 and 6 to jump left and right. Good luck!");
            instructions.addCommand(backCommand);
            instructions.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(instructions);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            String selectedItem = menuList.getString(menuList.getSelectedIndex());
            if (selectedItem.equals("Pause")) {
                paused = true;
                headerDirty = true;
                Display.getDisplay(midlet).setCurrent(this);
            } else if (selectedItem.equals("Continue")) {
                paused = false;
                headerDirty = true;
                lastSpawnTime = System.currentTimeMillis();
                Display.getDisplay(midlet).setCurrent(this);
            } else if (selectedItem.equals("Quit")) {
                // running is cleared, and exitGame cancels the timer before leaving.
                running = false;
                exitGame();
            } else if (selectedItem.equals("New game")) {
                resetGame();
                paused = false;
                Display.getDisplay(midlet).setCurrent(this);
            } else if (selectedItem.equals("High scores")) {
                menu.highScores.showScores(this);
            } else if (selectedItem.equals("Settings")) {
                showSettings();
            } else if (selectedItem.equals("Instructions")) {
                showInstructions();
            } else if (selectedItem.equals("About")) {
                showAbout();
            }
        }
        // Back from a form (screen 2) reopens the menu list; Back from the list returns to the
        // game.
        if (c == backCommand) {
            if (screen == 2) {
                showMenu();
            } else {
                Display.getDisplay(midlet).setCurrent(this);
            }
            headerDirty = true;
        }
        if (c == saveCommand) {
            try {
                if (soundChoices.isSelected(0)) {
                    soundOn = true;
                    menu.soundOn = 1;
                } else {
                    soundOn = false;
                    menu.soundOn = 0;
                }
                if (soundChoices.isSelected(1)) {
                    menu.musicOn = 2;
                } else {
                    menu.musicOn = 0;
                }
                if (soundChoices.isSelected(2)) {
                    vibrateOn = true;
                    menu.vibrationOn = 4;
                } else {
                    vibrateOn = false;
                    menu.vibrationOn = 0;
                }
                // The store is deleted and recreated so that it holds a single record.
                RecordStore.deleteRecordStore("Settings");
                recordStore = RecordStore.openRecordStore("Settings", true);
                byte[] record = new byte[1];
                // The values 1, 2 and 4 occupy separate bits, so OR packs all three settings into
                // one byte. For example, sound and vibrate without music give 5.
                record[0] = (byte) (menu.soundOn | menu.musicOn | menu.vibrationOn);
                recordStore.addRecord(record, 0, record.length);
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            screen = 0;
            showMenu();
        }
    }
}
