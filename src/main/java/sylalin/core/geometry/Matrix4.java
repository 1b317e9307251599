package sylalin.core.geometry;

/**
 * A 4x4 matrix, column-major; a new one is the identity.
 */
public class Matrix4 {
  public float[] values = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

  /**
   * @return the affine part as 12 floats, column-major 3x4: the 3x3 first, then the translation
   */
  public float[] elements() {
    float[] m = new float[12];
    for (int column = 4; --column >= 0; ) {
      // Drops each column's fourth row, so values 12 to 14 become m 9 to 11.
      System.arraycopy(values, column * 4, m, column * 3, 3);
    }
    return m;
  }

  /**
   * @return whether a column of the 3x3 part is not of unit length
   */
  public boolean hasScale() {
    for (int column = 3; --column >= 0; ) {
      float x = values[column * 4], y = values[column * 4 + 1], z = values[column * 4 + 2];
      // Squared length within 1e-4 of 1 counts as unit, so rounding noise is not treated as scale.
      if (Math.abs(x * x + y * y + z * z - 1) > 1.e-4f) return true;
    }
    return false;
  }

  public boolean hasTranslation() {
    // Exact comparison: any nonzero translation, however small, counts.
    return values[12] != 0 || values[13] != 0 || values[14] != 0;
  }
}
