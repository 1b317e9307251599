package sylalin.core.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import sylalin.core.MultiAppearance;
import sylalin.core.PostRenderEffect;
import sylalin.core.awt.RenderState;
import sylalin.core.Scene;
import sylalin.core.SessionInfo;
import sylalin.core.geometry.ClipVertex;
import sylalin.core.geometry.Matrix4;
import sylalin.core.geometry.Point3;
import sylalin.math.MatUtil;

/**
 * Base class of the AWT renderers.
 */
public abstract class AwtRenderer {

	protected boolean enabled = false;

	/**
	 * The scale of node sizes
	 */
	protected float scale = 5;

	/**
	 * Size of the render view.
	 */
	public int width;
	public int height;

	public int index;
	Matrix4 projection;
	float nearPlane = 0;
	float farPlane = 1;
	float depthBias;
	int depthMode;
	Component canvas;
	Graphics graphics;
	PrimitiveRasterizer[] rasterizers = new PrimitiveRasterizer[0];

	// current draw state
	Scene parent = null;
	boolean depthWrite = true;
	boolean alphaBlend = true;
	int sortKey = 0;
	int layerOrder = 0;
	boolean visible;
	boolean active;

	int frameCount = 0;

	Random random = new Random();

	// cached fields of the vertex projection
	float offsetX;
	float offsetY;
	float halfWidth;
	float halfHeight;
	float pointX;
	float pointY;
	float pointZ;
	float invW;
	float clipX;
	float clipY;
	float clipZ;
	float clipW;

	// drawing queue
	protected boolean flushing = false;
	protected DepthGroup[] queue = new DepthGroup[200];
	protected int queueSize = 0;
	protected static final int QUEUE_GROW_STEP = 100;
	protected float[] queueKeys = new float[200];

	Vector effects = new Vector();


	/**
	 * Draw the given scene.
	 *
	 * @param scene the scene to draw
	 * @param full the draw option flag
	 */
	public abstract void render(Scene scene, boolean full);

	/**
	 * Always returns true.
	 */
	public boolean isDrawable() {
		return true;
	}

	/**
	 * Always returns true.
	 */
	public boolean isAvailable() {
		return true;
	}

	public void setParameters(float[] values) {
		// do nothing
	}

	public void linkNodes(boolean[] composers, Scene[] s) {
		// do nothing
	}

	/**
	 * Fetch the scene node of the current draw state.
	 *
	 * @return the parent node
	 */
	public final Scene getParent() {
		return this.parent;
	}

	/**
	 * @return the name of the underlying renderer
	 */
	public abstract String getName();

	/**
	 * @param enabled the enabled state for this renderer
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract boolean isInitialized();

	protected abstract boolean refresh(boolean force);

	public abstract boolean isDirty();

	public abstract boolean isLit();

	public void setRenderState(RenderState state) {
		// do nothing
	}

	/**
	 * Set the depth bias and the depth mode.
	 *
	 * @param bias The bias to set
	 * @param depthMode The depth mode to set
	 */
	public void setDepthBias(float bias, int depthMode) {
		this.depthBias = bias;
		this.depthMode = depthMode;
	}

	/**
	 * Set the base offset for all geometry drawn by this view.
	 *
	 * @param x the x axis offset
	 * @param y the y axis offset
	 */
	public void setOffset(float x, float y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * @param scale the scale to set
	 */
	public void setScale(float scale) {
		this.scale = scale;
	}

	public void onReset() {
		// do nothing
	}

	public void prepare()
	{
		// do nothing
	}

	/**
	 * Set the state used for subsequently drawn polygons.
	 *
	 * @param parent the owner scene node
	 * @param depthWrite if depth testing is enabled
	 * @param alphaBlend if polygon blending is enabled
	 * @param sortKey the sorting level
	 * @param layerOrder the layer number for this level
	 */
	public void setDrawState(Scene parent, boolean depthWrite, boolean alphaBlend, int sortKey, int layerOrder)
	{
		this.parent = parent;
		this.depthWrite = depthWrite;
		this.alphaBlend = alphaBlend;
		this.sortKey = sortKey;
		this.layerOrder = layerOrder;
	}

	public void setAppearance(MultiAppearance app)
	{
		// do nothing
	}

	public void configure(boolean half, boolean smoothed) {
		// do nothing
	}

	/**
	 * @return the current depth mode
	 */
	public int getDepthMode() {
		return this.depthMode;
	}

	/**
	 * Return the current nearplane for the view.
	 *
	 * @return the near clipping value
	 */
	public float getNearPlane() {
		return nearPlane;
	}

	/**
	 * Return the current far plane for the view.
	 *
	 * @return the far clipping value
	 */
	public float getFarPlane() {
		return(farPlane);
	}

	/**
	 * Get the current projection matrix that is set for this view.
	 *
	 * @return the current projection matrix
	 */
	public Matrix4 getProjection() {
		return projection;
	}

	public float getDepthBias() {
		return depthBias;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * @param width the new width value
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @param height the new height value
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the view's width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return the view's height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Always returns false.
	 */
	public boolean isAnimated() {
		return false;
	}

	/**
	 * Always returns false.
	 */
	public boolean isSelectable() {
		return false;
	}

	/**
	 * @param priority the new priority to set
	 */
	public abstract void setPriority(int priority);

	/**
	 * Set the clipping planes and rebuild the projection matrix from the
	 * field of view angles. The z related elements are negated after
	 * building.
	 *
	 * @param xfov the horizontal field of view angle
	 * @param yfov the vertical field of view angle
	 * @param nearplane the front clipping value
	 * @param farplane the far clipping value
	 */
	public void setFrustum(float xfov, float yfov, float nearplane, float farplane)
	{
		this.nearPlane = nearplane;
		this.farPlane = farplane;

		projection = buildProjection(xfov, yfov, nearplane, farplane);
		// Flips the sign of the z terms from buildProjection so that clipW comes from the negated
		// z row term. Points in front of the viewer are then expected to have negative z.
		projection.values[10] = -projection.values[10];
		projection.values[11] = -projection.values[11];
		projection.values[14] = -projection.values[14];
	}

	/**
	 * Build a projection matrix given the view parameters. This is called
	 * by {@link #setFrustum} to build the default matrix.
	 *
	 * @param h	the horizontal field of view clip angle
	 * @param v	the vertical field of view clip angle
	 * @param near	the front clipping plane value
	 * @param far the back clipping plane value
	 */
	protected Matrix4 buildProjection(float h, float v, float near, float far) {
		Matrix4 projection = new Matrix4();
		// With near 1 and far 101, depthScale is 101/100 = 1.01 and depthOffset is -1.01. When far
		// equals near, the float division yields infinity or NaN rather than throwing.
		float depthScale = far / (far - near);
		float depthOffset = - depthScale * near;

		// Angles are in radians for Math.tan. For example, h = PI/2 gives 1/tan(PI/4) = 1.
		projection.values[0] = 1F / (float)Math.tan(h/2F);
		projection.values[5] = 1F / (float)Math.tan(v/2F);

		projection.values[10] = depthScale;
		projection.values[11] = 1;
		projection.values[14] = depthOffset;
		projection.values[15] = 0;
		return projection;
	}

	/**
	 * @return the component this view is drawn on
	 */
	public Component getCanvas() {
		return this.canvas;
	}

	/**
	 * @param cvs the component this view is drawn on
	 */
	public void setCanvas(Component cvs)
	{
		canvas = cvs;
	}

	/**
	 * @param state the active flag
	 */
	public void setActive(boolean state) {
		this.active = state;
	}

	/**
	 * @return the active flag
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * @param state the visible flag
	 */
	public void setVisible(boolean state) {
		this.visible = state;
	}

	/**
	 * @return the visible flag
	 */
	public boolean isVisible() {
		return this.visible;
	}

	public abstract boolean isOpaque();

	public abstract boolean isDepthUsed();

	/**
	 * Add a post render effect.
	 *
	 * @param effect the effect to add
	 */
	public void addEffect(PostRenderEffect effect) {
		effects.addElement(effect);
	}

	/**
	 * Append a rasterizer to the list of rasterizers of this renderer.
	 *
	 * @param rasterizer The rasterizer to add
	 * @return the index of the added rasterizer
	 */
	public int addRasterizer(PrimitiveRasterizer rasterizer) {
		// The array is replaced with one one element longer each time. The returned index stays
		// valid for getRasterizer and drawIndexedParts.
		PrimitiveRasterizer[] tmp = rasterizers;
		int count = tmp.length;
		rasterizers = new PrimitiveRasterizer[count + 1];
		System.arraycopy(tmp, 0, rasterizers, 0, count);
		rasterizers[count] = rasterizer;
		return count;
	}

	/**
	 * Get the ith rasterizer used by this renderer. If the rasterizer does not exist
	 * then null is returned.
	 *
	 * @param index The index of the rasterizer to fetch
	 * @return The rasterizer instance or null if not found
	 */
	public PrimitiveRasterizer getRasterizer(int index) {
		return (index > -1 && index < rasterizers.length) ? rasterizers[index] : null;
	}

	/**
	 * Draw polygons through the rasterizer at the given index. When the flag bit
	 * 0x200 is set and the queue is not being flushed, the polygons are
	 * queued instead and drawn by {@link #flushQueue}.
	 *
	 * @param rasterizerIndex the index of the rasterizer to draw with
	 * @param start the start value passed to the rasterizer
	 * @param vertices the projected vertices
	 * @param count the number of vertices
	 * @param flags flag bits
	 * @param hook the state hook applied when a queued group is drawn
	 * @return the rasterizer's result, or true if the polygons were queued
	 */
	public boolean drawIndexedParts(int rasterizerIndex, int start, ClipVertex[] vertices, int count, int flags, Geometry hook) {
		// The flushing guard stops flushQueue from queueing its own groups again. They still carry
		// flag 0x200 when they are redrawn, and without the guard nothing would ever be drawn.
		if (!flushing && (flags & 0x200) > 0) {
			enqueue(new DepthGroup(hook, rasterizerIndex, start, vertices, count, flags));
			return true;
		}
		// rasterizerIndex is not range-checked here, unlike getRasterizer, so a bad index throws
		// ArrayIndexOutOfBoundsException.
		return rasterizers[rasterizerIndex].draw(start, vertices, count, flags);
	}

	/**
	 * Add a group to the drawing queue, growing the queue when it is full.
	 * Groups without a hook take the current draw state.
	 *
	 * @param group the group to add
	 */
	protected void enqueue(DepthGroup group) {
		// Both arrays grow together to queueSize + 100 so that queue[i] and queueKeys[i] stay
		// paired for the sort.
		if (queueSize >= queue.length) {
			DepthGroup[] groups = new DepthGroup[queueSize + QUEUE_GROW_STEP];
			System.arraycopy(queue, 0, groups, 0, queue.length);
			queue = groups;
			float[] keys = new float[queueSize + QUEUE_GROW_STEP];
			System.arraycopy(queueKeys, 0, keys, 0, queueKeys.length);
			queueKeys = keys;
		}
		queue[queueSize] = group;
		queueKeys[queueSize] = group.maxDepth;
		if (group.owner == null) {
			// Groups without a hook take a snapshot of the current draw state, because flushQueue
			// restores it later from the group.
			group.setState(parent, depthWrite, alphaBlend, sortKey, layerOrder);
		}
		queueSize++;
	}

	/**
	 * Sort the queued groups by their keys and draw them from the last
	 * to the first.
	 */
	protected void flushQueue() {
		if (queueSize == 0) {
			return;
		}
		flushing = true;
		// Keys and groups are sorted together over the first queueSize entries. The loop then
		// draws from the highest index down.
		MatUtil.sort(queueKeys, queue, 0, queueSize);
		for (int i = queueSize - 1; i >= 0; i--) {
			DepthGroup group = queue[i];
			// The hook, when present, replaces the snapshot of the draw state. Either way the
			// state is set before each group is drawn.
			if (group.owner != null) {
				group.owner.apply();
			} else {
				setDrawState(group.scene, group.depthWrite, group.alphaBlend, group.sortKey, group.layerOrder);
			}
			drawIndexedParts(group.rasterizerIndex, group.start, group.vertices, group.vertices.length, group.flags, group.owner);
		}
		// Reset only after every group is drawn, so a throw while drawing leaves the queue and the
		// flushing flag set.
		queueSize = 0;
		flushing = false;
	}

	/**
	 * Project the vertices with the current projection matrix into
	 * screen coordinates.
	 *
	 * @param points the array of vertex information to project
	 * @param transformed the vertex information to receive the projected values
	 * @param count The number of vertices to project
	 */
	public void projectVertices(Point3[] points, ClipVertex[] transformed, int count) {
		Point3 point;
		ClipVertex clip;
		// Recomputed on every call so that width and height changes take effect without other
		// setup.
		halfWidth = width * 0.5f;
		halfHeight = height * 0.5f;
		float es[] = projection.values;
		for(int i = 0; i < count; i++) {
			point = points[i];
			pointX = point.x;
			pointY = point.y;
			pointZ = point.z;

			clipX = es[0] * pointX + es[4] * pointY + es[8]  * pointZ + es[12];
			clipY = es[1] * pointX + es[5] * pointY + es[9]  * pointZ + es[13];
			clipZ = es[2] * pointX + es[6] * pointY + es[10] * pointZ + es[14];
			clipW = es[3] * pointX + es[7] * pointY + es[11] * pointZ + es[15];

			// Float division, so a clipW of zero gives infinity or NaN here instead of an
			// exception.
			invW = 1/clipW;

			clip = transformed[i];
			// Maps -1..1 to 0..width, then adds the offset. Width 200 with clipX/clipW = 0.5 gives
			// 100 * 1.5 = 150. Y is flipped because screen y grows downward.
			clip.x = offsetX + halfWidth * (1 + clipX * invW);
			clip.y = offsetY + halfHeight * (1 - clipY * invW);
			clip.z = clipZ * invW;
			clip.w = clipW;
			clip.invW = invW;
		}
	}

	protected SessionInfo sessionInfo;
	private float[] scratch;

	/**
	 * Set the session information and check the licence it carries.
	 * A failed check increments the session counter at index 4.
	 *
	 * @param info the session information
	 */
	public void setSessionInfo(SessionInfo info) {
		// Stored before the check, so the info is kept even when the check throws.
		this.sessionInfo = info;
		try {
			Calendar now = Calendar.getInstance();

			// params[5] needs at least 7 characters, or substring throws and the catch below
			// counts a failure.
			String urlString = sessionInfo.params[5].substring(0, 7).toLowerCase();
			String idString = sessionInfo.params[2];
			String verString = sessionInfo.params[1];
			String handString = sessionInfo.params[0];

			boolean licenceInvalid = false;
			boolean serverFound = true;

			int i, accumValue;

			// remove http:// or //
			if (idString.startsWith("http://"))
				idString = idString.substring(7);
			else if (idString.startsWith("//"))
				idString = idString.substring(2);

			// Keep everything from the first / as the path
			String path = "";
			int pidx;
			if ((pidx = idString.indexOf("/")) > 0)
				path = idString.substring(pidx);

			// Extract the server name between the first two dots
			pidx = idString.indexOf(".");
			if (pidx > 0) {
				int pidx2;
				if ((pidx2 = idString.indexOf(".", pidx + 1)) > 0)
					idString = idString.substring(pidx + 1, pidx2);
				else
					serverFound = false;
			}
			else
				serverFound = false;

			String nameString = handString.substring(7);
			int hash = 0;

			// Accumulate HASH value on all characters ...
			char[] chars = urlString.toCharArray();
			for (i = 0; i < chars.length; i++)
				hash += chars[i];

			// Now on version number ...

			chars = verString.toCharArray();
			for (i = 0; i < chars.length; i++)
				hash += chars[i];

			// Keeps the hash in 0..35 so it can rotate the 36 entry table. Characters are never
			// negative, so the sum stays non-negative unless it overflows.
			hash = (hash % 36 + verString.length()) % 36;

			// Lookup table of A-Z followed by 0-9
			char[] lu = new char[36];
			for (i = 0; i < 26; i++) {
				lu[i] = (char) ('A' + i);
				if (i < 10)
					lu[26 + i] = (char) ('0' + i);
			}

			// The lookup table rotated by the hash
			char[] twhash = new char[36];
			for (i = 0; i < 36; i++)
				twhash[i] = lu[(i + hash) % 36];

			chars = nameString.toCharArray();
			String sNum1 = "";
			int aLoop = 0;
			for (i = 0; i < chars.length; i++) {
				// Position in the lookup table, characters not found use 0
				int pos = 0;
				for (aLoop = 0; aLoop < 36; aLoop++) {
					if (chars[i] == lu[aLoop]) {
						pos = aLoop;
						break;
					}
				}

				char decoded = twhash[pos];
				sNum1 += decoded;

				// Move the decoded character to the front
				for (aLoop = pos; aLoop > 0; aLoop--)
					twhash[aLoop] = twhash[aLoop - 1];
				twhash[0] = decoded;
			}

			aLoop = 0;
			// parseInt throws on a non-digit, which sends the whole check to the catch.
			int d1 = Integer.parseInt(sNum1.substring(aLoop, aLoop + 1));
			aLoop++;
			int d2 = 0;

			// Only when the first digit is 0 does the key carry four more digits, which are
			// checked against the path further down.
			if (d1 <= 0) {
				d2 = Integer.parseInt(sNum1.substring(aLoop, aLoop + 4));
				aLoop += 4;
			}

			String s2 = sNum1.substring(aLoop, aLoop + 1);
			aLoop++;
			int d3 = Integer.parseInt(sNum1.substring(aLoop, aLoop + 3));
			aLoop += 3;
			int d4 = Integer.parseInt(sNum1.substring(aLoop, aLoop + 4));
			aLoop += 4;

			String yearSuffix = sNum1.substring(aLoop, aLoop + 2);
			aLoop += 2;

			int d5 = Integer.parseInt(sNum1.substring(aLoop, aLoop + 1));
			aLoop++;
			// The year is two digits followed by the two digits read into yearSuffix.
			int d6 = Integer.parseInt(sNum1.substring(aLoop, aLoop + 2) + yearSuffix);
			aLoop += 2;

			String s1 = sNum1.substring(aLoop, aLoop + 1);
			aLoop++;

			// Valid while the current year is before d6, or in year d6 while the day of year is
			// before d3.
			if (now.get(Calendar.YEAR) < d6)
				licenceInvalid = false;
			else if (now.get(Calendar.YEAR) > d6) {
				licenceInvalid = true;
			} else if (now.get(Calendar.DAY_OF_YEAR) < d3) {
				licenceInvalid = false;
			} else
				licenceInvalid = true;

			// Finally check the domain license
			String host = sessionInfo.params[3];
			if (host.length() != 0 && !host.equalsIgnoreCase("localhost") && !host.equals("127.0.0.1")) {
				if (!serverFound)
					licenceInvalid = true;

				if (!licenceInvalid) {
					accumValue = 0;
					// Accumulate the server value
					chars = idString.toCharArray();
					// Each character is shifted by 0, 1 or 2 bits in turn before it is added. The
					// sum is compared modulo 10000 with d4.
					for (i = 0; i < chars.length; i++)
						accumValue += (int) chars[i] << (i % 3);
					if (d4 != accumValue % 10000 ||
						 s2.charAt(0) != (char) ((int) chars[0] % 26 + 65) ||
						 s1.charAt(0) != (char) ((int) chars[chars.length - 1] % 26 + 65))
						licenceInvalid = true;

					if (!licenceInvalid && d1 <= 0) {
						accumValue = 0;
						chars = path.toCharArray();

						// Slashes (47) are left out of the path sum.
						for (i = 0; i < chars.length; i++)
							if (chars[i] != 47)
								accumValue += (int) chars[i] << (i % 2);

						accumValue = accumValue % 10000;
						if (accumValue != d2)
							licenceInvalid = true;
					}
				}
			}

			if (licenceInvalid) {
				this.sessionInfo.counters[4]++;
			} else if (d5 > 0) {
				this.sessionInfo.counters[5] = 1;
			}

		} catch (Exception e) {
			// Any exception in the check lands here and adds two to counter 4. Examples are params
			// that are missing or too short, a key with non-digits where numbers are parsed, or an
			// empty server name. A failure while counting is ignored.
			try {
				this.sessionInfo.counters[4]++;
				this.sessionInfo.counters[4]++;
			} catch (Exception e2) {
			}
		}

		// scratch is private and is only set here, so this branch runs on the first call only and
		// always adds one to counter 4. A null info gets past the catch and throws here.
		if (scratch == null) {
			scratch = new float[0];
			this.sessionInfo.counters[4]++;
		}
	}
}
