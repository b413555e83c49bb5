package com.lanlenia.games.turtles.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageLoader;
import unnamed.HighScoreCanvas;
import unnamed.MenuCanvas;

public class TurtlesMidlet extends MIDlet {
    public HighScoreCanvas highScoreCanvas;

    /**
     * Holds up to 40 lines of resource.txt. A 41st line throws, which ends loading but keeps the
     * lines already stored.
     */
    public static String[] strings = new String[40];

    /**
     * The high score canvas must be built before the menu canvas, because the menu constructor
     * copies midlet.highScoreCanvas. Any exception ends the rest of startup and is only printed.
     */
    public void startApp() {
        try {
            // initialize image utility class
            ImageLoader.init();
            // load strings from resource text file
            loadStrings();
            // create high score canvas
            highScoreCanvas = new HighScoreCanvas(this);
            // create menu canvas
            MenuCanvas menuCanvas = new MenuCanvas(this);
            // set display to this menu canvas
            Display.getDisplay(this).setCurrent(menuCanvas);
        } catch (Exception e) {
            System.out.println("maybe:"+e);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Load the strings from the resource txt file to the strings array
     */
    public static void loadStrings() {
        String line = "";
        try {
            // The leading slash looks the file up from the root of the jar.
            InputStream in = Class.forName("java.lang.String").getResourceAsStream("/resource.txt");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int data;
            while ((data=in.read())!=-1) {
                baos.write(data);
            }
            in.close();
            try {
				line = new String(baos.toByteArray(),"UTF-8");
			} catch (Exception e) {
				System.out.println("I:"+e.toString());
			}
            int index = 0, lastIndex = 0, i=0;

            // each line ends with a two-character line break, the last character before '\n' is cut off
            while ((index = line.indexOf('\n', lastIndex)) != -1) {
                // For "Play\r\nHelp\r\n" this stores "Play" and "Help". Text after the last '\n'
                // is never stored.
                strings[i] = line.substring(lastIndex, index-1);
                lastIndex = index + 1;
                i++;
            }
        } catch(Exception e){
            System.out.println("asdasd:"+e.toString());
        }
    }
}
