/*
 * A mutable 3D vector whose changing methods all write this instance through set and return it, so
 * calls chain, as in new Vector3().set(a).sub(b).normalize(), and any instance shared elsewhere
 * sees the change.
 */
package ext;

/**
 * 3D vector; methods change this vector and return it.
 */
public final class Vector3 {
	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 set(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public Vector3 add(Vector3 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public Vector3 sub(Vector3 v) {
		return set(x - v.x, y - v.y, z - v.z);
	}

	public Vector3 mult(float f) {
		return set(x * f, y * f, z * f);
	}

	/** this = this × v */
	public Vector3 cross(Vector3 v) {
		// Java evaluates all three arguments from the old fields before set stores them, so v may
		// be this; (1,0,0)×(0,1,0) gives (0,0,1).
		return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public Vector3 normalize() {
		float length = (float) Math.sqrt(dot(this));
		// A zero vector is returned unchanged rather than divided by zero.
		return length > 0 ? mult(1 / length) : this;
	}

	public float distance(Vector3 v) {
		float dx = x - v.x, dy = y - v.y, dz = z - v.z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
