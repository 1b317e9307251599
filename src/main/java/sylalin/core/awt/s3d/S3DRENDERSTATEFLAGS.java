package sylalin.core.awt.s3d;

/**
 * The render state flags of the software rasterizer.
 */
public interface S3DRENDERSTATEFLAGS {
}
