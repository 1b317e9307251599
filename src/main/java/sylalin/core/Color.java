package sylalin.core;

/**
 * A list of colours, rgb triples from 0 to 1.
 */
public class Color extends Node {
  /**
   * Starts empty; buildColorData reads three floats for each colour index.
   */
  public final FloatArrayField color = new FloatArrayField(this, "color", 19, new float[0]);
}
