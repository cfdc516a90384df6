package adapter;

import android.opengl.GLES20;

import ext.Matrix;
import ext.Program;

import java.nio.Buffer;
import java.util.HashMap;

/**
 * The engine's GL: a matrix stack with projections, the drawing state that shaders read (colour,
 * blend, centre, five arguments), the stencil mask, programs and textures, over GLES20. One is
 * made for each surface size and used on the game thread only.
 *
 * Uniforms uploaded by {@link #checkStateApply()}: uni_Matrix (projection * view-model), uni_Color,
 * uni_Center, uni_Arg0 to uni_Arg4, and the samplers uni_Texture0 and uni_Texture1 on units 0 and 1.
 */
public class AdaEGL20 {
	private static final int STACK_DEPTH = 32;
	private static final String[] ARG_NAMES = { "uni_Arg0", "uni_Arg1", "uni_Arg2", "uni_Arg3", "uni_Arg4" };

	private final int width, height;
	private final int[] viewport = new int[4];

	private final Matrix projection = new Matrix();
	private final Matrix view = new Matrix();
	private final Matrix model = new Matrix();
	private final Matrix[] stack = new Matrix[STACK_DEPTH];
	private final Matrix mvp = new Matrix();
	private final Matrix op = new Matrix();
	private final float[] matrixValues = new float[16];
	private int depth;

	private final float[] color = { 1, 1, 1, 1 };
	private final float[][] args = { new float[3], new float[2], new float[4], new float[4], new float[4] };
	private final float[] center = new float[2];
	private boolean addBlend, topRender;

	private int program;
	private boolean dirty = true;
	private final HashMap<Integer, int[]> uniforms = new HashMap<Integer, int[]>();
	private final int[] boundTextures = new int[2];
	private int activeUnit;

	public AdaEGL20(int width, int height) {
		this.width = width;
		this.height = height;
		for (int i = 0; i < STACK_DEPTH; i++) {
			stack[i] = new Matrix();
		}
		resetViewPort();
		resetMatrixStack();
	}

	// ---- viewport

	public void changeViewPort(int w, int h) {
		setViewport(w, h);
	}

	public void resetViewPort() {
		setViewport(width, height);
	}

	private void setViewport(int w, int h) {
		viewport[2] = w;
		viewport[3] = h;
		GLES20.glViewport(0, 0, w, h);
		dirty = true;
	}

	/** True while drawing at another size than the screen's (a capture), which is not shown. */
	public boolean isBufferRender() {
		return viewport[2] != width || viewport[3] != height;
	}

	// ---- matrices

	/** The default 3D projection (45 degrees, the viewport's aspect), no camera, an empty stack. */
	public void resetMatrixStack() {
		depth = 0;
		stack[0].loadIdentity();
		view.loadIdentity();
		setPerspective(45, 1, 10000);
	}

	/** A perspective projection of the viewport's aspect; fovY in degrees. A camera sets its own. */
	public void setPerspective(float fovY, float near, float far) {
		float f = (float) (1 / Math.tan(Math.toRadians(fovY / 2)));
		float aspect = viewport[3] == 0 ? 1 : viewport[2] / (float) viewport[3];
		projection.loadIdentity();
		projection.m00 = f / aspect;
		projection.m11 = f;
		projection.m22 = (far + near) / (near - far);
		projection.m23 = 2 * far * near / (near - far);
		projection.m32 = -1;
		projection.m33 = 0;
		dirty = true;
	}

	/** Pixels of the viewport, origin at the top left, y down. */
	public void useOrthoProjection() {
		float w = viewport[2], h = viewport[3], near = -10000, far = 10000;
		projection.loadIdentity();
		projection.m00 = 2 / w;
		projection.m03 = -1;
		projection.m11 = -2 / h;
		projection.m13 = 1;
		projection.m22 = -2 / (far - near);
		projection.m23 = -(far + near) / (far - near);
		view.loadIdentity();
		dirty = true;
	}

	public void pushMatrix() {
		stack[depth + 1].fromMatrix(stack[depth]);
		depth++;
	}

	public void popMatrix() {
		if (depth > 0) {
			depth--;
			dirty = true;
		}
	}

	public void loadIdentity() {
		stack[depth].loadIdentity();
		dirty = true;
	}

	public void translate(float x, float y, float z) {
		op.loadIdentity();
		op.setTranslation(x, y, z);
		multiply();
	}

	/** Rotates by degrees about the axis (ax, ay, az). */
	public void rotate(float degrees, float ax, float ay, float az) {
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (length == 0) {
			return;
		}
		double a = Math.toRadians(degrees) / 2;
		float s = (float) Math.sin(a) / length;
		op.loadIdentity();
		new ext.Quaternion().set(ax * s, ay * s, az * s, (float) Math.cos(a)).toRotationMatrix(op);
		multiply();
	}

	public void scale(float sx, float sy, float sz) {
		stack[depth].scale(sx, sy, sz);
		dirty = true;
	}

	private void multiply() {
		stack[depth].mult(op);
		dirty = true;
	}

	/** The live current matrix (view * model); a change to it is uploaded with the next draw. */
	public Matrix getViewModelMatrix() {
		dirty = true;
		return stack[depth];
	}

	public void setViewModelMatrix(Matrix m) {
		stack[depth].fromMatrix(m);
		dirty = true;
	}

	/** Makes v the camera: the current matrix becomes v, and model matrices are read relative to it. */
	public void setViewMatrix(Matrix v) {
		view.fromMatrix(v);
		setViewModelMatrix(v);
	}

	/** The current matrix without the camera: where the object stands in the world. */
	public Matrix getModelMatrix() {
		model.fromMatrix(view);
		model.invert();
		model.mult(stack[depth]);
		return model;
	}

	/** The live projection. */
	public Matrix getProjectionMatrix() {
		dirty = true;
		return projection;
	}

	// ---- drawing state

	public float[] getColor() {
		dirty = true;
		return color;
	}

	public void setColor(float[] rgba) {
		System.arraycopy(rgba, 0, color, 0, 4);
		dirty = true;
	}

	public boolean isAddBlend() {
		return addBlend;
	}

	public void setAddBlend(boolean add) {
		addBlend = add;
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, add ? GLES20.GL_ONE : GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	public boolean isTopRender() {
		return topRender;
	}

	/** A top render draws over what is there: no depth test. */
	public void setTopRender(boolean top) {
		topRender = top;
		if (top) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		} else {
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
	}

	public void setCenter(float x, float y) {
		center[0] = x;
		center[1] = y;
		dirty = true;
	}

	/** The live argument i (0 to 4); pass it back through setArg after a change. */
	public float[] getArg(int i) {
		return args[i];
	}

	public void setArg(int i, float[] value) {
		if (value != args[i]) {
			System.arraycopy(value, 0, args[i], 0, args[i].length);
		}
		dirty = true;
	}

	/** Uploads what changed since the last draw to the current program. */
	public void checkStateApply() {
		if (!dirty || program == 0) {
			return;
		}
		dirty = false;
		int[] loc = uniforms.get(program);
		if (loc == null) {
			loc = new int[ARG_NAMES.length + 5];
			for (int i = 0; i < ARG_NAMES.length; i++) {
				loc[i] = GLES20.glGetUniformLocation(program, ARG_NAMES[i]);
			}
			loc[5] = GLES20.glGetUniformLocation(program, "uni_Matrix");
			loc[6] = GLES20.glGetUniformLocation(program, "uni_Color");
			loc[7] = GLES20.glGetUniformLocation(program, "uni_Center");
			loc[8] = GLES20.glGetUniformLocation(program, "uni_Texture0");
			loc[9] = GLES20.glGetUniformLocation(program, "uni_Texture1");
			uniforms.put(program, loc);
		}
		projection.mult(stack[depth], mvp);
		mvp.toFloatArray(matrixValues, 0, true);
		GLES20.glUniformMatrix4fv(loc[5], 1, false, matrixValues, 0);
		GLES20.glUniform4fv(loc[6], 1, color, 0);
		GLES20.glUniform2fv(loc[7], 1, center, 0);
		GLES20.glUniform3fv(loc[0], 1, args[0], 0);
		GLES20.glUniform2fv(loc[1], 1, args[1], 0);
		GLES20.glUniform4fv(loc[2], 1, args[2], 0);
		GLES20.glUniform4fv(loc[3], 1, args[3], 0);
		GLES20.glUniform4fv(loc[4], 1, args[4], 0);
		GLES20.glUniform1i(loc[8], 0);
		GLES20.glUniform1i(loc[9], 1);
	}

	// ---- stencil mask

	/** What is drawn next writes the mask, not colour. */
	public void defineMask() {
		GLES20.glEnable(GLES20.GL_STENCIL_TEST);
		GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
		GLES20.glColorMask(false, false, false, false);
		GLES20.glStencilFunc(GLES20.GL_ALWAYS, 1, 0xFF);
		GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_REPLACE);
	}

	/** Draws only inside the mask. */
	public void startMask() {
		GLES20.glColorMask(true, true, true, true);
		GLES20.glStencilFunc(GLES20.GL_EQUAL, 1, 0xFF);
		GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
	}

	public void stopMask() {
		GLES20.glColorMask(true, true, true, true);
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
	}

	// ---- programs and textures

	/** Compiles and links p's sources; its GL handle goes to p.program. */
	public void createProgram(Program p) {
		int id = GLES20.glCreateProgram();
		GLES20.glAttachShader(id, compile(GLES20.GL_VERTEX_SHADER, p.vertexShader));
		GLES20.glAttachShader(id, compile(GLES20.GL_FRAGMENT_SHADER, p.fragmentShader));
		GLES20.glLinkProgram(id);
		p.program = id;
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void setProgram(int id) {
		if (program != id) {
			program = id;
			GLES20.glUseProgram(id);
		}
		dirty = true;
	}

	public void deleteProgram(Program p) {
		GLES20.glDeleteProgram(p.program);
		uniforms.remove(p.program);
		if (program == p.program) {
			program = 0;
		}
		p.program = 0;
	}

	/** Binds texture on the active unit and returns the texture that was bound there before. */
	public int bindTexture(int target, int texture) {
		int unit = activeUnit < 2 ? activeUnit : 0;
		int before = boundTextures[unit];
		boundTextures[unit] = texture;
		GLES20.glBindTexture(target, texture);
		return before;
	}

	// ---- GLES20

	public void glActiveTexture(int texture) {
		activeUnit = texture - GLES20.GL_TEXTURE0;
		GLES20.glActiveTexture(texture);
	}

	public void glBindBuffer(int target, int buffer) {
		GLES20.glBindBuffer(target, buffer);
	}

	public void glBlendFunc(int sfactor, int dfactor) {
		GLES20.glBlendFunc(sfactor, dfactor);
	}

	public void glBufferData(int target, int size, Buffer data, int usage) {
		GLES20.glBufferData(target, size, data, usage);
	}

	public void glClear(int mask) {
		GLES20.glClear(mask);
	}

	public void glClearColor(float r, float g, float b, float a) {
		GLES20.glClearColor(r, g, b, a);
	}

	public void glColorMask(boolean r, boolean g, boolean b, boolean a) {
		GLES20.glColorMask(r, g, b, a);
	}

	public void glCompressedTexImage2D(int target, int level, int format, int w, int h, int border, int size, Buffer data) {
		GLES20.glCompressedTexImage2D(target, level, format, w, h, border, size, data);
	}

	public void glCullFace(int mode) {
		GLES20.glCullFace(mode);
	}

	public void glDeleteBuffers(int n, int[] buffers, int offset) {
		GLES20.glDeleteBuffers(n, buffers, offset);
	}

	public void glDeleteTextures(int n, int[] textures, int offset) {
		GLES20.glDeleteTextures(n, textures, offset);
	}

	public void glDepthMask(boolean flag) {
		GLES20.glDepthMask(flag);
	}

	public void glDisable(int cap) {
		GLES20.glDisable(cap);
	}

	public void glEnable(int cap) {
		GLES20.glEnable(cap);
	}

	/** Applies pending state first, so draws that skip checkStateApply still see it. */
	public void glDrawArrays(int mode, int first, int count) {
		checkStateApply();
		GLES20.glDrawArrays(mode, first, count);
	}

	public void glDrawElements(int mode, int count, int type, int offset) {
		checkStateApply();
		GLES20.glDrawElements(mode, count, type, offset);
	}

	public void glEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}

	public void glGenBuffers(int n, int[] buffers, int offset) {
		GLES20.glGenBuffers(n, buffers, offset);
	}

	public void glGenTextures(int n, int[] textures, int offset) {
		GLES20.glGenTextures(n, textures, offset);
	}

	public int glGetAttribLocation(int program, String name) {
		return GLES20.glGetAttribLocation(program, name);
	}

	public int glGetUniformLocation(int program, String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	/** GL_VIEWPORT is answered from the viewport this object set. */
	public void glGetIntegerv(int pname, int[] params, int offset) {
		if (pname == GLES20.GL_VIEWPORT) {
			System.arraycopy(viewport, 0, params, offset, 4);
		} else {
			GLES20.glGetIntegerv(pname, params, offset);
		}
	}

	public void glPolygonOffset(float factor, float units) {
		GLES20.glPolygonOffset(factor, units);
	}

	public void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
		GLES20.glReadPixels(x, y, w, h, format, type, pixels);
	}

	public void glTexImage2D(int target, int level, int internalformat, int w, int h, int border, int format, int type, Buffer pixels) {
		GLES20.glTexImage2D(target, level, internalformat, w, h, border, format, type, pixels);
	}

	public void glTexParameterf(int target, int pname, float param) {
		GLES20.glTexParameterf(target, pname, param);
	}

	public void glTexSubImage2D(int target, int level, int x, int y, int w, int h, int format, int type, Buffer pixels) {
		GLES20.glTexSubImage2D(target, level, x, y, w, h, format, type, pixels);
	}

	public void glUniform1iv(int location, int count, int[] v, int offset) {
		GLES20.glUniform1iv(location, count, v, offset);
	}

	public void glUniform4fv(int location, int count, float[] v, int offset) {
		GLES20.glUniform4fv(location, count, v, offset);
	}

	public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] v, int offset) {
		GLES20.glUniformMatrix4fv(location, count, transpose, v, offset);
	}

	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
	}

	public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
		GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
	}
}
