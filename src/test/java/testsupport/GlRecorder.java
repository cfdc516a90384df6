/*
 * Records the GL calls that tests ask about, in static state, so a test can inspect each draw
 * afterwards. Programs, shaders and uniform locations all take ids from one counter.
 * glShaderSource and glAttachShader remember each program's vertex source, and uniform uploads
 * keep copies keyed by the program in use. glDrawArrays then snapshots all of this into a Draw.
 * Order matters: a draw sees only the program selected and the uniforms uploaded before it, and
 * the private maps are never cleared by this class.
 */
package testsupport;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of GLES20 that keeps what a test asks about: program ids, uniform names, and each
 * draw with its program, the program's vertex source, and the uni_Matrix and uni_Particle values
 * uploaded before it.
 */
@Implements(GLES20.class)
public class GlRecorder {
	/** One draw call: its mode, vertex count, program, blend destination factor, and the program's last uniforms. */
	public static final class Draw {
		/**
		 * blendDst's initializer reads the static blendDst when the Draw is built, so it holds the
		 * destination factor of the last glBlendFunc call, or 0 before any.
		 */
		public final int mode, count, program, blendDst = GlRecorder.blendDst;
		public final float[] matrix, particles;
		public final String vertexSource;

		Draw(int mode, int count, int program) {
			this.mode = mode;
			this.count = count;
			this.program = program;
			// These are the stored copies themselves, so later draws of the same program share
			// them until a new upload replaces them. They are null when nothing was uploaded for
			// the program.
			this.matrix = matrices.get(program);
			this.particles = GlRecorder.particles.get(program);
			this.vertexSource = vertexSources.get(program);
		}
	}

	/**
	 * Synchronized because draws may be added from the game thread while a test reads the list.
	 */
	public static final List<Draw> draws = Collections.synchronizedList(new ArrayList<Draw>());
	private static final Map<Integer, String> uniformNames = new HashMap<Integer, String>();
	private static final Map<Integer, float[]> matrices = new HashMap<Integer, float[]>();
	private static final Map<Integer, float[]> particles = new HashMap<Integer, float[]>();
	private static final Map<Integer, String> shaderSources = new HashMap<Integer, String>();
	private static final Map<Integer, String> vertexSources = new HashMap<Integer, String>();
	/**
	 * One counter for every kind of id keeps them apart: for example program 1, shaders 2 and 3,
	 * then uniform location 4.
	 */
	private static int nextId = 1;
	/**
	 * program is the id last passed to glUseProgram, and 0 before any call.
	 */
	private static int program, blendDst;

	@Implementation
	protected static synchronized int glCreateProgram() {
		return nextId++;
	}

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		return nextId++;
	}

	@Implementation
	protected static synchronized void glShaderSource(int shader, String source) {
		shaderSources.put(shader, source);
	}

	@Implementation
	protected static synchronized void glAttachShader(int id, int shader) {
		// A shader whose source contains gl_Position is taken as the vertex shader. glShaderSource
		// must come first, since the source is looked up here.
		if (shaderSources.get(shader).contains("gl_Position")) {
			vertexSources.put(id, shaderSources.get(shader));
		}
	}

	@Implementation
	protected static synchronized void glUseProgram(int id) {
		program = id;
	}

	@Implementation
	protected static synchronized int glGetUniformLocation(int id, String name) {
		// Each lookup gets a fresh location, even for a name asked for twice, and both locations
		// map to that name.
		int location = nextId++;
		uniformNames.put(location, name);
		return location;
	}

	@Implementation
	protected static synchronized void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
		if ("uni_Matrix".equals(uniformNames.get(location))) {
			float[] copy = new float[16];
			// Copies only the first 16 floats from offset; count is ignored.
			System.arraycopy(value, offset, copy, 0, 16);
			matrices.put(program, copy);
		}
	}

	@Implementation
	protected static synchronized void glUniform4fv(int location, int count, float[] value, int offset) {
		if ("uni_Particle".equals(uniformNames.get(location))) {
			// count is in vec4s: for example, count 3 copies 12 floats starting at offset.
			float[] copy = new float[count * 4];
			System.arraycopy(value, offset, copy, 0, copy.length);
			particles.put(program, copy);
		}
	}

	@Implementation
	protected static synchronized void glBlendFunc(int src, int dst) {
		blendDst = dst;
	}

	@Implementation
	protected static synchronized void glDrawArrays(int mode, int first, int count) {
		// The Draw captures the current program's state at this moment, and later uploads don't
		// change it.
		draws.add(new Draw(mode, count, program));
	}
}
