package ext;

/**
 * Homogeneous 4D vector; methods change this vector and return it.
 */
public final class Vector4 {
	public float x, y, z, w;

	public Vector4 set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	/** Perspective divide: x, y, z over w. */
	public Vector4 scalar() {
		return set(x / w, y / w, z / w, 1);
	}

	public Vector4 sub(Vector4 v) {
		return set(x - v.x, y - v.y, z - v.z, w - v.w);
	}
}
