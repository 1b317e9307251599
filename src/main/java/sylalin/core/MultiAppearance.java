package sylalin.core;

/**
 * The material of a mesh.
 */
public class MultiAppearance {
  /**
   * The lit colour, rgb from 0 to 1.
   */
  public float[] color = {1, 1, 1};

  /**
   * A packed RGB colour added to every pixel.
   */
  public int emissiveColor = 0;

  /**
   * 1 is opaque.
   */
  public float alpha = 1;
}
