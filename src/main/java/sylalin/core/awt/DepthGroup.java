/*
 * Records count clip vertices for one rasterizer together with the largest z among them, plus the
 * scene and blend state that setState stores later. Only references are copied, so the ClipVertex
 * objects stay shared with the caller.
 */
package sylalin.core.awt;

import sylalin.core.Scene;
import sylalin.core.geometry.ClipVertex;

class DepthGroup {

    float maxDepth;
    int rasterizerIndex;
    int start;
    int flags;
    ClipVertex vertices[];
    Scene scene;
    boolean depthWrite;
    boolean alphaBlend;
    int sortKey;
    int layerOrder;
    Geometry owner;

    DepthGroup(Geometry geometry, int rasterizer, int first, ClipVertex source[], int count, int flagBits) {
        owner = geometry;
        rasterizerIndex = rasterizer;
        start = first;

        vertices = new ClipVertex[count];
        // Only the first count vertices are copied; count larger than source.length throws.
        System.arraycopy(source, 0, vertices, 0, count);

        flags = flagBits;
        // Starting from 0, maxDepth stays 0 when count is 0 or every z is negative; z values -1,
        // 3, 2 give 3.
        maxDepth = 0.0F;

        for (int n = count; --n >= 0;) {
            maxDepth = maxDepth >= vertices[n].z ? maxDepth : vertices[n].z;
        }

    }

    final void setState(Scene newScene, boolean newDepthWrite, boolean newAlphaBlend, int newSortKey, int newLayerOrder) {

        scene = newScene;
        depthWrite = newDepthWrite;
        alphaBlend = newAlphaBlend;
        sortKey = newSortKey;
        layerOrder = newLayerOrder;
    }
}
