/*
 * Holds an int array field of its owner node; the array passed in is kept as it is, not copied.
 */
package sylalin.core;

public class IntArrayField extends Field {
  public int[] value;

  public IntArrayField(Node owner, String name, int type, int[] value) {
    super(owner, name, type);
    this.value = value;
  }
}
