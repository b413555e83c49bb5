/*
 * Keeps a ten-entry high score table, stored as one record in a record store, and shows it on a
 * full-screen canvas. The constructor loads the record, or writes a default one if the store does
 * not hold exactly one record. addScore inserts a score in descending order and shows a Form for
 * the name. The OK command saves the whole table and shows this canvas, and any key then returns
 * to the Displayable last passed to addScore or showScores. names and scores are parallel arrays
 * that share each index.
 */
package unnamed;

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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener {
    public final String storeName = "Turtles HighScore";
    /**
     * Sets both array lengths and the number of int/UTF pairs that are written to the record and
     * read back from it.
     */
    public final int maxEntries = 10;

    public static Image highScoresImage;

    /**
     * Index 0 holds the highest score; addScore keeps the order descending by shifting entries
     * down.
     */
    public String[] names;
    public int[] scores;

    private Command okCommand = new Command("OK", Command.BACK, 1);

    public MIDlet midlet;

    /**
     * Set by addScore and showScores and used by keyPressed as the screen to go back to.
     */
    public Displayable returnTo = null;

    /**
     * The slot that addScore filled, which receives the typed name when OK is pressed.
     */
    public int editIndex;
    public TextField nameField;

    static {
        // A load failure only prints the trace and leaves the image null for paint.
        try {
            highScoresImage = ImageLoader.load("high.scores.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HighScoreCanvas(MIDlet midlet) {
        this.midlet = midlet;
        names = new String[maxEntries];
        scores = new int[maxEntries];

        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(storeName, true );
            // A new store has 0 records, so this branch also creates the defaults: ten entries
            // with score 0 and name "NEW", each written as an int followed by a UTF string.
            if(rs.getNumRecords() != 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                rs = RecordStore.openRecordStore(storeName, true );

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( bout );
                String defaultName = "NEW";
                for( int i = 0; i < maxEntries; i++ ) {
                    scores[i] = 0;
                    names[i] = defaultName;
                    dos.writeInt( 0 );
                    dos.writeUTF( defaultName );
                }
                byte[] tmp = bout.toByteArray();
                rs.addRecord( tmp,0,tmp.length );

                rs.closeRecordStore();
            }
            else {
                // Record ids start at 1, so this is the single record; it is read in the same
                // int-then-UTF order it was written.
                ByteArrayInputStream byteInput = new ByteArrayInputStream( rs.getRecord(1) );
                DataInputStream in = new DataInputStream( byteInput );

                for( int j = 0; j < maxEntries; j++ ) {
                    scores[j] = in.readInt();
                    names[j] = in.readUTF();
                }
                rs.closeRecordStore();
            }

            repaint();

        } catch( Exception e ) {
            // On any failure the arrays keep whatever was read before the exception.
            System.out.println(e.toString());
            e.printStackTrace();
        }

    }

    public void commandAction(Command c, Displayable d){
        if (c == okCommand) {
            try {
                // An empty entry is stored as a single space.
                if (nameField.getString().length() > 0) {
                    names[editIndex] = nameField.getString();
                } else {
                    names[editIndex] = " ";
                }
                // Deleting the store and adding one fresh record keeps the one-record layout that
                // the constructor checks for.
                RecordStore.deleteRecordStore(storeName);
                RecordStore rs = RecordStore.openRecordStore( storeName, true );

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream( bout );

                for( byte b = 0; b < maxEntries; b++ ) {
                    dos.writeInt( scores[b] );
                    dos.writeUTF( names[b] );
                }
                byte[] tmp = bout.toByteArray();
                rs.addRecord( tmp,0,tmp.length );
                rs.closeRecordStore();

            } catch( Exception e ) {
                System.out.println(e.toString());
                e.printStackTrace();
            }

            // After saving, this shows the table rather than returnTo; a key press then moves on
            // to returnTo.
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    public void paint(Graphics g) {

        int border = 2;
        int fontHeight = 3;

        g.setColor(0x0, 0x0, 0x0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xffffff);
        Font font;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);

        g.drawImage(highScoresImage,0,0,Graphics.TOP|Graphics.LEFT);
        // Rows start below the header image: 30 + 3 = 33, then +2 gives 35.
        int y = 30 + (border+1);

        y += 2;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setFont(font);
        // Each row shows the rank and name on the left and the score right-aligned, and moves down
        // by one font height.
        for( byte i=0; i<maxEntries; ++i ) {
            g.drawString((i+1)+"."+names[i],border+1,y,Graphics.TOP|Graphics.LEFT);
            g.drawString(""+scores[i],getWidth()-border-1,y,Graphics.RIGHT|Graphics.TOP);
            y += font.getHeight();
        }
    }

    /**
     * Finds the first slot whose score is strictly lower, so a tie ranks below the existing entry.
     * Example: with scores 50, 40, 30 and a new 40, i becomes 2, entries from index 2 shift down
     * one, and the last entry is dropped. It returns false without changing the screen when no
     * slot is lower, which includes a score of 0 against the default zeros.
     */
    public boolean addScore(int score, Displayable d){
        returnTo = d;

        for (byte i = 0; i<maxEntries; ++i){
            if (score>scores[i]){
                for (byte j=maxEntries-1; j>i; --j){
                    scores[j] = scores[j-1];
                    names[j] = names[j-1];
                }
                editIndex = i;
                scores[i] = score;

                Form f = new Form("New High Score!");
                // The label shows the 1-based rank, and the name is limited to 10 characters.
                nameField = new TextField("No."+(i+1)+" Score "+score, "", 10, TextField.ANY);
                f.append(nameField);
                f.addCommand(okCommand);
                f.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(f);

                return true;
            }
        }
        return false;
    }

    public void showScores(Displayable d){
        returnTo = d;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Any key leaves the table for the stored returnTo screen.
     */
    public void keyPressed(int keyCode){

        Display.getDisplay(midlet).setCurrent(returnTo);
    }
}
