package sylalin.core.awt;

/**
 * Doubles a frame in both directions.
 */
public class ImageBlitter {

    /**
     * Copies each of the count pixels of src, rows of width, into a 2x2 block of dst, which has
     * rows of twice the width.
     */
    public static void blit(int[] src, int[] dst, int count, int width) {
        int row = width << 1;
        for (int i = 0; i < count; i++) {
            // Each source row fills two destination rows. Example: width 4 and i = 5 give k = 16 +
            // 2 = 18; dst needs 4 * count entries.
            int k = (i / width) * (row << 1) + ((i % width) << 1);
            dst[k] = dst[k + 1] = dst[k + row] = dst[k + row + 1] = src[i];
        }
    }
}
