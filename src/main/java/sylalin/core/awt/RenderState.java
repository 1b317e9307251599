package sylalin.core.awt;

/**
 * The state the device's present step reads. The caller sets it.
 */
public class RenderState {

    /**
     * The buffer the overlays draw into.
     */
    public static int[] pixels = new int[0];

    /**
     * Pixel count, height, width, overlay mode, licence level, educational flag.
     */
    public static int[] state = new int[6];

    /**
     * Six overlay texts; the entries start null, unlike SessionInfo.params.
     */
    public static String[] texts = new String[6];

    /**
     * The progress the overlay bar shows, 0 to 1.
     */
    public static float progress;

    public static String message = "";
}
