package sylalin.core.awt.s3d;

/**
 * The colour rasterizer: Gouraud shaded triangles, with an added colour and alpha blending.
 */
public class TR_Color extends S3DTriangleRasterizer {

    void setup() {
        // Each call replaces any earlier cascade with a new BC_Color.
        cascade = new BC_Color();
    }
}
