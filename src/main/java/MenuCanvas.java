import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Shows the logo until 2.5 s and the splash until 5 s. After that, any key opens the list menu. A
 * selected game is started by the background thread, not by the event handler.
 */
public class MenuCanvas extends FullCanvas implements CommandListener, Runnable {
	public TurtlesMidlet midlet;
	public HighScoreCanvas highScores;
	public boolean startRequested=false;
	public boolean running=true;
	public boolean repaintRequested=false;
	public boolean launchRequested=false;
	public boolean showingLogo=true;
	public boolean showingSplash=true;
	public boolean menuReady=false;
	public boolean paused=false; //This becomes true when GameScreen is launched.
	public boolean canvasReady=false;
	private Image logoImage;
	private Image splashImage;
	private Image menuImage;
	public static Image[] iconImages;
	private volatile Thread thread;
	private Command backCommand;
	private Command okCommand; //In order to save settings the user must press this.
	private List menuList;
	private long playStartTime;
	private long startTime;
	private int screenState; //0=main menu; 1=settings; 2=about or help.
	private int touchMinX=-101;
	private int touchMaxX=101;
	private int touchMinY=-101;
	private RecordStore settingsStore;
	private ChoiceGroup settingsChoices;
	/**
	 * Each setting holds either its own bit value (sound 1, music 2, vibration 4) or 0, so OR-ing
	 * them packs all three into one byte. All on gives 7; music off gives 5.
	 */
	public int soundOn;
	public int vibrationOn;
	public int musicOn;
	public static Sound[] sounds;
	
	public MenuCanvas(TurtlesMidlet midlet){
			this.midlet = midlet;
			this.highScores=midlet.highScores; //Set up the high scores canvas.
			//Load images:
			try {
				logoImage=Image.createImage("/brand_logo.png");
				menuImage=Image.createImage("/menu0.png");
				splashImage=Image.createImage("/splash0.png");
				iconImages=new Image[6];
				iconImages[0]=Image.createImage("/package.png"); //Used for the "New Game".
				iconImages[1]=Image.createImage("/icon.high.png");
				iconImages[2]=Image.createImage("/icon.settings.png");
				iconImages[3]=Image.createImage("/icon.help.png");
				iconImages[4]=Image.createImage("/icon.about.png");
				iconImages[5]=Image.createImage("/icon.quit.png");
				loadSounds();
			} catch (Exception e) {
				System.out.println("here: "+e);
			}
			canvasReady=true;
			startTime=System.currentTimeMillis();
			//Asynchronous Thread:
			thread=new Thread(this);
			thread.start();
			//Load settings:
			try {
				//Open the record store.
				settingsStore=RecordStore.openRecordStore("Settings",true);
				//Are there records in it?
				if (settingsStore.getNumRecords()<1){
					//If not create one:
						//Create default values for settings (sound, music and vibration on).
						byte[] records = new byte[1];
						// 7 sets all three setting bits, so sound, music and vibration are on.
						records[0]=7;
						//Write data to the record store.
						settingsStore.addRecord(records,0,records.length);
					soundOn=1;
					musicOn=2;
					vibrationOn=4;

				} else {
					//Otherwise read the first record:
					byte data=settingsStore.getRecord(1)[0];
					if ((data&1)==1){
						soundOn=1;
					} else {
						soundOn=0;					
					}
					if ((data&4)==4){
						vibrationOn=4;
					} else {
						vibrationOn=0;
					}
					if ((data&2)==2){
						musicOn=2;
					} else {
						musicOn=0;
					}
				}
				//Close the record store:
				settingsStore.closeRecordStore();
			} catch (Exception e) {
				// If the store cannot be read, all three settings are turned on in memory and
				// nothing is saved.
				soundOn=1;
				musicOn=2;
				vibrationOn=4;
				e.printStackTrace();
			}
			repaint();
			serviceRepaints();
		}

	/**
	 * launchRequested is left untouched, so a pending launch still runs on the thread after this
	 * canvas is hidden.
	 */
	public void hideNotify() {
		paused=false;
		startRequested=false;
		repaint();
		serviceRepaints();
	} 
	
	public void showNotify() { 
		try {
			if (menuImage==null){
				menuImage=Image.createImage("/menu0.png");
			}
		} catch (Exception e) {  
		}
		repaintRequested=true;
		paused=false;
		repaint();
		serviceRepaints();
		// Menu music starts only after the splash and while no game start is pending.
		if (musicOn==2 && !showingSplash && !paused && !startRequested){
			if (MenuCanvas.sounds[5].getState()!=Sound.SOUND_PLAYING){
				MenuCanvas.playSound(5,0); //Start the music for the menu.
			}
		}
		if (musicOn==0){
			MenuCanvas.stopSound(5);
		}
	}
		
	public void run(){
		while (running) {
			long tick=System.currentTimeMillis();

			if (repaintRequested){ //Don't even try to repaint if the screen is launching.
				repaint();
				serviceRepaints();
			}
			
			if (launchRequested){
				//Reset state before launching the game.
				repaintRequested=false;
				startRequested=false;
				touchMinX=-101;
				touchMaxX=101;
				touchMinY=-101;
				// The launch waits at least 100 ms after the selection. Because the loop ticks
				// about once per second, it normally happens on the next tick.
				if(System.currentTimeMillis()-playStartTime>100){
					int theme=1;
					//Check time of day:
					int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					// Hours 21 to 23 and 0 to 4 give theme 3, hours 5 to 18 give theme 1, and
					// hours 19 and 20 give theme 2.
					if (hour>20||hour<5){
						//It's night.
						theme=3;
					} else if (hour<=18){
						//It's morning/afternoon
						theme=1;
					} else if (hour>18){
						//It's evening.
						theme=2;
					}
					//Launch screen:
					new GameScreen(midlet, highScores, this,theme);
					MenuCanvas.stopSound(5); //Stop the menu music theme.
					launchRequested=false;
				}
			}
			
			// This stays true on every tick between 2.5 s and 5 s, so the splash is repainted once
			// per tick. The 5 s block clears showingSplash so both blocks stop.
			if (System.currentTimeMillis()-startTime>2500 && showingSplash){
				showingLogo=false;
				logoImage=null;
				repaint();
				serviceRepaints();
			}
			if (System.currentTimeMillis()-startTime>5000 && showingSplash){
				menuReady=true;
				splashImage=null;
				System.gc();
				if (musicOn==2){
					MenuCanvas.playSound(5,0); //Start the music for the menu.
				}
				repaint();
				serviceRepaints();
				showingSplash=false;
			}
			// Paces the loop to one pass per second. For example, 200 ms of work leaves an 800 ms
			// sleep. A pass of 1000 ms or more starts the next one at once.
			long elapsed=System.currentTimeMillis()-tick;
			if (elapsed>=1000) {
				continue;
			}
			try {
				Thread.sleep(1000-elapsed);
			} catch (Exception e) {
				System.out.println("hello:"+e);
			}
		}
	}
	
	public void paint(Graphics g) {
		// Nothing is drawn unless this canvas is the current screen.
		if (Display.getDisplay(midlet).getCurrent()==this){
			if (!menuReady){ //This screen is only used for the logo and splash images.
				if (showingLogo){
					g.setColor(0xFFFFFF);
					g.fillRect(0,0,getWidth(),getHeight());
					g.drawImage(logoImage, getWidth()/2, getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
				} else { //showingSplash
					g.setColor(0xFFFFFF);
					g.fillRect(0,0,getWidth(),getHeight());
					g.drawImage(splashImage, getWidth()/2, getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			if (canvasReady && !paused && menuReady){
				g.setColor(0);
				g.fillRect(0,0,getWidth(),getHeight());
				g.drawImage(menuImage, getWidth()/2, getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
			}
			// A start request becomes a launch only here. The first paint after the selection sets
			// paused and launchRequested, which the thread then acts on.
			if (startRequested||paused){
				//The game is being launched.
				menuImage=null;
				paused=true; //This stops this screen from being painted to.
				launchRequested=true; //The thread launches the game.
		    	//Draw strings:
				g.setColor(0,0,0); //Text color (kind of):
				Font textFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
				g.setFont(textFont);
				drawOutlinedText(g,TurtlesMidlet.strings[11],getWidth()/2,getHeight()/2-textFont.getHeight()/2,Graphics.HCENTER|Graphics.TOP,0x000000,0xFFFFFF);
			}
		}
	}
	
	/**
	 * Draws the text at the eight surrounding one-pixel offsets in the outline colour, then once
	 * in the text colour on top, for nine drawString calls in all.
	 */
	public void drawOutlinedText(Graphics g,String str,int x,int y,int anchor,int outlineRGB,int textRGB){
		g.setColor(outlineRGB);
		g.drawString(str,x-1,y-1,anchor);
		g.drawString(str,x-1,y+1,anchor);
		g.drawString(str,x-1,y-0,anchor);
		g.drawString(str,x-0,y-1,anchor);
		g.drawString(str,x-0,y+1,anchor);
		g.drawString(str,x+1,y-1,anchor);
		g.drawString(str,x+1,y+1,anchor);
		g.drawString(str,x+1,y+0,anchor);
		g.setColor(textRGB);
		g.drawString(str,x-0,y-0,anchor);		
	}
	
	private void showSettings(){
		try {
			//Build the sound menu's options:
			screenState=1;
			String[] labels = new String[3];
			labels[0]=TurtlesMidlet.strings[9];
			labels[1]=TurtlesMidlet.strings[8];
			labels[2]=TurtlesMidlet.strings[10];
			// Index 0 is sound, 1 is music and 2 is vibration. These indices must match the
			// isSelected checks in commandAction.
			settingsChoices= new ChoiceGroup("",Choice.MULTIPLE,labels,null);
			//Select the options that are on: 
			if (soundOn==1){
				settingsChoices.setSelectedIndex(0,true);
			}
			if(vibrationOn==4){
				settingsChoices.setSelectedIndex(2,true);
			}
			if (musicOn==2){
				settingsChoices.setSelectedIndex(1,true);
			}
			Form settingsForm = new Form(TurtlesMidlet.strings[3]);
			settingsForm.append(settingsChoices);
			okCommand =new Command(TurtlesMidlet.strings[27],Command.BACK,1);
			settingsForm.addCommand(okCommand);
			settingsForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(settingsForm);
		} catch (Exception e) {
			System.out.println("hello2"+e);
		}		
	}

	private void showAbout(){
		try {
			screenState=2;
			Form aboutForm = new Form(TurtlesMidlet.strings[5]);
			backCommand =new Command(TurtlesMidlet.strings[26],Command.BACK,1);
			aboutForm.append("Turtles\n"+midlet.getAppProperty("MIDlet-Version")+"\n"+"Turtles "+TurtlesMidlet.strings[18]);
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(aboutForm);
		} catch (Exception e) {
			System.out.println("hello3:"+e);
		}		
		
	}
	
	private void showHelp(){
		try {
			screenState=2;
			Form helpForm = new Form(TurtlesMidlet.strings[4]);
			backCommand =new Command(TurtlesMidlet.strings[26],Command.BACK,1);
			helpForm.append(TurtlesMidlet.strings[24]);
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(helpForm);
		} catch (Exception e) {
			System.out.println("hello4"+e);
		}
	}
	
	/**
	 * A key opens the menu only after the splash and while no game start is pending.
	 */
	public void keyPressed(int keyCode){
		if (menuReady && !paused && !startRequested){ //If the game hasn't been started.
			if (Display.getDisplay(midlet).getCurrent()==this){
				showMenu();
			}
		}
	}

	public void showMenu(){
		screenState=0;
		String[] names = new String[6];
		names[0]=TurtlesMidlet.strings[31];
		names[1]=TurtlesMidlet.strings[2];
		names[2]=TurtlesMidlet.strings[3];
		names[3]=TurtlesMidlet.strings[4];
		names[4]=TurtlesMidlet.strings[5];
		names[5]=TurtlesMidlet.strings[6];
		// Entries are recognised in commandAction by their label text, not their index, so these
		// labels must equal the strings compared there.
		menuList = new List("Turtles",Choice.IMPLICIT,names,iconImages);
		backCommand =new Command(TurtlesMidlet.strings[26],Command.BACK,1);
		menuList.addCommand(backCommand);
		menuList.setCommandListener(this);

		Display.getDisplay(midlet).setCurrent(menuList);	
	}

	public void commandAction(Command command, Displayable disp) {
		// All commands are ignored while a game start is pending.
		if (!paused && !startRequested){
			if (command==List.SELECT_COMMAND){
				String choice=menuList.getString(menuList.getSelectedIndex());
				if (choice.equals(TurtlesMidlet.strings[3])){
					//Open a menu for the settings screen:
					showSettings();
				} else if (choice.equals(TurtlesMidlet.strings[5])){
					//Open a menu for the about screen:
					showAbout();
				} else if (choice.equals(TurtlesMidlet.strings[4])){
					//Open the help screen:
					showHelp();
				} else if (choice.equals(TurtlesMidlet.strings[31])){
					//Launch the game:
					startRequested=true;
					repaintRequested=true;
					playStartTime=System.currentTimeMillis();
					//NOTE: The thread will pause the game for a fraction of a second.
					Display.getDisplay(midlet).setCurrent(this);
				} else if (choice.equals(TurtlesMidlet.strings[2])){
					//High scores
					//Launch the high scores manager screen:
					highScores.showScreen(this);
				} else if (choice.equals(TurtlesMidlet.strings[6])){
					midlet.destroyApp(true);
				}
			}
			// setRecord writes record 1, which the constructor creates when the store is empty. If
			// saving fails, the new values still apply in memory.
			if (command==okCommand){
				//User just saved their settings. Write it to memory:
				try {
					if (settingsChoices.isSelected(0)){
						soundOn=1;
					} else {
						soundOn=0;
					}
					if (settingsChoices.isSelected(1)){
						musicOn=2;
					} else {
						musicOn=0;
					}
					if (settingsChoices.isSelected(2)){
						vibrationOn=4;
					} else {
						vibrationOn=0;
					}
					//Open the record store.
					settingsStore=RecordStore.openRecordStore("Settings",true);
					//Pack the settings into one byte.
					byte[] records = new byte[1];
					records[0]=(byte) (soundOn|musicOn|vibrationOn);
					//Write data to the record store.
					settingsStore.setRecord(1,records,0,records.length);
					//Close the record store:
					settingsStore.closeRecordStore();
					if (musicOn==2 && !showingSplash && !paused && !startRequested){
						if (MenuCanvas.sounds[5].getState()!=Sound.SOUND_PLAYING){
							MenuCanvas.playSound(5,0); //Start the music for the menu.
						}
					}
					if (musicOn==0){
						MenuCanvas.stopSound(5);
					}
				} catch (Exception e) {
					System.out.println("hello5"+e);
				}
				//Display the main menu again.
				screenState=0;
				showMenu();
			}
			// About and help return to the list. Any other screen returns to this canvas.
			if (command==backCommand){
				if (screenState==2){
					showMenu();
				} else {
					Display.getDisplay(midlet).setCurrent(this);
				}
			}
		}
	}

	public void loadSounds() throws Exception {
		//Turn the light on for a sec, indicate that something is happening:
		DeviceControl.setLights(0,100);
		sounds=new Sound[6];
		sounds[0]=new Sound(hexToBytes("024A3A59B58DD1BDB99404001134720A27049C8289C000"), Sound.FORMAT_TONE);
		sounds[1]=new Sound(hexToBytes("024A3A59B58DD1BDB99404000520620000"), Sound.FORMAT_TONE);
		sounds[2]=new Sound(hexToBytes("024A3A59B58DD1BDB99404001D345604605E08370499820D4126E0833000"), Sound.FORMAT_TONE);
		sounds[3]=new Sound(hexToBytes("024A3A59B58DD1BDB99404001F344604A04E05205605A05E06206606A06E0720A23000"), Sound.FORMAT_TONE);
		sounds[4]=new Sound(hexToBytes("024A3A59B58DD1BDB99404003334A2302B03105918288C0AC0C416460A2302B03105918288C0AC0C41646000"), Sound.FORMAT_TONE);
		sounds[5]=new Sound(hexToBytes("024A3A5DD1D5D1C9B195CC04004F184206A05D86985D84D86187186186A06205D86985D84D85586A06606A06205E05605D86985D84D86187186186A06205D84D85584984D85D84D800"), Sound.FORMAT_TONE);
	}
	
	/**
	 * Sound 5, the menu music, is not restarted while it is already playing. Other sounds always
	 * restart. All errors are swallowed, including when the sounds were never loaded.
	 */
	public static void playSound(int sound,int loops) {
		try {
			if (sound==5 && sounds[sound].getState()!=Sound.SOUND_PLAYING){
				sounds[sound].play(loops);
			} else if (sound!=5){
				sounds[sound].play(loops);
			}
		} catch (Throwable e) {
		}
	}

	public static void stopSound(int sound) {
		try {
			sounds[sound].stop();
		} catch (Throwable e) {
		}
	}

	/**
	 * Expects an even-length string of digits 0 to 9 and upper-case A to F. For example, "4A"
	 * gives 4*16+10 = 74. An odd length throws on its last character.
	 */
	private byte[] hexToBytes(String str) {
		//Convert the string from hexadecimal to binary
	    byte[] buf = new byte[str.length()/2];
	    int j = 0;
	    for (int i = 0; i < str.length(); i = i+2, j++) {
	         char c = str.charAt(i+1);
	         int cNum = (c >= '0' && c<='9')?(c-'0'):(c-'A'+10);
	         int t = cNum;
	         c = str.charAt(i);
	         cNum = (c >= '0' && c<='9')?(c-'0'):(c-'A'+10);
	         buf[j] = (byte) (t + (0x10 * cNum));
	    }
	    return buf;
	}
	
}
