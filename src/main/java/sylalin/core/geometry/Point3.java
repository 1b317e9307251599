package sylalin.core.geometry;

/**
 * A point or vector in three dimensions.
 */
public class Point3 {
  public float x, y, z;

  public Point3() {
  }

  public Point3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * Scales this vector to unit length; a zero vector is left as it is.
   */
  public void normalize() {
    float length = (float)Math.sqrt(x * x + y * y + z * z);
    if (length > 0) divide(length);
  }

  public float dot(Point3 p) {
    return x * p.x + y * p.y + z * p.z;
  }

  public void add(Point3 p) {
    x += p.x;
    y += p.y;
    z += p.z;
  }

  public void divide(float d) {
    // Dividing by 0 gives infinities or NaN; normalize checks the length before it calls this.
    x /= d;
    y /= d;
    z /= d;
  }

  /**
   * Copies only x, y and z; ClipVertex.copy adds its colours, w and invW itself.
   */
  public void copyTo(Point3 p) {
    p.x = x;
    p.y = y;
    p.z = z;
  }
}
