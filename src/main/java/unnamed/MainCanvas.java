/*
 * Runs the title sequence and main menu. A low-priority thread loops about every 10 ms: after one
 * second it swaps the logo for the splash image, and after two it shows the menu image and starts
 * the music. A soft key opens an LCDUI list whose entries lead to settings, help, about, high
 * scores, quit or a game start. Starting a game begins a wipe that paint advances; when the wipe
 * finishes, paint sets loading, and 3.5 s after the choice the thread constructs a TurtleCanvas.
 * Settings persist as a one-byte bit mask in the "Settings" record store.
 */
package unnamed;

import com.lanlenia.games.turtles.full.common.TurtlesMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements CommandListener, Runnable
{
	public TurtlesMidlet midlet;
	public HighScoreCanvas highScoreCanvas;
	
    /**
     * Off-screen image that paint draws every layer into, then copies to the screen in a single
     * drawImage; it is sized to the canvas once, at construction.
     */
    private Image buffer;
	
	public boolean splashShown;
	
    private Image splashImage;
	private Image[] menuImages;
	private Image logoImage;
	
	/**
	 * True from choosing Start Game until the thread handles gameStartPending; while it is set,
	 * key and command handling do nothing.
	 */
	public boolean transitioning = false;
	public boolean running = true;
	public boolean animating = false;
	/**
	 * Set by paint when the wipe completes; the thread polls it to build the game.
	 */
	public boolean gameStartPending = false;
	/**
	 * Cleared once, at the two-second mark, so the intro music starts only once; showNotify checks
	 * it so music does not start before then.
	 */
	public boolean introPending = true;
	public boolean menuVisible = false;
	
	private volatile Thread thread;
	
	public boolean loading = false;
	public boolean backgroundReady = false;
	
	/**
	 * Static so that the static playSound and stopSound can reach it; index 5 is the one started
	 * and stopped as music.
	 */
	public static Sound[] sounds;

	private List menuList;

    /**
     * Time Start Game was chosen; paint draws the wipe only within 2800 ms of it, and the thread
     * waits 3500 ms before building the game.
     */
    private long transitionStart;
    
    /**
     * Three horizontal bands: the top and bottom start off the left edge and move right, the
     * middle starts off the right and moves left, 6 pixels per paint.
     */
    private int wipeTopX = -101;
    private int wipeMiddleX = 101;
    private int wipeBottomX = -101;
    
	private long startTime;
	
	/**
	 * 0 for the menu list, 1 for settings, 2 for help or about; the Back command branches on it.
	 */
	private int screenState;
	
	private ChoiceGroup settingsChoices;
	
	private RecordStore settingsStore;
	
	private Command backCommand;
	private Command okCommand;

	/**
	 * Each flag holds either its own bit value (sound 1, music 2, vibrate 4) or 0, so OR-ing the
	 * three gives the stored byte directly.
	 */
	public int soundOn;
	public int vibrateOn;
	public int musicOn;
	
	public MainCanvas(TurtlesMidlet midlet){
		super();
		
		this.midlet = midlet;
		
		// Relies on startApp having created the high score screen before this constructor runs.
		this.highScoreCanvas = midlet.highScores;
		
		// A failed image or sound load is only printed, and construction continues with whatever
		// was loaded.
		try {
			
			 menuImages = new Image[1];
			 menuImages[0] = Image.createImage("/menu0.png");
			 splashImage = Image.createImage("/splash0.png");
			 logoImage = Image.createImage("/jamba.png");
			 
			 loadSounds();
							
		} catch (Exception e){
			System.out.println(e);
		}
		
	    buffer = Image.createImage(getWidth(), getHeight());
		
		startTime = System.currentTimeMillis();
		
		backgroundReady = true;
		
	    thread = new Thread(this);
	    thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

		try {
			
			// If opening or reading the store fails, the exception is ignored and all three flags
			// keep their default 0, meaning everything is off.
			settingsStore = RecordStore.openRecordStore("Settings", true);
			
			// An empty store gets a default byte of 7, with all three options on, as its first
			// record (ID 1), and the flags are set to match.
			if(settingsStore.getNumRecords() < 1){
				
				// bit flags: 1 = sound, 2 = music, 4 = vibrate
				byte[] defaultSettings = {7};
				
				settingsStore.addRecord(defaultSettings, 0, defaultSettings.length);
				
				soundOn = 1;
				musicOn = 2;
				vibrateOn = 4;
				
			} else {
				
				byte[] settings = settingsStore.getRecord(1);
				
				// Example: a stored byte of 5 gives sound 1, vibrate 4 and music 0.
				if((settings[0] & 1)==1) soundOn = 1; else soundOn = 0;
				if((settings[0] & 4)==4) vibrateOn = 4; else vibrateOn = 0;
				if((settings[0] & 2)==2) musicOn = 2; else musicOn = 0;
			}
			
			settingsStore.closeRecordStore();
			
		} catch (Exception e){
			
		}

		// Draws the first frame, the logo on white, straight away.
		repaint();
		serviceRepaints();
		
	}

	/**
	 * Each pass acts on whichever timed events are due, then sleeps for the rest of a 10 ms frame.
	 */
	public void run() {
        
		while (running) { 
          
			
			long currentTime = System.currentTimeMillis();
 
		    // During the wipe, repaint every pass; paint is what moves the bands forward.
		    if(animating){
		    	
		    	repaint();
		    	serviceRepaints();

		    }
		    
		    // Stops the animation and music and resets the bands to their starting offsets so a
		    // later start wipes from off-screen again; this repeats every pass until 3500 ms have
		    // passed.
		    if(gameStartPending){
		    	
		    	animating = false;
		    	
		    	stopSound(5);
		    	 
		    	transitioning = false;
		     	
		    	
		         wipeTopX = -101;
		         wipeMiddleX = 101;
		         wipeBottomX = -101;
		        
			    		
					if(System.currentTimeMillis() - transitionStart > 3500){
						
						new TurtleCanvas(midlet, highScoreCanvas, this);
			    	
						// Cleared straight after construction so the game is built only once.
						gameStartPending = false;
						
					}
		    	
		      }
	
		    // The splashShown guard makes the logo-to-splash switch happen once.
		    if((System.currentTimeMillis() - startTime > 1000) && !splashShown){
		    	
			     splashShown = true;
				 
			     System.out.println("test");
			     
			     repaint();
			     serviceRepaints();
	
		    }
			
			
		    // Shows the menu image and starts music only if the music bit is on.
		    if(System.currentTimeMillis() - startTime > 2000 && introPending){
		    	
		    	menuVisible = true;
			    	 
			     repaint();
			     serviceRepaints();
	
			     introPending = false;
			     
			     if(musicOn == 2)
			    	 playSound(5,0);
		    	
		    }
		    
			// Sleeps only when the pass took under 10 ms; for example, a 3 ms pass sleeps for 7
			// ms.
			long elapsed = System.currentTimeMillis() - currentTime;
		
			if(elapsed < 10){
					
				try{
					
					Thread.sleep(10 - elapsed);
										
				} catch (Exception e){
		
					System.out.println(e);
								
				}
			}
		}	
    }
	
	/**
	 * Restarts the music when the canvas is shown again, unless the intro is still pending or a
	 * game start is under way.
	 */
	public void showNotify(){
		
		 if(musicOn == 2 && !introPending && !loading && !transitioning)
	    	 playSound(5,0);
		
	}
		
	/**
	 * Layers are drawn in order: logo or splash, menu image, wipe, then the loading overlay, so a
	 * later layer covers an earlier one.
	 */
	public void paint(Graphics g){
		
		Graphics iG = buffer.getGraphics();

		if(!menuVisible){
			iG.setColor(0xffffff);
			iG.fillRect(0, 0, getWidth(), getHeight());
			
			if(splashShown)
				iG.drawImage(splashImage, getWidth()/2, 5, Graphics.HCENTER | Graphics.TOP);
			else
				iG.drawImage(logoImage, getWidth()/2, 25, Graphics.HCENTER	| Graphics.TOP);

			
		}
		
		if(backgroundReady && !loading && menuVisible){
			
			iG.drawImage(menuImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
			
		}
         
		// Drawing also moves the bands, so the wipe speed follows the repaint rate the thread
		// drives.
		if(transitioning && (System.currentTimeMillis() - transitionStart) < 2800){
			
			iG.setColor(255, 255, 255);
			
			iG.fillRect(wipeTopX, 0, 115, 22);
			iG.fillRect(wipeMiddleX, 21, 115, 22);			
			iG.fillRect(wipeBottomX, 42, 115, 23);
			
			if(wipeTopX < -6) wipeTopX += 6;
			if(wipeMiddleX > -6) wipeMiddleX -= 6;
			if(wipeBottomX < -6) wipeBottomX += 6;		
			// The top band goes from -101 to -5 in 16 paints (-101 + 16×6); reaching it marks the
			// wipe done.
			if(wipeTopX >= -6){
				loading = true;
				gameStartPending = true;
			}
		}

		// Covers the whole buffer, hiding the menu and the wipe.
		if(loading){
			
			iG.setColor(255, 255, 255);
		    iG.fillRect(0, 0, getWidth(), getHeight());
			iG.setColor(0,0,0);
			iG.drawString("Loading...",getWidth()/2,31, Graphics.TOP | Graphics.HCENTER);
		}
		
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Builds a new list and a new Back command on each call; state 0 makes Back return to this
	 * canvas.
	 */
	public void showMenu(){
		    	
		screenState = 0;
		
		String[] opt = {"Start Game", "High Scores", "Settings", "Help", "About", "Quit"};
		
		menuList = new List("Turtles", List.IMPLICIT, opt, null);
		
		backCommand = new Command("Back", Command.BACK, 1);
		
		menuList.addCommand(backCommand);
		
		menuList.setCommandListener(this);
    	
		Display.getDisplay(midlet).setCurrent(menuList);
		
    }

	/**
	 * Only the soft and select keys (-5, -6, -7), mapped to 10, do anything here; the digit values
	 * are computed but not acted on.
	 */
	public void keyPressed(int keyCode){
		int key = 0;
		// soft keys and select map to 10, digits to their value
	    switch(keyCode){
	    	case -7: key = 10; break;
	    	case -6: key = 10; break;
	    	case -5: key = 10; break;
	    	case Canvas.KEY_NUM1: key = 1; break;
	    	case Canvas.KEY_NUM2: key = 2; break;
	    	case Canvas.KEY_NUM3: key = 3; break;
	    	case Canvas.KEY_NUM4: key = 4; break;
	    	case Canvas.KEY_NUM5: key = 5; break;
	    	case Canvas.KEY_NUM6: key = 6; break;
	    	case Canvas.KEY_NUM7: key = 7; break;
	    	case Canvas.KEY_NUM8: key = 8; break;
	    	case Canvas.KEY_NUM9: key = 9; break;
	    	default: break;
	    }
	    
	    if(!loading && !transitioning && key == 10)
			showMenu();
	    
	}
    
    /**
     * Check indexes 0, 1 and 2 are Sound, Music and Vibrate, the same indexes the OK handler
     * reads.
     */
    private void showSettings(){

 		try {
  			 		
 			screenState = 1;

 			String[] settings = {"Sound", "Music", "Vibrate"};
 			
 			settingsChoices = new ChoiceGroup("", Choice.MULTIPLE, settings, null);
 			
 			if(soundOn == 1) settingsChoices.setSelectedIndex(0, true);
 			if(vibrateOn == 4) settingsChoices.setSelectedIndex(2, true);
 			if(musicOn == 2) settingsChoices.setSelectedIndex(1, true);
  			
 			Form settingsForm = new Form("Settings", new Item[]{settingsChoices});
 			
 			// A separate command object lets commandAction tell the settings OK apart from Back.
 			okCommand = new Command("OK", Command.BACK, 1);
 			
 			settingsForm.addCommand(okCommand);
 			settingsForm.setCommandListener(this);
 						
 			Display.getDisplay(midlet).setCurrent(settingsForm);
 			  					
 		} catch (Exception e){
 			System.out.println(e);
 		}
    }
	
	private void showAbout(){
		
	    	
	    	try {
	      			 		
	  			screenState = 2;

	  			Form aboutForm = new Form("About Turtles");

	  			backCommand = new Command("Back", Command.BACK, 1);
	  			
	  			aboutForm.append("Turtles\n1.0.0\nTurtles is a product of Pondside Games. For more information, questions or feedback please email support@pondside-games.example.\nCopyright Pondside Games 2002. All Rights Reserved.\nWarning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program, or any portion of it, may result in severe civil and criminal penalties, and will be prosecuted to the maximum extent possible under the law.");
	  			
	  			aboutForm.addCommand(backCommand);
	  			
	  			aboutForm.setCommandListener(this);
	  			
	  			Display.getDisplay(midlet).setCurrent(aboutForm);
	  			  					
	  		} catch (Exception e){
	  			System.out.println(e);
	  		}
	    
	}
	
	private void showHelp(){
		
	    	
	    	try {
	      			 		
	  			// Help and about share state 2, so Back from either returns to the menu list.
	  			screenState = 2;

	  			Form helpForm = new Form("Turtles Help");

	  			backCommand = new Command("Back", Command.BACK, 1);
	  			
	  			helpForm.append("Help Mack the mouse carry packages across the river by jumping over diving turtles. Use 4 and 6 to jump left and right. Good luck!");
	  			
	  			helpForm.addCommand(backCommand);
	  			
	  			helpForm.setCommandListener(this);
	  			
	  			Display.getDisplay(midlet).setCurrent(helpForm);
	  			  					
	  		} catch (Exception e){
	  			System.out.println(e);
	  		}
	    
	}
	
	/**
	 * All commands are ignored while loading or transitioning. Menu entries are matched by their
	 * label text, so the strings here must match those in showMenu.
	 */
	public void commandAction(Command c, Displayable s){

		if(!loading && !transitioning){
			
			if(c == List.SELECT_COMMAND){

				String option = menuList.getString(menuList.getSelectedIndex());
				
			  	  if(option.equals("Settings")){
			  		 showSettings();
			  	  } else if(option.equals("About")){
			  		 showAbout();
			  	  } else if(option.equals("Help")){
			  		 showHelp();
			  	  } else if(option.equals("Start Game")){
			  		
				    	
				   	 // The thread and paint then run the wipe on this canvas once it is current.
				   	 transitioning = true; 
				   	 animating = true;
				   	
						
					   	 transitionStart = System.currentTimeMillis();
					   	 
					   	 Display.getDisplay(midlet).setCurrent(this);
					   	 	    	 
			  	  } else if(option.equals("High Scores")){
	
			  		  highScoreCanvas.showScores(this);
			  		  
			  	  } else if(option.equals("Quit")){

			  		midlet.destroyApp(true);
	
			  	  }
			  	  
		   }
	
		   // Example: with Sound and Vibrate checked, the stored byte is 1 | 0 | 4 = 5; the music
		   // change takes effect at once.
		   if(c == okCommand){
			   
			   try {
	  		
				   if(settingsChoices.isSelected(0)) soundOn = 1; else soundOn = 0;
		  		   if(settingsChoices.isSelected(1)) musicOn = 2; else musicOn = 0;
				   if(settingsChoices.isSelected(2)) vibrateOn = 4; else vibrateOn = 0;
				   
	 			   settingsStore = RecordStore.openRecordStore("Settings", true);
				   
			   	   byte[] temp = {(byte)(soundOn | musicOn | vibrateOn)};
			   	   
			   	   // Overwrites record 1, which the constructor creates when the store is empty.
			   	   settingsStore.setRecord(1, temp, 0, temp.length);
			   	   
				   settingsStore.closeRecordStore();
				   
				   if(musicOn == 0)
					   stopSound(5);
				   else
					   playSound(5,0);
				   
	  					
	 			} catch (Exception e){
	 			
	 			}
			  		   
	     	   screenState = 0;
			   
	     	   menuList.setCommandListener(this);
			   
			   Display.getDisplay(midlet).setCurrent(this);	

		   }
		   
		   // From the list (state 0) Back returns to this canvas; from help or about (state 2) it
		   // reopens the list.
		   if(c == backCommand){
			   
			   if(screenState == 0){
				   Display.getDisplay(midlet).setCurrent(this);
			   } else if(screenState == 2){
				   showMenu();
			   }
		   }
	    	    
		}
	}
	
	/**
	 * Builds six tone-format sounds from hex strings, all at gain 50 except the music at 25; an
	 * error reaches the constructor's catch.
	 */
	public void loadSounds() throws Exception {
		      
	   sounds = new Sound[6];

	   sounds[0] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000D2246083904918000"),
	        Sound.FORMAT_TONE);
	   sounds[0].setGain(50);
	   sounds[1] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000722831000"),
	        Sound.FORMAT_TONE);
	   sounds[1].setGain(50);
	   sounds[2] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400112246083303903103702F0000"),
	        Sound.FORMAT_TONE);
	   sounds[2].setGain(50);
	   sounds[3] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000F1C4604205A06A0A22D00"),
	        Sound.FORMAT_TONE);
	   sounds[3].setGain(50);
	   sounds[4] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400171C5E04206E05E04A04205E06E0A24D00"),
	        Sound.FORMAT_TONE);
	   sounds[4].setGain(50);
	   sounds[5] = new Sound(hexToBytes("024A3A5DD1D5D1C9B195CC04004F184206A05D86985D84D86187186186A06205D86985D84D85586A06606A06205E05605D86985D84D86187186186A06205D84D85584984D85D84D800"),
	        Sound.FORMAT_TONE);
	   sounds[5].setGain(25);
	      
	}
	      
	/**
	 * The sound at index i must already be loaded; j is passed unchanged to Sound.play.
	 */
	public static void playSound(int i, int j) {
	   sounds[i].play(j);
	      
	}
	      
	public static void stopSound(int i) {
	   sounds[i].stop();
	}
	
	// decodes an upper-case hex string into bytes
	private byte[] hexToBytes(String hexStr){
		
   		// Reads two characters per byte, high nibble first, so the string needs an even length;
   		// for example "4A" gives 4×16 + 10 = 74.
   		byte[] buffer = new byte[hexStr.length() / 2];
		
   		for (int n = 0; n < hexStr.length(); n+=2){
			
   			int value = hexToByte(hexStr.charAt(n+1));
			
   			value += 16 * hexToByte(hexStr.charAt(n));
						
   			buffer[n/2] = (byte)value;
		}

   		return buffer;
	}
	
	/**
	 * Digits map to 0–9; any other character is measured from 'A', so 'A' gives 10 and 'F' gives
	 * 15.
	 */
	private int hexToByte(char hexChar){
		
   		int value = 0;
		
   		if ((hexChar >= '0') && (hexChar <= '9')){
   			value = hexChar - '0';
   		} else {
   			value = (hexChar - 'A') + 10;
   		}

   		return value;
	}

}
