package shader;

import engine.detail.Renderer;

/**
 * Plain colours at low precision, for slow devices.
 */
public class DefaultShaderLow extends Renderer {
	public DefaultShaderLow() {
		ShaderSource.registerAll(this, "lowp", "");
	}

	@Override
	public String getName() {
		return "DefaultShaderLow";
	}
}
