/*
 * Passes hand-made screen-space triangles straight to drawIndexedParts on a 100 by 100 device,
 * then checks the fill rule along edges, the added colour, vertex gradients, the depth test with
 * blending, and back-face culling. Each vertex carries a main colour in slot 0 and an added colour
 * in slot 1. Vertices are given in screen pixels with y pointing down; a larger invW is treated as
 * nearer.
 */
package sylalin.core.awt.s3d;

import static org.junit.Assert.*;
import static sylalin.core.awt.ScreenCanvas.assertNear;

import org.junit.Test;

import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.awt.ScreenCanvas;
import sylalin.core.geometry.ClipVertex;

public class RasterizerTest {
    /**
     * The colour of a fresh device before anything is drawn.
     */
    static final int BACKGROUND = 0xff000000;

    /**
     * Some tests replace this device to get empty buffers.
     */
    S3DRenderDevice device = ScreenCanvas.device(100, 100);

    /**
     * A projected vertex at x, y on the screen, with its depth invW and its two colours.
     */
    static ClipVertex vertex(float x, float y, float invW, int color, int added) {
        ClipVertex v = new ClipVertex();
        v.x = x;
        v.y = y;
        v.invW = invW;
        v.setColor(color, 0);
        v.setColor(added, 1);
        return v;
    }

    /**
     * Draws a triangle given counter-clockwise on the screen (y down), as front faces come.
     */
    void draw(ClipVertex v0, ClipVertex v1, ClipVertex v2) {
        device.drawIndexedParts(0, 0, new ClipVertex[] {v0, v1, v2}, 3, 0, null);
    }

    void draw(float invW, int color) {
        // Covers the upper left half of the view; pixel (30, 30) lies inside it.
        draw(vertex(10, 10, invW, color, 0), vertex(10, 90, invW, color, 0), vertex(90, 10, invW, color, 0));
    }

    int pixel(int x, int y) {
        return device.framePixels[y * 100 + x];
    }

    @Test
    public void flatTriangleFillsItsInsideAndSharedEdgesLeaveNoGap() {
        // Blue is 0x20 + 0xf0 = 0x110, which is clamped to 0xff, giving 0xff8040ff; red and green
        // gain nothing.
        int added = 0x0000f0;
        draw(vertex(10, 10, 1, 0xff804020, added), vertex(10, 80, 1, 0xff804020, added),
             vertex(80, 10, 1, 0xff804020, added));
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                // Pixels in the band along each edge are not checked, since rounding there may go
                // either way.
                if (x >= 11 && y >= 11 && x + y <= 88) {
                    assertEquals(0xff8040ff, pixel(x, y));
                } else if (x <= 8 || y <= 8 || x + y >= 92) {
                    assertEquals(BACKGROUND, pixel(x, y));
                }
                if (pixel(x, y) != BACKGROUND) {
                    // dirtyRect bounds every drawn pixel, both ends included.
                    assertTrue(x >= device.dirtyRect[0] && x <= device.dirtyRect[2]);
                    assertTrue(y >= device.dirtyRect[1] && y <= device.dirtyRect[3]);
                }
            }
        }

        // A square cut along its diagonal: the pixels from ceil of its low corner to ceil of its
        // high one, exclusive, each filled.
        ClipVertex a = vertex(60.3f, 60.7f, 1, 0xff00ff00, 0), b = vertex(60.3f, 95.2f, 1, 0xff00ff00, 0);
        ClipVertex c = vertex(95.6f, 95.2f, 1, 0xff00ff00, 0), d = vertex(95.6f, 60.7f, 1, 0xff00ff00, 0);
        draw(a, b, c);
        draw(a, c, d);
        int filled = 0;
        for (int i = device.framePixels.length; --i >= 0;) {
            if (device.framePixels[i] == 0xff00ff00) {
                filled++;
                assertTrue(i % 100 >= 61 && i % 100 <= 95 && i / 100 >= 61 && i / 100 <= 95);
            }
        }
        // Columns and rows 61 to 95 make 35 each. Counting exactly that many, with no pixel
        // outside, shows the shared diagonal leaves no gap.
        assertEquals(35 * 35, filled);
    }

    @Test
    public void addedColourComesWholeFromTheFirstVertex() {
        draw(vertex(10, 10, 1, 0xff000000, 0x102030), vertex(10, 90, 1, 0xff000000, 0x405060),
             vertex(90, 10, 1, 0xff000000, 0x708090));
        // The added colour 0x102030 of vertex 0 is used unchanged at this inside pixel, not
        // blended with the others.
        assertEquals(0xff102030, pixel(30, 30));
    }

    @Test
    public void vertexColoursMakeAGradient() {
        float[] x = {40, 5, 95}, y = {5, 95, 50};
        draw(vertex(x[0], y[0], 1, 0xffff0000, 0), vertex(x[1], y[1], 1, 0xff00ff00, 0),
             vertex(x[2], y[2], 1, 0xff0000ff, 0));
        // area is twice the signed area; green and blue are the weights of corners 1 and 2, and
        // red takes what remains.
        float area = (x[1] - x[0]) * (y[2] - y[0]) - (x[2] - x[0]) * (y[1] - y[0]);
        int drawn = 0;
        for (int i = device.framePixels.length; --i >= 0;) {
            if (device.framePixels[i] != BACKGROUND) {
                // Each channel follows its corner's weight in the triangle.
                float dx = i % 100 - x[0], dy = i / 100 - y[0];
                float green = (dx * (y[2] - y[0]) - (x[2] - x[0]) * dy) / area;
                float blue = ((x[1] - x[0]) * dy - dx * (y[1] - y[0])) / area;
                int expected = (Math.round(255 * (1 - green - blue)) << 16) | (Math.round(255 * green) << 8) | Math.round(255 * blue);
                assertNear(expected, device.framePixels[i], 6);
                drawn++;
            }
        }
        // Ensures most of the triangle was drawn and checked, not just a few pixels.
        assertTrue(drawn > 3000);
    }

    @Test
    public void nearerHidesFartherAndTranslucentBlends() {
        draw(0.2f, 0xff0000ff);
        draw(0.5f, 0xffff0000);
        // invW 0.5 is nearer than 0.2, so red wins in either drawing order.
        assertEquals(0xffff0000, pixel(30, 30));

        device = ScreenCanvas.device(100, 100);
        draw(0.5f, 0xffff0000);
        draw(0.2f, 0xff0000ff);
        assertEquals(0xffff0000, pixel(30, 30));

        device = ScreenCanvas.device(100, 100);
        draw(0.2f, 0xff0000ff);
        draw(0.5f, 0x80ff0000);
        // An alpha of 0x80 blends red about half over the blue behind it, giving about 0x800080.
        assertNear(0x800080, pixel(30, 30), 2);
    }

    @Test
    public void backFacingTriangleDrawsNothing() {
        // These corners run clockwise on screen, so the triangle faces away and must draw nothing.
        draw(vertex(10, 10, 1, 0xffffffff, 0), vertex(90, 10, 1, 0xffffffff, 0), vertex(10, 90, 1, 0xffffffff, 0));
        for (int i = device.framePixels.length; --i >= 0;) {
            assertEquals(BACKGROUND, device.framePixels[i]);
        }
    }
}
