package sylalin.core;

import sylalin.core.awt.AwtRenderer;
import sylalin.core.geometry.Matrix4;
import sylalin.core.geometry.Point3;

/**
 * A mesh of faces given by indices into its coord node, each face split into a fan of triangles.
 */
public class IndexedFaceSet extends S3DMesh {

  /**
   * The largest angle, in radians, between two faces whose shared corners are shaded smooth; 0
   * shades every face flat.
   */
  public final FloatField creaseAngle = new FloatField(this, "creaseAngle", 1, 0);

  /**
   * Builds the points, triangles, normals, adjacency and colour data from the fields, once.
   */
  protected void build() {
    float[] xyz = ((Coordinate)coord.value).point.value;
    // One point per three floats: 24 floats give 8 points, and a trailing 1 or 2 floats are
    // ignored.
    points = new Point3[xyz.length / 3];
    for (int i = points.length; --i >= 0; ) {
      points[i] = new Point3(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2]);
    }
    buildTriangles(coordIndex.value, ccw.value);
    computeFaceNormals();
    buildAdjacency();
    // With creaseAngle 0, computeVertexNormals is never called and every triangle stays flat. Its
    // threshold is a cosine: 0.5 radians gives about 0.878.
    smoothShading = creaseAngle.value > 0 && computeVertexNormals(false, Math.cos(creaseAngle.value));
    for (int i = triangles.length; --i >= 0; ) {
      triangles[i].smooth = smoothShading;
    }
    // Set even when there is no color node.
    vertexColorsEnabled = true;
    if (color.value != null) {
      buildColorData(((Color)color.value).color.value);
    }
  }

  /**
   * Lays the colours out as setTriangleColors reads them: per vertex nine floats a triangle, its
   * corners in order; per face three a face. Colours are picked by colorIndex, or else by the
   * coordinate indices per vertex and by the face number per face.
   */
  private void buildColorData(float[] rgb) {
    int[] index = coordIndex.value;
    // An empty colorIndex picks colours by coordinate index per vertex, or by face number per
    // face.
    int[] colors = colorIndex.value.length > 0 ? colorIndex.value : null;
    perVertexColorData = colorPerVertex.value;
    perFaceColorData = !perVertexColorData;
    // Example: six quads give 12 triangles, so 108 floats per vertex or 36 per face.
    colorData = new float[triangles.length * (perVertexColorData ? 9 : 3)];
    int tri = 0, strip = 0, face = 0;
    // Walks the faces as buildTriangles does: a face of k >= 3 indices from s gives the fan
    // triangles (s, j, j + 1), with the last two swapped when the faces are clockwise.
    for (int s = 0, e; s < index.length; s = e + 1, face++) {
      // e stops at the -1 or at the end, so a last face without -1 still counts.
      for (e = s; e < index.length && index[e] != -1; e++);
      // A skipped face still takes a face number, since face++ runs on continue; strip does not
      // advance.
      if (e - s < 3) continue;
      if (perFaceColorData) {
        // strip counts only the faces drawn, and face counts every face, so the two differ after a
        // skipped face.
        System.arraycopy(rgb, (colors != null ? colors[face] : face) * 3, colorData, strip++ * 3, 3);
      }
      for (int j = s + 1; perVertexColorData && j + 1 < e; j++, tri++) {
        // Example: the counter-clockwise face 0, 3, 2, 1 gives the triangles (0, 3, 2) and (0, 2,
        // 1).
        int[] corners = {s, ccw.value ? j : j + 1, ccw.value ? j + 1 : j};
        for (int k = 3; --k >= 0; ) {
          // colorIndex is read at coordIndex positions, so it must be as long as coordIndex.
          System.arraycopy(rgb, (colors != null ? colors : index)[corners[k]] * 3, colorData, tri * 9 + k * 3, 3);
        }
      }
    }
  }

  /**
   * Transforms, lights and clips the triangles and hands them to rasterizer 0 of the renderer.
   * A translucent appearance queues them, to be drawn far to near when the frame is finished.
   */
  public void render(AwtRenderer renderer, Matrix4 transform, MultiAppearance appearance) {
    // Built once, on the first render; later changes to the fields are not seen.
    if (triangles == null) {
      build();
    }
    transformVertices(transform);
    transformFaceNormals(transform);
    computeFrontFacing();
    computeEdgeFlags();
    // With no directional light, the colours are used unlit.
    boolean lit = geometry.directionalLights.size() > 0;
    int code = appearance.alpha < 1 ? 0x200 : 0;
    for (int i = triangles.length; --i >= 0; ) {
      Triangle tri = triangles[i];
      // Smooth triangles are lit at each corner, so they take the per-vertex path too.
      setTriangleColors(tri, smoothShading || perVertexColorData, lit, appearance.color, appearance.emissiveColor,
              appearance.alpha, perVertexColorData ? tri.index * 9 : tri.strip * 3);
      if (lit) {
        applyLighting(tri, true);
      }
      renderClipped(null, renderer, 0, 0, tri.clipVerts, code | (tri.edgeFlags[0] ? 0x40 : 0) |
              (tri.edgeFlags[1] ? 0x80 : 0) | (tri.edgeFlags[2] ? 0x100 : 0), geometry);
    }
  }
}
