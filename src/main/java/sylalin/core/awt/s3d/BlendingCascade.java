/*
 * Base for per-pixel shading stages that the triangle rasterizer drives. setupGradients and the
 * edge init calls run once per triangle, and the edge steps run once per scanline. beginSpan runs
 * once per span, then each pixel gets prepareSpan with pixelColor, or advance.
 */
package sylalin.core.awt.s3d;

import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.geometry.ScreenVertex;

public abstract class BlendingCascade implements S3DRENDERSTATEFLAGS {
    public S3DRenderDevice device;
    /**
     * Hold the current channel values of a pixel, written by subclasses while shading.
     */
    public int red;
    public int green;
    public int blue;
    public int alpha = 255;
    static int counter = 0;

    abstract void setupGradients(S3DTriangleGradient triangle, ScreenVertex v1, ScreenVertex v2, ScreenVertex v3);

    abstract void initLeftEdge(S3DTriangleEdge edge, int i, int j);

    abstract void initRightEdge(S3DTriangleEdge edge, int i, int j);

    abstract void stepLeftEdge(boolean flag);

    abstract void stepRightEdge(boolean flag);

    abstract void beginSpan(int i);

    abstract boolean prepareSpan(int i);

    abstract void advance();

    abstract int pixelColor();

    public void setRenderDevice(S3DRenderDevice renderDevice) {
        device = renderDevice;
    }
}
