/*
 * Registers every program at mediump, replacing RGB with its weighted luminance and keeping alpha,
 * so pure red becomes 0.299 gray.
 */
package shader;

import engine.detail.Renderer;

/**
 * Gray colours.
 */
public class GrayShader extends Renderer {
	public GrayShader() {
		ShaderSource.registerAll(this, "mediump", "  c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));\n");
	}

	@Override
	public String getName() {
		return "GrayShader";
	}
}
