package sylalin.core;

/**
 * A light from one direction.
 */
public class DirectionalLight extends Node {
  /**
   * Starts on at intensity 1; eyeDirection must be of unit length, and CubeExample.light
   * normalizes it.
   */
  public final BooleanField on = new BooleanField(this, "on", 0, true);
  public final FloatField intensity = new FloatField(this, "intensity", 1, 1);

  /**
   * The unit direction the light travels in, in eye space.
   */
  public float[] eyeDirection = {0, 0, -1};

  /**
   * The colour the light adds, rgb from 0 to 1.
   */
  public float[] effectiveColor = {1, 1, 1};
}
