/*
 * Holds one float field value of its owner node; the value stays public and can be changed after
 * construction.
 */
package sylalin.core;

public class FloatField extends Field {
  public float value;

  public FloatField(Node owner, String name, int type, float value) {
    super(owner, name, type);
    this.value = value;
  }
}
