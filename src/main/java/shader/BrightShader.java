/*
 * Registers every program at mediump, scaling RGB by 1.5 and capping it at 1, so 0.8 becomes 1.0.
 */
package shader;

import engine.detail.Renderer;

/**
 * Brightened colours.
 */
public class BrightShader extends Renderer {
	public BrightShader() {
		ShaderSource.registerAll(this, "mediump", "  c.rgb = min(c.rgb * 1.5, 1.0);\n");
	}

	@Override
	public String getName() {
		return "BrightShader";
	}
}
