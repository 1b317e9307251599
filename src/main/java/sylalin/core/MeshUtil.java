package sylalin.core;

public class MeshUtil {

  /**
   * @return a copy of the array, or null for null
   */
  public static float[] copyArray(Mesh mesh, float[] array) {
    return array == null ? null : array.clone();
  }
}
