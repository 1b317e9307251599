package sylalin.core;

/**
 * A list of points, xyz triples.
 */
public class Coordinate extends Node {
  /**
   * Starts empty; build makes one point per three floats and drops a trailing partial one.
   */
  public final FloatArrayField point = new FloatArrayField(this, "point", 19, new float[0]);
}
