package sylalin.core;

/**
 * The scene a view draws: its size and its kind.
 */
public class Scene {
  public int width, height, kind;

  public Scene(int width, int height, int kind) {
    this.width = width;
    this.height = height;
    this.kind = kind;
  }
}
