package sylalin.core.awt.s3d;

/**
 * How one colour channel, in 19-bit fixed point, changes across a triangle.
 */
public class S3DIntegerGradient {

    /**
     * The change per pixel in x, as BC_Color.accumulate adds it.
     */
    int step;

    /**
     * Whether the channel differs between the vertices; a channel that does not is never stepped.
     */
    boolean active;

    float stepX;
    float stepY;

    void setup(S3DTriangleGradient gradient, int c0, int c1, int c2) {
        // A constant channel is not stepped, but its steps are still computed.
        active = c0 != c1 || c0 != c2;
        stepX = gradient.stepX(c0, c1, c2);
        stepY = gradient.stepY(c0, c1, c2);
        // Rounded to whole fixed-point units, since the spans add it as an int.
        step = Math.round(stepX);
    }
}
