import com.lanlenia.games.turtles.common.TurtlesMidlet;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Holds three name and score slots in rank order and keeps them in a store as one record: for each
 * slot an int score and then a UTF name, top slot first.
 */
public class HighScoreCanvas extends FullCanvas implements CommandListener {

	public final String recordStoreName="Turtles HighScore";
	public final int maxEntries=3; //Create 3 slots.
	public Image scoresImage; //To contain the high scores.
    public String[] names;
    public int[] scores;
	public TurtlesMidlet midlet;
	public Displayable returnScreen=null; //To return to the right screen when the user is finished.
	public int editIndex; //This is used to know which record the name needs to be stored in.
	public TextField nameField; //This is only used when the user enters a new high score. 
	private Command saveCommand=new Command(TurtlesMidlet.strings[27],Command.BACK,1);
	
	public HighScoreCanvas(TurtlesMidlet midlet){
		this.midlet=midlet;
		names= new String[maxEntries];
	    scores= new int[maxEntries];
	    RecordStore scoreStore=null;
		try{
			scoreStore=RecordStore.openRecordStore(recordStoreName,true);
				//Unless the record store holds exactly one record, recreate it with default save data.
				if(scoreStore.getNumRecords()!=1){
					// The store is closed before it is deleted because a record store cannot be
					// deleted while it is open.
					scoreStore.closeRecordStore();
					RecordStore.deleteRecordStore(recordStoreName);
					scoreStore=RecordStore.openRecordStore(recordStoreName,true);
					//Fill in high scores with default values.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					String defaultName=TurtlesMidlet.strings[28];
					// This write order must match the read loop below, or existing saves will be
					// misread.
					for(int loop=0;loop<maxEntries;loop++){
						scores[loop]=0;
						names[loop]=defaultName;
						//Write data to the byteArray stream:
						dos.writeInt(scores[loop]);
						dos.writeUTF(names[loop]);
					}
					byte[] records = baos.toByteArray();
					scoreStore.addRecord(records,0,records.length);
					scoreStore.closeRecordStore();
				} else {
					//Read the saved scores and names into the arrays.
					ByteArrayInputStream bais= new ByteArrayInputStream(scoreStore.getRecord(1));
					DataInputStream dis = new DataInputStream(bais);
					for(int loop=0;loop<maxEntries;loop++){
						scores[loop]=dis.readInt();
						names[loop]=dis.readUTF();
					}
					scoreStore.closeRecordStore();
				}
			repaint();
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command==saveCommand){
			try {
				// An empty name is stored as a single space.
				if(nameField.getString().length()>0){
					names[editIndex]=nameField.getString();
				} else {
					names[editIndex]=" ";
				}
				// The store is recreated rather than updated so it always holds exactly one
				// record, which the constructor checks on load. If any step here throws, only the
				// in-memory arrays hold the new name.
				RecordStore.deleteRecordStore(recordStoreName);
				RecordStore scoreStore=RecordStore.openRecordStore(recordStoreName,true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for(byte i=0;i<maxEntries;i++){
					dos.writeInt(scores[i]);
					dos.writeUTF(names[i]);
				}
				byte[] records = baos.toByteArray();
				scoreStore.addRecord(records,0,records.length);
				scoreStore.closeRecordStore();
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			}
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	public void paint(Graphics g) {
		int margin=2;
		int gap=3;
		//Clear the screen:
		g.setColor(0,0,0);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(255,255,255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
		g.drawImage(scoresImage,0,0,Graphics.TOP|Graphics.LEFT);
		// The first row starts at y=22 and each row steps the font height plus 6. With a 12 pixel
		// font, the rows are at 22, 40 and 58.
		int yPos=15+(margin+1);
		yPos+=4;
		Font infoFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(infoFont);
		for (byte loop=0;loop<maxEntries;loop++){
			g.drawString((loop+1)+"."+names[loop],margin+1,yPos,Graphics.TOP|Graphics.LEFT);
			g.drawString(""+scores[loop],getWidth()-margin-1,yPos,Graphics.TOP|Graphics.RIGHT);
			yPos+=infoFont.getHeight()+6;
		}
	}

	/**
	 * Places the score in the first slot whose score it strictly beats, so ties never displace an
	 * entry. For example, with {50,30,10} and score 30, slot 2 is used and the result is
	 * {50,30,30}. Returns true only when the name form is shown. The name is saved only when the
	 * save command runs.
	 */
	public boolean addScore(int score, Displayable returnScreen){
		this.returnScreen=returnScreen;
		byte loop2;
		//Check to see what record "score" needs to be bumped into.
		for(byte loop=0;loop<maxEntries;loop++){
			if (score>scores[loop]){
				//Bump the old scores down.
				for(loop2=maxEntries-1;loop2>loop;loop2--){
					scores[loop2]=scores[loop2-1];
					names[loop2]=names[loop2-1];
				}
				//Put the high score into that slot.
				editIndex=loop;
				scores[loop]=score;
				//Now edit the name for that position:
				Form nameForm = new Form(TurtlesMidlet.strings[17]);
				nameField=new TextField(TurtlesMidlet.strings[25]+" "+(loop+1),"",10,TextField.ANY);
				nameForm.append(nameField);
				nameForm.addCommand(saveCommand);
				nameForm.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(nameForm);
				return true;
			}
		}
		return false;
	}

	public void showScreen(Displayable d){
		returnScreen=d;
		//Set this Canvas as active.
		Display.getDisplay(midlet).setCurrent(this);
	}

	/**
	 * The image is released while the canvas is hidden and reloaded in showNotify.
	 */
	public void hideNotify() { // free up memory ;-)
		scoresImage=null;
	}
	
	public void showNotify() {
		try {
			scoresImage=Image.createImage("/high.scores.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any key leaves this screen for whichever screen showScreen or addScore last stored.
	 */
	public void keyPressed(int keyCode){
		Display.getDisplay(midlet).setCurrent(returnScreen);
	}
}
