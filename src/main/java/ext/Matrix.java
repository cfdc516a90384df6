package ext;

/**
 * 4x4 matrix, fields mRC (row R, column C), for column vectors: x' = m00 x + m01 y + m02 z + m03.
 * A new matrix is the identity.
 */
public final class Matrix {
	public float m00 = 1, m01, m02, m03;
	public float m10, m11 = 1, m12, m13;
	public float m20, m21, m22 = 1, m23;
	public float m30, m31, m32, m33 = 1;

	public void loadIdentity() {
		set(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	private void set(float... v) {
		m00 = v[0]; m01 = v[1]; m02 = v[2]; m03 = v[3];
		m10 = v[4]; m11 = v[5]; m12 = v[6]; m13 = v[7];
		m20 = v[8]; m21 = v[9]; m22 = v[10]; m23 = v[11];
		m30 = v[12]; m31 = v[13]; m32 = v[14]; m33 = v[15];
	}

	public void fromMatrix(Matrix m) {
		set(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30, m.m31, m.m32, m.m33);
	}

	/** this = this * m */
	public void mult(Matrix m) {
		mult(m, this);
	}

	/** out = this * m; out may be this or m. */
	public void mult(Matrix m, Matrix out) {
		float[] a = new float[16], b = new float[16], c = new float[16];
		toFloatArray(a, 0, false);
		m.toFloatArray(b, 0, false);
		for (int r = 0; r < 4; r++) {
			for (int col = 0; col < 4; col++) {
				for (int k = 0; k < 4; k++) {
					c[r * 4 + col] += a[r * 4 + k] * b[k * 4 + col];
				}
			}
		}
		out.set(c);
	}

	/** Turns a direction by the 3x3 part. */
	public void mult(Vector3 v) {
		v.set(m00 * v.x + m01 * v.y + m02 * v.z, m10 * v.x + m11 * v.y + m12 * v.z, m20 * v.x + m21 * v.y + m22 * v.z);
	}

	public void mult(Vector4 v) {
		v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03 * v.w, m10 * v.x + m11 * v.y + m12 * v.z + m13 * v.w,
				m20 * v.x + m21 * v.y + m22 * v.z + m23 * v.w, m30 * v.x + m31 * v.y + m32 * v.z + m33 * v.w);
	}

	/** Transforms a point, translation included. */
	public Vector3 transform(Vector3 v) {
		return v.set(m00 * v.x + m01 * v.y + m02 * v.z + m03, m10 * v.x + m11 * v.y + m12 * v.z + m13,
				m20 * v.x + m21 * v.y + m22 * v.z + m23);
	}

	/** Inverts in place (Gauss-Jordan); a singular matrix is left as it is. */
	public void invert() {
		float[] a = new float[16], inv = new float[16];
		toFloatArray(a, 0, false);
		for (int i = 0; i < 16; i++) {
			inv[i] = (i % 5 == 0) ? 1 : 0;
		}
		for (int c = 0; c < 4; c++) {
			int pivot = c;
			for (int r = c + 1; r < 4; r++) {
				if (Math.abs(a[r * 4 + c]) > Math.abs(a[pivot * 4 + c])) {
					pivot = r;
				}
			}
			if (a[pivot * 4 + c] == 0) {
				return;
			}
			for (int k = 0; k < 4; k++) {
				float t = a[c * 4 + k]; a[c * 4 + k] = a[pivot * 4 + k]; a[pivot * 4 + k] = t;
				t = inv[c * 4 + k]; inv[c * 4 + k] = inv[pivot * 4 + k]; inv[pivot * 4 + k] = t;
			}
			float d = a[c * 4 + c];
			for (int k = 0; k < 4; k++) {
				a[c * 4 + k] /= d;
				inv[c * 4 + k] /= d;
			}
			for (int r = 0; r < 4; r++) {
				float f = a[r * 4 + c];
				if (r != c && f != 0) {
					for (int k = 0; k < 4; k++) {
						a[r * 4 + k] -= f * a[c * 4 + k];
						inv[r * 4 + k] -= f * inv[c * 4 + k];
					}
				}
			}
		}
		set(inv);
	}

	public void setTranslation(float x, float y, float z) {
		m03 = x;
		m13 = y;
		m23 = z;
	}

	/** Sets the 3x3 part to Rz * Ry * Rx, angles in degrees; translation stays. */
	public void setRotation(float rx, float ry, float rz) {
		double x = Math.toRadians(rx), y = Math.toRadians(ry), z = Math.toRadians(rz);
		float cx = (float) Math.cos(x), sx = (float) Math.sin(x), cy = (float) Math.cos(y), sy = (float) Math.sin(y);
		float cz = (float) Math.cos(z), sz = (float) Math.sin(z);
		m00 = cz * cy; m01 = cz * sy * sx - sz * cx; m02 = cz * sy * cx + sz * sx;
		m10 = sz * cy; m11 = sz * sy * sx + cz * cx; m12 = sz * sy * cx - cz * sx;
		m20 = -sy; m21 = cy * sx; m22 = cy * cx;
	}

	/** Sets the 3x3 part from q; translation stays. */
	public void setRotation(Quaternion q) {
		q.toRotationMatrix(this);
	}

	/** this = this * S(sx, sy, sz) */
	public void scale(float sx, float sy, float sz) {
		m00 *= sx; m10 *= sx; m20 *= sx; m30 *= sx;
		m01 *= sy; m11 *= sy; m21 *= sy; m31 *= sy;
		m02 *= sz; m12 *= sz; m22 *= sz; m32 *= sz;
	}

	/** Writes the 16 values, in GL's column-major order when colMajor, else row by row. */
	public void toFloatArray(float[] dst, int off, boolean colMajor) {
		float[] v = { m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33 };
		for (int i = 0; i < 16; i++) {
			dst[off + i] = colMajor ? v[(i % 4) * 4 + i / 4] : v[i];
		}
	}

	/** The inverse of {@link #toFloatArray}. */
	public void fromArray(float[] src, int off, boolean colMajor) {
		float[] v = new float[16];
		for (int i = 0; i < 16; i++) {
			v[colMajor ? (i % 4) * 4 + i / 4 : i] = src[off + i];
		}
		set(v);
	}

	public Vector3 getScale(Vector3 out) {
		return out.set(length(m00, m10, m20), length(m01, m11, m21), length(m02, m12, m22));
	}

	public Vector3 getScale() {
		return getScale(new Vector3());
	}

	public Vector3 getTranslation(Vector3 out) {
		return out.set(m03, m13, m23);
	}

	/** Euler angles in degrees, as {@link #setRotation(float, float, float)} takes them. */
	public Vector3 getRotation(Vector3 out) {
		Vector3 s = getScale(new Vector3());
		float r20 = m20 / s.x, r21 = m21 / s.y, r22 = m22 / s.z, r10 = m10 / s.x, r00 = m00 / s.x;
		double y = Math.asin(Math.max(-1, Math.min(1, -r20)));
		double x = Math.atan2(r21, r22), z = Math.atan2(r10, r00);
		return out.set((float) Math.toDegrees(x), (float) Math.toDegrees(y), (float) Math.toDegrees(z));
	}

	private static float length(float a, float b, float c) {
		return (float) Math.sqrt(a * a + b * b + c * c);
	}
}
