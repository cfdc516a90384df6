/*
 * Registers every program at mediump with an empty colour step, so the sampled and tinted colour
 * is written unchanged.
 */
package shader;

import engine.detail.Renderer;

/**
 * Plain colours at medium precision.
 */
public class DefaultShaderMedium extends Renderer {
	public DefaultShaderMedium() {
		ShaderSource.registerAll(this, "mediump", "");
	}

	@Override
	public String getName() {
		return "DefaultShaderMedium";
	}
}
