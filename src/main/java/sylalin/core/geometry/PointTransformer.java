package sylalin.core.geometry;

/**
 * Transforms points by an affine matrix.
 */
public class PointTransformer {

  /**
   * @param m the affine matrix, 12 floats column-major as Matrix4.elements gives them
   */
  public static void transformPoints(float[] m, Point3[] in, ClipVertex[] out) {
    // out must be at least as long as in; only x, y and z are written. Example: translation (0, 0,
    // -5) moves (1, 1, 1) to (1, 1, -4).
    for (int i = in.length; --i >= 0; ) {
      float x = in[i].x, y = in[i].y, z = in[i].z;
      out[i].x = m[0] * x + m[3] * y + m[6] * z + m[9];
      out[i].y = m[1] * x + m[4] * y + m[7] * z + m[10];
      out[i].z = m[2] * x + m[5] * y + m[8] * z + m[11];
    }
  }
}
