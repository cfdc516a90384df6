/*
 * Checks the engine's 4×4 matrix, quaternion and frustum math against hand-worked values, within
 * float tolerances. Most tests build a rigid transform with the transform helper, apply or combine
 * it, and compare the result with a known point, angle or array entry.
 */
package ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatrixTest {
	/**
	 * Angles are in degrees: the Euler test reads back 20, -35 and 50 from getRotation.
	 */
	private static Matrix transform(float tx, float ty, float tz, float rx, float ry, float rz) {
		Matrix m = new Matrix();
		m.setRotation(rx, ry, rz);
		m.setTranslation(tx, ty, tz);
		return m;
	}

	@Test
	public void inverseUndoesTheTransform() {
		Matrix m = transform(3, -4, 5, 30, 45, 60);
		// A uniform scale of 2 means the inverse must also halve lengths, so inverting only the
		// rotation and translation would fail the round trip.
		m.scale(2, 2, 2);
		Matrix inverse = new Matrix();
		inverse.fromMatrix(m);
		inverse.invert();
		Vector3 p = m.transform(new Vector3(1, 2, 3));
		// transform changes its argument in place: p is not reassigned here, yet it must read back
		// (1, 2, 3).
		inverse.transform(p);
		assertEquals(1, p.x, 1e-4);
		assertEquals(2, p.y, 1e-4);
		assertEquals(3, p.z, 1e-4);
	}

	@Test
	public void productMayBeWrittenIntoItsRightOperand() {
		Matrix a = transform(1, 2, 3, 10, 20, 30), b = transform(-5, 0, 7, 40, 0, 90);
		Matrix expected = new Matrix();
		a.mult(b, expected);
		// The product is written over b while b is still an operand, so mult must not overwrite
		// b's entries before it has finished reading them.
		a.mult(b, b);
		float[] want = new float[16], got = new float[16];
		expected.toFloatArray(want, 0, false);
		b.toFloatArray(got, 0, false);
		assertArrayEquals(want, got, 1e-5f);
		// a·b applies b first: translate after rotate.
		Vector3 p = a.transform(transform(-5, 0, 7, 40, 0, 90).transform(new Vector3(1, 1, 1)));
		Vector3 q = expected.transform(new Vector3(1, 1, 1));
		assertEquals(p.x, q.x, 1e-4);
		assertEquals(p.z, q.z, 1e-4);
	}

	@Test
	public void columnMajorOutputPutsTheTranslationLastAndReadsBack() {
		Matrix m = transform(7, 8, 9, 0, 0, 90);
		float[] gl = new float[20];
		// The 16 floats go to gl[4..19]; in column-major order the translation 7, 8, 9 lands at
		// gl[16..18] and m10 (row 1, column 0) at gl[5].
		m.toFloatArray(gl, 4, true);
		assertEquals(7, gl[4 + 12], 0);
		assertEquals(8, gl[4 + 13], 0);
		assertEquals(9, gl[4 + 14], 0);
		assertEquals(m.m10, gl[4 + 1], 0);
		Matrix back = new Matrix();
		// Reading back with the same offset and flag must restore every entry exactly, so the
		// tolerance is 0.
		back.fromArray(gl, 4, true);
		assertEquals(m.m01, back.m01, 0);
		assertEquals(m.m23, back.m23, 0);
	}

	@Test
	public void eulerAnglesAndQuaternionsAgree() {
		Vector3 angles = transform(0, 0, 0, 20, -35, 50).getRotation(new Vector3());
		assertEquals(20, angles.x, 1e-3);
		assertEquals(-35, angles.y, 1e-3);
		assertEquals(50, angles.z, 1e-3);

		Matrix fromQuaternion = new Matrix();
		// A quarter turn about z takes the x axis (1, 0, 0) to the y axis (0, 1, 0).
		new Quaternion().fromAngleNormalAxis((float) Math.toRadians(90), 0, 0, 1).toRotationMatrix(fromQuaternion);
		Vector3 x = fromQuaternion.transform(new Vector3(1, 0, 0));
		assertEquals(0, x.x, 1e-5);
		assertEquals(1, x.y, 1e-5);
	}

	@Test
	public void nlerpGoesHalfwayAlongTheShorterArcAndStaysUnit() {
		Quaternion a = new Quaternion().set(0, 0, 0, 1);
		// Halfway between the identity and a quarter turn about y is a 45° turn, whose quaternion
		// has y = sin(π/8) ≈ 0.3827.
		Quaternion b = new Quaternion().fromAngleNormalAxis((float) Math.PI / 2, 0, 1, 0);
		a.nlerp(b, 0.5f);
		assertEquals(1, a.x * a.x + a.y * a.y + a.z * a.z + a.w * a.w, 1e-5);
		assertEquals(Math.sin(Math.PI / 8), a.y, 1e-5);
		// -q is the same rotation: blending towards it must not pass through zero.
		Quaternion c = new Quaternion().set(0, 0, 0, 1);
		// Averaging with the negated b without flipping its sign first gives y ≈ -0.354 and w ≈
		// 0.146, which normalise to y ≈ -0.924. That value fails the check.
		c.nlerp(new Quaternion().set(-b.x, -b.y, -b.z, -b.w), 0.5f);
		assertEquals(Math.abs(Math.sin(Math.PI / 8)), Math.abs(c.y), 1e-5);
	}

	@Test
	public void frustumKeepsWhatIsInFrontAndDropsWhatIsBehind() {
		Matrix projection = new Matrix();
		// f = 1/tan(22.5°) gives a 45° vertical field of view, with near and far planes at 1 and
		// 100.
		float f = (float) (1 / Math.tan(Math.toRadians(22.5))), near = 1, far = 100;
		projection.m00 = f;
		projection.m11 = f;
		projection.m22 = (far + near) / (near - far);
		projection.m23 = 2 * far * near / (near - far);
		// Row 3 of (0, 0, -1, 0) makes w = -z, so visible points lie at z between -1 and -100.
		projection.m32 = -1;
		projection.m33 = 0;
		Frustum frustum = new Frustum();
		frustum.fromMatrix(projection);
		// z = -10 lies between the planes. z = +10 is behind the camera, and z = -200 is farther
		// than 100 even with radius 1.
		assertTrue(frustum.check(new Vector3(0, 0, -10), 1));
		assertFalse(frustum.check(new Vector3(0, 0, 10), 1));
		assertFalse(frustum.check(new Vector3(0, 0, -200), 1));
	}
}
