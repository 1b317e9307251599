package sylalin.core.awt;

import sylalin.core.geometry.ClipVertex;
import sylalin.core.geometry.ScreenVertex;

/**
 * Draws runs of projected triangles into the renderer it targets.
 */
public abstract class PrimitiveRasterizer {
    protected AwtRenderer target;

    public void setTarget(AwtRenderer renderTarget) {
        target = renderTarget;
    }

    /**
     * Draws the triangles of vertices[start] to vertices[start + count - 1], three vertices each.
     * Front faces reach this clockwise on the screen (y grows down, the projection flips it), so
     * each is handed on as (v0, v2, v1).
     *
     * @return false when a triangle could not be drawn
     */
    public boolean draw(int start, ClipVertex[] vertices, int count, int flags) {
        boolean drawn = true;
        // A trailing group of fewer than three vertices is ignored: count 7 draws two triangles.
        for (int i = start; i + 2 < start + count; i += 3) {
            // &= still calls every triangle after a failure; the result is false if any one
            // failed.
            drawn &= rasterizeTriangle(vertices[i], vertices[i + 2], vertices[i + 1], flags);
        }
        return drawn;
    }

    /**
     * Fills a triangle whose vertices wind clockwise on the screen and skips the others.
     */
    protected abstract boolean rasterizeTriangle(ScreenVertex v1, ScreenVertex v2, ScreenVertex v3, int flags);
}
