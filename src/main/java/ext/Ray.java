/*
 * Builds picking rays and intersects them: fromScreen unprojects a screen point through the
 * inverse of projection times view into an origin and unit direction, and the collideWith
 * overloads test that ray against a triangle, a box given by centre and half-extents, or a sphere,
 * writing the hit point into the caller's vector. All instances share the static scratch vectors,
 * matrix and viewport array.
 */
package ext;

import adapter.AdaEGL20;

import android.opengl.GLES20;

/**
 * Represents a ray with origin and direction in 3D-space.
 */
public final class Ray
{
	public Vector3 direction = new Vector3(0.0f, 0.0f, 1.0f), origin = new Vector3();
	
	private static Vector3[] vec3 = new Vector3[5];
    private static Vector4[] vec4 = new Vector4[2];
	private static int[] view;
    private static Matrix matrix;
	
	public static final float ZERO_TOLERANCE = 0.0001f;
	public static final float FLT_EPSILON = 1.19209290E-07F;

	static
	{
		for(int i = 0; i < vec3.length; i++)
			vec3[i] = new Vector3();
		for(int i = 0; i < vec4.length; i++)
			vec4[i] = new Vector4();
        view = new int[4];
        matrix = new Matrix();
	}
	
	public Ray()
	{
	}

	public Ray(Vector3 origin, Vector3 dir)
	{
		direction.set(dir);
		this.origin.set(origin);
	}

	/**
	 * Clips the current entry/exit range t against one box plane met at parameter numer/denom: a
	 * positive denom marks an entering crossing and may raise t[0], a negative one an exiting
	 * crossing and may lower t[1]; false once the range would be empty. A zero denom means the ray
	 * is parallel, passing only when numer <= 0, with the origin on the inner side of that plane.
	 */
	private boolean clip(float denom, float numer, float[] t)
	{
		if (denom > 0.0f)
		{
			float t1 = numer / denom;
			if (t1 > t[1])
				return false;
			else if (t1 > t[0])
				t[0] = t1;
			return true;
		}
		else if (denom < 0.0f)
		{
			float t1 = numer / denom;
			if (t1 < t[0])
				return false;
			else if (t1 < t[1])
				t[1] = t1;
			return true;
		}
		else
			return numer <= 0.0;
	}
	
	public boolean collideWith(Vector3 v0, Vector3 v1, Vector3 v2, Vector3 coord)
	{
		Vector3 edge1 = vec3[0].set(v1).sub(v0);
		Vector3 edge2 = vec3[1].set(v2).sub(v0);
		Vector3 pvec = vec3[2].set(edge1).cross(edge2);

		// det is direction dotted with the unnormalized triangle normal; near zero the ray is
		// parallel. For a negative det, tvec is flipped and det negated so u, v and t all compare
		// against a positive det without dividing.
		float det = direction.dot(pvec);
		Vector3 tvec;
		if (det > FLT_EPSILON)
		{
			tvec = vec3[3].set(origin).sub(v0);
		}
		else
		{
			if (det < -FLT_EPSILON)
			{
				tvec = vec3[3].set(v0).sub(origin);
				det = -det;
			}
			else
				return false;
		}

		Vector3 qvec = vec3[4].set(tvec).cross(edge2);
		float u = direction.dot(qvec);
		if (u < 0)
			return false;
		
		Vector3 eval_pvec = edge1.cross(tvec);
		float v = direction.dot(eval_pvec);
		if (v < 0)
			return false;
		
		if (u + v > det)
			return false;

		float t = -tvec.dot(pvec);
		if (t < 0)
			return false;
		
		if (coord != null)
			coord.set(direction).mult(t / det).add(origin);
		
		return true;
	}
	
	/**
	 * Returns 2 when entry and exit parameters differ, 1 when they coincide, 0 on a miss; coord
	 * gets the entry point, which is the origin itself when it starts inside the box.
	 */
	public int collideWith(Vector3 pos, float width, float height, float depth, Vector3 coord)
	{
		Vector3 diff = vec3[0].set(origin).sub(pos);
		float vMax[] = new float[] {0.0f, Float.POSITIVE_INFINITY};
		float vMin = vMax[0], vMax1 = vMax[1];
		
		if(!clip(direction.x, -diff.x - width, vMax)) // left
            return 0; 
        if(!clip(-direction.x, diff.x - width, vMax)) // right
            return 0; 
        if(!clip(direction.y, -diff.y - height, vMax)) // top
            return 0; 
        if(!clip(-direction.y, diff.y - height, vMax)) // bottom
            return 0; 
        if(!clip(direction.z, -diff.z - depth, vMax)) // floor
            return 0; 
        if(!clip(-direction.z, diff.z - depth, vMax)) // ceil
            return 0;

        if (vMax[0] != vMin || vMax[1] != vMax1)
		{
			coord.set(direction).mult(vMax[0]).add(origin);
			if (vMax[1] > vMax[0])
				return 2;
			else
				return 1;
		}
		else
			return 0;
	}	

	/**
	 * Assumes a unit direction, so t = -b ± sqrt(b*b - a). Example: origin (0,0,-5), direction
	 * (0,0,1), centre at zero, radius 1 gives a 24, b -5, discr 1, t 4 and hit (0,0,-1), returning
	 * 2. From inside the sphere it returns 1 with the exit point.
	 */
	public int collideWith(Vector3 pos, float radius, Vector3 coord)
	{
		Vector3 diff = vec3[0].set(origin).sub(pos);
		Vector3 nearestPoint;
		float a = diff.dot(diff) - radius * radius;
		float root, t;
		
		if(a <= 0.0)
		{
			// The origin is inside the solid, another intersection exists.
			float b = direction.dot(diff);
			root = (float) Math.sqrt(b*b-a);
			t = root - b;
			nearestPoint = coord.set(direction).mult(t);
		}
		else
		{
			float b = direction.dot(diff);

			if(b >= 0.0)
				return 0;

			float discr = b*b-a;
			if(discr < 0.0)
				return 0;

			if(discr >= ZERO_TOLERANCE)
			{
				// Two intersections.
				root = (float) Math.sqrt(discr);
				t = -b - root;
				coord.set(direction).mult(t).add(origin);
				return 2;
			}
			else
			{
				// One intersection.
				nearestPoint = coord.set(direction).mult(-b);
			}
		}
		nearestPoint.add(origin);
		return 1;
	}
	
	public void fromScreen(AdaEGL20 gl, final float x, final float y)
	{
		Matrix project = gl.getProjectionMatrix();
        Matrix view = gl.getViewModelMatrix();

        // GL_VIEWPORT
        gl.glGetIntegerv(GLES20.GL_VIEWPORT, this.view, 0);

        fromScreen(project, view, this.view, x, y);
	}

	/**
	 * Flips y to GL's bottom-up origin and maps into normalized device coordinates, e.g. viewport
	 * x 0 and width 800 map x 400 to 0. Points at z -1 and 1 pushed through the inverted matrix
	 * give the ray's near and far ends.
	 */
	public void fromScreen(Matrix project, Matrix view, int[] viewport, float x, float y)
	{
		project.mult(view, matrix);
		matrix.invert();
		
		y = viewport[3] - y;
		
		vec4[0].x = (((x - viewport[0]) * 2) / viewport[2]) - 1;
		vec4[0].y = (((y - viewport[1]) * 2) / viewport[3]) - 1;
		vec4[0].z = -1;
		vec4[0].w = 1;
		
		vec4[1].x = vec4[0].x;
		vec4[1].y = vec4[0].y;
		vec4[1].z = 1;
		vec4[1].w = 1;
		
		matrix.mult(vec4[0]);
		vec4[0].scalar();

		matrix.mult(vec4[1]);
		vec4[1].scalar();
		
		vec4[1].sub(vec4[0]);
        
        origin.set(vec4[0].x, vec4[0].y, vec4[0].z);
        direction.set(vec4[1].x, vec4[1].y, vec4[1].z);

		direction.normalize();
	}
	
	public void set(Ray r)
	{
		direction.set(r.direction);
		origin.set(r.origin);
	}
	
	@Override
	public String toString() {
        return this.getClass().getSimpleName() + " [Origin: " + origin + ", Direction: " + direction + "]";
    }
}
