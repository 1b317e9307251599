package sylalin.math;

/**
 * Helpers on affine matrices held as 12 floats, column-major 3x4 (the 3x3 first, then the
 * translation), on vectors and on paired arrays.
 */
public class MatUtil {

  public static void identity(float[] m) {
    for (int i = 12; --i >= 0; ) {
      m[i] = 0;
    }
    // The 3x3 diagonal is at 0, 4 and 8; the translation at 9 to 11 stays 0.
    m[0] = m[4] = m[8] = 1;
  }

  /**
   * Sets b to a x b.
   */
  public static void multiply(float[] a, float[] b) {
    // The result is built in a temporary first, so a and b may be the same array.
    float[] r = new float[12];
    for (int column = 4; --column >= 0; ) {
      for (int row = 3; --row >= 0; ) {
        r[column * 3 + row] = a[row] * b[column * 3] + a[3 + row] * b[column * 3 + 1] +
                              a[6 + row] * b[column * 3 + 2];
      }
    }
    for (int row = 3; --row >= 0; ) {
      // The translation is a's 3x3 applied to b's translation, plus a's own translation.
      r[9 + row] += a[9 + row];
    }
    System.arraycopy(r, 0, b, 0, 12);
  }

  /**
   * Copies the 3x3 part of m into r with each column scaled to unit length.
   */
  public static void extractRotation(float[] m, float[] r) {
    System.arraycopy(m, 0, r, 0, 9);
    float[] column = new float[3];
    for (int c = 3; --c >= 0; ) {
      System.arraycopy(r, c * 3, column, 0, 3);
      // A zero column stays zero, as normalize leaves it alone.
      normalize(column);
      System.arraycopy(column, 0, r, c * 3, 3);
    }
  }

  /**
   * Scales v to unit length, unless it is of length 0.
   *
   * @return the length before
   */
  public static float normalize(float[] v) {
    float length = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    if (length > 0) {
      v[0] /= length;
      v[1] /= length;
      v[2] /= length;
    }
    return length;
  }

  /**
   * Sorts keys from index from up to index to (exclusive) in ascending order, moving each item
   * with its key.
   */
  public static void sort(float[] keys, Object[] items, int from, int to) {
    for (int i = from + 1; i < to; i++) {
      float key = keys[i];
      Object item = items[i];
      int j = i;
      // The strict > keeps equal keys in their order, so the sort is stable; keys and items must
      // both cover from to to.
      while (--j >= from && keys[j] > key) {
        keys[j + 1] = keys[j];
        items[j + 1] = items[j];
      }
      keys[j + 1] = key;
      items[j + 1] = item;
    }
  }
}
