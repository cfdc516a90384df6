/*
 * Draws text through one shared font instance, built once by create, which charges the glyph
 * textures against the ImageMemory setting. setState fixes the size, colors and shadow mode used
 * by later measures and draws, and saveState/restoreState copy that state into pooled 4-byte
 * records. The aligned draw methods shift the position, push a matrix, translate and scale it,
 * then either hand the text to RenderQueue during the opaque pass or draw it at once. An immediate
 * draw fetches a mesh from AdaFont, draws any shadow passes in the shadow color, then draws the
 * text in the text color, both with the current color's alpha.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaFont;
import common.BufferUtils;
import engine.detail.DrawParams;
import engine.detail.Renderer;
import engine.detail.Color;

public final class BitmapFont {
	/**
	 * Set only by create; getInstance returns null before that.
	 */
	private static BitmapFont instance;
	/**
	 * Horizontal factor from the FontWidthScale percent setting, 1.0 when that setting is 0 or
	 * less; it applies to measured widths and to the x scale of drawn text.
	 */
	private static float fontScale;
	/**
	 * Vertical draw factor, fontScale times 1.214 capped at 1.0.
	 */
	private static float sizeScale;

	private int baseSize;
	private AdaFont font;

	/**
	 * Always currentSize / baseSize, so measures and draws follow the size chosen by setState.
	 */
	private float scale;

	private int currentSize;
	/**
	 * Settings color indices, kept so saveState can record them; textColor and shadowColor hold
	 * the resolved RGB.
	 */
	private int textColorIndex;
	private int shadowColorIndex;
	/**
	 * 0 draws no shadow; 1 to 3 select a row of shadowOffsets.
	 */
	private int shadowIndex;
	private Color textColor = new Color();
	private Color shadowColor = new Color();
	// Translation steps of the shadow passes, indexed by shadow mode; the last step returns to the origin
	private static final int[][] shadowOffsets = new int[4][];
	static {
		// Mode 1: one shadow pass shifted by (2,2), then (-2,-2) returns without drawing.
		shadowOffsets[1] = new int[] { 2, 2, -2, -2 };
		// Mode 2: the running positions (0,-2), (2,0), (0,2), (-2,0) give four passes around the
		// text before the last step (2,0) returns to the origin.
		shadowOffsets[2] = new int[] { 0, -2, 2, 2, -2, 2, -2, -2, 2, 0 };
		shadowOffsets[3] = new int[] { -2, -2, 2, 2 };
	}

	/**
	 * Rotating pool of 128 four-byte records handed out by saveState.
	 */
	private static byte[][] bufferPool = new byte[128][];
	static {
		for (int i = 0; i < bufferPool.length; i++) {
			bufferPool[i] = new byte[4];
		}
	}
	private static int bufferCursor;

	private BitmapFont(int size, int width, int height, int count) {
		baseSize = size;
		scale = 1.0f;
		currentSize = size;

		// Charged in KiB plus one; e.g. width 256, height 256 and count 2 lower ImageMemory by 512
		// + 1 = 513.
		Settings.setInt("ImageMemory", Settings.getInt("ImageMemory") - width * height * 4 * count / 1024 - 1);
		font = new AdaFont(size, width, height, count);
	}

	public static BitmapFont getInstance() {
		return instance;
	}

	public static void create(int size, int width, int height, int count) {
		// A second create is ignored, so later size and texture arguments have no effect.
		if (instance != null) {
			System.out.println("Font already create " + instance.baseSize);
			return;
		}
		int widthScale = Settings.getInt("FontWidthScale");
		// E.g. FontWidthScale 80 gives fontScale 0.8 and sizeScale min(1, 0.9712) = 0.9712.
		fontScale = widthScale > 0 ? widthScale * 0.01f : 1.0f;
		sizeScale = Math.min(1.0f, fontScale * 1.214f);

		instance = new BitmapFont(size, width, height, count);
	}

	public static void checkStrings(AdaEGL20 egl20) {
		if (instance != null) {
			instance.font.checkStrMap(egl20);
		}
	}

	public static void clearTextures(AdaEGL20 egl20) {
		if (instance != null) {
			instance.font.clearTexture(egl20);
		}
	}

	/**
	 * Sums raw glyph widths over buf[offset, offset+length) and applies the same horizontal factor
	 * used when drawing.
	 */
	private float measureChars(char[] buf, int offset, int length) {
		float dx = 0;
		for (int i = offset; i < offset + length; i++) {
			dx += font.charWidth(buf[i]);
		}
		return dx * scale * fontScale;
	}

	public float measureCode(int code) {
		// the first char holds the length of the text that follows
		char[] str = BufferUtils.getText(code);
		return measureChars(str, 1, str[0]);
	}

	public float measureText(String text) {
		float dx = 0;
		for (int i = 0; i < text.length(); i++) {
			dx += font.charWidth(text.charAt(i));
		}
		return dx * scale * fontScale;
	}

	private static Color savedColor = new Color();

	public void drawCode(AdaEGL20 egl20, int code) {
		Renderer renderer = ShaderManager.getCurrentShader();
		// While the renderer reports dirty nothing is drawn and no mesh is fetched.
		if (Renderer.isDirty()) {
			return;
		}

		DrawParams dp = BufferUtils.obtainDrawParams();
		// getDrawData yields texture, position buffer, texture-coordinate buffer and vertex count,
		// in that order.
		int[] textData = font.getDrawData(egl20, code);
		dp.texture = textData[0];
		dp.positionBuffer = textData[1];
		dp.texCoordBuffer = textData[2];
		dp.count = textData[3];

		// Saves the current color so its alpha can be copied into both colors; it is put back at
		// the end. savedColor is static, so draws must not nest.
		savedColor.load(egl20);
		if (shadowIndex > 0) {
			shadowColor.alpha = savedColor.alpha;
			shadowColor.apply(egl20);

			int[] offsets = shadowOffsets[shadowIndex];
			// Each step translates the current matrix and every step but the last is followed by a
			// draw, so the net shift is zero before the main text is drawn.
			for (int i = 0; i < offsets.length; i += 2) {
				egl20.translate(offsets[i + 0], offsets[i + 1], 0);
				if (i >= offsets.length - 3) {
					break;
				}

				renderer.drawMesh(egl20, dp);
			}
		}

		textColor.alpha = savedColor.alpha;
		textColor.apply(egl20);
		// Drawn last, on top of the shadow passes, at the original position.
		renderer.drawMesh(egl20, dp);
		savedColor.apply(egl20);
	}

	public void drawCodeAligned(AdaEGL20 egl20, int code, float x, float y, int alignment) {
		char[] str = BufferUtils.getText(code);
		// Alignments 0, 6 and 7 get no horizontal shift; the others are shifted by an amount
		// SpriteImage derives from the measured width.
		if (alignment != 0 && alignment != 7 && alignment != 6) {
			x += SpriteImage.horizontalOffset(alignment, measureChars(str, 1, str[0]));
		}
		// The vertical offset from the alignment and the current size is added when drawing the
		// overlay and subtracted otherwise.
		if (RenderQueue.isDrawingOverlay()) {
			y += SpriteImage.verticalOffset(alignment, currentSize);
		} else {
			y -= SpriteImage.verticalOffset(alignment, currentSize);
		}

		// The push/pop pair keeps this translate and scale, and the shadow translations in
		// drawCode, out of later draws.
		egl20.pushMatrix();
		if (x != 0 || y != 0) {
			egl20.translate(x, y, 0);
		}
		// x is scaled by fontScale and y by sizeScale, each times the size scale; measureChars
		// uses the same x factor, so alignment matches the drawn width.
		egl20.scale(fontScale * scale, sizeScale * scale, 1);
		// During the opaque pass the text is handed to RenderQueue under the current transform
		// instead of being drawn now.
		if (RenderQueue.isDrawingOpaque()) {
			RenderQueue.enqueueTextCode(egl20, this, code);
		} else {
			drawCode(egl20, code);
		}
		egl20.popMatrix();
	}

	public void drawTextAligned(AdaEGL20 egl20, String text, float x, float y, int alignment) {
		// A null string draws nothing.
		if (text == null) {
			return;
		}

		if (alignment != 0 && alignment != 7 && alignment != 6) {
			x += SpriteImage.horizontalOffset(alignment, measureText(text));
		}
		if (RenderQueue.isDrawingOverlay()) {
			y += SpriteImage.verticalOffset(alignment, currentSize);
		} else {
			y -= SpriteImage.verticalOffset(alignment, currentSize);
		}

		egl20.pushMatrix();
		if (x != 0 || y != 0) {
			egl20.translate(x, y, 0);
		}
		egl20.scale(fontScale * scale, sizeScale * scale, 1);
		if (RenderQueue.isDrawingOpaque()) {
			RenderQueue.enqueueTextString(egl20, this, text);
		} else {
			drawString(egl20, text);
		}
		egl20.popMatrix();
	}

	public void drawString(AdaEGL20 egl20, String text) {
		Renderer renderer = ShaderManager.getCurrentShader();
		if (Renderer.isDirty()) {
			return;
		}

		DrawParams dp = BufferUtils.obtainDrawParams();
		int[] textData = font.getDrawData(egl20, text);
		dp.texture = textData[0];
		dp.positionBuffer = textData[1];
		dp.texCoordBuffer = textData[2];
		dp.count = textData[3];

		// Same color save, shadow passes and restore as drawCode, fed by the string's mesh.
		savedColor.load(egl20);
		if (shadowIndex > 0) {
			shadowColor.alpha = savedColor.alpha;
			shadowColor.apply(egl20);

			int[] offsets = shadowOffsets[shadowIndex];
			for (int i = 0; i < offsets.length; i += 2) {
				egl20.translate(offsets[i + 0], offsets[i + 1], 0);

				if (i >= offsets.length - 3) {
					break;
				}

				renderer.drawMesh(egl20, dp);
			}
		}

		textColor.alpha = savedColor.alpha;
		textColor.apply(egl20);
		renderer.drawMesh(egl20, dp);
		savedColor.apply(egl20);
	}

	public byte[] saveState() {
		// floorMod keeps the index in 0..127 after bufferCursor wraps negative; the same record is
		// handed out again 128 saves later, so restore it before then.
		byte[] state = bufferPool[Math.floorMod(bufferCursor++, bufferPool.length)];
		// The size is kept as an unsigned byte, so only sizes 0 to 255 round-trip; the indices are
		// signed bytes, so -1 comes back as -1.
		state[0] = (byte) (currentSize & 0xff);
		state[1] = (byte) textColorIndex;
		state[2] = (byte) shadowColorIndex;
		state[3] = (byte) shadowIndex;
		return state;
	}

	public void restoreState(byte[] state) {
		// The & 0xff undoes the sign extension, e.g. size 200 stored as -56 reads back as 200.
		setState(state[0] & 0xff, state[1], state[2], state[3]);
	}

	public float charWidth(int unicode) {
		return font.charWidth(unicode) * scale * fontScale;
	}

	public void setState(int size, int textColor, int shadowColor, int shadow) {
		// -1 in any argument leaves that part unchanged; e.g. baseSize 16 and size 24 give scale
		// 1.5.
		if (size != -1 && size != currentSize) {
			scale = (float) size / baseSize;
			currentSize = size;
		}
		if (textColor != -1) {
			Color color = Settings.getColor(textColor);
			// Alpha is left at 0 here; each draw copies the current color's alpha in.
			this.textColor.set(color.red, color.green, color.blue, 0.0f);
			textColorIndex = textColor;
		}
		if (shadowColor != -1) {
			Color color = Settings.getColor(shadowColor);
			this.shadowColor.set(color.red, color.green, color.blue, 0.0f);
			shadowColorIndex = shadowColor;
		}
		if (shadow != -1) {
			shadowIndex = shadow;
		}
	}

}
