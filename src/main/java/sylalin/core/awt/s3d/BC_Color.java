/*
 * Shades triangle pixels with either one flat colour or colour interpolated per channel across the
 * triangle, adds a constant colour taken from the first vertex, and can alpha-blend with the frame
 * buffer. setupGradients chooses flat or gradient mode for each triangle. In gradient mode each
 * RGB channel gets its own gradient and its own left and right edge walker, all in fixed point
 * with 19 fraction bits. For each scanline, beginSpan loads the left-edge values. Each pixel then
 * calls prepareSpan followed by pixelColor, or advance when it is hidden, so the channel
 * accumulators stay in step with the pixel position.
 */
package sylalin.core.awt.s3d;

import sylalin.core.geometry.ScreenVertex;

public class BC_Color extends BlendingCascade {
    /**
     * Index 2 holds red, 1 green and 0 blue; vertexChannels, both edge arrays and accumulators use
     * the same order.
     */
    S3DIntegerGradient[] gradients = new S3DIntegerGradient[3];
    /**
     * Laid out as vertexChannels[channel][vertex]; each entry is an 8-bit value shifted left by
     * 19, so 255 becomes 133693440, which still fits in an int.
     */
    int[][] vertexChannels = new int[3][3];
    int redDelta;
    int greenDelta;
    int blueDelta;
    boolean hasDelta;
    boolean translucent;
    int triangleAlpha;
    int inverseAlpha;
    boolean gradientMode;
    int flatColor;
    S3DIntegerEdge[] leftEdges = new S3DIntegerEdge[3];
    S3DIntegerEdge[] rightEdges = new S3DIntegerEdge[3];
    /**
     * Holds the current value of each channel along the span in the same 19-bit fixed point,
     * seeded from the left edges in beginSpan.
     */
    int[] accumulators = new int[3];
    /**
     * Stays false until the first accumulate of a span, so the first pixel uses the left-edge
     * value without a step.
     */
    boolean accumulated;

    /**
     * Runs for pixels that fail the depth test, so the interpolation still moves on by one pixel.
     */
    void advance() {
        accumulate();
    }

    public BC_Color() {
        int i = 3;
        while (--i >= 0) {
            gradients[i] = new S3DIntegerGradient();
            leftEdges[i] = new S3DIntegerEdge();
            rightEdges[i] = new S3DIntegerEdge();
        }
    }

    public void setupGradients(S3DTriangleGradient triangle, ScreenVertex v1, ScreenVertex v2, ScreenVertex v3) {
        int i;
        // precompute deltas; like alpha, the added colour comes only from v1
        redDelta = (v1.getColor(1) >> 16) & 0xFF;
        greenDelta = (v1.getColor(1) >> 8) & 0xFF;
        blueDelta = v1.getColor(1) & 0xFF;
        // When the added colour is black, pixelColor skips the additions.
        hasDelta = redDelta != 0 || greenDelta != 0 || blueDelta != 0;

        triangleAlpha = (v1.getColor(0) >> 24) & 0xFF ;
        inverseAlpha = 255 - triangleAlpha;
        // A translucent triangle is never flat-shaded, because only gradient mode blends.
        translucent = (triangleAlpha != 255);

        // Flat mode needs all three base colours to be identical, alpha bits included, and full
        // opacity.
        if ((v1.getColor(0) == v2.getColor(0)) && (v1.getColor(0) == v3.getColor(0)) && !translucent) {
            gradientMode = false;
            red = (v1.getColor(0) >> 16) & 0xFF;
            green = (v1.getColor(0) >> 8) & 0xFF;
            blue = v1.getColor(0) & 0xFF;
            i = red + redDelta;
            int j = green + greenDelta;
            int t = blue + blueDelta;
            // Each sum is clamped to 0..255, so red 200 plus a delta of 100 gives 300, which is
            // stored as 255; alpha is forced to 255.
            flatColor = (0xFF << 24) + (((i < 0) ? 0 : (i > 0xFF) ? 0xFF : i) << 16)
                    + (((j < 0) ? 0 : (j > 0xFF) ? 0xFF : j) << 8)
                    + ((t < 0) ? 0 : (t > 0xFF) ? 0xFF : t);
        } else {
            gradientMode = true;
            i = 16;
            int j = 3;
            // j counts down from 2 while i drops from 16 to 0, so j=2 reads the red byte, j=1
            // green and j=0 blue.
            while (--j >= 0) {
                vertexChannels[j][0] = ((v1.getColor(0) >> i) & 0xFF) << 19;
                vertexChannels[j][1] = ((v2.getColor(0) >> i) & 0xFF) << 19;
                vertexChannels[j][2] = ((v3.getColor(0) >> i) & 0xFF) << 19;
                gradients[j].setup(triangle, vertexChannels[j][0], vertexChannels[j][1], vertexChannels[j][2]);
                i -= 8;
            }
        }
    }

    void initLeftEdge(S3DTriangleEdge edge, int i, int j) {
        if (gradientMode) {
            int k = 3;
            while (--k >= 0) {
                leftEdges[k].setup(edge, gradients[k], vertexChannels[k][i]);
            }
        }
    }

    void initRightEdge(S3DTriangleEdge edge, int i, int j) {
        if (gradientMode) {
            int k = 3;
            while (--k >= 0) {
                rightEdges[k].setup(edge, gradients[k], vertexChannels[k][i]);
            }
        }
    }

    void accumulate() {
        // The first call after beginSpan only sets the flag; each later call adds the per-pixel
        // step of every active channel.
        if (accumulated) {
            int i = 3;
            while (--i >= 0) {
                if (gradients[i].active) {
                    accumulators[i] += gradients[i].step;
                }
            }
        }
        accumulated = true;
    }

    /**
     * Must follow prepareSpan, because it adds the delta and the blend into red, green and blue in
     * place, and prepareSpan reloads them from the accumulators for each pixel. Blend example:
     * alpha 128, frame value 200 and shaded value 100 give (127*200>>8)+(128*100>>8) = 99+50 =
     * 149.
     */
    int pixelColor() {
        if (gradientMode) {
            if (hasDelta) {
                red += redDelta;
                green += greenDelta;
                blue += blueDelta;
            }
            if (translucent) {
                // blend with the pixel already in the frame buffer
                red = (inverseAlpha * ((device.framePixels[device.pixelIndex] >> 16) & 0xFF) >> 8) + (triangleAlpha * red >> 8);
                green = (inverseAlpha * ((device.framePixels[device.pixelIndex] >> 8) & 0xFF) >> 8) + (triangleAlpha * green >> 8);
                blue = (inverseAlpha * ((device.framePixels[device.pixelIndex]) & 0xFF) >> 8) + (triangleAlpha * blue >> 8);
            }
            return (0xFF << 24) | (((red < 0) ? 0 : (red > 0xFF) ? 0xFF : red) << 16) |
                    (((green < 0) ? 0 : (green > 0xFF) ? 0xFF : green) << 8) |
                    ((blue < 0) ? 0 : (blue > 0xFF) ? 0xFF : blue);
        } else {
            return flatColor;
        }
    }

    /**
     * flag is the value returned by the triangle edge's own step; it is passed on to each active
     * channel edge.
     */
    void stepLeftEdge(boolean flag) {
        if (gradientMode) {
            int i = 3;
            while (--i >= 0) {
                if (gradients[i].active) {
                    leftEdges[i].step(flag);
                }
            }
        }
    }

    void stepRightEdge(boolean flag) {
        if (gradientMode) {
            int i = 3;
            while (--i >= 0) {
                if (gradients[i].active) {
                    rightEdges[i].step(flag);
                }
            }
        }
    }

    /**
     * Starts a scanline from the current channel values of the left edges.
     */
    void beginSpan(int i) {
        accumulated = false;
        if (gradientMode) {
            int j = 3;
            while (--j >= 0) {
                accumulators[j] = leftEdges[j].value;
            }
        }
    }

    /**
     * Clamps each accumulator to 0..0xFF<<19 before shifting down, so the 8-bit results stay in
     * range. Flat mode leaves red, green and blue untouched, and both branches return true.
     */
    boolean prepareSpan(int i) {
        if (gradientMode) {
            accumulate();
            int j = 3;
            while (--j >= 0) {
                if (accumulators[j] < 0) {
                    accumulators[j] = 0;
                } else if (accumulators[j] > 0xFF << 19) {
                    accumulators[j] = 0xFF << 19;
                }
            }
            red = (accumulators[2] >> 19) & 0xFF;
            green = (accumulators[1] >> 19) & 0xFF;
            blue = (accumulators[0] >> 19);

            return true;
        }
        return true;
    }
}
