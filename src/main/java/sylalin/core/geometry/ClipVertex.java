package sylalin.core.geometry;

/**
 * A vertex on its way through clipping and projection.
 */
public class ClipVertex extends ScreenVertex {
  /**
   * The clip space w and its inverse, set by the projection.
   */
  public float w, invW;

  public ClipVertex copy() {
    ClipVertex v = new ClipVertex();
    // copyTo copies only x, y and z; the colours, w and invW follow by hand.
    copyTo(v);
    v.colors[0] = colors[0];
    v.colors[1] = colors[1];
    v.w = w;
    v.invW = invW;
    return v;
  }

  /**
   * Pushes x, y, z on values and the two colours on ints, both at top.
   *
   * @return the next top
   */
  public int save(float[] values, int[] ints, int top) {
    // w and invW are not saved; top advances by 3 on both arrays, though ints uses only two slots.
    values[top] = x;
    values[top + 1] = y;
    values[top + 2] = z;
    ints[top] = colors[0];
    ints[top + 1] = colors[1];
    return top + 3;
  }

  public void restore(float[] values, int[] ints, int top) {
    x = values[top];
    y = values[top + 1];
    z = values[top + 2];
    colors[0] = ints[top];
    colors[1] = ints[top + 1];
  }

  /**
   * Sets this vertex to a + (b - a) t, for the position and each colour channel. This may be a
   * or b.
   */
  public void lerp(ClipVertex a, ClipVertex b, float t) {
    x = a.x + (b.x - a.x) * t;
    y = a.y + (b.y - a.y) * t;
    z = a.z + (b.z - a.z) * t;
    for (int slot = 2; --slot >= 0; ) {
      int ca = a.colors[slot], cb = b.colors[slot], c = 0;
      for (int shift = 0; shift < 32; shift += 8) {
        int ea = (ca >>> shift) & 0xFF;
        int eb = (cb >>> shift) & 0xFF;
        // Each ARGB byte, alpha included, is interpolated and rounded. Example: 0 to 255 at t 0.5
        // gives 128. w and invW are left unchanged.
        c |= ((int)(ea + (eb - ea) * t + 0.5f) & 0xFF) << shift;
      }
      colors[slot] = c;
    }
  }
}
