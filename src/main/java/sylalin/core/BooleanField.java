/*
 * Holds one boolean field value of its owner node; the value stays public and can be changed after
 * construction.
 */
package sylalin.core;

public class BooleanField extends Field {
  public boolean value;

  public BooleanField(Node owner, String name, int type, boolean value) {
    super(owner, name, type);
    this.value = value;
  }
}
