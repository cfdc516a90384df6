package ext;

/**
 * Rotation quaternion, components x, y, z, w; methods change this quaternion and return it.
 */
public final class Quaternion {
	public float x, y, z, w = 1;

	public Quaternion set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
		return this;
	}

	public Quaternion set(Quaternion q) {
		return set(q.x, q.y, q.z, q.w);
	}

	/** this = normalize((1 - t) * this + t * q), along the shorter arc. */
	public Quaternion nlerp(Quaternion q, float t) {
		float s = x * q.x + y * q.y + z * q.z + w * q.w < 0 ? -t : t;
		float u = 1 - t;
		set(u * x + s * q.x, u * y + s * q.y, u * z + s * q.z, u * w + s * q.w);
		float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		return length > 0 ? set(x / length, y / length, z / length, w / length) : this;
	}

	/** Rotation by angle radians about the unit axis (ax, ay, az). */
	public Quaternion fromAngleNormalAxis(float angle, float ax, float ay, float az) {
		float s = (float) Math.sin(angle / 2);
		return set(ax * s, ay * s, az * s, (float) Math.cos(angle / 2));
	}

	/** Writes this rotation into the 3x3 part of out; the rest of out is left as it is. */
	public Matrix toRotationMatrix(Matrix out) {
		float xx = x * x, yy = y * y, zz = z * z, xy = x * y, xz = x * z, yz = y * z, wx = w * x, wy = w * y, wz = w * z;
		out.m00 = 1 - 2 * (yy + zz);
		out.m01 = 2 * (xy - wz);
		out.m02 = 2 * (xz + wy);
		out.m10 = 2 * (xy + wz);
		out.m11 = 1 - 2 * (xx + zz);
		out.m12 = 2 * (yz - wx);
		out.m20 = 2 * (xz - wy);
		out.m21 = 2 * (yz + wx);
		out.m22 = 1 - 2 * (xx + yy);
		return out;
	}
}
