/*
 * Renders small meshes through a 100 by 100 device and checks the resulting pixels for lighting,
 * per-vertex and per-face colour, clipping, translucent blending and smooth shading. The helpers
 * build an IndexedFaceSet from a flat list of x, y, z triples and a list of faces, each ended by
 * -1, and attach the shared Geometry view. Any directional lights a test adds to that view light
 * every mesh drawn afterwards in the same test. Each check first starts a frame, then draws with
 * an identity matrix, so mesh coordinates serve directly as eye coordinates, and finally reads
 * framePixels row by row.
 */
package sylalin.core;

import static org.junit.Assert.*;
import static sylalin.core.awt.ScreenCanvas.assertNear;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import sylalin.core.awt.Geometry;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.awt.ScreenCanvas;
import sylalin.core.geometry.Matrix4;
import sylalin.example.CubeExample;

public class MeshRenderTest {
  /**
   * colorsDrawn counts a pixel as drawn only when it differs from this value, so a mesh pixel of
   * exactly this gray would go unnoticed.
   */
  static final int GRAY = 0xff808080;
  static final float[] RED = {1, 0, 0}, GREEN = {0, 1, 0}, BLUE = {0, 0, 1}, WHITE = {1, 1, 1};

  /**
   * The frame begins already started, with its frustum 90 degrees wide and high; pixel (x, y) is
   * framePixels[y * 100 + x].
   */
  S3DRenderDevice device = ScreenCanvas.device(100, 100);
  Geometry view = new Geometry(ScreenCanvas.FOV, ScreenCanvas.FOV);

  /**
   * Starts a new frame on the gray background.
   */
  void newFrame() {
    device.setPriority(GRAY);
    device.isInView();
  }

  IndexedFaceSet mesh(float[] points, int[] faces) {
    IndexedFaceSet mesh = new IndexedFaceSet();
    Coordinate coord = new Coordinate();
    coord.point.value = points;
    mesh.coord.value = coord;
    mesh.coordIndex.value = faces;
    mesh.geometry = view;
    return mesh;
  }

  /**
   * @return a square facing +z, from (x, y) to (x + size, y + size) at z
   */
  IndexedFaceSet square(float x, float y, float z, float size) {
    // The corners run counter-clockwise as seen from +z: (x, y), (x + size, y), (x + size, y +
    // size), (x, y + size).
    return mesh(new float[]{x, y, z, x + size, y, z, x + size, y + size, z, x, y + size, z},
            new int[]{0, 1, 2, 3, -1});
  }

  /**
   * Packs the first three values of each colour into one flat array, colour i at offsets 3i to 3i
   * + 2; for example, colors(RED, BLUE) gives {1, 0, 0, 0, 0, 1}.
   */
  static Color colors(float[]... rgb) {
    Color color = new Color();
    color.color.value = new float[rgb.length * 3];
    for (int i = 0; i < rgb.length; i++) {
      System.arraycopy(rgb[i], 0, color.color.value, i * 3, 3);
    }
    return color;
  }

  static MultiAppearance appearance(float[] color, float alpha) {
    MultiAppearance appearance = new MultiAppearance();
    appearance.color = color;
    appearance.alpha = alpha;
    return appearance;
  }

  void draw(Mesh mesh, MultiAppearance appearance) {
    mesh.render(device, new Matrix4(), appearance);
  }

  int pixel(int x, int y) {
    return device.framePixels[y * 100 + x];
  }

  Set colorsDrawn() {
    Set drawn = new HashSet();
    for (int i = device.framePixels.length; --i >= 0; ) {
      if (device.framePixels[i] != GRAY) drawn.add(device.framePixels[i]);
    }
    return drawn;
  }

  @Test
  public void litCubeShowsItsNearFacesInThreeShades() {
    // Thirty degrees.
    float turn = (float)Math.PI / 6;
    IndexedFaceSet cube = CubeExample.cube();
    cube.geometry = view;
    DirectionalLight light = CubeExample.light(0, 0, -1);
    view.directionalLights.addElement(light);
    newFrame();
    cube.render(device, CubeExample.turned(turn, turn, 5), new MultiAppearance());
    Set brightness = new HashSet();
    for (Object color : colorsDrawn()) {
      int c = ((Integer)color).intValue();
      // A pixel's brightness is taken as its largest channel, so the three visible faces, each
      // tilted differently to the light along -z, must give three distinct levels, none of them
      // black or full.
      brightness.add(Math.max((c >> 16) & 0xFF, Math.max((c >> 8) & 0xFF, c & 0xFF)));
    }
    assertEquals(3, brightness.size());
    assertFalse(brightness.contains(0) || brightness.contains(255));

    // Lit from behind, the near faces get no light.
    light.eyeDirection = new float[]{0, 0, 1};
    newFrame();
    cube.render(device, CubeExample.turned(turn, turn, 5), new MultiAppearance());
    assertEquals(new HashSet(Arrays.asList(0xff000000)), colorsDrawn());

    // With no lights left, the near faces show their own colours unlit: three of the six in the
    // palette.
    view.directionalLights.removeAllElements();
    newFrame();
    cube.render(device, CubeExample.turned(turn, turn, 5), new MultiAppearance());
    Set palette = new HashSet(Arrays.asList(0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xff00ffff, 0xffff00ff));
    assertEquals(3, colorsDrawn().size());
    assertTrue(palette.containsAll(colorsDrawn()));
  }

  @Test
  public void colourPerVertexShadesAndPerFaceFills() {
    // The square spans the pixels 25 to 74; corner 0 is at the lower left, 2 at the upper right.
    IndexedFaceSet indexed = square(-1, -1, -2, 2);
    // colorIndex reverses the order, so corner 0 takes colour 3 (white) and corner 2 takes colour
    // 1 (green). The tolerance allows for the sample pixels lying just inside the corners.
    indexed.color.value = colors(RED, GREEN, BLUE, WHITE);
    indexed.colorIndex.value = new int[]{3, 2, 1, 0, -1};
    newFrame();
    draw(indexed, appearance(WHITE, 1));
    assertNear(0xffffff, pixel(25, 74), 8);
    assertNear(0x00ff00, pixel(74, 25), 8);
    IndexedFaceSet byCoordinate = square(-1, -1, -2, 2);
    // Without a colorIndex, the colours follow coordIndex: corner 0 is red and corner 2 is blue.
    byCoordinate.color.value = indexed.color.value;
    newFrame();
    draw(byCoordinate, appearance(WHITE, 1));
    assertNear(0xff0000, pixel(25, 74), 8);
    assertNear(0x0000ff, pixel(74, 25), 8);
    // The same square given clockwise.
    IndexedFaceSet clockwise = square(-1, -1, -2, 2);
    // The reversed winding with ccw false still faces the viewer, and the colours stay attached to
    // the coordinates, not to their order in the face.
    clockwise.coordIndex.value = new int[]{3, 2, 1, 0, -1};
    clockwise.ccw.value = false;
    clockwise.color.value = indexed.color.value;
    newFrame();
    draw(clockwise, appearance(WHITE, 1));
    assertNear(0xff0000, pixel(25, 74), 8);
    assertNear(0x0000ff, pixel(74, 25), 8);

    // Two squares sit side by side at z -2, sharing coordinates 1 and 2. The left spans x -2 to 0
    // and the right 0 to 2, which at this depth cover pixels 0 to 50 and 50 to 100.
    IndexedFaceSet faces = mesh(new float[]{-2, -1, -2, 0, -1, -2, 0, 1, -2, -2, 1, -2, 2, -1, -2, 2, 1, -2},
            new int[]{0, 1, 2, 3, -1, 1, 4, 5, 2, -1});
    faces.color.value = colors(RED, BLUE);
    // One colour per face: face 0 is red and face 1 is blue.
    faces.colorPerVertex.value = false;
    newFrame();
    draw(faces, appearance(WHITE, 1));
    assertEquals(new HashSet(Arrays.asList(0xffff0000, 0xff0000ff)), colorsDrawn());
    assertEquals(0xffff0000, pixel(10, 50));
    assertEquals(0xff0000ff, pixel(90, 50));
  }

  @Test
  public void trianglesAreClippedToTheView() {
    // A floor from behind the near plane to z -3: its part in front is drawn, down to the bottom.
    newFrame();
    // The floor at y -0.5 runs from z -0.01, in front of the near plane at -0.1, back to z -3. At
    // z -3 it projects to row 50 + 0.5 / 3 * 50, about 58, so row 40 above it stays gray, while
    // the clipped near edge lies below the view.
    draw(mesh(new float[]{-1, -0.5f, -0.01f, 1, -0.5f, -0.01f, 1, -0.5f, -3, -1, -0.5f, -3},
            new int[]{0, 1, 2, 3, -1}), appearance(WHITE, 1));
    assertEquals(0xffffffff, pixel(50, 99));
    assertEquals(GRAY, pixel(50, 40));

    newFrame();
    // At z -200 this square lies beyond the far plane at -100. The next one spans x 5 to 6 at z
    // -2, outside the visible half-width of 2.
    draw(square(-1, -1, -200, 2), appearance(WHITE, 1));
    draw(square(5, -0.5f, -2, 1), appearance(WHITE, 1));
    assertTrue(colorsDrawn().isEmpty());

    // Red on the left, blue on the right and partly right of the view: cut at the view's edge,
    // one fifth of the way across, with the colour there; nothing wraps into the next row.
    IndexedFaceSet wide = square(0, -0.5f, -2, 10);
    // Corners 0 and 3 are at x 0 and are red; corners 1 and 2 are at x 10 and are blue. The right
    // edge of the view, x = 2, is a fifth of the way across, giving 0.8 red and 0.2 blue:
    // 0xcc0033.
    wide.color.value = colors(RED, BLUE, BLUE, RED);
    newFrame();
    draw(wide, appearance(WHITE, 1));
    for (int x = 0; x < 100; x++) {
      // Only the right half of row 50 is drawn, from x 0 to the edge at pixel 99.
      assertEquals(x < 50, pixel(x, 50) == GRAY);
    }
    assertNear(0xcc0033, pixel(99, 50), 8);
  }

  @Test
  public void translucentSquaresBlendFarOneFirst() {
    // The light shines along -z onto squares that face +z; the expected values assume the squares
    // show their full colours.
    view.directionalLights.addElement(CubeExample.light(0, 0, -1));
    newFrame();
    draw(square(-2, -2, -3, 4), appearance(BLUE, 1));
    draw(square(-0.5f, -0.5f, -2, 1), appearance(RED, 0.5f));
    device.isDirty();
    // Half red over opaque blue: red 0.5 * 255 and blue 0.5 * 255, giving 0x7f0080.
    assertNear(0x7f0080, pixel(50, 50), 3);

    IndexedFaceSet near = square(-0.5f, -0.5f, -2, 1), far = square(-1, -1, -3, 2);
    // Both submission orders must give the same pixel, so the far translucent square is blended
    // before the near one. Green at half over gray gives (64, 191.5, 64), and red at half over
    // that gives (159.5, 95.75, 32), which is 0x9f5f20.
    for (int order = 0; order < 2; order++) {
      newFrame();
      draw(order == 0 ? near : far, appearance(order == 0 ? RED : GREEN, 0.5f));
      draw(order == 0 ? far : near, appearance(order == 0 ? GREEN : RED, 0.5f));
      device.isDirty();
      // Half red over half green over the gray background.
      assertNear(0x9f5f20, pixel(50, 50), 3);
    }
  }

  @Test
  public void smoothShadingVariesAcrossAFace() {
    view.directionalLights.addElement(CubeExample.light(0, 0, -1));
    // An octahedron whose nearest corner is at the centre of the view.
    float[] points = {1, 0, -3, -1, 0, -3, 0, 1, -3, 0, -1, -3, 0, 0, -2, 0, 0, -4};
    int[] faces = {0, 2, 4, -1, 1, 4, 2, -1, 0, 4, 3, -1, 1, 3, 4, -1,
                   0, 5, 2, -1, 1, 2, 5, -1, 0, 3, 5, -1, 1, 5, 3, -1};
    IndexedFaceSet smooth = mesh(points, faces);
    // The octahedron is regular, centred at z -3, so the normals of neighbouring faces are about
    // 1.23 radians apart. A crease angle of 1.6 therefore averages the normals at every corner.
    smooth.creaseAngle.value = 1.6f;
    newFrame();
    draw(smooth, appearance(WHITE, 1));
    // The near corner projects to pixel (50, 50), and its averaged normal points at the light, so
    // the blue channel is bright. Corner (1, 0, -3) projects to x 50 + 50 / 3, about 67, and near
    // it the averaged normal turns sideways, so the pixel is dim.
    assertTrue((pixel(50, 51) & 0xFF) > 200);
    assertTrue((pixel(64, 51) & 0xFF) < 100);

    newFrame();
    draw(mesh(points, faces), appearance(WHITE, 1));
    // Both pixels lie on the face with corners 0, 4 and 3; with creaseAngle left unset, that face
    // is lit flat and the two must match.
    assertEquals(pixel(50, 51), pixel(64, 51));
  }
}
