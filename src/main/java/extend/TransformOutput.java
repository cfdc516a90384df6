package extend;

import adapter.AdaEGL20;

import common.ObjectList;

import engine.detail.JsValue;

import ext.Matrix;
import ext.Vector3;

/**
 * The "effect" of a 3D space: its camera (a position and a looking direction, a sideways offset
 * and a depth range, set from a composite's camera keys) and a list of nodes (sprites or script
 * values, each with a transform of five ints) that scripts keep for it.
 */
public final class TransformOutput {
	/** Logical height over the minimum height: a taller screen sees more vertically. */
	private static float scale = 1;

	private final Vector3 position = new Vector3(), tangent = new Vector3();
	private float offset, rangeMin, rangeMax;
	private boolean hasCamera;
	private final ObjectList nodes = new ObjectList();
	private final Matrix view = new Matrix();

	public static void setScale(float s) {
		scale = s;
	}

	public void reset() {
		hasCamera = false;
		offset = rangeMin = rangeMax = 0;
		nodes.clear();
	}

	public void setVectors(float px, float py, float pz, float tx, float ty, float tz) {
		position.set(px, py, pz);
		tangent.set(tx, ty, tz);
		hasCamera = true;
	}

	public void setOffset(float offset) {
		this.offset = offset;
	}

	public void setRange(float min, float max) {
		rangeMin = min;
		rangeMax = max;
	}

	/** Takes the camera of the sprite's composite at its sequence and time. */
	public void load(CompositeAnimator sprite) {
		sprite.getSprite().evaluate(this, sprite.frame, sprite.time);
	}

	/** The camera as script numbers: position x, y, z, direction x, y, z, offset, near, far. */
	public ObjectList toList() {
		ObjectList list = new ObjectList();
		float[] values = { position.x, position.y, position.z, tangent.x, tangent.y, tangent.z, offset, rangeMin, rangeMax };
		for (float v : values) {
			list.add(new JsValue(Math.round(v)));
		}
		return list;
	}

	/** Sets the camera, where one was given: the perspective and the view for this space. */
	public void begin(AdaEGL20 egl) {
		if (!hasCamera) {
			return;
		}
		float near = rangeMin > 0 ? rangeMin : 1, far = rangeMax > near ? rangeMax : 10000;
		egl.setPerspective((float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(22.5)) * scale)), near, far);

		Vector3 forward = new Vector3().set(tangent).normalize();
		Vector3 right = new Vector3().set(forward).cross(new Vector3(0, 1, 0)).normalize();
		Vector3 up = new Vector3().set(right).cross(forward);
		Vector3 eye = new Vector3().set(right).mult(offset).add(position);
		view.loadIdentity();
		view.m00 = right.x; view.m01 = right.y; view.m02 = right.z; view.m03 = -right.dot(eye);
		view.m10 = up.x; view.m11 = up.y; view.m12 = up.z; view.m13 = -up.dot(eye);
		view.m20 = -forward.x; view.m21 = -forward.y; view.m22 = -forward.z; view.m23 = forward.dot(eye);
		egl.setViewMatrix(view);
	}

	// ---- nodes: each is a script array [item, t0, t1, t2, t3, t4]

	public void addSprite(CompositeAnimator sprite) {
		JsValue item = new JsValue();
		item.setObject(sprite);
		addNode(item);
	}

	public void addValue(JsValue value) {
		addNode(new JsValue(value));
	}

	private void addNode(JsValue item) {
		ObjectList node = new ObjectList();
		node.add(item);
		for (int i = 0; i < 5; i++) {
			node.add(new JsValue(0));
		}
		nodes.add(new JsValue(node));
	}

	public void removeNode(int index) {
		if (index >= 0 && index < nodes.size()) {
			nodes.removeAt(index);
		}
	}

	/** Moves node from to index to. */
	public void moveNode(int from, int to) {
		if (from >= 0 && from < nodes.size() && to >= 0 && to < nodes.size()) {
			nodes.insert(to, nodes.removeAt(from));
		}
	}

	public void setNodeTransform(int index, int t0, int t1, int t2, int t3, int t4) {
		if (index < 0 || index >= nodes.size()) {
			return;
		}
		ObjectList node = ((JsValue) nodes.get(index)).getArray();
		int[] values = { t0, t1, t2, t3, t4 };
		for (int i = 0; i < 5; i++) {
			((JsValue) node.get(i + 1)).setNumber(values[i]);
		}
	}

	public ObjectList listNodes() {
		return nodes;
	}
}
