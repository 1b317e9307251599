package sylalin.core.awt.filter;

import sylalin.core.Scene;

/**
 * The background of an ordinary scene of the view's size: the background colour.
 */
public class Background1 extends BackgroundFilter {

    public void apply(int[] buffer, int width, int height, Scene scene, int color) {
        // Fills exactly width * height entries, so buffer must hold at least that many.
        for (int i = width * height; --i >= 0;) {
            buffer[i] = color;
        }
    }
}
