/*
 * Turns indexed faces into triangle fans and prepares them for drawing: face and per-corner
 * normals, per-vertex adjacency, front-facing tests, silhouette edge flags, per-corner colours and
 * directional lighting, and clipping of each triangle against the near plane and four side planes
 * before projection. The methods share state on the mesh (triangles, points, vertexTriangles,
 * colorData and the colour-mode flags), so they have an order. buildTriangles must run before
 * computeFaceNormals and buildAdjacency. computeVertexNormals needs both of those.
 * computeFrontFacing needs the transformed normals and vertices, and computeEdgeFlags and
 * applyLighting read the frontFacing result it sets.
 */
package sylalin.core;

import java.util.Vector;

import sylalin.core.awt.AwtRenderer;
import sylalin.core.awt.Geometry;
import sylalin.core.geometry.ClipVertex;
import sylalin.core.geometry.LightAccum;
import sylalin.core.geometry.Matrix4;
import sylalin.core.geometry.Point3;
import sylalin.core.geometry.PointTransformer;
import sylalin.math.MatUtil;

public abstract class S3DMesh extends Mesh {

  /**
   * Whether the vertices of front faces are given counter-clockwise.
   */
  public final BooleanField ccw = new BooleanField(this, "ccw", 0, true);

  /**
   * The coordinate node holding the vertices.
   */
  public final NodeField coord = new NodeField(this, "coord", 8, null);

  /**
   * Indices into the coord node; faces are separated by -1.
   */
  public final IntArrayField coordIndex = new IntArrayField(this, "coordIndex", 20, new int[0]);

  /**
   * The color node.
   */
  public final NodeField color = new NodeField(this, "color", 7, null);

  /**
   * Indices into the color node.
   */
  public final IntArrayField colorIndex = new IntArrayField(this, "colorIndex", 20, new int[0]);

  /**
   * Whether colors apply per vertex rather than per face.
   */
  public final BooleanField colorPerVertex = new BooleanField(this, "colorPerVertex", 0, true);

  /**
   * Scratch 12-float matrix used only by transformFaceNormals when it rebuilds a normal matrix,
   * kept as a field so no array is allocated per call.
   */
  private float[] transform4 = new float[12];
  /**
   * Receives the 3x3 rotation taken from transform4, and then serves as the normal matrix in place
   * of the caller's elements.
   */
  private float[] rotation3  = new float[9];

  /**
   * Replaced as a whole by each buildTriangles call, and read by every other method here without a
   * null check, except where one is written.
   */
  protected Triangle[] triangles;

  /**
   * For each point index, the triangles that use that point. Filled by buildAdjacency and read by
   * computeVertexNormals to find the faces meeting at a vertex.
   */
  protected Triangle[][] vertexTriangles; // Parallel to points

  protected Point3[] points;

  protected FloatArrayField floatArrayField = null;

  /**
   * Flat colour floats read by setTriangleColors from a caller-given offset: three values for a
   * face, or nine (three per corner, in corner order) for per-vertex data.
   */
  protected float[] colorData;

  protected boolean normalsDirty, boundsDirty;
  protected boolean vertexColorsEnabled;
  protected boolean smoothShading, hasNormals, hasColors;
  /**
   * These two flags decide how setTriangleColors indexes colorData. When both are false it falls
   * back to the colour argument or to white.
   */
  protected boolean perVertexColorData, perFaceColorData;

  /**
   * Delegates to MeshUtil.copyArray, passing this mesh along with the colour array.
   */
  float[] copyColors() {
    return MeshUtil.copyArray(this,colorData);
  }

  /**
   * Runs each triangle's three corner points through the matrix into that triangle's clipVerts. A
   * point shared by several triangles is transformed once per triangle. A null element array
   * leaves the clip vertices as they were.
   */
  protected void transformVertices(Matrix4 matrix) {
    // No points, no transformation
    if (points != null && points.length > 0) {
      float[] m4 = matrix.elements();
      if (m4 == null) return;

      int len = triangles.length;
      while (--len >= 0) {
        PointTransformer.transformPoints(m4,triangles[len].corners,triangles[len].clipVerts);
      }
    }
  }

  // Lighting

  private LightAccum lightSum = new LightAccum();

  /**
   * Sums a Lambert term over every directional light that is on and has positive intensity: base
   * colour times the light's effectiveColor times -(normal · eyeDirection), keeping only positive
   * terms. The result is packed into colour slot 0 of the clip vertices, and slot 1 keeps the
   * colour set by setTriangleColors. With useColor false the base is white (1.0), so only the
   * light colour and angle matter. Alpha comes from the weight stored in lightAccums.
   */
  void applyLighting(Triangle tri,boolean useColor) {
    int count;
    if (tri.smooth || tri.vertexColored) {
      // One lighting value per corner
      for (int v = 3; --v >= 0; ) {
        lightSum.weight = tri.lightAccums[v].weight;
        lightSum.red = lightSum.green = lightSum.blue = 0;

        // Smooth triangles light each corner with its own transformed vertex normal.
        // Vertex-coloured flat triangles use the face normal at all three corners and differ only
        // in base colour.
        Point3 normal = tri.smooth ? tri.transformedVertexNormals[v] : tri.transformedNormal;

        count = geometry.directionalLights.size();
        while (--count >= 0) {
          DirectionalLight l = (DirectionalLight)geometry.directionalLights.elementAt(count);
          float dotp;
          if (l.on.value && l.intensity.value > 0) {

            // The minus signs make a normal facing against the light direction count as lit. For
            // example, normal (0,0,1) and eyeDirection (0,0,-1) give dotp = 1, which is full
            // strength.
            dotp = -normal.x * l.eyeDirection[0] -
                    normal.y * l.eyeDirection[1] -
                    normal.z * l.eyeDirection[2];

            if (!tri.frontFacing) dotp = -dotp; // Back faces are lit from the other side

            if (dotp > 0.0f) {
              lightSum.red += (useColor ? tri.lightAccums[v].red : 1.0f) * l.effectiveColor[0] * dotp;
              lightSum.green += (useColor ? tri.lightAccums[v].green : 1.0f) * l.effectiveColor[1] * dotp;
              lightSum.blue += (useColor ? tri.lightAccums[v].blue : 1.0f) * l.effectiveColor[2] * dotp;
            }
          }
        }
        // Sums from several lights can go above 1, so the accumulator is clamped before it is
        // packed into one int colour.
        lightSum.clamp();
        tri.clipVerts[v].setColor(lightSum.toColor(),0);
      }
    } else {
      // Flat, uniformly coloured triangles need one lighting result, computed from corner 0's
      // accumulator and the face normal and then copied to all three corners.
      lightSum.weight = tri.lightAccums[0].weight;
      lightSum.red = lightSum.green = lightSum.blue = 0;

      Point3 normal = tri.transformedNormal;

      count = geometry.directionalLights.size();
      while (--count >= 0) {
        DirectionalLight l = (DirectionalLight)geometry.directionalLights.elementAt(count);
        float dotp;
        if (l.on.value && l.intensity.value > 0) {

          dotp = -normal.x * l.eyeDirection[0] -
                  normal.y * l.eyeDirection[1] -
                  normal.z * l.eyeDirection[2];

          if (!tri.frontFacing) dotp = -dotp; // Back faces are lit from the other side
          if (dotp > 0.0f) {
            lightSum.red += (useColor ? tri.lightAccums[0].red : 1.0f) * l.effectiveColor[0] * dotp;
            lightSum.green += (useColor ? tri.lightAccums[0].green : 1.0f) * l.effectiveColor[1] * dotp;
            lightSum.blue += (useColor ? tri.lightAccums[0].blue : 1.0f) * l.effectiveColor[2] * dotp;
          }
        }
      }
      lightSum.clamp();
      int lightColor = lightSum.toColor();
      tri.clipVerts[0].setColor(lightColor,0);
      tri.clipVerts[1].setColor(lightColor,0);
      tri.clipVerts[2].setColor(lightColor,0);
    }
  }

  /**
   * Builds three links: for each vertex, the triangles using it; for each triangle corner, the
   * other triangles sharing that vertex and the corner index it has in each of them; and for each
   * edge, the triangle across it. For example, with A=(0,1,2) and B=(0,2,3), A's edge 2 runs from
   * point 2 to point 0, B is among the neighbours at A's corner 2, and B holds point 0, so
   * A.adjacent[2] = B.
   */
  protected void buildAdjacency() {
    int len,vcount = points.length;
    if (triangles == null || triangles.length == 0 || points == null || points.length == 0) return;
    // First pass: count how many triangles touch each vertex, so every per-vertex array can be
    // sized exactly.
    int[] vertexCounts = new int[vcount];
    len = triangles.length;

    // Count the triangles attached to each vertex to
    // get the right array length.

    while (--len >= 0) {
      ++vertexCounts[triangles[len].vertex0];
      ++vertexCounts[triangles[len].vertex1];
      ++vertexCounts[triangles[len].vertex2];
    }

    len = triangles.length;
    while (--len >= 0) {
      // Each corner's neighbour list is one shorter than the vertex count because the triangle
      // itself is left out of its own list.
      triangles[len].neighbors = new Triangle[][]{new Triangle[vertexCounts[triangles[len].vertex0] - 1],
                                                  new Triangle[vertexCounts[triangles[len].vertex1] - 1],
                                                  new Triangle[vertexCounts[triangles[len].vertex2] - 1],};

      triangles[len].neighborEdges = new int[][]{new int[vertexCounts[triangles[len].vertex0] - 1],
                                                 new int[vertexCounts[triangles[len].vertex1] - 1],
                                                 new int[vertexCounts[triangles[len].vertex2] - 1],};
    }

    vertexTriangles = new Triangle[vcount][];
    // Write cursor per vertex, used while the triangles are distributed into vertexTriangles.
    int[] tcountSoFar = new int[vcount];

    len = vertexCounts.length;
    while (--len >= 0) {
      vertexTriangles[len] = new Triangle[vertexCounts[len]];
    }

    len = triangles.length;
    while (--len >= 0) {
      Triangle tri = triangles[len];
      vertexTriangles[tri.vertex0][tcountSoFar[tri.vertex0]++] = tri;
      vertexTriangles[tri.vertex1][tcountSoFar[tri.vertex1]++] = tri;
      vertexTriangles[tri.vertex2][tcountSoFar[tri.vertex2]++] = tri;
    }

    // For each vertex, record every other triangle sharing it.
    len = vcount;
    while (--len >= 0) {

      int listIndx,listLen;
      Triangle[] list;
      list = vertexTriangles[len];
      listLen = list.length;

      listIndx = list.length;
      while (--listIndx >= 0) {
        Triangle tri = list[listIndx];

        // Finds which corner of tri sits on vertex len. Corner 0 is the default when neither
        // vertex1 nor vertex2 matches.
        int cornerIndx = 0;
        if (len == tri.vertex1) cornerIndx = 1;
        if (len == tri.vertex2) cornerIndx = 2;

        int neighbIndx = 0;
        for (int i = 0; i < listLen; ++i) {
          if (tri != list[i]) {
            tri.neighbors[cornerIndx][neighbIndx] = list[i];

            // Find the shared corner in the neighbor.

            int vertexIndx = 0;
            if (len == list[i].vertex1) vertexIndx = 1;
            if (len == list[i].vertex2) vertexIndx = 2;

            // Stores the corner number the shared vertex has in the neighbour, so callers can
            // reach that neighbour's data for the same vertex.
            tri.neighborEdges[cornerIndx][neighbIndx] = vertexIndx;
            ++neighbIndx;
          }
        }
      }
    }

    // Now find triangles adjacent over edges

    len = triangles.length;
    while (--len >= 0) {
      Point3 p1, p2;
      int i;
      Triangle tri = triangles[len];
      tri.adjacent = new Triangle[3];
      i = 0;
      do {
        p1 = tri.corners[i];
        // Edge i runs from corner i to the next corner, and corner 2 wraps around to corner 0.
        p2 = tri.corners[(i + 1) > 2 ? 0 : i + 1];
        tri.adjacent[i] = null;
        for (int j = 0,k,neighborLen = tri.neighbors[i].length; j < neighborLen; j++) {
          Triangle candidate = tri.neighbors[i][j];
          if (candidate != null) {
            k = 3;
            while (--k >= 0) {
              // The match is by object identity. It works because buildTriangles stores the shared
              // Point3 objects from points as corners, so equal positions held in different
              // objects would not join. The inner break stops only the corner scan, so a later
              // candidate that also holds p2 replaces an earlier one.
              if (p2 == candidate.corners[k]) {
                tri.adjacent[i] = candidate;
                break;
              }
            }
          }
        }
      } while (++i < 3);
    }
  }

  /**
   * Transforms the face normals, and the vertex normals if present,
   * by the given matrix.
   */

  protected void transformFaceNormals(Matrix4 matrix) {
    // An empty or missing triangle array leaves every transformed normal untouched.
    if (triangles == null || triangles.length < 1) return;

    float[] m4 = matrix.elements();

    // With scale or translation present, the normals use a rotation taken from a copy of the
    // matrix, and every result is renormalized afterwards.
    boolean transpose = matrix.hasScale() || matrix.hasTranslation();
    boolean unit = false;

    if (transpose) { // Rebuild a 3x3 matrix for the normals
      // The caller's matrix is first composed into an identity held in transform4, so the
      // extraction never writes to the caller's array.
      MatUtil.identity(transform4);
      MatUtil.multiply(m4,transform4);
      MatUtil.extractRotation(transform4,rotation3);
      m4 = rotation3;
    } else {
      // Without scale or translation, the squared length of each 3-element group (elements 0-2,
      // 3-5, 6-8) is checked against 1. For example, a group (1.1,0,0) gives 1.21, a difference of
      // 0.21, which is over 0.05, so the results get normalized.
      float diff1 = Math.abs(1 - (m4[0] * m4[0] + m4[1] * m4[1]
                       + m4[2] * m4[2]));

      float diff2 = Math.abs(1 - (m4[3] * m4[3] + m4[4] * m4[4]
                       + m4[5] * m4[5]));

      float diff3 = Math.abs(1 - (m4[6] * m4[6] + m4[7] * m4[7]
                       + m4[8] * m4[8]));

      if (diff1 > 0.05 || diff2 > 0.05 || diff3 > 0.05) unit = true;
    }

    float nx,ny,nz;
    for (int i = triangles.length; --i >= 0; ) {
      nx = triangles[i].faceNormal.x;
      ny = triangles[i].faceNormal.y;
      nz = triangles[i].faceNormal.z;

      // Elements 0 to 8 act as a 3x3 block. The new x takes elements 0, 3 and 6, the new y takes
      // 1, 4 and 7, and the new z takes 2, 5 and 8.
      triangles[i].transformedNormal.x = nx * m4[0] + ny * m4[3] + nz * m4[6];
      triangles[i].transformedNormal.y = nx * m4[1] + ny * m4[4] + nz * m4[7];
      triangles[i].transformedNormal.z = nx * m4[2] + ny * m4[5] + nz * m4[8];

      if (transpose || unit) {
        triangles[i].transformedNormal.normalize();
      }
    }

    // Now transform vertex normals if we have them
    if (triangles[0].smooth) {
      for (int i = triangles.length; --i >= 0; ) {
        for (int j = 3; --j >= 0; ) {
          nx = triangles[i].vertexNormals[j].x;
          ny = triangles[i].vertexNormals[j].y;
          nz = triangles[i].vertexNormals[j].z;

          triangles[i].transformedVertexNormals[j].x = nx * m4[0] + ny * m4[3] +
                  nz * m4[6];

          triangles[i].transformedVertexNormals[j].y = nx * m4[1] + ny * m4[4] +
                  nz * m4[7];

          triangles[i].transformedVertexNormals[j].z = nx * m4[2] + ny * m4[5] +
                  nz * m4[8];

          if (transpose || unit) {
            triangles[i].transformedVertexNormals[j].normalize();
          }
        }
      }
    }
  }

  /**
   * Writes packedColor into colour slot 1 of each corner, then fills slot 0 or the light
   * accumulators in one of three ways. For a hardware renderer with vertex colours, float colours
   * go into lightAccums for applyLighting. For a hardware renderer without them, slot 0 gets
   * opaque black. For the software path, slot 0 gets an opaque ARGB value from colorData, or
   * white. The face path applies when neither perVertex nor perVertexColorData is set.
   */
  protected void setTriangleColors(Triangle tri,boolean perVertex,
          boolean hardwareRenderer,float[] color,int packedColor,
          float alpha,int offset)
  {
    tri.clipVerts[0].setColor(packedColor,1);
    tri.clipVerts[1].setColor(packedColor,1);
    tri.clipVerts[2].setColor(packedColor,1);

    if (!perVertex && !perVertexColorData) {
      tri.vertexColored = false;

      if (hardwareRenderer && vertexColorsEnabled) {
        // One accumulator is needed for a uniformly coloured face. It is reallocated only when
        // missing or of the wrong length, so repeated calls reuse the same objects.
        if (tri.lightAccums == null || tri.lightAccums.length != 1) tri.lightAccums = new LightAccum[]{new LightAccum()};

        tri.lightAccums[0].weight = alpha;

        // Face colour data at offset wins; otherwise the colour argument is used.
        tri.lightAccums[0].red = perFaceColorData ? colorData[offset + 0] : color[0];
        tri.lightAccums[0].green = perFaceColorData ? colorData[offset + 1] : color[1];
        tri.lightAccums[0].blue = perFaceColorData ? colorData[offset + 2] : color[2];
      } else if (hardwareRenderer && !vertexColorsEnabled) {
        tri.clipVerts[0].setColor(0xFF000000,0);
        tri.clipVerts[1].setColor(0xFF000000,0);
        tri.clipVerts[2].setColor(0xFF000000,0);
      } else {
        int colorVal;

        if (perFaceColorData) {
          // Each component is scaled to 0-255 and shifted into the red, green and blue bytes, for
          // example (1.0, 0.5, 0.0) gives 0xFFFF7F00. Components are assumed to lie in 0..1 so
          // each one fits a single byte.
          colorVal = 0xFF000000 + (((int)(255f * colorData[offset + 0])) << 16) +
                  (((int)(255f * colorData[offset + 1])) << 8) +
                  ((int)(255f * colorData[offset + 2]));
        } else {
          colorVal = 0xFFFFFFFF;
        }
        tri.clipVerts[0].setColor(colorVal,0);
        tri.clipVerts[1].setColor(colorVal,0);
        tri.clipVerts[2].setColor(colorVal,0);
      }
    } else { // use vertex colors
      tri.vertexColored = true;
      if (hardwareRenderer && vertexColorsEnabled) {
        // Vertex-coloured triangles need one accumulator per corner, and they all share the same
        // alpha weight.
        if (tri.lightAccums == null || tri.lightAccums.length != 3) tri.lightAccums = new LightAccum[]{new LightAccum(),
                                                                                                   new LightAccum(),
                                                                                                   new LightAccum(),};

        tri.lightAccums[2].weight = alpha;
        tri.lightAccums[1].weight = alpha;
        tri.lightAccums[0].weight = alpha;

        // Per-vertex data gives each corner its own three floats at offset, offset+3 and offset+6.
        // Per-face data or the colour argument repeats one colour at all three corners.
        if (perVertexColorData) {
          tri.lightAccums[0].red = colorData[offset + 0];
          tri.lightAccums[0].green = colorData[offset + 1];
          tri.lightAccums[0].blue = colorData[offset + 2];
          tri.lightAccums[1].red = colorData[offset + 3];
          tri.lightAccums[1].green = colorData[offset + 4];
          tri.lightAccums[1].blue = colorData[offset + 5];
          tri.lightAccums[2].red = colorData[offset + 6];
          tri.lightAccums[2].green = colorData[offset + 7];
          tri.lightAccums[2].blue = colorData[offset + 8];
        } else if (perFaceColorData) {
          tri.lightAccums[0].red = tri.lightAccums[1].red = tri.lightAccums[2].red = colorData[offset + 0];

          tri.lightAccums[0].green = tri.lightAccums[1].green =
            tri.lightAccums[2].green = colorData[offset + 1];

          tri.lightAccums[0].blue = tri.lightAccums[1].blue =
            tri.lightAccums[2].blue = colorData[offset + 2];
        } else {
          tri.lightAccums[0].red = tri.lightAccums[1].red = tri.lightAccums[2].red = color[0];

          tri.lightAccums[0].green = tri.lightAccums[1].green =
            tri.lightAccums[2].green = color[1];

          tri.lightAccums[0].blue = tri.lightAccums[1].blue =
            tri.lightAccums[2].blue = color[2];
        }
      } else if (hardwareRenderer && !vertexColorsEnabled) {
        tri.clipVerts[0].setColor(0xFF000000,0);
        tri.clipVerts[1].setColor(0xFF000000,0);
        tri.clipVerts[2].setColor(0xFF000000,0);
      } else {
        if (perVertexColorData) {
          int dimIndx = 0;
          // dimIndx walks 0 to 8 across the three corners, three components at a time.
          for (int i = 0; i < 3; ++i) {
            tri.clipVerts[i].setColor((0xFF000000 + (((int)(255f * colorData[dimIndx++ + offset])) << 16) +
                    (((int)(255f * colorData[dimIndx++ + offset])) << 8) +
                    ((int)(255f * colorData[dimIndx++ + offset]))),0);
          }
        } else {
          int colorVal;
          if (perFaceColorData) {
            colorVal = 0xFF000000 + (((int)(255f * colorData[offset + 0])) << 16) +
                    (((int)(255f * colorData[offset + 1])) << 8) +
                    ((int)(255f * colorData[offset + 2]));
          } else {
            colorVal = 0xFFFFFFFF;
          }
          tri.clipVerts[0].setColor(colorVal,0);
          tri.clipVerts[1].setColor(colorVal,0);
          tri.clipVerts[2].setColor(colorVal,0);
        }
      }
    }
  }

  /**
   * Computes a unit face normal and plane offset for every triangle.
   * Returns false if there are no triangles or points.
   */

  protected boolean computeFaceNormals() {
    // The face normal is the cross product (v1 - v0) × (v2 - v0). For v0=(0,0,0), v1=(1,0,0) and
    // v2=(0,1,0) it gives (0,0,1). The fan order from buildTriangles sets which side it points to.
    if (triangles == null || triangles.length == 0) return false;

    Triangle tri;
    if (points == null) {
      return false;
    }

    float[] v12 = new float[3];
    float[] v13 = new float[3];
    float outUnit[] = new float[3];

    for (int len = triangles.length; --len >= 0; ) {
      tri = triangles[len];

      float x1 = points[tri.vertex0].x;
      float y1 = points[tri.vertex0].y;
      float z1 = points[tri.vertex0].z;

      v12[0] = points[tri.vertex1].x - x1;
      v12[1] = points[tri.vertex1].y - y1;
      v12[2] = points[tri.vertex1].z - z1;

      v13[0] = points[tri.vertex2].x - x1;
      v13[1] = points[tri.vertex2].y - y1;
      v13[2] = points[tri.vertex2].z - z1;

      outUnit[0] = (v12[1] * v13[2]) - (v13[1] * v12[2]);
      outUnit[1] = -1 * ((v12[0] * v13[2]) - (v13[0] * v12[2]));
      outUnit[2] = (v12[0] * v13[1]) - (v13[0] * v12[1]);

      // The negated test also catches a NaN length, so collinear or repeated points get the fixed
      // normal (0,0,1) and never a zero vector.
      if (!(MatUtil.normalize(outUnit) > 0.0f)) { // Degenerate triangle
        outUnit[0] = outUnit[1] = 0.0f;
        outUnit[2] = 1.0f;
      }

      // The normal objects are created on the first call and reused on later ones.
      // transformedNormal is created here, so this method must run before transformFaceNormals.
      if (tri.faceNormal == null) {
        tri.faceNormal = new Point3();
        tri.transformedNormal = new Point3();
      }

      tri.faceNormal.x = outUnit[0];
      tri.faceNormal.y = outUnit[1];
      tri.faceNormal.z = outUnit[2];

      // planeD makes n·p + planeD = 0 for every point p on the triangle's plane, since it is taken
      // from corner 0.
      tri.planeD = -((outUnit[0] * x1) + (outUnit[1] * y1) + (outUnit[2] * z1));

      // Find the dominant axis of the normal.

      int dominantAxis;
      float maxValue;
      int loop = 3;
      // Taking absolute values is done only after the signed normal has been copied out, so the
      // stored faceNormal keeps its sign.
      while (--loop >= 0) {
        if (outUnit[loop] < 0) {
          outUnit[loop] = -outUnit[loop];
        }
      }

      dominantAxis = 0;
      maxValue = outUnit[0];
      if (outUnit[1] > maxValue) {
        dominantAxis = 1;
        maxValue = outUnit[1];
      }

      if ((outUnit[2] > maxValue)) {
        dominantAxis = 2;
        maxValue = outUnit[2];
      }

      // edgeOrder keeps the two axes other than the dominant one, in increasing order. Ties go to
      // the lower axis because the tests are strict. For example, a normal (0.2,-0.9,0.3) has
      // dominant axis 1, so edgeOrder becomes {0,2}.
      tri.edgeOrder[0] = dominantAxis == 0 ? 1 : 0;

      tri.edgeOrder[1] = dominantAxis == 2 ? 1 : 2;
    }
    return true;
  }

  /**
   * Flags an edge of a front-facing triangle when no triangle lies across it or the one across it
   * faces away, so the flags mark open borders and silhouettes. This needs adjacent from
   * buildAdjacency and frontFacing from computeFrontFacing.
   */
  protected void computeEdgeFlags() {
    for (int len = triangles.length; --len >= 0; ) {
      if (triangles[len].frontFacing) {
        int vertexIndx = 3;
        while (--vertexIndx >= 0) {
          triangles[len].edgeFlags[vertexIndx] = false;
          if ((triangles[len].adjacent[vertexIndx] == null) ||
              !triangles[len].adjacent[vertexIndx].frontFacing) {
            triangles[len].edgeFlags[vertexIndx] = true;
          }
        }
      } else { // Always turn off lines for the back faces.
        triangles[len].edgeFlags[0] = triangles[len].edgeFlags[1] =
                triangles[len].edgeFlags[2] = false;
      }
    }
  }

  // Set up triangles array.
  // Each face is split into a fan of triangles.

  protected boolean buildTriangles(int[] indexes,boolean facesCCW) {
    // Makes a fan per face: (first, k, k+1) for each run of three indices not separated by -1,
    // with the last two swapped when facesCCW is false. For example, {0,1,2,3,-1,4,5,6,-1} gives
    // (0,1,2), (0,2,3) and (4,5,6), with strips 0, 0 and 1. An index outside points throws
    // ArrayIndexOutOfBoundsException. An empty array gives zero triangles and still returns true.
    if (indexes == null || points == null) return false;
    Vector trisTmp = new Vector();
    int tcount = 0,stripCount = 0,ilen = indexes.length;
    for (int i = 0; i < ilen; ++i) {
      if ((i + 2) < ilen && (indexes[i] != -1) && (indexes[i + 1] != -1) && (indexes[i + 2] != -1)) {
        Triangle tri = new Triangle();
        tri.vertex0 = indexes[i];
        tri.vertex1 = indexes[i + (facesCCW ? 1 : 2)];
        tri.vertex2 = indexes[i + (facesCCW ? 2 : 1)];
        tri.corners[0] = points[tri.vertex0];
        tri.corners[1] = points[tri.vertex1];
        tri.corners[2] = points[tri.vertex2];
        tri.index = tcount++;
        tri.strip = stripCount;
        trisTmp.addElement(tri);
        int vzeroIndex = i;
        // The inner loop moves i to the face's terminating -1 or to the end of the array, so the
        // outer ++i resumes at the next face.
        while (++i < ilen && indexes[i] != -1) {
          if (((i + 2) < ilen && (indexes[i + 1] != -1) && (indexes[i + 2] != -1))) {
            Triangle tri2 = new Triangle();
            tri2.vertex0 = indexes[vzeroIndex];
            tri2.vertex1 = indexes[i + (facesCCW ? 1 : 2)];
            tri2.vertex2 = indexes[i + (facesCCW ? 2 : 1)];
            tri2.corners[0] = points[tri2.vertex0];
            tri2.corners[1] = points[tri2.vertex1];
            tri2.corners[2] = points[tri2.vertex2];
            tri2.index = tcount++;
            tri2.strip = stripCount;
            trisTmp.addElement(tri2);
          }
        }
        ++stripCount;
      }
    }
    // Vector keeps the triangles in build order, which matches their index values.
    triangles = new Triangle[tcount];
    trisTmp.copyInto(triangles);
    return true;
  }

  /**
   * Builds per-corner vertex normals by adding the face normals of the
   * triangles sharing a vertex, either always or when the dot product of
   * their face normals exceeds the threshold.
   */
  protected boolean computeVertexNormals(boolean allVerticesSmooth,double cosAngleThresh) {
    // Each corner normal starts as its face normal with a count of 1. Then, for each vertex, every
    // unordered pair of triangles sharing it is tested once. When the pair is merged, each corner
    // adds the other face's normal. For example, with cosAngleThresh 0.5, faces 30° apart (dot
    // about 0.87) are merged, while faces at 90° (dot 0) stay creased. This needs vertexTriangles
    // from buildAdjacency and the face normals.
    if (triangles == null || triangles.length == 0 || points == null) return false;

    Triangle tri0, tri1;
    Point3 n0, n1;

    // Start each vertex normal from the face normal.
    for (int i,len = triangles.length; --len >= 0; ) {
      // Vertex normal objects are allocated the first time, while slot 0 is still null, and are
      // reused afterwards.
      if (triangles[len].vertexNormals[0] == null) {
        triangles[len].vertexNormals = new Point3[]{new Point3(),
                                                    new Point3(),
                                                    new Point3(),};

        triangles[len].transformedVertexNormals = new Point3[]{new Point3(),
                                                               new Point3(),
                                                               new Point3(),};

      }
      for (i = 3; --i >= 0; ) {
        triangles[len].faceNormal.copyTo(triangles[len].vertexNormals[i]);

        triangles[len].normalCount[i] = 1;
      }
    }

    // Now, for each vertex,
    for (int len = vertexTriangles.length; --len >= 0; ) {
      // find all the tris that have it, and compare normal
      // values.

      Triangle[] tris = vertexTriangles[len];
      if (tris != null && tris.length > 0) {
        // len2 starts at the second-to-last entry and j runs over the entries after it, so each
        // pair is visited exactly once.
        for (int i,j,len2 = tris.length - 1; --len2 >= 0; ) {

          tri0 = tris[len2];

          i = 0;
          if (tri0.vertex1 == len) {
            i = 1;
          } else if (tri0.vertex2 == len) {
            i = 2;
          }

          n0 = tri0.faceNormal;
          for (j = len2 + 1; j < tris.length; ++j) {

            tri1 = tris[j];
            int vertexIndx = 0;
            if (tri1.vertex1 == len) {
              vertexIndx = 1;
            } else if (tri1.vertex2 == len) {
              vertexIndx = 2;
            }

            n1 = tri1.faceNormal;
            if (allVerticesSmooth || n0.dot(n1) > cosAngleThresh) {
              tri0.vertexNormals[i].add(n1);
              ++tri0.normalCount[i];
              tri1.vertexNormals[vertexIndx].add(n0);
              ++tri1.normalCount[vertexIndx];
            }
          }
        }
      }
    }

    // Now normalize the averaged normals.

    for (int i,len = triangles.length; --len >= 0; ) {
      for (i = 3; --i >= 0; ) {
        // A count of 1 means the corner kept only its own face normal, which is already unit
        // length, so it is skipped.
        if (triangles[len].normalCount[i] > 1) {
          triangles[len].vertexNormals[i].divide(triangles[len].normalCount[i]);

          triangles[len].vertexNormals[i].normalize();
        }
      }
    }
    return true;
  }


  protected void computeFrontFacing() {
    int len = triangles.length;
    while (--len >= 0) {
      // Dots the transformed normal with the transformed corner 0, which is the direction from the
      // eye origin to the triangle. Below 1e-5 counts as facing the viewer, so edge-on faces count
      // as front. For example, normal (0,0,1) with a vertex at (0,0,-5) gives -5, which is
      // front-facing.
      triangles[len].frontFacing = triangles[len].transformedNormal.dot(triangles[len].clipVerts[0]) < 1.e-5f;
    }
  }

  /**
   * Shared scratch for the current clip level. Each recursion overwrites these arrays, which is
   * why the distances are saved before a nested call whose values are needed afterwards.
   */
  boolean[] outsidePlane = new boolean[3];
  float[] planeDistances = new float[3];

  // This is all allocated up front to avoid GC activity at
  // run time.

  float[] savedValues = new float[200];
  int savedValueTop = 0;

  int savedIndexTop = 0;
  /**
   * Stacks that ClipVertex.save and restore use to hold vertex state across recursive clip calls.
   * The index returned by each save is where the next save starts.
   */
  float[] stackValues = new float[200];
  int[] stackIndices = new int[200];
  ClipVertex[] clipBuffer = new ClipVertex[3];

  /**
   * Drops the triangle at once when all three corners have z below the far plane. Otherwise it
   * resets both stack tops and starts clipping at plane 1. The planes run 1 near, 2 +X, 3 +Y, 4 -X
   * and 5 -Y, and 6 means drawing.
   */
  protected void renderClipped(PointTransformer modelPose,AwtRenderer renderer,
      int rasterizerIndex,int start,ClipVertex[] verts,int startCode,
      Geometry geo)
  {
    // Check the Z to see if we can skip this bit up front.
    for (int i = 3; --i >= 0; ) {
      outsidePlane[i] = verts[i].z < renderer.getFarPlane();
    }
    if ((outsidePlane[0] ? 1 : 0) + (outsidePlane[1] ? 1 : 0) + (outsidePlane[2] ? 1 : 0) == 3) {
      return;
    }
    savedIndexTop = savedValueTop = 0;
    clipPolygon(modelPose,renderer,rasterizerIndex,start,verts,startCode,1,geo);
  }

  /**
   * Clips one triangle against the planes from planeIndex onward, recursing once per plane.
   * Corners fully inside go straight to the next plane, and a triangle fully outside is dropped.
   * With one corner out, the remaining quad becomes two triangles; with two out, those two corners
   * are moved onto the plane. Vertices are changed in place and restored from the stacks after
   * each nested call, so the caller's verts come back unchanged.
   */
  void clipPolygon(PointTransformer modelPose,AwtRenderer renderer,int rasterizerIndex,
          int start,ClipVertex[] verts,int inputCode,int planeIndex,
          Geometry geo)
  {
    if (planeIndex == 6) {
      // Project copies when bit 0x200 is set
      if ((inputCode & 0x200) > 0) {
        clipBuffer[0] = verts[0].copy();
        clipBuffer[1] = verts[1].copy();
        clipBuffer[2] = verts[2].copy();
        renderer.projectVertices(clipBuffer,clipBuffer,3);
        renderer.drawIndexedParts(rasterizerIndex,start,clipBuffer,3,inputCode,geo);
      } else {
        renderer.projectVertices(verts,verts,3);
        renderer.drawIndexedParts(rasterizerIndex,start,verts,3,inputCode,geo);
      }
      return;
    }

    for (int i = 3; --i >= 0; ) {
      if (planeIndex == 1) { // Near plane clipping
        // The near-plane distance is near - z, and a corner is outside when that is below 1e-5.
        // For example, with near = -1, z = -2 gives 1 (inside) while z = -0.5 gives -0.5
        // (outside).
        planeDistances[i] = -(verts[i].z - renderer.getNearPlane());
        outsidePlane[i] = planeDistances[i] < 1.e-5f;
      }
      if (planeIndex == 2) { // X angle clipping
        planeDistances[i] = geometry.sideX * verts[i].x - geometry.sideZ * verts[i].z;
        outsidePlane[i] = planeDistances[i] + 1.e-6f < 0.0f;
      }
      if (planeIndex == 4) { // -X
        planeDistances[i] = -geometry.sideX * verts[i].x - geometry.sideZ * verts[i].z;
        outsidePlane[i] = planeDistances[i] + 1.e-6f < 0.0f;
      }
      if (planeIndex == 3) { // Y angle clipping
        planeDistances[i] = geometry.verticalY * verts[i].y - geometry.verticalZ * verts[i].z;
        outsidePlane[i] = planeDistances[i] + 1.e-6f < 0.0f;
      }
      if (planeIndex == 5) { // -Y
        planeDistances[i] = -geometry.verticalY * verts[i].y - geometry.verticalZ * verts[i].z;
        outsidePlane[i] = planeDistances[i] + 1.e-6f < 0.0f;
      }
      // A NaN distance is the only value not equal to itself. It ends clipping and drops the
      // triangle.
      if (planeDistances[i] != planeDistances[i]) { // NaN distance
        return;
      }
    }

    int outCount = (outsidePlane[0] ? 1 : 0) + (outsidePlane[1] ? 1 : 0) + (outsidePlane[2] ? 1 : 0);
    if (outCount == 0) {
      clipPolygon(modelPose,renderer,rasterizerIndex,start,verts,inputCode,planeIndex + 1,geo);
      return;
    }
    if (outCount == 3) {
      return;
    }

    // Bits 0x40, 0x80 and 0x100 of the code follow the clipped edges.
    if (outCount == 1) {
      // One vertex outside: the remaining quad is drawn as two triangles.
      int code = inputCode;
      // Bits 0x40, 0x80 and 0x100 flag edges 0, 1 and 2. They are cleared here and then given back
      // to each piece only for the original edges that piece lies on. The shared diagonal and the
      // new edge on the clip plane get no flag.
      boolean edge0 = (code & 0x40) > 0;
      boolean edge1 = (code & 0x80) > 0;
      boolean edge2 = (code & 0x100) > 0;

      if (edge0) {
        code -= 64;
      }
      if (edge1) {
        code -= 128;
      }
      if (edge2) {
        code -= 256;
      }
      int code2 = code;
      int outIndx, inIndx1, inIndx2;
      // With corner 2 out, the first piece is (v0, v1, the cut on edge 2→0), which keeps edges 0
      // and 2. The second piece is (the cut on 2→0, v1, the cut on 1→2), which keeps only edge 1.
      if (outsidePlane[2]) {
        outIndx = 2;
        inIndx1 = 0;
        inIndx2 = 1;

        if (edge0) {
          code |= 0x40;
        }
        if (edge2) {
          code |= 0x100;
        }
        if (edge1) {
          code2 |= 0x80;
        }
      } else if (outsidePlane[1]) {
        outIndx = 1;
        inIndx1 = 2;
        inIndx2 = 0;

        if (edge1) {
          code |= 0x80;
        }
        if (edge2) {
          code |= 0x100;
        }
        if (edge0) {
          code2 |= 0x40;
        }
      } else {
        outIndx = 0;
        inIndx1 = 1;
        inIndx2 = 2;

        if (edge0) {
          code |= 0x40;
        }
        if (edge1) {
          code |= 0x80;
        }
        if (edge2) {
          code2 |= 0x100;
        }
      }
      // Save the vertices on a preallocated stack instead of
      // copying them for every recursive call.
      int indexTop = savedIndexTop;
      int top1 = verts[inIndx1].save(stackValues,stackIndices,savedIndexTop);
      int top2 = verts[inIndx2].save(stackValues,stackIndices,top1);
      savedIndexTop = verts[outIndx].save(stackValues,stackIndices,top2);
      // The distances are saved because the nested call overwrites the shared planeDistances, and
      // they are needed again to cut the second edge.
      System.arraycopy(planeDistances,0,savedValues,savedValueTop,3);
      int valueTop = savedValueTop;
      savedValueTop += 3;
      // First piece: the outside corner moves to where edge out→in1 crosses the plane.
      float t = intersect(planeIndex,verts[outIndx],planeDistances[outIndx],
              verts[inIndx1],planeDistances[inIndx1]);
      verts[outIndx].lerp(verts[outIndx],verts[inIndx1],t);
      clipPolygon(modelPose,renderer,rasterizerIndex,start,verts,code,planeIndex + 1,geo);
      verts[inIndx1].restore(stackValues,stackIndices,indexTop);
      verts[inIndx2].restore(stackValues,stackIndices,top1);
      verts[outIndx].restore(stackValues,stackIndices,top2);
      System.arraycopy(savedValues,valueTop,planeDistances,0,3);
      savedValueTop = valueTop;
      // After the restore, corner in1 takes that same crossing point and the outside corner moves
      // to the crossing on edge out→in2, which forms the second piece.
      verts[inIndx1].lerp(verts[outIndx],verts[inIndx1],t);
      verts[outIndx].lerp(verts[outIndx],verts[inIndx2],
              intersect(planeIndex,verts[outIndx],planeDistances[outIndx],
              verts[inIndx2],planeDistances[inIndx2]));
      clipPolygon(modelPose,renderer,rasterizerIndex,start,verts,code2,planeIndex + 1,geo);
      verts[inIndx1].restore(stackValues,stackIndices,indexTop);
      verts[inIndx2].restore(stackValues,stackIndices,top1);
      verts[outIndx].restore(stackValues,stackIndices,top2);
      savedIndexTop = indexTop;
      return;
    }

    // Two vertices outside: both are moved onto the plane.
    int inIndx, outIndx1, outIndx2;
    // The edge between the two outside corners ends up lying on the clip plane, so its flag is
    // cleared. For example, with corner 0 inside, that is edge 1 (bit 0x80).
    if (!outsidePlane[0]) {
      inIndx = 0;
      outIndx1 = 1;
      outIndx2 = 2;
      if ((inputCode & 0x80) > 0) {
        inputCode -= 128;
      }
    } else if (!outsidePlane[1]) {
      inIndx = 1;
      outIndx1 = 2;
      outIndx2 = 0;
      if ((inputCode & 0x100) > 0) {
        inputCode -= 256;
      }
    } else {
      inIndx = 2;
      outIndx1 = 0;
      outIndx2 = 1;
      if ((inputCode & 0x40) > 0) {
        inputCode -= 64;
      }
    }
    int indexTop = savedIndexTop;
    int top1 = verts[inIndx].save(stackValues,stackIndices,savedIndexTop);
    int top2 = verts[outIndx1].save(stackValues,stackIndices,top1);
    savedIndexTop = verts[outIndx2].save(stackValues,stackIndices,top2);
    // Each outside corner slides toward the single inside corner until it reaches the plane.
    verts[outIndx1].lerp(verts[outIndx1],verts[inIndx],
            intersect(planeIndex,verts[outIndx1],planeDistances[outIndx1],
            verts[inIndx],planeDistances[inIndx]));

    verts[outIndx2].lerp(verts[outIndx2],verts[inIndx],
            intersect(planeIndex,verts[outIndx2],planeDistances[outIndx2],
            verts[inIndx],planeDistances[inIndx]));

    clipPolygon(modelPose,renderer,rasterizerIndex,start,verts,inputCode,planeIndex + 1,geo);
    savedIndexTop = indexTop;
    verts[inIndx].restore(stackValues,stackIndices,indexTop);
    verts[outIndx1].restore(stackValues,stackIndices,top1);
    verts[outIndx2].restore(stackValues,stackIndices,top2);
  }

  /**
   * Returns the fraction of the way from out toward in at which the distance to the plane is 0.
   */
  float intersect(int planeIndex,ClipVertex out,float dOut,ClipVertex in,float dIn) {
    // The distance falls linearly along the edge, so it reaches 0 at dOut/(dOut - dIn). For
    // example, dOut = -1 and dIn = 3 give t = 0.25, a quarter of the way from out to in.
    return dOut / (dOut - dIn);
  }
}
