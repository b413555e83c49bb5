/*
 * Checks that launching the suite's jar in the headless phone shows unnamed.MenuCanvas within five
 * seconds.
 */
package turtles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {

    @Test
    public void theProgramStartsAndShowsItsMenuCanvas() throws Exception {
        Phone.start(null);
        assertEquals("unnamed.MenuCanvas", Phone.waitFor("MenuCanvas", 5000).getClass().getName());
    }
}
