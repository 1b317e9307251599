package sylalin.core.awt;

import java.util.Vector;

/**
 * The view a mesh is drawn in: its directional lights and the side planes of its frustum.
 */
public class Geometry {

    /**
     * The DirectionalLight nodes lighting the view.
     */
    public Vector directionalLights = new Vector();

    /**
     * The frustum side factors: cos and sin of half the horizontal angle, then of half the
     * vertical angle.
     */
    public float sideX, sideZ, verticalY, verticalZ;

    /**
     * @param xfov the horizontal field of view angle, in radians
     * @param yfov the vertical field of view angle, in radians
     */
    public Geometry(float xfov, float yfov) {
        // Set only here. Example: an xfov of 90 degrees gives sideX = sideZ, about 0.707.
        // CubeExample passes the same angles it gives the device frustum.
        sideX = (float) Math.cos(xfov / 2);
        sideZ = (float) Math.sin(xfov / 2);
        verticalY = (float) Math.cos(yfov / 2);
        verticalZ = (float) Math.sin(yfov / 2);
    }

    /**
     * The hook run before a queued group of this view is drawn. No rasterizer state belongs to a
     * view here, so there is nothing to set.
     */
    public void apply() {
    }
}
