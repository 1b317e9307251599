/*
 * Drives S3DRenderDevice through whole frames onto a ScreenCanvas and checks what reaches the
 * canvas: the background, the canvas running one frame behind, waiting out a canvas of zero size,
 * half resolution drawn plainly and smoothed, post-render effects, anti-aliasing, overlays from
 * RenderState, and session info. frame() always calls isInView, render of a Scene, the cube's
 * render, isDirty and isLit in that order, and the tests depend on this sequence. Because
 * RenderState keeps static arrays, setUp replaces them before each test, and use() points the
 * single device at a new canvas and sets its frustum again.
 */
package sylalin.core.awt;

import static org.junit.Assert.*;

import java.awt.Graphics;

import org.junit.Before;
import org.junit.Test;

import sylalin.core.IndexedFaceSet;
import sylalin.core.MultiAppearance;
import sylalin.core.PostRenderEffect;
import sylalin.core.Scene;
import sylalin.core.SessionInfo;
import sylalin.example.CubeExample;

public class DeviceFrameTest {
    ScreenCanvas canvas;
    /**
     * A single device serves the whole test; use() switches it to another canvas.
     */
    S3DRenderDevice device = new S3DRenderDevice();
    IndexedFaceSet cube = CubeExample.cube();
    MultiAppearance appearance = new MultiAppearance();

    @Before
    public void setUp() {
        // These arrays are static, so values set by one test would otherwise carry into the next.
        RenderState.state = new int[6];
        RenderState.texts = new String[6];
        use(new ScreenCanvas(100, 100));
        cube.geometry = new Geometry(ScreenCanvas.FOV, ScreenCanvas.FOV);
    }

    void use(ScreenCanvas screen) {
        canvas = screen;
        device.setCanvas(canvas);
        device.setFrustum(ScreenCanvas.FOV, ScreenCanvas.FOV, -0.1f, -100f);
    }

    void frame() {
        device.isInView();
        // The Scene takes the device's current size, which is 50 by 50 when running at half
        // resolution.
        device.render(new Scene(device.getWidth(), device.getHeight(), 1), true);
        cube.render(device, CubeExample.turned(0.5f, 0.5f, 5), appearance);
        device.isDirty();
        device.isLit();
    }

    boolean isPalette(int rgb) {
        // Colours without alpha, since canvas.rgb drops the top byte.
        return rgb == 0xff0000 || rgb == 0x00ff00 || rgb == 0x0000ff || rgb == 0xffff00 || rgb == 0x00ffff || rgb == 0xff00ff;
    }

    @Test
    public void frameShowsTheMeshOverTheBackground() {
        frame();
        assertTrue(isPalette(canvas.rgb(50, 50)));
        assertEquals(0x000000, canvas.rgb(2, 2));

        device.setPriority(0xff406080);
        frame();
        // The new background reaches framePixels in the same frame, alpha included, while the
        // canvas catches up only a frame later and without alpha.
        assertEquals(0xff406080, device.framePixels[0]);
        // isDirty lays the image that the last isLit pushed under the effects, so the canvas
        // shows a frame once the next one is finished.
        frame();
        assertTrue(isPalette(canvas.rgb(50, 50)));
        assertEquals(0x406080, canvas.rgb(2, 2));
    }

    /**
     * The timeout turns a hang while waiting for the canvas size into a failure.
     */
    @Test(timeout = 10000)
    public void resizeWhileTheCanvasIsEmptyWaitsForItsSize() {
        frame();
        canvas.setSize(0, 100);
        device.configure(false, false);
        // isInView reports false while the canvas width is 0.
        assertFalse(device.isInView());
        canvas.setSize(100, 100);
        frame();
        frame();
        assertTrue(isPalette(canvas.rgb(50, 50)));
    }

    /**
     * Compares each of blue, green and red with the mean of a and b, allowing 1 for rounding;
     * alpha is not checked.
     */
    static void assertMean(int a, int b, int mean) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals((((a >> shift) & 0xFF) + ((b >> shift) & 0xFF)) / 2f, (mean >> shift) & 0xFF, 1);
        }
    }

    @Test
    public void halfResolutionDoublesTheFramePlainlyAndSmoothed() {
        // At half resolution each device pixel covers a 2 by 2 block of the canvas; for example,
        // canvas (7, 3) shows framePixels[1 * 50 + 3].
        device.configure(true, false);
        frame();
        // A second frame is needed because the canvas shows the previous one.
        frame();
        assertEquals(50, device.getWidth());
        assertEquals(50 * 50, device.framePixels.length);
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                assertEquals(device.framePixels[y / 2 * 50 + x / 2] & 0xffffff, canvas.rgb(x, y));
            }
        }

        device.configure(true, true);
        frame();
        frame();
        int between = 0;
        // The loops stop at 49 so that the right and lower neighbours exist. Even canvas pixels
        // copy a device pixel, and odd ones hold the mean with the neighbour on that side.
        for (int y = 0; y < 49; y++) {
            for (int x = 0; x < 49; x++) {
                int pixel = device.framePixels[y * 50 + x], right = device.framePixels[y * 50 + x + 1];
                assertEquals(pixel & 0xffffff, canvas.rgb(2 * x, 2 * y));
                assertMean(pixel, right, canvas.rgb(2 * x + 1, 2 * y));
                assertMean(pixel, device.framePixels[y * 50 + x + 50], canvas.rgb(2 * x, 2 * y + 1));
                if (pixel != right) between++;
            }
        }
        // At least one pair of differing neighbours must exist, or the means above would prove
        // nothing.
        assertTrue(between > 0);
    }

    static class Effect implements PostRenderEffect {
        boolean before;
        int runs;
        int centre;

        Effect(boolean before) {
            this.before = before;
        }

        public boolean applyBeforeAlphaPrimitives() {
            return before;
        }

        public void filter(Graphics graphics, int[] pixels, float[] depth, int width, int height) {
            runs++;
            // Records the centre pixel as the effect receives it.
            centre = pixels[height / 2 * width + width / 2];
        }
    }

    @Test
    public void effectsRunOnceBeforeOrAfterTheTranslucentTriangles() {
        cube.geometry.directionalLights.addElement(CubeExample.light(0, 0, -1));
        // With every triangle translucent, the effect run before them still sees the black
        // background at the centre, while the one run after sees the cube blended in.
        appearance.alpha = 0.5f;
        Effect before = new Effect(true), after = new Effect(false);
        device.addEffect(before);
        device.addEffect(after);
        frame();
        assertEquals(0xff000000, before.centre);
        assertTrue(after.centre != 0xff000000);
        frame();
        assertEquals(1, before.runs);
        assertEquals(1, after.runs);
    }

    @Test
    public void antiAliasingSoftensDepthEdgesOnly() {
        frame();
        // The same cube in the same pose is rendered again with anti-aliasing on, so any change
        // comes from the softening alone.
        int[] sharp = (int[]) device.framePixels.clone();
        device.setActive(true);
        frame();
        int softened = 0;
        // Starting at 101 and stopping before the last row keeps i - 100, i + 100 and i ± 1 inside
        // the buffer.
        for (int i = 101; i < 100 * 99 - 1; i++) {
            int[] around = {i, i - 1, i + 1, i - 100, i + 100};
            int background = 0;
            for (int k = 0; k < 5; k++) {
                // A depth of 0 marks background. A pixel whose neighbourhood is all background or
                // all mesh must be unchanged; only mixed neighbourhoods, which are depth edges,
                // may change.
                if (device.depthBuffer[around[k]] == 0) background++;
            }
            if (background == 0 || background == 5) {
                assertEquals(sharp[i], device.framePixels[i]);
            } else if (sharp[i] != device.framePixels[i]) {
                softened++;
            }
        }
        assertTrue(softened > 20);
    }

    @Test
    public void overlaysFollowTheRenderState() {
        use(new ScreenCanvas(400, 300));
        RenderState.state = new int[] {400 * 300, 300, 400, 1, 0, 0};
        RenderState.texts[5] = "neutral text";
        RenderState.progress = 0.5f;
        RenderState.message = "Loading";
        frame();
        // The box of 198 x 36 is centred at (101, 132); a full bar is 192 pixels long.
        assertEquals(0xff0000, canvas.rgb(101 + 3 + 95, 132 + 28));
        // At progress 0.5 the bar fills 96 of its 192 pixels from x 104, so x 199 is its last red
        // pixel. x 201 shows the frame itself, at row 160 and column 201.
        assertEquals(device.framePixels[160 * 400 + 201] & 0xffffff, canvas.rgb(101 + 3 + 97, 132 + 28));
        // Some pixels of the message text must show as pure white inside the box.
        assertTrue(white(105, 135, 90, 14) > 10);

        RenderState.state[3] = 0;
        // Two frames, so the canvas shows a frame drawn with state[3] at 0, which must match
        // framePixels exactly.
        frame();
        frame();
        for (int i = 0; i < 400 * 300; i++) {
            assertEquals(device.framePixels[i] & 0xffffff, canvas.rgb(i % 400, i / 400));
        }

        device.setEnabled(true);
        frame();
        assertEquals(0x000000, canvas.rgb(11, 271));
        assertTrue(white(10, 270, 40, 15) > 5);

        // Buffers rebuilt after the overlay was drawn once: the overlay is drawn on the new image.
        RenderState.state[3] = 1;
        // configure rebuilds the buffers, after which the box must be drawn again over the new
        // image.
        device.configure(false, false);
        frame();
        assertEquals(0xff0000, canvas.rgb(101 + 3 + 95, 132 + 28));
    }

    /**
     * Counts the pure white canvas pixels in the given rectangle, scanning it row by row.
     */
    int white(int x, int y, int width, int height) {
        int count = 0;
        for (int i = 0; i < width * height; i++) {
            if (canvas.rgb(x + i % width, y + i / width) == 0xffffff) count++;
        }
        return count;
    }

    @Test
    public void licenceCheckCountsFailuresAndLeavesTheDeviceWorking() {
        SessionInfo info = new SessionInfo();
        device.setSessionInfo(info);
        // The first call raises counter 4 to 3 and the second raises it to 5, and the device must
        // still draw the cube afterwards.
        assertEquals(3, info.counters[4]);
        device.setSessionInfo(info);
        assertEquals(5, info.counters[4]);
        frame();
        assertTrue(isPalette(canvas.rgb(50, 50)));
    }
}
