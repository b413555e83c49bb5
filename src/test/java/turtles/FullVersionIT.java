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

    @Test
    public void itsGamePlaysThroughTheSceneRendererAndTheEndOffersTheScore() throws Exception {
        Phone.start("com.lanlenia.games.turtles.full.common.TurtlesMidlet");
        Phone.waitFor("MainCanvas", 5000);
        Phone.key(-6);
        Phone.waitFor("Turtles", 2000);
        assertArrayEquals(new String[] {"Start Game", "High Scores", "Settings", "Help", "About", "Quit"}, Phone.entries());
        Phone.choose("Start Game");
        Displayable game = Phone.waitFor("TurtleCanvas", 6000);
        Thread.sleep(500);
        assertEquals("its scene has the day's background", DAY, Phone.pixel(100, 100));

        while (Phone.get(game, "tickTask") == null) {
            Thread.sleep(10);
        }
        ((Timer) Phone.get(game, "timer")).cancel();
        Phone.set(game, "levelComplete", false);
        Phone.set(game, "lives", 1);
        Phone.set(game, "score", 7);
        Phone.set(Phone.get(game, "frog"), "delay", 5);
        for (int i = 0; i < 12; i++) {
            ((Runnable) Phone.get(game, "tickTask")).run();
        }
        assertTrue((Boolean) Phone.get(game, "gameOver"));
        Phone.waitFor("New High Score!", 2000);
        Phone.command("OK");
        Displayable table = Phone.waitFor("HighScoreCanvas", 2000);
        assertEquals(7, ((int[]) Phone.get(table, "scores"))[0]);
    }
}
