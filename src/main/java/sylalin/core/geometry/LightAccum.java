package sylalin.core.geometry;

/**
 * The light gathered at a corner, with the alpha it passes on as weight.
 */
public class LightAccum {
  public float red, green, blue, weight;

  public void clamp() {
    red = red < 0 ? 0 : red > 1 ? 1 : red;
    green = green < 0 ? 0 : green > 1 ? 1 : green;
    blue = blue < 0 ? 0 : blue > 1 ? 1 : blue;
    weight = weight < 0 ? 0 : weight > 1 ? 1 : weight;
  }

  /**
   * @return the packed ARGB colour, weight as alpha
   */
  public int toColor() {
    // Callers clamp first. The cast truncates: weight 0.5 gives alpha 127.
    return ((int)(weight * 255f) << 24) | ((int)(red * 255f) << 16) |
           ((int)(green * 255f) << 8) | (int)(blue * 255f);
  }
}
