/*
 * Wraps one Image with its cached width and height. load passes the path unchanged to
 * Image.createImage, returns 0 on success, and returns -1 on IOException while keeping the
 * previous values; release clears all three.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

class SpriteFrame {

  public Image image = null;
  int width = 0;
  int height = 0;

  SpriteFrame() {
  }

  SpriteFrame(String resource) {
    load(resource);
  }

  public int load(String resource) {
    try {
      image = Image.createImage(resource);
      width = image.getWidth();
      height = image.getHeight();
    } catch (IOException e) {
      return -1;
    }
    return 0;
  }

  public void release() {
    image = null;
    width = height = 0;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

}
