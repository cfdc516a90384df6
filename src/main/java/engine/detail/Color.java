package engine.detail;

import adapter.AdaEGL20;

/**
 * An RGBA colour, each channel 0 to 1.
 */
public final class Color {
	public float red, green, blue, alpha;

	public Color() {
	}

	/** 0xRRGGBB, opaque. */
	public Color(int rgb) {
		set(rgb);
	}

	public Color(float red, float green, float blue, float alpha) {
		set(red, green, blue, alpha);
	}

	/** 0xRRGGBB, opaque. */
	public void set(int rgb) {
		set((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
	}

	public void set(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/** Script channels 0 to 255 and alpha in percent. */
	public void set(int red, int green, int blue, int alphaPercent) {
		set(red / 255f, green / 255f, blue / 255f, alphaPercent / 100f);
	}

	public void setFromArray(float[] rgba) {
		set(rgba[0], rgba[1], rgba[2], rgba[3]);
	}

	/** Takes the GL's current colour. */
	public void load(AdaEGL20 egl) {
		setFromArray(egl.getColor());
	}

	/** Makes this the GL's current colour. */
	public void apply(AdaEGL20 egl) {
		float[] color = egl.getColor();
		color[0] = red;
		color[1] = green;
		color[2] = blue;
		color[3] = alpha;
		egl.setColor(color);
	}

	public void commit(AdaEGL20 egl) {
		apply(egl);
	}
}
