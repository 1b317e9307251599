package sylalin.core.awt;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.Assert;

/**
 * A canvas without a window, for the tests: what is drawn on it lands in screen.
 */
public class ScreenCanvas extends Canvas {

  /**
   * The field of view of the devices made here, both ways.
   */
  public static final float FOV = (float)Math.PI / 2;

  public final BufferedImage screen;

  public ScreenCanvas(int width, int height) {
    setSize(width, height);
    screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  public Graphics getGraphics() {
    // An AWT component that has no window returns null from getGraphics. This sends all drawing
    // into screen instead.
    return screen.getGraphics();
  }

  public Image createImage(int width, int height) {
    // An AWT component that has no window returns null from createImage, so the image is made
    // here.
    return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  /**
   * @return the rgb of the pixel at x, y of the screen
   */
  public int rgb(int x, int y) {
    // The alpha byte is dropped so results compare to plain 0xRRGGBB values.
    return screen.getRGB(x, y) & 0xffffff;
  }

  /**
   * Asserts that each channel of color is within tolerance of expected's.
   */
  public static void assertNear(int expected, int color, int tolerance) {
    for (int shift = 0; shift < 24; shift += 8) {
      Assert.assertEquals((expected >> shift) & 0xFF, (color >> shift) & 0xFF, tolerance);
    }
  }

  /**
   * @return a device on a new canvas, its frustum FOV wide and high from z -0.1 to -100, with its
   *         first frame begun
   */
  public static S3DRenderDevice device(int width, int height) {
    S3DRenderDevice device = new S3DRenderDevice();
    device.setCanvas(new ScreenCanvas(width, height));
    device.setFrustum(FOV, FOV, -0.1f, -100f);
    // Begins the first frame, so callers can draw at once.
    device.isInView();
    return device;
  }
}
