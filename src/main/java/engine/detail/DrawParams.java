package engine.detail;

/**
 * One draw's GL inputs, taken from a pool (BufferUtils) and handed to a {@link Renderer}.
 */
public final class DrawParams {
	public int texture;
	public int texture2;
	public int positionBuffer;
	public int texCoordBuffer;
	public int normalBuffer;
	public int boneBuffer;
	public int indexBuffer;
	/** Bytes into the index buffer. */
	public int indexOffset;
	/** Vertices or indices to draw. */
	public int count;
	public final float[] matrices = new float[128 * 16];
	public int matrixCount;
	public final int[] skeletonMap = new int[128];
	public int skeletonMapCount;
	public final float[] particleData = new float[56 * 8];
	public int particleCount;
}
