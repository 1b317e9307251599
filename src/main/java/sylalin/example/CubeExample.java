package sylalin.example;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import sylalin.core.Color;
import sylalin.core.Coordinate;
import sylalin.core.DirectionalLight;
import sylalin.core.IndexedFaceSet;
import sylalin.core.MultiAppearance;
import sylalin.core.Scene;
import sylalin.core.SessionInfo;
import sylalin.core.awt.Geometry;
import sylalin.core.awt.S3DRenderDevice;
import sylalin.core.geometry.Matrix4;
import sylalin.math.MatUtil;

/**
 * Opens a window in which a cube with a colour on each face turns under one light.
 */
public class CubeExample {

  /**
   * @return a cube of side 2 about the origin, its faces counter-clockwise seen from outside and
   *         coloured red, green, blue, yellow, cyan and magenta
   */
  public static IndexedFaceSet cube() {
    IndexedFaceSet cube = new IndexedFaceSet();
    Coordinate coord = new Coordinate();
    // Eight corners: 0 to 3 at z = -1, 4 to 7 at z = +1.
    coord.point.value = new float[]{-1, -1, -1, 1, -1, -1, 1, 1, -1, -1, 1, -1,
                                    -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1};
    cube.coord.value = coord;
    // Six quads, each ended by -1, giving two triangles each, twelve in all.
    cube.coordIndex.value = new int[]{0, 3, 2, 1, -1, 4, 5, 6, 7, -1, 0, 1, 5, 4, -1,
                                      2, 3, 7, 6, -1, 1, 2, 6, 5, -1, 0, 4, 7, 3, -1};
    Color color = new Color();
    // One rgb triple per face in coordIndex order, since colorPerVertex is false.
    color.color.value = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 1};
    cube.color.value = color;
    cube.colorPerVertex.value = false;
    return cube;
  }

  /**
   * @return the transform that turns by angleX about x, then by angleY about y, then moves the
   *         distance away from the eye, along -z
   */
  public static Matrix4 turned(float angleX, float angleY, float distance) {
    float cx = (float)Math.cos(angleX), sx = (float)Math.sin(angleX);
    float cy = (float)Math.cos(angleY), sy = (float)Math.sin(angleY);
    Matrix4 m = new Matrix4();
    // Column-major Ry times Rx, so x turns first; the last column moves the cube distance along
    // -z.
    m.values = new float[]{cy, 0, -sy, 0, sy * sx, cx, cy * sx, 0, sy * cx, -sx, cy * cx, 0,
                           0, 0, -distance, 1};
    return m;
  }

  /**
   * @return a white light travelling along the direction (x, y, z), in eye space
   */
  public static DirectionalLight light(float x, float y, float z) {
    DirectionalLight light = new DirectionalLight();
    light.eyeDirection = new float[]{x, y, z};
    // Normalized here because the light direction must be of unit length.
    MatUtil.normalize(light.eyeDirection);
    return light;
  }

  public static void main(String[] args) throws InterruptedException {
    Frame frame = new Frame("Cube");
    // The device draws each frame on the canvas itself. It is also the observer of its image, so
    // each new frame asks the canvas to repaint: the canvas must not clear what was drawn.
    Canvas canvas = new Canvas() {
      public void update(Graphics g) {
      }

      public void paint(Graphics g) {
      }
    };
    canvas.setSize(400, 300);
    frame.add(canvas);
    frame.pack();
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.setVisible(true);

    float yfov = (float)Math.PI / 3;
    // Matches the 4:3 canvas: tan(xfov / 2) = tan(yfov / 2) * 4 / 3. A yfov of 60 degrees gives
    // about 75.2 degrees.
    float xfov = 2 * (float)Math.atan(Math.tan(yfov / 2) * 4 / 3);
    S3DRenderDevice device = new S3DRenderDevice();
    device.setCanvas(canvas);
    // Negative planes: the cube at z = -5 lies between -0.1 and -100.
    device.setFrustum(xfov, yfov, -0.1f, -100f);
    device.setSessionInfo(new SessionInfo());

    IndexedFaceSet cube = cube();
    // Same angles as the device frustum, so the side planes agree.
    cube.geometry = new Geometry(xfov, yfov);
    cube.geometry.directionalLights.addElement(light(-0.3f, -0.5f, -0.8f));
    MultiAppearance appearance = new MultiAppearance();
    // Size 0 for now; the loop sets it from the device each frame.
    Scene scene = new Scene(0, 0, 1);

    // 0.02 radians a frame about x and 1.3 times that about y.
    for (float angle = 0; ; angle += 0.02f) {
      // Drawing is skipped while the canvas is not in view, but the angle keeps advancing.
      if (device.isInView()) {
        scene.width = device.getWidth();
        scene.height = device.getHeight();
        device.render(scene, true);
        cube.render(device, turned(angle, angle * 1.3f, 5), appearance);
        device.isDirty();
        device.isLit();
      }
      Thread.sleep(20);
    }
  }
}
