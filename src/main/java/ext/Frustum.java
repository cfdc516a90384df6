package ext;

/**
 * The six clip planes of a projection, in view space, for sphere visibility tests.
 */
public final class Frustum {
	private final float[] planes = new float[24];

	/** Planes (a, b, c, d) with a x + b y + c z + d >= 0 inside, from the rows of the projection. */
	public void fromMatrix(Matrix p) {
		float[] r3 = { p.m30, p.m31, p.m32, p.m33 };
		float[][] rows = { { p.m00, p.m01, p.m02, p.m03 }, { p.m10, p.m11, p.m12, p.m13 }, { p.m20, p.m21, p.m22, p.m23 } };
		for (int i = 0; i < 6; i++) {
			float[] r = rows[i / 2];
			float sign = (i & 1) == 0 ? 1 : -1;
			float a = r3[0] + sign * r[0], b = r3[1] + sign * r[1], c = r3[2] + sign * r[2], d = r3[3] + sign * r[3];
			float length = (float) Math.sqrt(a * a + b * b + c * c);
			if (length == 0) {
				length = 1;
			}
			planes[i * 4] = a / length;
			planes[i * 4 + 1] = b / length;
			planes[i * 4 + 2] = c / length;
			planes[i * 4 + 3] = d / length;
		}
	}

	/** True unless the sphere lies wholly outside one plane. */
	public boolean check(Vector3 center, float radius) {
		for (int i = 0; i < 24; i += 4) {
			if (planes[i] * center.x + planes[i + 1] * center.y + planes[i + 2] * center.z + planes[i + 3] < -radius) {
				return false;
			}
		}
		return true;
	}
}
