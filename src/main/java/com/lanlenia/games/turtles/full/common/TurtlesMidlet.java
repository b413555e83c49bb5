/*
 * Application entry point: on start it builds the high score screen first, because the main canvas
 * constructor reads it from this MIDlet, then shows that canvas; on destroy it clears the display
 * and tells the platform it has ended.
 */
package com.lanlenia.games.turtles.full.common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HighScoreCanvas;
import unnamed.MainCanvas;

public class TurtlesMidlet extends MIDlet {

	public HighScoreCanvas highScores;

	public void startApp() {
		try {
			highScores = new HighScoreCanvas(this);
			MainCanvas m = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(m);
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);     
		this.notifyDestroyed();
	}
}
