/*
 * Exercises the default MIDlet's game as reached from the menu list: starting a game, hopping
 * across lanes between the banks, scoring, hazards, the cheat, levels, the in-game menu and the
 * high-score table. Every test first opens the Turtles list from MenuCanvas. Tests that need exact
 * control call driveByHand, which cancels the game's timer and holds back spawning, so that tick
 * moves the game one step at a time. State is read and forced through Phone's reflective get and
 * set on private fields of the canvas, its mouse, turtles and hazards.
 */
package turtles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Jobs 6 to 9: New game, play, the in-game menu and the score table, and the rules they rest on. */
public class GameIT {
    /**
     * These are the expected RGB colours of sampled pixels, compared without alpha because pixel
     * masks it off.
     */
    static final int LOADING = 0xf0c828, DAY = 0x5aaae6, DUSK = 0xc8785a, NIGHT = 0x141e50, BANNER = 0x82c876;

    Displayable menuCanvas;
    Displayable game;
    Object mouse;

    @Before
    public void openMenu() throws Exception {
        Phone.start(null);
        menuCanvas = Phone.waitFor("MenuCanvas", 5000);
        // Key 5 on the intro canvas opens the menu list titled Turtles.
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("Turtles", 2000);
    }

    void openGameMenu() throws Exception {
        newGame();
        // Soft key -6 during play opens the in-game menu over the game.
        Phone.key(-6);
        Phone.waitFor("Turtles", 2000);
    }

    void newGame() throws Exception {
        Phone.choose("New game");
        game = Phone.waitFor("TurtlesGameCanvas", 6000);
        mouse = Phone.get(game, "mouse");
        while (Phone.get(game, "tickTask") == null) {
            Thread.sleep(10); // the canvas is shown before its constructor has started the timer
        }
    }

    /** Stops the game's timer, ends the opening banner and keeps hazards and the bonus away: the test ticks. */
    void driveByHand() throws Exception {
        newGame();
        ((Timer) Phone.get(game, "timer")).cancel();
        Phone.set(game, "levelComplete", false);
        Phone.set(game, "spawning", true);
        Phone.set(game, "bonusSpawnTime", System.currentTimeMillis());
        Phone.set(game, "maxHazards", 0);
        tick(1);
    }

    void tick(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            ((Runnable) Phone.get(game, "tickTask")).run();
        }
    }

    /** Presses a key and ticks until the hop, if any, has landed. */
    void hop(int key) throws Exception {
        Phone.key(key);
        // Twelve ticks cover a whole hop, so the hop tests can read x straight afterwards.
        tick(12);
    }

    int mouse(String field) throws Exception {
        return (Integer) Phone.get(mouse, field);
    }

    int value(String field) throws Exception {
        return (Integer) Phone.get(game, field);
    }

    void put(Object o, String field, int value) throws Exception {
        Phone.set(o, field, value);
    }

    void openLeftBank() throws Exception {
        // Backdating the left bank's cycle start by 5 s, then ticking once, puts that bank in its
        // open phase.
        Phone.set(game, "leftBankCycleStart", System.currentTimeMillis() - 5000);
        tick(1);
    }

    void openRightBank(boolean open) throws Exception {
        // Backdating the right bank's cycle by 2500 ms leaves it closed, and by 4000 ms opens it,
        // as the bank test below relies on.
        Phone.set(game, "rightBankCycleStart", System.currentTimeMillis() - (open ? 4000 : 2500));
        tick(1);
    }

    @Test
    public void newGameShowsTheLoadingPictureThenTheGameWithTheBackgroundOfTheHour() throws Exception {
        // For 1.5 s after the choice, the menu canvas stays current and shows the loading picture.
        // The game's background at 170,130 then follows the hour: NIGHT after 20 or before 5, DUSK
        // after 18, otherwise DAY. At hour 19, for example, it is DUSK.
        Phone.choose("New game");
        Thread.sleep(1500);
        assertSame(menuCanvas, Phone.current());
        assertEquals(LOADING, Phone.pixel(88, 110));
        game = Phone.waitFor("TurtlesGameCanvas", 4000);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Thread.sleep(200);
        assertEquals(hour > 20 || hour < 5 ? NIGHT : hour > 18 ? DUSK : DAY, Phone.pixel(170, 130));
    }

    @Test
    public void playHopsRightWithSixAndTheArrow() throws Exception {
        newGame();
        // Once the 3.2 s opening banner is over, each rightward hop moves the mouse 36 pixels from
        // its start at 24. Key 6 gives 60, and the RIGHT game action then gives 96.
        Thread.sleep(3200);
        assertFalse((Boolean) Phone.get(game, "levelComplete"));
        Phone.key(Canvas.KEY_NUM6);
        Thread.sleep(700);
        assertEquals(24 + 36, mouse("x"));
        Phone.key(((Canvas) game).getKeyCode(Canvas.RIGHT));
        Thread.sleep(700);
        assertEquals(24 + 72, mouse("x"));
    }

    @Test
    public void aSoftKeyOpensTheInGameMenuAndPausesTheGame() throws Exception {
        openGameMenu();
        assertArrayEquals(new String[] {"New game", "High scores", "Settings", "Instructions", "About", "Quit"}, Phone.entries());
        Thread.sleep(200);
        // The open menu pauses play. Returning from the high-score table with a key unpauses it
        // and redraws the banner, sampled at 2,2.
        assertTrue((Boolean) Phone.get(game, "paused"));
        Phone.choose("High scores");
        Phone.waitFor("HighScoreCanvas", 2000);
        Thread.sleep(200);
        Phone.key(Canvas.KEY_NUM1);
        Phone.waitFor("TurtlesGameCanvas", 2000);
        Thread.sleep(300);
        assertFalse((Boolean) Phone.get(game, "paused"));
        assertEquals("the banner with lives and score is drawn again", BANNER, Phone.pixel(2, 2));
    }

    @Test
    public void quitOffersABeatingScoreToTheTableWhichSavesTheName() throws Exception {
        newGame();
        // A score of 25 beats the table, so Quit from the menu opened by soft key -7 shows the
        // name form.
        put(game, "score", 25);
        Phone.key(-7);
        Phone.waitFor("Turtles", 2000);
        Phone.choose("Quit");
        Form form = (Form) Phone.waitFor("New High Score!", 2000);
        ((TextField) form.get(0)).setString("MACK");
        Phone.command("OK");
        Displayable table = Phone.waitFor("HighScoreCanvas", 2000);
        assertEquals("MACK", ((String[]) Phone.get(table, "names"))[0]);
        // The first record of the Turtles HighScore store holds the score as an int, followed by
        // the name in UTF.
        RecordStore store = RecordStore.openRecordStore("Turtles HighScore", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(25, saved.readInt());
        assertEquals("MACK", saved.readUTF());
        // A key on the table returns to the very same menu canvas.
        Phone.key(Canvas.KEY_NUM1);
        assertSame(menuCanvas, Phone.waitFor("MenuCanvas", 2000));
    }

    @Test
    public void quitWithAScoreThatBeatsNoneGoesBackToTheMenu() throws Exception {
        // A fresh game's score beats no entry, so Quit goes straight back to the menu canvas.
        openGameMenu();
        Phone.choose("Quit");
        assertSame(menuCanvas, Phone.waitFor("MenuCanvas", 2000));
    }

    @Test
    public void inGameSettingsAreSavedAsTheMenusAre() throws Exception {
        openGameMenu();
        Phone.choose("Settings");
        ChoiceGroup choices = (ChoiceGroup) ((Form) Phone.waitFor("Settings", 2000)).get(0);
        assertEquals("Music", choices.getString(1));
        // Clearing the second choice, Music, and saving writes 1 | 4 as the first byte of the
        // Settings record, the bits of the first and third choices. The menu canvas's musicOn also
        // becomes 0.
        choices.setSelectedIndex(1, false);
        Phone.command("Save");
        Phone.waitFor("Turtles", 2000);
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        assertEquals(1 | 4, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertEquals(0, Phone.get(menuCanvas, "musicOn"));
    }

    @Test
    public void hopsAreRefusedAtEitherBankUnlessThatBankIsOpen() throws Exception {
        driveByHand();
        assertTrue("the package is taken at the left bank", (Boolean) Phone.get(mouse, "done"));
        // From 24, a left hop is refused and a right hop lands at 60, y 48. Even when open, the
        // left bank refuses a mouse carrying the package.
        hop(Canvas.KEY_NUM4);
        assertEquals(24, mouse("x"));
        hop(Canvas.KEY_NUM6);
        assertEquals(60, mouse("x"));
        assertEquals(48, mouse("y"));
        openLeftBank();
        hop(Canvas.KEY_NUM4);
        assertEquals("no way back to the left bank with the package", 60, mouse("x"));
        // Five more hops of 36 reach 240. The right bank takes the mouse to 276 only while open,
        // and no hop goes past it.
        for (int lane = 1; lane < 6; lane++) {
            hop(Canvas.KEY_NUM6);
        }
        assertEquals(240, mouse("x"));
        openRightBank(false);
        hop(Canvas.KEY_NUM6);
        assertEquals(240, mouse("x"));
        openRightBank(true);
        hop(Canvas.KEY_NUM6);
        assertEquals(276, mouse("x"));
        hop(Canvas.KEY_NUM6);
        assertEquals(276, mouse("x"));
    }

    @Test
    public void packagesScoreThreeAtTheRightBankAndTheRoundTripByItsTime() throws Exception {
        driveByHand();
        // Placed at 240 with the right bank open, the mouse delivers with its hop: done clears and
        // the score gains 3.
        put(mouse, "x", 240);
        put(mouse, "y", 48);
        openRightBank(true);
        hop(Canvas.KEY_NUM6);
        assertFalse((Boolean) Phone.get(mouse, "done"));
        assertEquals(3, value("score"));
        // Back at 60 with lastScoreTime 8 s ago, a hop onto the open left bank adds 12 more,
        // counts one delivery and sets done again.
        put(mouse, "x", 60);
        put(mouse, "y", 48);
        openLeftBank();
        Phone.set(game, "lastScoreTime", System.currentTimeMillis() - 8000);
        hop(Canvas.KEY_NUM4);
        assertEquals(24, mouse("x"));
        assertEquals(3 + 12, value("score"));
        assertEquals(1, value("packagesDelivered"));
        assertTrue((Boolean) Phone.get(mouse, "done"));
    }

    @Test
    public void aRisingHazardMakesItsTurtleDiveAndAHopOntoItDrowns() throws Exception {
        driveByHand();
        // After one hop the mouse stands at 60. An active hazard rising at x 96, one lane to the
        // right, makes turtle 1 take velY 1 and dive.
        hop(Canvas.KEY_NUM6);
        Object hazard = ((Object[]) Phone.get(game, "hazards"))[0];
        Object turtle = ((Object[]) Phone.get(game, "turtles"))[1];
        Phone.set(hazard, "active", true);
        put(hazard, "velY", 1);
        put(hazard, "x", 60 + 36);
        put(hazard, "y", 91);
        tick(2);
        assertEquals(1, (int) (Integer) Phone.get(turtle, "velY"));
        // Hopping onto the diving turtle puts the mouse in drowning step 5. Fifteen ticks later a
        // life is gone, leaving 2, and the mouse is back at 24.
        Phone.key(Canvas.KEY_NUM6);
        tick(10);
        assertEquals("drowning", 5, mouse("step"));
        tick(15);
        assertEquals(2, value("lives"));
        assertEquals(24, mouse("x"));
    }

    @Test
    public void theCheatKeepsTheTurtlesUpFor20Seconds() throws Exception {
        driveByHand();
        // Five presses of key 1 before a tick switch on invincible. A hazard rising at x 60 then
        // leaves turtle 0's velY at 0.
        for (int i = 0; i < 5; i++) {
            Phone.key(Canvas.KEY_NUM1);
        }
        tick(1);
        assertTrue((Boolean) Phone.get(game, "invincible"));
        Object hazard = ((Object[]) Phone.get(game, "hazards"))[0];
        Phone.set(hazard, "active", true);
        put(hazard, "velY", 1);
        put(hazard, "x", 60);
        put(hazard, "y", 90);
        tick(1);
        assertEquals(0, (int) (Integer) Phone.get(((Object[]) Phone.get(game, "turtles"))[0], "velY"));
        // Backdating cheatStart by 20 s ends invincibility at the next tick.
        Phone.set(game, "cheatStart", System.currentTimeMillis() - 20000);
        tick(1);
        assertFalse((Boolean) Phone.get(game, "invincible"));
    }

    @Test
    public void deliveriesRaiseTheLevelAndEachHundredPointsAddsALife() throws Exception {
        driveByHand();
        // At level 4 with two deliveries, one more delivery raises the level to 5. The level
        // banner and the storm cloud come on, packagesNeeded becomes 5 and spawnInterval becomes
        // 1700 ms.
        put(game, "level", 4);
        put(game, "packagesDelivered", 2);
        put(game, "score", 95);
        Phone.set(mouse, "done", false);
        put(mouse, "x", 60);
        put(mouse, "y", 48);
        openLeftBank();
        hop(Canvas.KEY_NUM4);
        assertEquals(5, value("level"));
        assertTrue("the level banner", (Boolean) Phone.get(game, "levelComplete"));
        assertTrue("the storm cloud", (Boolean) Phone.get(game, "extraHazardsOn"));
        assertEquals(5, value("packagesNeeded"));
        assertEquals(1700L, Phone.get(game, "spawnInterval"));
        // Once the banner's time is backdated by 3 s, two ticks clear it. The score, starting from
        // 95, has passed the gate of 100, so lives go to 4 and the next gate becomes 200.
        Phone.set(game, "celebrateStart", System.currentTimeMillis() - 3000);
        tick(2);
        assertFalse((Boolean) Phone.get(game, "levelComplete"));
        assertEquals(4, value("lives"));
        assertEquals(200, value("scoreGate"));
    }

    @Test
    public void newGameFromTheInGameMenuLeavesNoHazardOrLifeGateOfTheOldGame() throws Exception {
        driveByHand();
        // An active rising hazard, one counted active hazard and a gate of 300 are planted before
        // New game. With maxHazards 0 and score 100, twenty ticks show no hazard rising and lives
        // at 4, so the old hazard and gate are gone.
        Object hazard = ((Object[]) Phone.get(game, "hazards"))[0];
        Phone.set(hazard, "active", true);
        put(hazard, "velY", 1);
        put(hazard, "x", 60);
        put(hazard, "y", 100);
        put(game, "activeHazards", 1);
        put(game, "scoreGate", 300);
        Phone.key(-6);
        Phone.waitFor("Turtles", 2000);
        Phone.choose("New game");
        Phone.waitFor("TurtlesGameCanvas", 2000);
        Phone.set(game, "levelComplete", false);
        Phone.set(game, "spawning", true);
        put(game, "maxHazards", 0);
        put(game, "score", 100);
        tick(20);
        int rising = 0;
        for (Object h : (Object[]) Phone.get(game, "hazards")) {
            rising += (Integer) Phone.get(h, "velY");
        }
        assertEquals("no more hazards than the level's maximum, 0 here", 0, rising);
        assertEquals(4, value("lives"));
    }

    @Test
    public void theTableInsertsBelowEqualScoresAndKeepsWhatItSaves() throws Exception {
        driveByHand();
        Object table = Phone.get(game, "highScores");
        int[] scores = (int[]) Phone.get(table, "scores");
        scores[0] = 50;
        scores[1] = 40;
        scores[2] = 30;
        // addScore refuses 0. It places 40 below the existing 40 and shifts 30 and the zeros down
        // one place.
        assertFalse((Boolean) table.getClass().getMethod("addScore", int.class, Displayable.class).invoke(table, 0, game));
        assertTrue((Boolean) table.getClass().getMethod("addScore", int.class, Displayable.class).invoke(table, 40, game));
        assertArrayEquals(new int[] {50, 40, 40, 30, 0, 0, 0, 0, 0, 0}, scores);
        Phone.waitFor("New High Score!", 2000);
        Phone.command("OK");
        Phone.waitFor("HighScoreCanvas", 2000);
        // A table built anew from the MIDlet reads back the same scores, with the blank name
        // stored as one space. A key on the table returns to the game canvas that opened it.
        Object reloaded = table.getClass().getConstructor(javax.microedition.midlet.MIDlet.class).newInstance(Phone.midlet());
        assertArrayEquals(scores, (int[]) Phone.get(reloaded, "scores"));
        assertEquals("an empty name is one space", " ", ((String[]) Phone.get(reloaded, "names"))[2]);
        Phone.key(Canvas.KEY_NUM1);
        assertSame(game, Phone.waitFor("TurtlesGameCanvas", 2000));
    }

    @Test
    public void losingTheLastLifeWithNoBeatingScoreStaysOnTheGameOverPicture() throws Exception {
        driveByHand();
        // With one life and the mouse already drowning at step 5, twenty ticks end the game. Score
        // 0 beats nothing, so the game canvas stays current.
        put(game, "lives", 1);
        put(mouse, "step", 5);
        tick(20);
        assertTrue((Boolean) Phone.get(game, "gameOver"));
        assertSame(game, Phone.current());
    }
}
