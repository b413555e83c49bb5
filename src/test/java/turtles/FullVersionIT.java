/*
 * Drives the full version's MIDlet, started by its class name instead of the jar's default, from
 * its main canvas into TurtleCanvas. Each test calls startGame before driveByHand, because
 * driveByHand needs the canvas kept in game. After driveByHand, the game's timer no longer runs,
 * and tick advances play by running the tick task directly. Tests force the situations they check
 * by setting private fields through Phone's reflection.
 */
package turtles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Timer;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** The full version's MIDlet, started by its class name, plays through MainCanvas and TurtleCanvas. */
public class FullVersionIT {
    static final int DAY = 0x5aaae6;

    Displayable game;

    void startGame() throws Exception {
        Phone.start("com.lanlenia.games.turtles.full.common.TurtlesMidlet");
        Phone.waitFor("MainCanvas", 5000);
        // Soft key -6 leaves MainCanvas for the Turtles list, whose six entries are checked before
        // Start Game is chosen.
        Phone.key(-6);
        Phone.waitFor("Turtles", 2000);
        assertArrayEquals(new String[] {"Start Game", "High Scores", "Settings", "Help", "About", "Quit"}, Phone.entries());
        Phone.choose("Start Game");
        game = Phone.waitFor("TurtleCanvas", 6000);
    }

    /** Stops the game's timer and ends the opening banner: the test ticks. */
    void driveByHand() throws Exception {
        // The canvas can appear before tickTask is set, so this polls every 10 ms, and the timer
        // is cancelled only once that field exists.
        while (Phone.get(game, "tickTask") == null) {
            Thread.sleep(10);
        }
        ((Timer) Phone.get(game, "timer")).cancel();
        Phone.set(game, "levelComplete", false);
    }

    void tick(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            ((Runnable) Phone.get(game, "tickTask")).run();
        }
    }

    @Test
    public void itsGamePlaysThroughTheSceneRendererAndTheEndOffersTheScore() throws Exception {
        startGame();
        Thread.sleep(500);
        assertEquals("its scene has the day's background", DAY, Phone.pixel(100, 100));

        driveByHand();
        // With one life and a mouse delay of 5, twelve ticks reach gameOver. Score 7 is above a
        // fresh table's zeros, so the name form follows.
        Phone.set(game, "lives", 1);
        Phone.set(game, "score", 7);
        Phone.set(Phone.get(game, "mouse"), "delay", 5);
        tick(12);
        assertTrue((Boolean) Phone.get(game, "gameOver"));
        Phone.waitFor("New High Score!", 2000);
        Phone.command("OK");
        Displayable table = Phone.waitFor("HighScoreCanvas", 2000);
        assertEquals(7, ((int[]) Phone.get(table, "scores"))[0]);
    }

    @Test
    public void restartFromThePauseMenuLeavesNoDropVibrationOrLifeThresholdOfTheOldGame() throws Exception {
        startGame();
        driveByHand();
        // An expired falling drop, a life threshold of 400 and a running vibration are planted
        // before Restart Game, so the asserts below show that each one was reset.
        Object drop = ((Object[]) Phone.get(game, "drops"))[0];
        Phone.set(drop, "expired", true);
        Phone.set(drop, "dy", 1);
        Phone.set(drop, "y", 58);
        Phone.set(game, "dropCount", 1);
        Phone.set(game, "nextLevelScore", 400);
        Phone.set(game, "vibrating", true);
        Phone.key(-6);
        Phone.waitFor("Turtles", 2000);
        Phone.choose("Restart Game");
        Phone.waitFor("TurtleCanvas", 2000);
        Phone.set(game, "levelComplete", false);
        Phone.set(game, "firstDropStarted", true);
        Phone.set(game, "maxDrops", 0);
        Phone.set(game, "score", 100);
        tick(17);
        int flying = 0;
        for (Object d : (Object[]) Phone.get(game, "drops")) {
            flying += (Integer) Phone.get(d, "dy");
        }
        assertEquals("no more drops than the level's maximum, 0 here", 0, flying);
        assertEquals(4, Phone.get(game, "lives"));
        Object motor = Phone.get(game, "vibraStopped");
        tick(1);
        assertEquals(motor, Phone.get(game, "vibraStopped"));
    }
}
