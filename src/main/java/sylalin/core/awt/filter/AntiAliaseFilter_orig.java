package sylalin.core.awt.filter;

/**
 * Softens the pixels along depth edges.
 */
public class AntiAliaseFilter_orig {

    /**
     * Replaces each pixel whose depth differs from a neighbour's by more than an eighth of the
     * larger depth with the mean of itself, counted twice, and its four neighbours. Flat areas are
     * left alone.
     */
    public static void apply(int[] pixels, float[] depth, int width, int height) {
        // Reads from a copy, so softened pixels do not feed their neighbours.
        int[] source = pixels.clone();
        // The one-pixel border is skipped, so every neighbour index stays in range.
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                if (isEdge(depth[i], depth[i + 1]) || isEdge(depth[i], depth[i - 1])
                        || isEdge(depth[i], depth[i + width]) || isEdge(depth[i], depth[i - width])) {
                    int red = 0, green = 0, blue = 0;
                    int[] around = {i, i, i - 1, i + 1, i - width, i + width};
                    for (int k = around.length; --k >= 0;) {
                        red += (source[around[k]] >> 16) & 0xFF;
                        green += (source[around[k]] >> 8) & 0xFF;
                        blue += source[around[k]] & 0xFF;
                    }
                    // Six samples with the centre counted twice, so the division is by 6; alpha is
                    // forced opaque.
                    pixels[i] = 0xff000000 | (red / 6 << 16) | (green / 6 << 8) | (blue / 6);
                }
            }
        }
    }

    private static boolean isEdge(float a, float b) {
        // Example: depths 1.0 and 0.8 differ by 0.2, more than 0.125, so they form an edge; 1.0
        // and 0.9 do not.
        return Math.abs(a - b) > Math.max(a, b) * 0.125f;
    }
}
