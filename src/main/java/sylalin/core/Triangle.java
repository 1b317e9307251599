/*
 * Holds only public fields and no methods, so other classes do all the reading and writing; the
 * arrays made here hold three entries, one per corner, except edgeOrder, which holds two.
 */
package sylalin.core;

import sylalin.core.geometry.ClipVertex;
import sylalin.core.geometry.LightAccum;
import sylalin.core.geometry.Point3;

/**
 * One triangle of a mesh, with its topology, normals and per-frame vertices.
 */
public class Triangle {
  public int vertex0, vertex1, vertex2;
  public int index, strip;
  public Point3[] corners = new Point3[3];
  /**
   * Each corner gets its own ClipVertex object, so changing one corner leaves the others as they
   * are.
   */
  public ClipVertex[] clipVerts = {new ClipVertex(), new ClipVertex(), new ClipVertex()};
  public Point3 faceNormal, transformedNormal;
  public float planeD;
  public Point3[] vertexNormals = new Point3[3];
  public Point3[] transformedVertexNormals;
  public int[] normalCount = new int[3];
  public boolean[] edgeFlags = new boolean[3];
  public int[] edgeOrder = new int[2];
  public boolean smooth, vertexColored, frontFacing;
  public LightAccum[] lightAccums;
  public Triangle[][] neighbors;
  public int[][] neighborEdges;
  public Triangle[] adjacent;
}
