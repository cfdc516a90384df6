package shader;

import engine.detail.Renderer;

/**
 * Plain colours at high precision, for fast devices.
 */
public class DefaultShaderHigh extends Renderer {
	public DefaultShaderHigh() {
		ShaderSource.registerAll(this, "highp", "");
	}

	@Override
	public String getName() {
		return "DefaultShaderHigh";
	}
}
