package sylalin.core.geometry;

/**
 * A vertex with two packed ARGB colours. Slot 0 is the vertex colour, whose alpha drives
 * blending; slot 1 is an RGB colour added to every pixel.
 */
public class ScreenVertex extends Point3 {
  /**
   * Slots 0 and 1 only; any other slot throws ArrayIndexOutOfBoundsException.
   */
  protected int[] colors = new int[2];

  public int getColor(int slot) {
    return colors[slot];
  }

  public void setColor(int color, int slot) {
    colors[slot] = color;
  }
}
