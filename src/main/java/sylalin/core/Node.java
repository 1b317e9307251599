package sylalin.core;

/**
 * The base of the scene nodes.
 */
public abstract class Node {
}
