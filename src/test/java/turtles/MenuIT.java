/*
 * Starts the suite's jar in the headless phone and checks the intro, the menu list and the screens
 * the list opens. Each test begins at MenuCanvas. openMenu waits 6.5 s for the intro to finish
 * before key 5 brings up the Turtles list. Music counts as playing when the sixth entry of the
 * canvas's sounds array reports state 1.
 */
package turtles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 to 5 and 10: the intro, the menu and its screens, started from the suite's jar. */
public class MenuIT {
    /**
     * These are the expected RGB colours sampled at 2,2 during the intro, compared without alpha.
     */
    static final int RED = 0xf6070a, WHITE = 0xffffff, MENU_PICTURE = 0x145aa0;

    Displayable menuCanvas;

    @Before
    public void start() throws Exception {
        Phone.start(null);
        menuCanvas = Phone.waitFor("MenuCanvas", 5000);
    }

    boolean musicPlaying() throws Exception {
        Object music = ((Object[]) Phone.get(menuCanvas, "sounds"))[5];
        return (Integer) Phone.call(music, "getState") == 1;
    }

    void openMenu() throws Exception {
        Thread.sleep(6500);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor("Turtles", 2000);
    }

    @Test
    public void theIntroShowsLogoThenSplashThenTheMenuPictureWithMusic() throws Exception {
        // At 1.5 s the logo shows RED and no music plays. At 4.5 s the splash shows WHITE. At 7.5
        // s the menu picture shows with music playing.
        Thread.sleep(1500);
        assertEquals(RED, Phone.pixel(2, 2));
        assertFalse(musicPlaying());
        Thread.sleep(3000);
        assertEquals(WHITE, Phone.pixel(2, 2));
        Thread.sleep(3000);
        assertEquals(MENU_PICTURE, Phone.pixel(2, 2));
        assertTrue(musicPlaying());
    }

    @Test
    public void anyKeyOpensTheMenuListAndBackReturns() throws Exception {
        openMenu();
        // The list has six entries, and its Back command returns to the intro canvas.
        assertArrayEquals(new String[] {"New game", "High scores", "Settings", "Instructions", "About", "Exit"}, Phone.entries());
        Phone.command("Back");
        Phone.waitFor("MenuCanvas", 2000);
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
        openMenu();
        Phone.choose("Settings");
        ChoiceGroup choices = (ChoiceGroup) ((Form) Phone.waitFor("Settings", 2000)).get(0);
        assertEquals("Music", choices.getString(1));
        assertTrue(choices.isSelected(1));
        // Unticking Music stops it at once and stores 1 | 4 in the first byte of the Settings
        // record.
        choices.setSelectedIndex(1, false);
        Phone.command("OK");
        Phone.waitFor("Turtles", 2000);
        assertFalse("music stops with its choice", musicPlaying());
        RecordStore store = RecordStore.openRecordStore("Settings", false);
        assertEquals(1 | 4, store.getRecord(1)[0]);
        store.closeRecordStore();

        // Calling startApp again first shows another screen, then a new MenuCanvas. That canvas
        // reads the saved record, so music stays off with choices 0 and 2 ticked until Music is
        // ticked again.
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        assertTrue(Phone.current() != menuCanvas);
        menuCanvas = Phone.waitFor("MenuCanvas", 5000);
        openMenu();
        assertFalse(musicPlaying());
        Phone.choose("Settings");
        choices = (ChoiceGroup) ((Form) Phone.waitFor("Settings", 2000)).get(0);
        assertTrue(choices.isSelected(0));
        assertFalse(choices.isSelected(1));
        assertTrue(choices.isSelected(2));
        choices.setSelectedIndex(1, true);
        Phone.command("OK");
        assertTrue("music starts with its choice", musicPlaying());
    }

    @Test
    public void instructionsAndAboutShowTheirTextWithBack() throws Exception {
        openMenu();
        Phone.choose("Instructions");
        Form form = (Form) Phone.waitFor("Turtles instructions", 2000);
        assertTrue(((StringItem) form.get(0)).getText().startsWith("Help Mack the mouse"));
        Phone.command("Back");
        Phone.waitFor("Turtles", 2000);
        Phone.choose("About");
        form = (Form) Phone.waitFor("About Turtles", 2000);
        assertEquals("Turtles\n1.0.0\nTurtles is a product of Pondside Games.", ((StringItem) form.get(0)).getText());
        Phone.command("Back");
        Phone.waitFor("Turtles", 2000);
    }

    @Test
    public void highScoresListTenNewEntriesAndAnyKeyReturns() throws Exception {
        openMenu();
        Phone.choose("High scores");
        Displayable table = Phone.waitFor("HighScoreCanvas", 2000);
        String[] names = (String[]) Phone.get(table, "names");
        // The phone keeps RMS in memory, so a fresh start gives ten NEW entries, each with score
        // 0.
        assertEquals(10, names.length);
        for (int i = 0; i < 10; i++) {
            assertEquals("NEW", names[i]);
            assertEquals(0, ((int[]) Phone.get(table, "scores"))[i]);
        }
        // Any key on the table, here key 1, returns to the intro canvas.
        Phone.key(Canvas.KEY_NUM1);
        Phone.waitFor("MenuCanvas", 2000);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        openMenu();
        // After Exit, the bridge's current MIDlet is no longer the one that was running.
        Object midlet = Phone.midlet();
        Phone.choose("Exit");
        Thread.sleep(500);
        assertTrue(Phone.midlet() != midlet);
    }
}
