package sylalin.core;

public class Compositor {

  /**
   * @return a new instance of the named class, or null when that fails
   */
  public static Object createInstance(String className) {
    try {
      // Any Exception from loading or constructing gives null, so callers must test for null.
      return Class.forName(className).newInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
