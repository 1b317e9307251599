/*
 * Scan-converts a screen-space triangle into the frame and depth buffers of an S3DRenderDevice and
 * hands colour to a BlendingCascade. rasterizeTriangle culls by winding, sorts the vertices by y
 * and sets up a long edge and a short edge. It then walks scanlines in two passes, top to middle
 * and then middle to bottom, re-seating the short edge between them. drawSpan writes each scanline
 * with a depth test and widens the device's dirty rectangle. With a null cascade nothing is drawn.
 */
package sylalin.core.awt.s3d;

import sylalin.core.awt.AwtRenderer;
import sylalin.core.awt.PrimitiveRasterizer;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.geometry.ScreenVertex;

public abstract class S3DTriangleRasterizer extends PrimitiveRasterizer {
    S3DTriangleGradient gradient = new S3DTriangleGradient();
    S3DTriangleEdge leftEdge = new S3DTriangleEdge();
    S3DTriangleEdge rightEdge = new S3DTriangleEdge();
    int startIndex;
    int middleIndex;
    int endIndex;
    int spanLength;
    int spanPixel;
    BlendingCascade cascade;
    float depth;
    S3DRenderDevice device;
    boolean flipped;
    boolean firstPass;
    S3DTriangleEdge currentEdge;

    /**
     * The cascade gets the device here only if it already exists; rasterizeTriangle hands the
     * device over again for every triangle.
     */
    public void setTarget(AwtRenderer renderTarget) {
        target = renderTarget;
        if (cascade != null) {
            device = (S3DRenderDevice) target;
            cascade.setRenderDevice(device);
        }
    }

    {
        // Runs in an instance initializer, which executes before a subclass's field initializers
        // and constructor body, so those have not run yet when setup is called.
        setup();
    }

    abstract void setup();

    public BlendingCascade getCascade() {
        return cascade;
    }

    void drawSpan(int flags) {
        cascade.beginSpan(spanLength);
        // Clips the span at the right screen border: with width 640, currentX 650 and spanLength
        // 100, 10 pixels are dropped, leaving 90.
        if (rightEdge.currentX >= device.width) {
            spanLength -= rightEdge.currentX - device.width;
        }
        loop:
        for (spanPixel = 0; spanPixel < spanLength; spanPixel++) {
            // dirtyRect holds min x, min y, max x and max y; the x bounds grow here and the y
            // bounds grow in rasterizeTriangle.
            device.dirtyRect[0] =
                    (leftEdge.currentX < device.dirtyRect[0]) ? leftEdge.currentX : device.dirtyRect[0];
            device.dirtyRect[2] =
                    (rightEdge.currentX > device.dirtyRect[2]) ? rightEdge.currentX : device.dirtyRect[2];
            // Stops the span once pixelIndex leaves the frame buffer, rather than writing out of
            // range.
            if (device.pixelIndex >= 0 && device.pixelIndex <= device.framePixels.length - 1) {
                // Larger depth values win, and the depth is stored before the colour is computed.
                if (depth > device.depthBuffer[device.pixelIndex]) {
                    device.depthBuffer[device.pixelIndex] = depth;
                    if (cascade.prepareSpan(flags))
                        device.framePixels[device.pixelIndex] = cascade.pixelColor();
                } else {
                    // Hidden pixels still step the colour interpolation, so later pixels get the
                    // right values.
                    cascade.advance();
                    
                }
                depth += gradient.depthStepX;
                device.pixelIndex++;
            } else {
                break loop;
            }
        }
    }

    protected boolean rasterizeTriangle(ScreenVertex v1, ScreenVertex v2, ScreenVertex v3, int flags) {
        // Returns false only when no cascade is set; every other outcome, culling included,
        // returns true.
        if (cascade == null) return false;
        // back-facing or degenerate triangles are skipped
        if (((v2.x - v1.x) * (v3.y - v1.y) -
                (v3.x - v1.x) * (v2.y - v1.y)) <= 0.0f) return true;
        // Sorts the vertices into start (smallest y), middle and end indices. flipped is true when
        // that order is an odd permutation of v1, v2, v3: y values 0, 10, 5 give 0, 2, 1 and set
        // flipped. The short start-to-middle edge then becomes the left edge.
        flipped = false;
        if (v1.y < v2.y) {
            if (v3.y < v1.y) {
                startIndex = 2;
                middleIndex = 0;
                endIndex = 1;
            } else {
                startIndex = 0;
                if (v2.y < v3.y) {
                    middleIndex = 1;
                    endIndex = 2;
                } else {
                    middleIndex = 2;
                    endIndex = 1;
                    flipped = true;
                }
            }
        } else {
            if (v3.y < v2.y) {
                startIndex = 2;
                middleIndex = 1;
                endIndex = 0;
                flipped = true;
            } else {
                startIndex = 1;
                if (v1.y < v3.y) {
                    middleIndex = 0;
                    endIndex = 2;
                    flipped = true;
                } else {
                    middleIndex = 2;
                    endIndex = 0;
                }
            }
        }
        device = (S3DRenderDevice) target;
        cascade.setRenderDevice(device);
        // The triangle gradient must be built first, because the cascade's setup and both edge
        // setups read it.
        gradient.setup(v1, v2, v3);
        cascade.setupGradients(gradient, v1, v2, v3);
        // The short start-to-middle edge becomes currentEdge, and its line count limits the first
        // pass; the long edge runs from start to end.
        if (flipped) {
            leftEdge.setup(gradient, startIndex, middleIndex, target.getWidth(), target.getHeight());
            rightEdge.setup(gradient, startIndex, endIndex, target.getWidth(), target.getHeight());
            cascade.initLeftEdge(leftEdge, startIndex, middleIndex);
            cascade.initRightEdge(rightEdge, startIndex, endIndex);
            currentEdge = leftEdge;
        } else {
            leftEdge.setup(gradient, startIndex, endIndex, target.getWidth(), target.getHeight());
            rightEdge.setup(gradient, startIndex, middleIndex, target.getWidth(), target.getHeight());
            cascade.initLeftEdge(leftEdge, startIndex, endIndex);
            cascade.initRightEdge(rightEdge, startIndex, middleIndex);
            currentEdge = rightEdge;
        }
        firstPass = true;
        do {
            // Grows the dirty rectangle by the vertical extent of the short edge on each pass.
            device.dirtyRect[1] = (currentEdge.topY < device.dirtyRect[1]) ? currentEdge.topY : device.dirtyRect[1];
            device.dirtyRect[3] = (currentEdge.bottomY > device.dirtyRect[3]) ? currentEdge.bottomY : device.dirtyRect[3];
            while (currentEdge.remainingLines > 0) {
                device.pixelIndex = leftEdge.pixelOffset;
                // pixelOffset values are frame-buffer indices, so their difference is the span
                // width; empty or inverted spans are skipped, but the edges still step.
                spanLength = rightEdge.pixelOffset - device.pixelIndex;
                if (spanLength > 0) {
                    depth = leftEdge.depth;
                    drawSpan(flags);
                }
                // Each edge step returns a flag, which the cascade passes to its matching channel
                // edges.
                cascade.stepLeftEdge(leftEdge.step());
                cascade.stepRightEdge(rightEdge.step());
            }
            // After the top half, the short edge is rebuilt from middle to end and the cascade's
            // edge on that side is reseeded, while the long edge keeps stepping; the second pass
            // ends the method.
            if (firstPass) {
                currentEdge.setup(gradient, middleIndex, endIndex,
                        target.getWidth(), target.getHeight());
                firstPass = false;
                if (flipped) cascade.initLeftEdge(currentEdge, middleIndex, endIndex);
                else cascade.initRightEdge(currentEdge, middleIndex, endIndex);
            } else return true;
        } while (true);
    }
}
