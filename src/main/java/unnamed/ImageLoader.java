package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/* Loads the images at the root of the jar, once each: later loads of a name share the image */
public class ImageLoader {
  private static Hashtable images;

  // prepares the shared table of loaded images
  public static void init() {
    images = new Hashtable();
  }

  // returns the image of that name from the root of the jar
  public static Image load(String name) throws IOException {
    // The full version's MIDlet and HighScoreCanvas's static block may load before init.
    if (images == null) {
      init();
    }
    Image image = (Image) images.get(name);
    if (image == null) {
      image = Image.createImage("/" + name);
      images.put(name, image);
    }
    return image;
  }

  public static Image loadImage(String name) throws IOException {
    return load(name);
  }
}
