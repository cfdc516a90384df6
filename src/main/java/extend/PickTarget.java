package extend;

import adapter.AdaEGL20;
import android.opengl.GLES20;
import common.ObjectList;
import engine.GestureTracker;
import ext.Matrix;
import ext.Ray;
import ext.Vector3;
import ext.Vector4;

/**
 * A pickable 3D bounding volume in world space (sphere or box).
 * Multiple targets are registered each frame and the closest one
 * is selected via ray-casting with the current touch position.
 */
public class PickTarget
{
	public Vector3 position;
	public Vector3 offset;
	public Matrix transform;
	public float radius;
	public float halfHeight;
	public float halfDepth;
	/**
	 * 0 is a sphere of radius. 1 is a box with radius, halfHeight and halfDepth as half-extents.
	 */
	public int shape;
	public int layer;

	private static ObjectList targets = new ObjectList();
	private static Matrix projection = new Matrix();
	private static int[] viewport = new int[4];

	// Scratch objects for pickClosest
	private static Vector3 tmpPoint = new Vector3();
	private static Vector3 tmpHit = new Vector3();
	private static Vector4 tmpVec4 = new Vector4();
	private static Ray tmpRay = new Ray();


	public PickTarget(int layer, float x, float y, float z, float radius)
	{
		position = new Vector3();
		offset = new Vector3();
		transform = new Matrix();
		this.layer = layer;
		offset.set(x, y, z);
		this.radius = radius;
		this.shape = 0;
	}

	public PickTarget(int layer, float x, float y, float z, float radius, float halfHeight, float halfDepth)
	{
		position = new Vector3();
		offset = new Vector3();
		transform = new Matrix();
		this.layer = layer;
		offset.set(x, y, z);
		this.radius = radius;
		this.halfHeight = halfHeight;
		this.halfDepth = halfDepth;
		this.shape = 1;
	}

	/**
	 * Perform ray-volume intersection against this target.
	 * Returns the view-space depth of the hit point, or 0.
	 */
	private float rayDistance(Ray ray)
	{
		tmpPoint.set(position).add(offset);

		boolean hit;
		if(shape == 1)
			hit = ray.collideWith(tmpPoint, radius, halfHeight, halfDepth, tmpHit) > 0;
		else
			hit = ray.collideWith(tmpPoint, radius, tmpHit) > 0;

		// 0 doubles as the miss value, so pick also ignores a hit at depth 0.
		if(!hit)
			return 0;

		return depthOf(tmpHit);
	}

	/**
	 * Project a point through transform to get its depth.
	 */
	private float depthOf(Vector3 point)
	{
		tmpVec4.set(point.x, point.y, point.z, 1.0f);
		transform.mult(tmpVec4);
		// Absolute view-space depth, so the sign of z does not matter.
		return Math.abs(tmpVec4.z);
	}

	/**
	 * Reset the global target list.
	 */
	public static void clearTargets()
	{
		targets.clear();
	}

	/**
	 * Pick the closest target intersected by a ray through the current touch position.
	 * Each target's own view matrix is used to cast the ray.
	 * Returns the winning PickTarget or null if nothing was hit.
	 */
	public static PickTarget pick()
	{
		float winner = Float.MAX_VALUE;
		PickTarget result = null;

		for(int i = 0; i < targets.size(); i++)
		{
			PickTarget target = (PickTarget) targets.get(i);
			// Each target's own view-model matrix builds the ray, putting it in the same space as
			// position and offset.
			tmpRay.fromScreen(projection, target.transform, viewport,
					GestureTracker.getX(), GestureTracker.getY());

			float dist = target.rayDistance(tmpRay);
			// On a tie, the earlier-registered target is kept.
			if(dist > 0 && dist < winner)
			{
				winner = dist;
				result = target;
			}
		}

		return result;
	}

	/**
	 * Register this target for the current frame. The first registered target
	 * captures the current viewport and projection matrix from AdaEGL20.
	 */
	public void register(AdaEGL20 gl, float x, float y, float z)
	{
		// Only the first registration after clearTargets captures viewport and projection; later
		// ones reuse them. The list grows until cleared.
		if(targets.size() == 0)
		{
			// GL_VIEWPORT
			gl.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
			projection.fromMatrix(gl.getProjectionMatrix());
		}

		this.transform.fromMatrix(gl.getViewModelMatrix());
		this.position.set(x, y, z);
		targets.add(this);
	}
}
