/*
 * Keeps a fixed ring of 64 reusable buffers of 1024 floats each, created once when the class
 * loads; acquire hands them out in turn, so the 65th call returns the first buffer again.
 */
package engine.detail;

import engine.MemoryBudget;

public class MatrixBuffer {

	/**
	 * Pool of world and object transform matrices.
	 */
	private static MatrixBuffer[] pool;
	private static int cursor;
	static {
		pool = new MatrixBuffer[64];
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new MatrixBuffer();
		}
		MemoryBudget.reserve(pool.length * 5 * 1024);
		cursor = 0;
	}

	public static MatrixBuffer acquire() {
		return pool[Math.floorMod(cursor++, pool.length)];
	}

	private float[] values;

	public MatrixBuffer() {
		this.values = new float[1024];
	}

	public float[] getValues() {
		return values;
	}

}
