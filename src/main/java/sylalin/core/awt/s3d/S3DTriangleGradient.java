package sylalin.core.awt.s3d;

import sylalin.core.geometry.ClipVertex;
import sylalin.core.geometry.ScreenVertex;

/**
 * The screen plane of one triangle: its three vertices by index 0 to 2 and how a value given at
 * them changes per pixel in x and in y. Depth is invW, larger is nearer.
 */
public class S3DTriangleGradient {
    ScreenVertex[] vertices = new ScreenVertex[3];
    float[] depths = new float[3];
    float depthStepX;
    float depthStepY;
    private float dx1, dy1, dx2, dy2, inverseArea;

    void setup(ScreenVertex v1, ScreenVertex v2, ScreenVertex v3) {
        vertices[0] = v1;
        vertices[1] = v2;
        vertices[2] = v3;
        dx1 = v2.x - v1.x;
        dy1 = v2.y - v1.y;
        dx2 = v3.x - v1.x;
        dy2 = v3.y - v1.y;
        // The determinant is twice the signed area; a zero-area triangle makes inverseArea
        // infinite.
        inverseArea = 1 / (dx1 * dy2 - dx2 * dy1);
        for (int i = 3; --i >= 0;) {
            // Each vertex must be a ClipVertex; any other ScreenVertex fails the cast.
            depths[i] = ((ClipVertex) vertices[i]).invW;
        }
        depthStepX = stepX(depths[0], depths[1], depths[2]);
        depthStepY = stepY(depths[0], depths[1], depths[2]);
    }

    /**
     * @return the change per pixel in x of a value that is c0, c1 and c2 at the vertices
     */
    float stepX(float c0, float c1, float c2) {
        // Example: vertices (0,0), (1,0), (0,1) with values 0, 1, 0 give stepX 1 and stepY 0.
        return ((c1 - c0) * dy2 - (c2 - c0) * dy1) * inverseArea;
    }

    /**
     * @return the change per line in y of a value that is c0, c1 and c2 at the vertices
     */
    float stepY(float c0, float c1, float c2) {
        return ((c2 - c0) * dx1 - (c1 - c0) * dx2) * inverseArea;
    }
}
