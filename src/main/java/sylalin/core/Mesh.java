package sylalin.core;

import sylalin.core.awt.AwtRenderer;
import sylalin.core.awt.Geometry;
import sylalin.core.geometry.Matrix4;

/**
 * A node drawn as triangles.
 */
public abstract class Mesh extends Node {

  /**
   * The view the mesh is drawn in: its lights and frustum sides.
   */
  public Geometry geometry;

  /**
   * Draws the mesh through the renderer.
   *
   * @param transform the model to eye transform
   */
  public abstract void render(AwtRenderer renderer, Matrix4 transform, MultiAppearance appearance);
}
