package sylalin.core.awt.filter;

import sylalin.core.Scene;

/**
 * Lays the background of a frame into the back buffer. The device picks one by the name
 * "Background" with a suffix for the kind of scene.
 */
public abstract class BackgroundFilter {

    /**
     * color is a packed pixel value; Background1 stores it unchanged in every pixel.
     */
    public abstract void apply(int[] buffer, int width, int height, Scene scene, int color);
}
