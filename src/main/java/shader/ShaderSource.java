package shader;

import engine.detail.Renderer;

/**
 * The GLSL of every program a {@link Renderer} asks for, at a precision and with a final colour
 * step of the caller's. Uniforms set by AdaEGL20: uni_Matrix, uni_Color, uni_Texture0 and
 * uni_Texture1 (a separate alpha texture, the "2" programs).
 */
final class ShaderSource {
	private ShaderSource() {
	}

	/**
	 * @param precision "lowp", "mediump" or "highp"
	 * @param colour GLSL statements that may change the vec4 c before it is written
	 */
	static void registerAll(Renderer r, String precision, String colour) {
		String head = "precision " + precision + " float;\n";
		String textured = head + "uniform sampler2D uni_Texture0;\nuniform sampler2D uni_Texture1;\nuniform vec4 uni_Color;\n"
				+ "varying vec2 v_Texture;\nvarying float v_Alpha;\n";
		String fragment1 = textured + "void main() {\n  vec4 c = texture2D(uni_Texture0, v_Texture) * uni_Color;\n  c.a *= v_Alpha;\n"
				+ colour + "  gl_FragColor = c;\n}\n";
		String fragment2 = textured + "void main() {\n  vec4 c = vec4(texture2D(uni_Texture0, v_Texture).rgb, texture2D(uni_Texture1, v_Texture).r) * uni_Color;\n"
				+ "  c.a *= v_Alpha;\n" + colour + "  gl_FragColor = c;\n}\n";
		String plain = head + "uniform vec4 uni_Color;\nvoid main() {\n  vec4 c = uni_Color;\n" + colour + "  gl_FragColor = c;\n}\n";

		String common = "uniform mat4 uni_Matrix;\nattribute vec2 att_Texture;\nvarying vec2 v_Texture;\nvarying float v_Alpha;\n";
		String quad = common + "attribute vec2 att_Position;\n"
				+ "void main() {\n  v_Texture = att_Texture;\n  v_Alpha = 1.0;\n  gl_Position = uni_Matrix * vec4(att_Position, 0.0, 1.0);\n}\n";
		String mesh = common + "attribute vec3 att_Position;\n"
				+ "void main() {\n  v_Texture = att_Texture;\n  v_Alpha = 1.0;\n  gl_Position = uni_Matrix * vec4(att_Position, 1.0);\n}\n";
		String skeleton = common + "attribute vec3 att_Position;\nattribute vec4 att_Bone;\nuniform mat4 uni_Skeleton[32];\n"
				+ "uniform int uni_SkeletonMap[32];\n"
				+ "void main() {\n  v_Texture = att_Texture;\n  v_Alpha = 1.0;\n  vec4 p = vec4(att_Position, 1.0);\n"
				+ "  vec4 s = uni_Skeleton[int(att_Bone.x)] * p * att_Bone.y + uni_Skeleton[int(att_Bone.z)] * p * att_Bone.w;\n"
				+ "  gl_Position = uni_Matrix * (att_Bone.y + att_Bone.w > 0.0 ? s : p);\n}\n";
		// Two vec4 per particle, found through the vertex z. Render type 0 writes (x, y, z, 1 |
		// rotation, size, alpha, 0), type 1 (x, y, z, size | direction x, y, z, alpha).
		String particleHead = common + "attribute vec3 att_Position;\nuniform vec4 uni_Particle[112];\nuniform vec3 uni_CameraEye;\n"
				+ "void main() {\n  int i = int(att_Position.z);\n  vec4 a = uni_Particle[i];\n  vec4 b = uni_Particle[i + 1];\n"
				+ "  v_Texture = att_Texture;\n";
		String particle = particleHead + "  v_Alpha = b.z;\n"
				+ "  gl_Position = uni_Matrix * vec4(a.xyz + vec3(att_Position.xy * b.y, 0.0), 1.0);\n}\n";
		String particle1 = particleHead + "  v_Alpha = b.w;\n"
				+ "  gl_Position = uni_Matrix * vec4(a.xyz + vec3(att_Position.xy * a.w, 0.0), 1.0);\n}\n";
		String shape = "uniform mat4 uni_Matrix;\nattribute vec2 att_Position;\n"
				+ "void main() {\n  gl_Position = uni_Matrix * vec4(att_Position, 0.0, 1.0);\n}\n";

		r.registerProgram("quadrangle1", fragment1, quad);
		r.registerProgram("quadrangle2", fragment2, quad);
		r.registerProgram("mesh1", fragment1, mesh);
		r.registerProgram("mesh2", fragment2, mesh);
		r.registerProgram("lightmap", fragment1, mesh);
		r.registerProgram("skeleton1", fragment1, skeleton);
		r.registerProgram("skeleton2", fragment2, skeleton);
		r.registerProgram("particle01", fragment1, particle);
		r.registerProgram("particle02", fragment2, particle);
		r.registerProgram("particle11", fragment1, particle1);
		r.registerProgram("particle12", fragment2, particle1);
		r.registerProgram("shape", plain, shape);
	}
}
