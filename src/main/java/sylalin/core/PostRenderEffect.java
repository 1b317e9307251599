package sylalin.core;

import java.awt.Graphics;

/**
 * An effect run over a finished frame.
 */
public interface PostRenderEffect {

  /**
   * @return whether the effect runs before the translucent triangles are drawn
   */
  boolean applyBeforeAlphaPrimitives();

  void filter(Graphics graphics, int[] pixels, float[] depth, int width, int height);
}
