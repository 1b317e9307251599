package sylalin.core;

import static org.junit.Assert.*;

import org.junit.Test;

import sylalin.core.geometry.Point3;
import sylalin.example.CubeExample;

public class MeshTopologyTest {

  private static IndexedFaceSet built(IndexedFaceSet mesh) {
    mesh.build();
    return mesh;
  }

  private static boolean hasCorner(Triangle tri, Point3 p) {
    return tri.corners[0] == p || tri.corners[1] == p || tri.corners[2] == p;
  }

  @Test
  public void cubeTopology() {
    IndexedFaceSet cube = built(CubeExample.cube());
    // Six faces of two triangles each.
    assertEquals(12, cube.triangles.length);
    for (int t = 0; t < 12; t++) {
      Triangle tri = cube.triangles[t];
      for (int i = 0; i < 3; i++) {
        // The triangle across the edge from corner i to corner i + 1 holds both its ends.
        Triangle across = tri.adjacent[i];
        assertNotNull(across);
        assertNotSame(tri, across);
        // The edge from corner i to corner i + 1 wraps to corner 0 after corner 2.
        assertTrue(hasCorner(across, tri.corners[i]) && hasCorner(across, tri.corners[(i + 1) % 3]));
      }
      // The normal is unit and points out of the cube, away from its centre at the origin.
      Point3 n = tri.faceNormal;
      assertEquals(1, n.dot(n), 1e-6);
      assertTrue(n.dot(tri.corners[0]) > 0.99f);
      // creaseAngle 0: flat, lit by the face normal.
      assertFalse(tri.smooth);
    }
  }

  /**
   * Two triangles sharing the edge (0,0,0)-(1,0,0), their planes 45 degrees apart.
   */
  private static IndexedFaceSet hinge(float creaseAngle) {
    IndexedFaceSet mesh = new IndexedFaceSet();
    Coordinate coord = new Coordinate();
    coord.point.value = new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, -1, 1};
    mesh.coord.value = coord;
    // The last face has only two indices, so it adds no triangle.
    mesh.coordIndex.value = new int[]{0, 1, 2, -1, 1, 0, 3, -1, 3, 1, -1};
    mesh.creaseAngle.value = creaseAngle;
    return built(mesh);
  }

  @Test
  public void creaseAngleDecidesSmoothNormals() {
    // The face of two indices makes nothing.
    assertEquals(2, hinge(1).triangles.length);
    // Nor does one left open at the end, with no -1 after it.
    IndexedFaceSet open = hinge(0);
    open.coordIndex.value = new int[]{0, 1, 2, -1, 1, 0, 3, -1, 3, 1};
    assertEquals(2, built(open).triangles.length);
    Triangle tri = hinge(1).triangles[0];
    assertTrue(tri.smooth);
    // Corner 0 and 1 lie on the shared edge: their normals are the mean of the two faces.
    float half = (float)Math.cos(Math.PI / 8);
    assertEquals(half, tri.vertexNormals[0].dot(tri.faceNormal), 1e-5);
    assertEquals(half, tri.vertexNormals[1].dot(tri.faceNormal), 1e-5);
    // Corner 2 touches only this face, so it keeps the face normal.
    assertEquals(1, tri.vertexNormals[2].dot(tri.faceNormal), 1e-5);

    // 0.5 rad is below the 45 degrees (about 0.785 rad) between the faces, so the shared corners
    // are not smoothed.
    tri = hinge(0.5f).triangles[0];
    assertEquals(1, tri.vertexNormals[0].dot(tri.faceNormal), 1e-5);
    assertFalse(hinge(0).triangles[0].smooth);
  }
}
