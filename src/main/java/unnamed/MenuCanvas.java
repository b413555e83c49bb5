/*
 * Runs the front end: a timed intro (logo, then splash), a menu List, settings, instructions and
 * about forms, menu music, and the hand-off to a new game. The constructor loads images and
 * sounds, starts a low-priority loop thread and reads the one-byte settings record. run ticks
 * about once a second. It advances the intro by elapsed time, and once paint has drawn the loading
 * screen it builds the game canvas. commandAction dispatches List picks by their label text, and
 * Back and Save by command identity and screenMode. Flags such as inGame, loading and levelPending
 * are shared between the loop thread and the UI callbacks.
 */
package unnamed;

import com.lanlenia.games.turtles.common.TurtlesMidlet;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements CommandListener, Runnable {

    public TurtlesMidlet midlet;

    public HighScoreCanvas highScores;

    /**
     * inGame is set by "New game", loading and levelPending are set by paint, and run clears
     * inGame and levelPending when it creates the game.
     */
    public boolean inGame = false;
    public boolean running = true;
    public boolean repaintRequested = false;
    public boolean levelPending = false;

    /**
     * showLogo turns false 3 s after the intro starts; at 6 s introDone becomes true and
     * introActive false.
     */
    public boolean showLogo = true;
    public boolean introActive = true;
    public boolean introDone = false;
    public boolean  loading = false;
    public boolean menuReady = false;

    private Image titleImage;
    private Image loadingImage;
    private Image splashImage;

    private Image[] menuImages;
    public static Image[] menuIcons;

    private volatile Thread thread;

    private Command backCommand;
    private Command saveCommand;

    private Image backBuffer;

    private List menu;

    /**
     * Set when "New game" is chosen; run waits until 3500 ms have passed since then before
     * creating the game.
     */
    private long gameStartTime;
    private long introStartTime;

    /**
     * 0 is the menu list, 1 the settings form, and 2 the about or instructions form; the Back
     * handler reads it.
     */
    private int screenMode;

    /**
     * Reset to these same values each time run starts a level.
     */
    private int lowLimit = -101;
    private int highLimit = 101;
    private int startLimit = -101;

    private RecordStore settingsStore;

    private ChoiceGroup settingsChoices;

    public int soundOn;
    public int vibrationOn;
    public int musicOn;

    /**
     * Filled by loadSounds; index 5 is the menu music that showNotify, run and the save handler
     * start and stop.
     */
    public static Sound[] sounds;

    public MenuCanvas(TurtlesMidlet midlet) {
        this.midlet = midlet;
        // Read from the midlet field, so the midlet must create its high score canvas before
        // building this menu.
        this.highScores=midlet.highScoreCanvas;
        // load images
        try {
            // A failed load skips every load after it, including loadSounds; the message is only
            // printed.
            titleImage = ImageLoader.load("jamba.png");
            menuImages = new Image[1];
            menuImages[0] = ImageLoader.load("menu0.png");
            splashImage = ImageLoader.load("splash0.png");
            loadingImage = ImageLoader.load("loading.png");

            menuIcons = new Image[6];
            menuIcons[0] = ImageLoader.load("package.png");
            menuIcons[1] = ImageLoader.load("icon.high.png");
            menuIcons[2] = ImageLoader.load("icon.settings.png");
            menuIcons[3] = ImageLoader.load("icon.help.png");
            menuIcons[4] = ImageLoader.load("icon.about.png");
            menuIcons[5] = ImageLoader.load("icon.quit.png");

            loadSounds();
        } catch (Exception e) {
            System.out.println("here: "+e );
        }

        // setup buffer
        backBuffer = Image.createImage(getWidth(), getHeight());
        // After this, paint's menu branch may draw once the intro is done.
        menuReady=true;
        //start intro
        introStartTime=System.currentTimeMillis();
        // create main thread
        thread = new Thread(this);
        // The thread starts before the settings are read, but run only reads musicOn once 6 s have
        // passed.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        try {
            settingsStore=RecordStore.openRecordStore("Settings",true);
            // Settings are one byte used as a bitmask: 1 is the game's sounds (soundOn), 2 is the
            // menu music (musicOn), 4 is vibration. The default 7 turns all three on. Each flag
            // holds its own bit value, so OR-ing them rebuilds the byte.
            if (settingsStore.getNumRecords()<1) {
                byte tmpData[] = new byte [1];
                tmpData[0]=7;
                settingsStore.addRecord(tmpData, 0, tmpData.length);
                soundOn=1;
                musicOn=2;
                vibrationOn=4;
            } else {
                // Takes the first byte of record 1 and sets each flag to its bit value or 0.
                byte tmpData = settingsStore.getRecord(1)[0];
                if ((tmpData&1)==1) soundOn=1;
                else soundOn=0;
                if ((tmpData&4)==4) vibrationOn=4;
                else vibrationOn=0;
                if ((tmpData&2)==2) musicOn=2;
                else musicOn=0;
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
            // Any failure while opening, reading or writing the store turns all three options on.
            soundOn=1;
            musicOn=2;
            vibrationOn=4;
            e.printStackTrace();
        }


        repaint();
        serviceRepaints();
    }

    /**
     * Clearing these when another screen replaces this canvas means that a later return draws the
     * menu instead of the loading screen.
     */
    public void hideNotify() {
        loading = false;
        inGame = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Asks the loop to keep repainting, and resumes the menu music if it is enabled and the intro,
     * loading and game are all over.
     */
    public void showNotify() {
        repaintRequested = true;
        loading = false;
        repaint();
        if (musicOn==2&&!introActive&&!loading&&!inGame) {
            if (sounds[5].getState() != Sound.SOUND_PLAYING)
                playSound(5,0); //play menu music
        }
        if (musicOn == 0 ){
            stopSound(5); //stop menu music
        }
    }

    public void run() {
        Calendar cal;

        // main loop
        while (running) {
            // Used to keep each pass to about one second.
            long startTime = System.currentTimeMillis();
            // if repaint requested
            if (repaintRequested) {
                repaint();
                serviceRepaints();
            }
            // On each pass before 3500 ms have elapsed since "New game", this only resets state.
            // After that it picks the difficulty from the hour of day and creates
            // TurtlesGameCanvas, then clears levelPending so only one game is created. Example:
            // hour 19 or 20 gives 2, hours 21–23 and 0–4 give 3, and hours 5–18 give 1.
            if (levelPending) {
                repaintRequested = false;
                inGame = false;
                lowLimit = -101;
                highLimit = 101;
                startLimit = -101;
                int difficulty = 1;
                if (System.currentTimeMillis() - gameStartTime > 3500) {
                    int hour;
                    cal = Calendar.getInstance();
                    hour = cal.get(Calendar.HOUR_OF_DAY);
                    if ((hour > 20) || (hour < 5)) {
                        difficulty= 3;
                    } else if (hour > 18)
                        difficulty = 2;
                    new TurtlesGameCanvas(midlet, highScores, this, difficulty);
                    levelPending = false;
                }
            }

            // Between 3 s and 6 s the splash replaces the logo; the 6 s check below ends the intro
            // once, because it clears introActive.
            if (System.currentTimeMillis() - introStartTime > 3000 && introActive) {
                showLogo = false;
                repaint();
                serviceRepaints();
            }
            if (System.currentTimeMillis() - introStartTime > 6000 && introActive) {
                introDone = true;
                if (musicOn==2)
                    playSound(5,0);   //play menu music
                repaint();
                serviceRepaints();
                introActive = false;
            }
            // wait till next cycle
            long endTime = System.currentTimeMillis();
            long difference = endTime - startTime;
            // Example: a pass that took 200 ms sleeps 800 ms; a pass of 1000 ms or more starts the
            // next pass at once.
            if (difference >= 1000) {
                continue;
            }
            try {
                Thread.sleep(1000 - difference);
            } catch (Exception exc) {
                System.out.println("hello:"+exc);
            }
        }
    }

    /**
     * Everything is drawn into backBuffer and then copied to the screen in one call, and only
     * while this canvas is the current screen.
     */
    public void paint(Graphics g) {
        // if we are in menu
        if (Display.getDisplay(midlet).getCurrent() == this) {
            
            // use back buffer
            Graphics backG = backBuffer.getGraphics();

            // Red background with the centered title during the first 3 s, then white with the
            // centered splash.
            if (!introDone) {
                if (showLogo) {
                    backG.setColor( 0xf6070a );
                    backG.fillRect(0, 0, getWidth(), getHeight());

                    // draw title
                    backG.drawImage(titleImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
                }
                else{
                    backG.setColor ( 0xffffff );
                    backG.fillRect ( 0, 0, getWidth(), getHeight() );

                    backG.drawImage ( splashImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER );
                }
            }
            // The menu background appears only after the intro and while no game is loading.
            if (menuReady&&!loading&&introDone){
                backG.setColor (0 );
                backG.fillRect ( 0, 0, getWidth(), getHeight() );

                
                backG.drawImage ( menuImages [0], getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER );
            }

            // Drawing the loading screen is what sets levelPending, so run only starts the game
            // after this frame has been painted.
            if (inGame || loading) {
                backG.drawImage(menuImages[0], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                backG.drawImage(loadingImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                loading = true;
                levelPending = true;
            }


            // present back buffer
            g.drawImage(backBuffer,0,0,Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Shows the settings menu
     */
    private void showSettings() {
        try{
            // Uses saveCommand instead of backCommand, so leaving this form always goes through
            // the save handler.
            screenMode = 1;
            String [] strs = new String[3];
            // Choice order is sound (soundOn), music (musicOn), vibration. The save handler reads
            // the same indices.
            strs[0]=TurtlesMidlet.strings [9];
            strs[1]=TurtlesMidlet.strings [8];
            strs[2]=TurtlesMidlet.strings [10];
            settingsChoices = new ChoiceGroup ( "", ChoiceGroup.MULTIPLE, strs, null );
            // Each checkbox starts checked when its flag holds its bit value.
            if (soundOn==1)
                settingsChoices.setSelectedIndex(0, true);
            if (vibrationOn == 4)
                settingsChoices.setSelectedIndex(2, true);
            if (musicOn == 2)
                settingsChoices.setSelectedIndex(1, true);
            Form settingsForm = new Form(TurtlesMidlet.strings [3]);
            settingsForm.append(settingsChoices);

            // Rebuilt on each call; commandAction compares by identity, so it matches the command
            // on the form now shown.
            saveCommand = new Command(TurtlesMidlet.strings [27], Command.BACK, 1);
            settingsForm.addCommand(saveCommand);
            settingsForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(settingsForm);
        } catch(Exception e) {
            System.out.println("hello2"+e);
        }
    }


    /**
     * shows the about text
     */
    private void showAbout() {
        try {
            screenMode = 2;
            Form f = new Form(TurtlesMidlet.strings [5] + " " +"Turtles" );
            backCommand = new Command ( TurtlesMidlet.strings [26] , Command.BACK, 1 );
            // The version comes from the MIDlet-Version application property.
            f.append( "Turtles" + "\n" + midlet.getAppProperty( "MIDlet-Version" ) + "\nTurtles " + TurtlesMidlet.strings [18]);
            f.addCommand( backCommand );
            f.setCommandListener( this );
            Display.getDisplay( midlet ).setCurrent( f );
        } catch ( Exception e ) {
           System.out.println("hello3:"+ e);
        }
    }


    /**
     * Shows the instructions
     */
    private void showInstructions() {
        try {
            screenMode = 2;
            Form f = new Form("Turtles "+TurtlesMidlet.strings [4]);
            backCommand = new Command ( TurtlesMidlet.strings [26] , Command.BACK, 1 );
            f.append(TurtlesMidlet.strings [24] );
            f.addCommand( backCommand );
            f.setCommandListener( this );
            Display.getDisplay( midlet ).setCurrent( f );
        } catch ( Exception ee ) {
            System.out.println("hello4"+ee );
        }
    }

    /**
     * While the intro or idle menu canvas is shown, any key opens the menu list; keys are ignored
     * during loading or a game.
     */
    public void keyPressed(int key){
        if ((!loading)&&(!inGame)){
            if (Display.getDisplay(midlet).getCurrent() == this){
                showMenu();
            }
        }
    }
    /**
     *Shows the menu
     */
    public void showMenu(){
        // The labels must match the strings that commandAction compares, and menuIcons gives one
        // icon per label in the same order.
        screenMode=0;
        String[] menuStrings = {"New game" , "High scores" ,  "Settings", "Instructions", "About", "Exit"};
        menu = new List("Turtles" , List.IMPLICIT, menuStrings, menuIcons);
        // backCommand is replaced every time a screen with Back is built, so the identity check in
        // commandAction matches the screen on display.
        backCommand = new Command("Back" , Command.BACK, 1 );
        menu.addCommand(backCommand);
        menu.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menu);
    }

    /**
     * Executes the chosen command
     * @param c
     * @param d
     */
    public void commandAction(Command c, Displayable d) {
        // While loading or in a game, every command is ignored.
        if ((!loading)&&(!inGame)){
            if (c == List.SELECT_COMMAND) //user has selected a menu entry
            {
                // The chosen entry is identified by its label text, not by its index.
                String s = menu.getString(menu.getSelectedIndex());
                if (s.equals("Settings")) { //shows the settings
                    showSettings();
                } else if (s.equals("About")) { // shows the about text
                    showAbout();
                } else if (s.equals("Instructions")) { // shows instructions
                    showInstructions();
                } else if (s.equals("New game")) {
                    // start loading the game
                    inGame=true;
                    repaintRequested = true;
                    gameStartTime=System.currentTimeMillis();
                    Display.getDisplay(midlet).setCurrent(this);
                } else if (s.equals("High scores")) { // show high scores
                    highScores.showScores(this);
                } else if (s.equals("Exit")) { // exit game 
                   midlet.destroyApp(true);//exits the game
                }
            }
            // Rebuilds each flag from the checkbox indices that showSettings used, writes the
            // byte, and then applies the music setting at once.
            if (c == saveCommand) { // saves settings 
                try {
                    if(settingsChoices.isSelected(0))
                        soundOn=1;
                    else
                        soundOn=0;
                    if(settingsChoices.isSelected(1))
                        musicOn=2;
                    else
                        musicOn=0;
                    if(settingsChoices.isSelected(2))
                        vibrationOn=4;
                    else
                        vibrationOn=0;
                    settingsStore = RecordStore.openRecordStore("Settings",true);
                    byte tmpData[] = new byte [1];
                    // Example: sound on, music off, vibration on gives 1 | 0 | 4 = 5.
                    tmpData[0] = (byte)(soundOn|musicOn|vibrationOn);
                    // Overwrites record 1, which the constructor created on first start.
                    settingsStore.setRecord(1,tmpData,0,tmpData.length);
                    settingsStore.closeRecordStore();
                    if (musicOn==2&&!introActive&&!loading&&!inGame) {
                        if (sounds[5].getState() != Sound.SOUND_PLAYING)
                            playSound(5,0); //play menu music
                    }
                    if (musicOn == 0 ){
                        stopSound(5); //stop menu music
                    }
                } catch (Exception e) {
                    System.out.println("hello5"+e);
                }
                screenMode = 0;
                showMenu();
            }
            // From about or instructions (mode 2) it returns to the list; from the list itself
            // (mode 0) it returns to this canvas.
            if (c == backCommand) { // back command from other menus
                if (screenMode==2)
                    showMenu();
                else
                    Display.getDisplay(midlet).setCurrent(this);
               
                 
            }
        }
    }

    /**
     * Builds all six tone sounds from hex strings; an exception here reaches the constructor's
     * catch.
     */
    public void loadSounds() throws Exception{
        sounds = new Sound[6];
        sounds[0]=new Sound(decodeHex("024A3A59B58DD1BDB99404001134720A27049C8289C000"),Sound.FORMAT_TONE);
        sounds[1]=new Sound(decodeHex("024A3A59B58DD1BDB99404000520620000"),Sound.FORMAT_TONE);
        sounds[2]=new Sound(decodeHex("024A3A59B58DD1BDB99404001D345604605E08370499820D4126E0833000"),Sound.FORMAT_TONE);
        sounds[3]=new Sound(decodeHex("024A3A59B58DD1BDB99404001F344604A04E05205605A05E06206606A06E0720A23000"),Sound.FORMAT_TONE);
        sounds[4]=new Sound(decodeHex("024A3A59B58DD1BDB99404003334A2302B03105918288C0AC0C416460A2302B03105918288C0AC0C41646000"),Sound.FORMAT_TONE);
        sounds[5]=new Sound(decodeHex("024A3A5DD1D5D1C9B195CC04004F184206A05D86985D84D86187186186A06205D86985D84D85586A06606A06205E05605D86985D84D86187186186A06205D84D85584984D85D84D800"),Sound.FORMAT_TONE);
    }


    /**
     * Any error from playing is ignored, so a missing or failing sound never interrupts the
     * caller.
     */
    public static void playSound(int soundIndex, int numberOfReplays){
        try {

            // The menu music is not restarted while it is already playing; the other sounds
            // restart on every call.
            if (soundIndex==5){
                if(sounds[soundIndex].getState() != Sound.SOUND_PLAYING)
                    sounds[soundIndex].play(numberOfReplays);
            } else sounds[soundIndex].play(numberOfReplays);
        }
        catch (Throwable e) {}
    }

    public static void stopSound(int soundIndex){
        try {
            sounds[soundIndex].stop();
        }
        catch (Throwable e) {}
    }

    /**
     * Turns each pair of characters into one byte, with the first character as the high nibble.
     * Digits use c - 48, and any other character uses 10 + (c - 'A'), which fits uppercase A–F.
     * Example: "2C" gives 2 * 16 + 12 = 44.
     */
    private byte[] decodeHex (String msg) {
        byte[] byteMsg = new byte[(msg.length()/2)];
        for(int b=0;b<msg.length();b+=2){
            int c1=0;
              char c =  msg.charAt(b+1) ;
              if ( (c>='0') && (c<='9') ) {
                c1 =  c - 48;
              } else {
                c1 =  10 + (c-65);
              }
              if ((c=msg.charAt(b)) >= '0' && c <= '9') {
                c1 = c1 + (c - 48) * (16);
              } else {
                c1 = c1 + (10 + (c - 65) ) * 16;
              }
              byteMsg[b/2]=(byte)c1;
        }
        return byteMsg;
    }
}
