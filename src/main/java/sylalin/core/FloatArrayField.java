/*
 * Holds a float array field of its owner node; the array passed in is kept as it is, not copied.
 */
package sylalin.core;

public class FloatArrayField extends Field {
  public float[] value;

  public FloatArrayField(Node owner, String name, int type, float[] value) {
    super(owner, name, type);
    this.value = value;
  }
}
