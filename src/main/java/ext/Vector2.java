/*
 * A mutable 2D vector: set and sub change this instance and return it, so calls chain, while dot
 * and distance only read it.
 */
package ext;

/**
 * 2D vector; methods change this vector and return it.
 */
public final class Vector2 {
	public float x, y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 set(Vector2 v) {
		return set(v.x, v.y);
	}

	/**
	 * Subtracts in place; copy first to keep the original.
	 */
	public Vector2 sub(Vector2 v) {
		x -= v.x;
		y -= v.y;
		return this;
	}

	public float dot(Vector2 v) {
		return x * v.x + y * v.y;
	}

	public float distance(Vector2 v) {
		float dx = x - v.x, dy = y - v.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
