package sylalin.core.awt;

/**
 * Doubles a frame in both directions, filling the new pixels with the mean of their neighbours.
 */
public class PixelScaler {

    /**
     * Like ImageBlitter.blit, but each pixel added between two others takes their mean. Past the
     * right and the bottom edge the background stands in for the missing neighbour.
     */
    public static void scale(int[] src, int[] dst, int count, int width, int height, int background) {
        int row = width << 1;
        for (int i = 0; i < count; i++) {
            int x = i % width;
            int y = i / width;
            int right = x + 1 < width ? src[i + 1] : background;
            int below = y + 1 < height ? src[i + width] : background;
            int diagonal = x + 1 < width && y + 1 < height ? src[i + width + 1] : background;
            int k = y * (row << 1) + (x << 1);
            dst[k] = src[i];
            dst[k + 1] = mean(src[i], right);
            dst[k + row] = mean(src[i], below);
            // The new corner averages all four pixels, each weighing about a quarter.
            dst[k + row + 1] = mean(mean(src[i], right), mean(below, diagonal));
        }
    }

    private static int mean(int a, int b) {
        // Each channel's low bit is dropped before halving so that no channel carries into the
        // next; alpha is forced opaque. Example: 0x0000ff and 0x000001 give 0xff00007f.
        return 0xff000000 | (((a & 0xfefefe) >> 1) + ((b & 0xfefefe) >> 1));
    }
}
