package sylalin.core;

/**
 * A named field of a node; each subclass holds its public value.
 */
public abstract class Field {
  /**
   * Owner, name and type are fixed; only the subclasses' values change.
   */
  public final Node owner;
  public final String name;
  public final int type;

  protected Field(Node owner, String name, int type) {
    this.owner = owner;
    this.name = name;
    this.type = type;
  }
}
