package sylalin.core;

/**
 * What the session hands the renderer, and the counters the renderer keeps for it.
 */
public class SessionInfo {
  public String[] params = {"", "", "", "", "", ""};
  public int[] counters = new int[6];
}
