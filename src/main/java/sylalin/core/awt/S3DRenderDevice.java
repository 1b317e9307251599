/*
 * Renders into int colour and float depth buffers sized to the canvas, halved in each direction
 * when half resolution is requested, and shows them through a MemoryImageSource. isInView creates
 * or rebuilds the buffers and, at the start of a frame, restores colour from backBuffer, clears
 * depth and resets dirtyRect. isDirty then runs post effects around flushQueue. isLit draws
 * overlays and pushes either the whole image or the rectangle made from dirtyRect and the previous
 * frame's one. render fills backBuffer through a background filter, and much of isLit is driven by
 * the shared static arrays in RenderState.
 */
package sylalin.core.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

import sylalin.core.Compositor;
import sylalin.core.PostRenderEffect;
import sylalin.core.Scene;
import sylalin.core.awt.filter.AntiAliaseFilter_orig;
import sylalin.core.awt.filter.BackgroundFilter;
import sylalin.core.awt.s3d.TR_Color;

public class S3DRenderDevice extends AwtRenderer {
  /**
   * Set only at the end of a successful initBuffers; refresh and isInView rebuild the buffers
   * while it is false.
   */
  protected boolean initialized = false;

  public Image sourceImage;
  protected MemoryImageSource pixelSource;

  protected Image offscreenImage;
  protected Graphics offscreenGraphics;
  /**
   * Drawing target; isInView overwrites it from backBuffer at the start of a frame unless the last
   * two isLit calls both drew the overlay.
   */
  public int framePixels[];
  public boolean active;
  /**
   * Array behind pixelSource: the same array as framePixels at full resolution, and a separate
   * array of 4 × index entries at half resolution, where the shown image is twice as wide and
   * tall.
   */
  public int outputPixels[];
  protected int rawPixels[];
  /**
   * Background image that isInView copies into framePixels each frame; render's filter and
   * setPriority write it.
   */
  public int backBuffer[];
  public int backgroundColor = 0xff000000;
  public float depthBuffer[];
  /**
   * One row of zeros used to clear depthBuffer row by row.
   */
  protected float depthClearRow[];
  /**
   * Changed area as min x, min y, max x, max y; isInView sets it to an empty box and isLit widens
   * it by one pixel and merges it with lastDirtyRect.
   */
  public int dirtyRect[] = new int[4];
  /**
   * The widened dirtyRect of the previous isLit.
   */
  protected int lastDirtyRect[] = new int[4];
  /**
   * Partial updates since the last full push; reaching refreshInterval forces a full push.
   */
  protected int frameCounter;
  protected int refreshInterval = 100;
  boolean isMacOs = false;
  private Image overlayImage;
  private Graphics overlayGraphics;
  public int renderMode;
  boolean halfResolution;
  boolean resizeNeeded;
  boolean halfRequested;
  boolean smoothScaling;
  int lastWidth;
  int lastHeight;
  /**
   * Starting at 0, the first refreshInterval frames (100 by default) are all pushed in full.
   */
  int idleFrames = 0;
  /**
   * drawOverlay is set in isLit when RenderState.state[3] is 1 and offscreen graphics exist;
   * hadOverlay keeps the previous frame's value.
   */
  boolean drawOverlay = false;
  boolean hadOverlay = false;

  private Font plainFont = new Font("Dialog", Font.PLAIN, 12);
  private Font boldFont = new Font("Dialog", Font.BOLD, 12);
  private float floatCache[];
  private int intCache[];
  private int intCache2[];
  private int blackRow[];
  /**
   * Row offsets, counted up from RenderState.state[0], for the red bars isLit writes; they are
   * checked from 34 down to 23.
   */
  private int gridRows[] = {23, 29, 34};
  private int defaultRows[] = {23, 29, 34};
  private int redRamp[];
  private int spareCount = 1;

  Color fillColor = new Color(0, 0, 0);
  BackgroundFilter backgroundFilter;

  /**
   * The cursor of the span being drawn, an index into framePixels and depthBuffer.
   */
  public int pixelIndex;

  /**
   * Creates the device with the colour rasterizer as rasterizer 0.
   */
  public S3DRenderDevice() {
    PrimitiveRasterizer rasterizer = new TR_Color();
    rasterizer.setTarget(this);
    addRasterizer(rasterizer);
  }

  public boolean isInitialized() {
    return initialized;
  }

  /**
   * Rebuilds the buffers when forced or not yet initialized.
   *
   * @return whether the device is ready to draw
   */
  protected boolean refresh(boolean force) {
    if (force || !initialized) {
      return initBuffers();
    }
    return true;
  }

  public boolean isDepthUsed() {
    return true;
  }

  // Fills a rectangle either directly in the pixel buffer or through the overlay graphics.
  private void fillRect(int x, int y, int w, int h, int color) {
  // With drawOverlay false the shape goes onto overlayGraphics using only the colour's RGB bytes;
  // with it true the colour is written straight into RenderState.pixels, with RenderState.state[2]
  // as the row stride.
  if (!drawOverlay) {
      fillColor = new Color((color >> 16) & 0xFF,
              (color >> 8) & 0xFF,
              (color) & 0xFF
      );
      overlayGraphics.setColor(fillColor);
      overlayGraphics.fillRect(x, y, w, h);
      return;
  }
      int x2 = x + w;
      int y2 = y + h;
      int len = RenderState.pixels.length;
      int s = RenderState.state[2];
      for (int k = y; k < y2; k++) {
          int offs = k * s;
          for (int l = x; l < x2; l++) {
              int p = offs + l;
              // Indices outside the array are skipped instead of throwing, which matters while
              // RenderState.pixels is the 13-entry scratch array.
              if (p < len && p >= 0)
                  RenderState.pixels[p] = color;
          }
      }
  }
  public void render(Scene scene, boolean drawBackground) {
          String suffix;
          // The filter name ends in 3, or 2 with drawBackground, when the scene size differs from
          // the device; otherwise it ends in 0 for scene kinds 2 and 4 and in 1 for any other
          // kind. A matching scene of kind 4 loads Background0.
          if (width!= scene.width || height != scene.height)
              if (!drawBackground)
                  suffix = "3";
              else
                  suffix = "2";
          else if (scene.kind == 2 || scene.kind == 4)
              suffix = "0";

          else
              suffix = "1";

          backgroundFilter = (BackgroundFilter) Compositor.createInstance("sylalin.core.awt.filter.Background" + suffix);
          if (backgroundFilter != null) {
              // Drawing into backBuffer makes the background persist, since isInView copies it
              // into framePixels every frame. A null filter leaves backBuffer and idleFrames
              // unchanged.
              backgroundFilter.apply(backBuffer, width, height, scene, backgroundColor);
              // With the default refreshInterval of 100 this sets idleFrames to 98. That is below
              // refreshInterval, so the next two frames push the full image (98 to 99 to 100)
              // before partial updates resume.
              idleFrames = refreshInterval - 2;


          }
  }

  public void configure(boolean half, boolean smoothed) {
      // Only records the request; isInView sees resizeNeeded and calls initBuffers, which applies
      // half resolution and reallocates.
      halfRequested = half;
      resizeNeeded = true;
      smoothScaling = smoothed;
  }

  public boolean isLit() {
      // Presents the frame. The previous drawOverlay is kept so that the black clear further down
      // runs once, on the first frame after the overlay stops.
      hadOverlay = drawOverlay;
      drawOverlay = false;

      if (RenderState.state[3] == 1) {
          if (offscreenGraphics == null)
                offscreenGraphics = offscreenImage.getGraphics();
          if (offscreenGraphics != null)
                drawOverlay = true;
      }

      RenderState.pixels = framePixels;

  condition:
      {
      if (RenderState.state[4] < 99) {
          // Later writes through RenderState.pixels land in this 13-entry array, not framePixels,
          // until the overlay marks below point it back.
          RenderState.pixels = new int[13];
          break condition;
      }

      // At exactly 99 the bars are skipped, but RenderState.pixels still points at framePixels.
      if (RenderState.state[4] == 99) break condition;


      // Built lazily; blackRow has RenderState.state[2] entries of opaque black.
      if (blackRow == null) {
          blackRow = new int[RenderState.state[2]];
          for (int i = blackRow.length; --i >= 0;)
              blackRow[i] = 0xff000000;

          redRamp = new int[88 + 10];
          // redRamp holds 98 opaque colours whose red falls from 255 at index 0 to 3 at index 97
          // (255 - (int)(97 × 2.602) = 3), with green and blue at 0.
          for (int j = redRamp.length; --j >= 0;)
              redRamp[j] = 0xff000000 + ((255 - (int) (j * 2.602F)) << 16);

      }

      // The bars are skipped when state[3] is 1, when state[1] is 45 or less, or when state[2] is
      // 36 or less; each skip also leaves state[3] unchanged.
      if (RenderState.state[3] == 1 || RenderState.state[1] <= 36 + 9 || RenderState.state[2] <= 27 + 9)
          break condition;

      // Starts 16 rows of RenderState.state[2] before state[0]; state[0] 64000 and state[2] 320
      // give 64000 - 320 - 4800 = 58880.
      int progressOffset = (RenderState.state[0] - RenderState.state[2]) - RenderState.state[2] * 15;

      // Runs 30 times, moving one row up each time, and writes only while the offset is positive;
      // without drawOverlay a black line is drawn on overlayGraphics instead.
      for (int k = 9 + 1; k < 40; k++) {
          if (progressOffset > 0) {
              if (drawOverlay)
                 System.arraycopy(blackRow, 0, RenderState.pixels, progressOffset, RenderState.state[2]);
              else {
                 overlayGraphics.setColor(Color.black);
                 overlayGraphics.drawLine(0, (RenderState.state[1] - k - 7) + 1, RenderState.state[2], (RenderState.state[1] - k - 7) + 1);
              }
              progressOffset -= RenderState.state[2];
          }
      }

      // Bars end 38 pixels left of the right edge and are at most 98 pixels long; with state[2]
      // 320, j is 282 and barStart is 184.
      int j = RenderState.state[2] - (27 + 11);
      // barStart is clamped at 0, so j - barStart is at most 98 and paletteIndex never passes the
      // last redRamp entry.
      int barStart = j - 98;

      if (barStart < 0)
          barStart = 0;

      if (j > 0) {
          // Rows are taken from the end of gridRows, and the loop stops at the first that does not
          // fit; state[1] is already above 45 here, so none of 34, 29 and 23 stops it.
          for (int row = gridRows.length; --row >= 0;) {
              if (RenderState.state[1] <= gridRows[row]) break;
              // k is column j of the row gridRows[row] rows above offset state[0], and the writes
              // move left from there through redRamp.
              int k = (j + RenderState.state[0]) - gridRows[row] * RenderState.state[2];
              for (int paletteIndex = 0, i = j; i > barStart; i--) {
                  if (drawOverlay) {
                      RenderState.pixels[k--] = redRamp[paletteIndex++];
                  }
              }
          }

      }
      // Marks the bars as drawn; from here state[3] is 2, which the later checks for 1 treat
      // differently.
      RenderState.state[3] = 2;

  }

  // Draws the pixel shapes for any positive state[3]; pixels are pointed back at framePixels first
  // so that they do not land in the scratch array.
  if (RenderState.state[3] > 0) {
      int logoOffsetX = 0;
      int logoOffsetY = 0;
      RenderState.pixels = framePixels;
      if (RenderState.state[3] == 1) {
          // At state[3] 1 the shapes move toward the centre: with state[2] 320 and state[1] 240
          // the offsets are 18 + 160 - 117 = 61 and 34 + 120 - 57 = 97, so logoX is 320 - 18 - 61
          // = 241.
          logoOffsetX = 18 + (RenderState.state[2] >> 1) - 117;
          logoOffsetY = 34 + (RenderState.state[1] >> 1) - 57;
      }
      int logoX = (RenderState.state[2] - 18) - logoOffsetX;
      int logoY = (RenderState.state[1] - 34) - logoOffsetY;
      fillRect(logoX, logoY, 13, 12, 0xffff0000);
      fillRect(logoX, logoY, 11, 3, 0xff000000);
      fillRect(logoX + 5, logoY + 5, 5, 5, 0xff000000);
      fillRect(logoX + 10, logoY + 5, 1, 5, 0xff770000);
      fillRect(logoX + 6, logoY + 10, 4, 1, 0xff770000);
      fillRect(logoX, logoY + 11, 1, 1, 0xff770000);
      fillRect(logoX + 10, logoY, 1, 3, 0xff770000);
      fillRect(logoX + 11, logoY - 1, 2, 1, 0xff770000);
      fillRect(logoX, logoY + 3, 1, 1, 0xff770000);
      fillRect(logoX + 12, logoY + 11, 1, 1, 0xff770000);
      fillRect(logoX + 1, logoY + 3, 9, 1, 0xffbd0000);
      fillRect(logoX + 6, logoY + 4, 4, 1, 0xffbd0000);
      // texts[4] is built from the first seven characters of texts[5] in lower case, so texts[5]
      // needs at least seven characters or substring throws.
      RenderState.texts[4] = "http://www." + RenderState.texts[5].substring(0, 7).toLowerCase() + ".com";
      int iconX = (RenderState.state[2] - 33) - logoOffsetX;
      int iconY = (RenderState.state[1] - 34) - logoOffsetY;
      fillRect(iconX, iconY, 11, 12, 0xffff0000);
      fillRect(iconX, iconY + 1, 8, 4, 0xff000000);
      fillRect(iconX, iconY + 5, 2, 1, 0xff000000);
      fillRect(iconX, iconY + 6, 5, 4, 0xff000000);
      fillRect(iconX, iconY - 1, 10, 1, 0xff770000);
      fillRect(iconX - 1, iconY, 1, 1, 0xff770000);
      fillRect(iconX - 1, iconY + 11, 1, 1, 0xff770000);
      fillRect(iconX + 10, iconY + 11, 1, 1, 0xff770000);
      fillRect(iconX + 10, iconY, 1, 1, 0xff770000);
      fillRect(iconX, iconY + 10, 5, 1, 0xff770000);
      fillRect(iconX + 4, iconY + 6, 1, 5, 0xff770000);
      fillRect(iconX + 2, iconY + 4, 6, 1, 0xff770000);
      fillRect(iconX + 1, iconY + 5, 1, 1, 0xff770000);
      // The five further glyphs sit 48, 60, 71, 82 and 92 pixels left of the right edge, so this
      // width keeps the leftmost one at a non-negative x when the centring offset is 0.
      if (RenderState.state[2] > 93) {
          int letterX = (RenderState.state[2] - 45) - 3 - logoOffsetX;
          int letterY = (RenderState.state[1] - 34) - logoOffsetY;
          fillRect(letterX, letterY, 1, 12, 0xffffffff);
          fillRect(letterX - 2, letterY - 1, 6, 1, 0xffb9b9b9);
          fillRect(letterX + 1, letterY, 1, 12, 0xffb9b9b9);
          fillRect(letterX - 2, letterY, 2, 1, 0xfffab9b9);
          fillRect(letterX + 1, letterY, 3, 1, 0xfffab9b9);
          letterX = (RenderState.state[2] - 57) - 3 - logoOffsetX;
          letterY = (RenderState.state[1] - 34) - logoOffsetY;
          fillRect(letterX + 1, letterY, 1, 10, 0xffb9b9b9);
          fillRect(letterX + 5, letterY, 1, 11, 0xffb9b9b9);
          fillRect(letterX, letterY - 1, 2, 1, 0xffb9b9b9);
          fillRect(letterX + 4, letterY - 1, 2, 1, 0xffb9b9b9);
          fillRect(letterX, letterY + 10, 5, 1, 0xffb9b9b9);
          fillRect(letterX, letterY, 1, 10, 0xffffffff);
          fillRect(letterX + 4, letterY, 1, 11, 0xffffffff);
          fillRect(letterX + 1, letterY + 10, 1, 1, 0xffffffff);
          fillRect(letterX + 2, letterY + 11, 2, 1, 0xffffffff);
          fillRect(letterX + 1, letterY + 11, 1, 1, 0xfffab9b9);
          fillRect(letterX + 4, letterY + 11, 1, 1, 0xfffab9b9);
          letterX = (RenderState.state[2] - 68) - 3 - logoOffsetX;
          letterY = (RenderState.state[1] - 34) - logoOffsetY;
          fillRect(letterX, letterY + 1, 2, 10, 0xffb9b9b9);
          fillRect(letterX + 4, letterY + 1, 2, 10, 0xffb9b9b9);
          fillRect(letterX + 2, letterY - 1, 2, 1, 0xffb9b9b9);
          fillRect(letterX, letterY + 10, 5, 1, 0xffb9b9b9);
          fillRect(letterX, letterY, 5, 1, 0xfffab9b9);
          fillRect(letterX + 1, letterY + 11, 4, 1, 0xfffab9b9);
          fillRect(letterX + 1, letterY, 1, 1, 0xffffffff);
          fillRect(letterX + 4, letterY, 1, 1, 0xffffffff);
          fillRect(letterX, letterY + 1, 1, 9, 0xffffffff);
          fillRect(letterX + 1, letterY + 10, 1, 1, 0xffffffff);
          fillRect(letterX + 2, letterY + 11, 2, 1, 0xffffffff);
          fillRect(letterX + 4, letterY + 10, 1, 1, 0xffffffff);
          letterX = (RenderState.state[2] - 79) - 3 - logoOffsetX;
          letterY = (RenderState.state[1] - 34) - logoOffsetY;
          fillRect(letterX, letterY - 1, 2, 13, 0xffb9b9b9);
          fillRect(letterX + 4, letterY - 1, 2, 13, 0xffb9b9b9);
          fillRect(letterX + 2, letterY + 4, 2, 1, 0xffb9b9b9);
          fillRect(letterX, letterY, 1, 12, 0xffffffff);
          fillRect(letterX + 4, letterY, 1, 12, 0xffffffff);
          fillRect(letterX + 1, letterY + 5, 3, 1, 0xffffffff);
          letterX = (RenderState.state[2] - 89) - 3 - logoOffsetX;
          letterY = (RenderState.state[1] - 34) - logoOffsetY;
          fillRect(letterX, letterY + 1, 2, 3, 0xffb9b9b9);
          fillRect(letterX + 4, letterY + 1, 2, 2, 0xffb9b9b9);
          fillRect(letterX + 2, letterY - 1, 2, 1, 0xffb9b9b9);
          fillRect(letterX, letterY + 8, 2, 3, 0xffb9b9b9);
          fillRect(letterX + 2, letterY + 10, 2, 1, 0xffb9b9b9);
          fillRect(letterX + 2, letterY + 10, 2, 1, 0xffb9b9b9);
          fillRect(letterX + 4, letterY + 7, 2, 3, 0xffb9b9b9);
          fillRect(letterX + 1, letterY, 4, 1, 0xffffffff);
          fillRect(letterX + 4, letterY, 1, 3, 0xffffffff);
          fillRect(letterX, letterY + 1, 1, 2, 0xffffffff);
          fillRect(letterX, letterY + 8, 1, 2, 0xffffffff);
          fillRect(letterX + 1, letterY + 10, 1, 1, 0xffffffff);
          fillRect(letterX + 2, letterY + 11, 2, 1, 0xffffffff);
          fillRect(letterX + 4, letterY + 6, 1, 5, 0xffffffff);
          fillRect(letterX + 1, letterY + 3, 1, 2, 0xffffffff);
          fillRect(letterX + 2, letterY + 4, 1, 2, 0xffffffff);
          fillRect(letterX + 3, letterY + 5, 1, 2, 0xffffffff);
          fillRect(letterX + 2, letterY, 1, 1, 0xfffab9b9);
          fillRect(letterX + 1, letterY + 11, 1, 1, 0xfffab9b9);
          fillRect(letterX + 4, letterY + 11, 1, 1, 0xfffab9b9);
          fillRect(letterX + 3, letterY + 5, 1, 1, 0xfffab9b9);
      }
  }

  // Widens the changed box by one pixel on each side; only the minimum corner is clamped, at 0.
  dirtyRect[0]--;
  dirtyRect[1]--;
  dirtyRect[2]++;
  dirtyRect[3]++;
  if (dirtyRect[0] < 0)
      dirtyRect[0] = 0;
  if (dirtyRect[1] < 0)
      dirtyRect[1] = 0;
  // Merging with lastDirtyRect resends the pixels drawn last frame, which isInView has since
  // replaced from backBuffer. Dirty 10,20,50,60 widens to 9,19,51,61; with last 5,30,40,70 the
  // update starts at x 5, y 19 and is 46 wide and 51 high.
  int minX = lastDirtyRect[0] >= dirtyRect[0] ? dirtyRect[0] : lastDirtyRect[0];
  int minY = lastDirtyRect[1] >= dirtyRect[1] ? dirtyRect[1] : lastDirtyRect[1];
  // There are no braces here, so halfResolution only chooses between smoothToDisplay and
  // flushToDisplay. The update choice below runs on every frame.
  if (halfResolution)
      if (smoothScaling) {
          smoothToDisplay();
      } else {
          flushToDisplay();
      }
      // A full push is done on Mac, at half resolution, once every refreshInterval partial frames,
      // or while idleFrames is below refreshInterval.
      if (isMacOs || halfResolution || frameCounter == refreshInterval || idleFrames < refreshInterval) {
          frameCounter = 0;
          // A full push also restarts the partial count and advances idleFrames.
          pixelSource.newPixels();
          idleFrames++;
      } else {

          // Partial updates use framePixels coordinates, which match the image only at full
          // resolution; half resolution always takes the full path above.
          pixelSource.newPixels(minX,
                  minY,
                  (lastDirtyRect[2] <= dirtyRect[2] ? dirtyRect[2] : lastDirtyRect[2]) - minX,
                  (lastDirtyRect[3] <= dirtyRect[3] ? dirtyRect[3] : lastDirtyRect[3]) - minY, true
          );
          frameCounter++;
      }
      // Centres a 198 by 36 box, since drawRect with 197 and 35 covers one pixel more than its
      // size arguments.
      int x = (RenderState.state[2] - (16 + 175 + 7)) >> 1;
      int y = (RenderState.state[1] - (10 + 23 + 3)) >> 1;
      if (drawOverlay) {
          offscreenGraphics.drawImage(sourceImage, 0, 0, canvas);
          offscreenGraphics.setColor(Color.lightGray);
          offscreenGraphics.drawRect(x, y, 197, 35);
          offscreenGraphics.setColor(Color.gray);
          offscreenGraphics.drawRect(x + 1, y + 1, 195, 33);
          offscreenGraphics.drawLine(x + 1, y + 23, x + 1 + 194, y + 23);
          offscreenGraphics.setColor(Color.red);
          // RenderState.progress scales the 192-pixel bar, so 0.5 gives 96.
          offscreenGraphics.fillRect(x + 3, y + 25, (int) (192F * RenderState.progress), 8);
          offscreenGraphics.setFont(boldFont);
          offscreenGraphics.setColor(Color.white);
          offscreenGraphics.drawString(RenderState.message, x + 4, y + 18);
      } else if (hadOverlay)  {
          overlayGraphics.setColor(Color.black);
          overlayGraphics.fillRect(0, 0, width, height);
      }
      // texts[4] is cleared while state[4] is below 100; the extra label box is drawn 40 pixels
      // below the progress box, and only while state[3] is still 1.
      if (RenderState.state[4] < 100) {
          RenderState.texts[4] = null;
          if (RenderState.state[5] == 1 && RenderState.state[3] == 1 &&
              offscreenGraphics != null) {
              y += 40;
              offscreenGraphics.setColor(Color.black);
              offscreenGraphics.fillRect(x, y, 197, 17);
              offscreenGraphics.setColor(Color.lightGray);
              offscreenGraphics.drawRect(x, y, 197, 17);
              offscreenGraphics.setColor(Color.gray);
              offscreenGraphics.drawRect(x + 1, y + 1, 195, 15);
              offscreenGraphics.setColor(Color.white);
              offscreenGraphics.setFont(boldFont);
              offscreenGraphics.drawString("Educational Version", x + 43, y + 13);
          }
      }
      // With the overlay, the composed offscreenImage is shown in place of overlayImage, and the
      // scale label is not drawn.
      if (drawOverlay) {
          graphics.drawImage(offscreenImage, 0, 0, canvas);
          System.arraycopy(dirtyRect, 0, lastDirtyRect, 0, 4);
          return true;
      }
  // overlayImage holds what isDirty drew from sourceImage, plus effects and any fillRect shapes.
  graphics.drawImage(overlayImage, 0, 0, canvas);

   if(enabled){
  graphics.setColor(Color.black);
  // graphics is canvas-sized, so at half resolution the label's y uses the doubled height.
  graphics.fillRect(10, (halfResolution ? (height << 1) : height)-30, 40, 15);
  graphics.setColor(Color.white);
  graphics.drawString(Float.toString(this.scale), 12, (halfResolution ? (height << 1) : height)-17);
  }
    // Saved for the merge in the next isLit.
    System.arraycopy(dirtyRect, 0, lastDirtyRect, 0, 4);
  return true;
  }

  public boolean isOpaque() {
    return true;
  }

  public void setPriority(int color) {

          // A changed colour refills backBuffer over index entries and forces two full pushes; the
          // same colour does nothing.
          if (backgroundColor != color) {
              backgroundColor = color;
              for (int i = 0; i < index; i++) {
                  backBuffer[i] = backgroundColor;
              }
              idleFrames = refreshInterval - 2;
          }
  }

  public boolean isSelectable() {
      // True only when half resolution is active from the last initBuffers and smooth scaling was
      // requested.
      if (halfResolution && smoothScaling)
          return true;
    return false;
  }

  public boolean isAnimated() {
      return halfResolution;
  }

  public String getName() {
    return "S3D";
  }

  void flushToDisplay() {
      // Used by isLit at half resolution when smoothScaling is off, with the small framePixels as
      // source and the doubled outputPixels as target.
      ImageBlitter.blit(framePixels, outputPixels, index, width);
  }

  protected boolean initBuffers() {
  // Each failed check returns false and leaves initialized unchanged; graphics, width and height
  // keep whatever was assigned before the failing check.
  if (canvas == null) {
      return false;
  }
  else if ((graphics = canvas.getGraphics()) == null) {
      return false;
  }
  else if ((width = canvas.size().width) == 0) {
      return false;
  }
  else if ((height = canvas.size().height) == 0) {
      return false;
  }
  else {

      // Half resolution takes effect here, not in configure.
      halfResolution = halfRequested;

      resizeNeeded = false;
      if (halfResolution) {

          // Halving rounds down, so a 641 by 481 canvas gives 320 by 240 buffers.
          width >>= 1;
          height >>= 1;
      }

    index = width * height;
      lastWidth = width;
      lastHeight = height;
      // Clearing blackRow rebuilds the row cache at the new width on the next isLit.
      blackRow = null;
      framePixels = new int[index];
    backBuffer = new int[index];
    depthBuffer = new float[index];
    depthClearRow = new float[width];

      int j = index;
      while (--j >= 0) {
          framePixels[j] = backgroundColor;
      }
    // At half resolution the output is twice as wide and tall, hence index << 1 twice: 320 by 240
    // buffers give 307200 entries for 640 by 480.
    outputPixels = halfResolution ? new int[(index << 1) + (index << 1)] : framePixels;

    System.arraycopy(framePixels, 0, backBuffer, 0, index);
    // depthBuffer is new and holds only zeros, so depthClearRow becomes a row of zeros.
    System.arraycopy(depthBuffer, 0, depthClearRow, 0, width);

      // The colour model reads only the low 24 bits as RGB, so the alpha byte of backgroundColor
      // is ignored.
      pixelSource = new MemoryImageSource((halfResolution ? (width << 1) : width), (halfResolution ? (height << 1) : height), new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff),
              outputPixels, 0, (halfResolution ? (width << 1) : width));

    pixelSource.setAnimated(true);
    // Animated with partial updates lets isLit send only the merged dirty rectangle.
    pixelSource.setFullBufferUpdates(false);

    sourceImage = canvas.createImage(pixelSource);
      // offscreenImage and overlayImage have the shown size, which is doubled at half resolution.
      offscreenImage = canvas.createImage((halfResolution ? (width << 1) : width), (halfResolution ? (height << 1) : height));
      // isLit takes the graphics of the new image when it next draws the overlay.
      offscreenGraphics = null;
      overlayImage = canvas.createImage((halfResolution ? (width << 1) : width), (halfResolution ? (height << 1) : height));

      overlayGraphics = overlayImage.getGraphics();



      try {
          // Any exception here, including a null property, leaves isMacOs as it was.
          String s = System.getProperty("os.name");
          isMacOs = (s.indexOf("mac") != -1) || (s.indexOf("Mac") != -1);
      }
      catch (Exception exception) {
      }

      initialized = true;

      return true;
    }
  }

  public boolean isInView() {
  // Builds the buffers on first use, and rebuilds them when width or height differ from the values
  // recorded at the last build or after configure; returns false while the canvas gives no
  // graphics or a zero size.
  if (!initialized && !initBuffers()) {
      return false;
  }
  else {
      if (((lastWidth != width) || (lastHeight != height) || resizeNeeded) && !initBuffers()) {
          return false;
      }

      // Depth and color are reset only unless an overlay was drawn both this frame and last. Rows
      // of depthClearRow are copied in steps of width until index is reached.
      if (!drawOverlay || !hadOverlay) {
          int k = 0;

          while (k < index) {
              System.arraycopy(depthClearRow, 0, depthBuffer, k, width);
              k += width;
          }

          System.arraycopy(backBuffer, 0, framePixels, 0, framePixels.length);
      }
      // An inverted box with its minimum at the far corner and its maximum at 0, so any drawn
      // bound replaces it.
      dirtyRect[0] = width - 1;
      dirtyRect[1] = height - 1;
      dirtyRect[3] = dirtyRect[2] = 0;

    return true;
  }
  }

  void antiAlias() {
        AntiAliaseFilter_orig.apply(framePixels, depthBuffer, width, height);
  }

  protected boolean applyEffects(boolean beforeAlpha) {
      // This returns false with no effects. Effects only run while drawOverlay is false, and
      // beforeAlpha picks those applied before or after alpha primitives.
      if (effects.size() == 0)
          return false;

      for (int k = 0,
           l = effects.size();
           k < l;
           k++) {
          PostRenderEffect effect = (PostRenderEffect) effects.elementAt(k);

          if (effect.applyBeforeAlphaPrimitives() == beforeAlpha && !drawOverlay)
              effect.filter(overlayGraphics, framePixels, depthBuffer, width, height);
      }

      return true;
  }

  protected void clearPostEffects() {
      effects.removeAllElements();
  }

  public boolean isDirty() {
      // Copies sourceImage onto overlayGraphics, then runs before-alpha effects, flushQueue and
      // after-alpha effects. A non-empty effect list forces two full pushes and is then emptied,
      // so effects apply for one frame.
      overlayGraphics.drawImage(sourceImage, 0, 0, canvas);

      applyEffects(true);

      flushQueue();

      if (applyEffects(false)) {
          idleFrames = refreshInterval - 2;
          clearPostEffects();
      }

      // antiAlias runs only while isActive is true, and the method returns true either way.
      if (isActive()) {
          antiAlias();
      }

    return true;
  }

  public boolean isHardwareAccelerated() {
      return false;
  }

  void smoothToDisplay() {
      // Used at half resolution when smoothScaling is set, with backgroundColor passed along with
      // both buffers.
      PixelScaler.scale(framePixels, outputPixels, index, width, height, backgroundColor);
  }
}
