package sylalin.core.awt;

import sylalin.core.Scene;
import sylalin.core.geometry.ClipVertex;

/**
 * Holds a copy of a vertex run plus the deepest depth among the copied vertices.
 */
class DepthGroup {

    float maxDepth;
    int startIndex;
    int count;
    int layer;
    ClipVertex polygons[];
    Scene scene;
    boolean visible;
    boolean lit;
    int firstVertex;
    int vertexCount;
    Geometry owner;

    DepthGroup(Geometry geometry, int i, int j, ClipVertex vertices[], int k, int l) {
        owner = geometry;
        startIndex = i;
        count = j;

        polygons = new ClipVertex[k];
        // Only the first k vertices are copied; k larger than vertices.length throws.
        System.arraycopy(vertices, 0, polygons, 0, k);

        layer = l;
        // maxDepth starts at 0, so when every depth is negative it stays 0.
        maxDepth = 0.0F;

        for (int n = k; --n >= 0;) {
            maxDepth = maxDepth >= polygons[n].z ? maxDepth : polygons[n].z;
        }

    }

    final void setState(Scene newScene, boolean isVisible, boolean isLit, int i, int j) {

        scene = newScene;
        visible = isVisible;
        lit = isLit;
        firstVertex = i;
        vertexCount = j;
    }
}
