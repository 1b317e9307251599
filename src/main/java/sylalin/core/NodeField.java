/*
 * Holds a reference from its owner node to another node, or null, as a named field.
 */
package sylalin.core;

public class NodeField extends Field {
  public Node value;

  public NodeField(Node owner, String name, int type, Node value) {
    super(owner, name, type);
    this.value = value;
  }
}
