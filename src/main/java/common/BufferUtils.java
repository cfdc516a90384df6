package common;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Vibrator;

import engine.detail.DrawParams;
import engine.detail.JsValue;

import extend.TransformOutput;

import panda0.natalia.crasher.android.util.MD5UTil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared helpers of the engine: buffers and pools, number text, random numbers and time, the
 * xor codec of script files, hashing, unzip, the vibrator and a few GL state switches.
 */
public final class BufferUtils {
	private static final DrawParams[] drawParams = new DrawParams[512];
	private static int drawParamsIndex;
	private static final JsValue[] values = new JsValue[64];
	private static int valueIndex;
	private static Random random = new Random();

	// ---- buffers and pools

	/** A direct buffer in the platform's byte order, as GL takes it. */
	public static ByteBuffer allocate(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	/** The next record of a ring of 512; a record is handed out again 512 calls later. */
	public static DrawParams obtainDrawParams() {
		drawParamsIndex = (drawParamsIndex + 1) % drawParams.length;
		if (drawParams[drawParamsIndex] == null) {
			drawParams[drawParamsIndex] = new DrawParams();
		}
		return drawParams[drawParamsIndex];
	}

	/** A scratch value from a ring of 64. */
	public static JsValue obtainValue() {
		valueIndex = (valueIndex + 1) % values.length;
		if (values[valueIndex] == null) {
			values[valueIndex] = new JsValue();
		}
		return values[valueIndex];
	}

	public static void copyToList(IntStack from, ObjectList to) {
		for (int i = 0; i < from.size(); i++) {
			to.add(new JsValue(from.get(i)));
		}
	}

	public static void copyToList(int[] from, ObjectList to) {
		for (int v : from) {
			to.add(new JsValue(v));
		}
	}

	// ---- names and number text

	/** The resource name of a numbered file: 12 and ".te" give "12.te". */
	public static String fileName(int id, String ext) {
		return id + ext;
	}

	/** The decimal text of v: [0] its length, the characters from [1]. */
	public static char[] getText(int v) {
		String text = String.valueOf(v);
		char[] out = new char[text.length() + 1];
		out[0] = (char) text.length();
		text.getChars(0, text.length(), out, 1);
		return out;
	}

	/** The digits of |v|: [0] their count, the digit characters from [2]. */
	public static char[] toDigits(int v) {
		String text = String.valueOf(Math.abs((long) v));
		char[] out = new char[text.length() + 2];
		out[0] = (char) text.length();
		text.getChars(0, text.length(), out, 2);
		return out;
	}

	/** The length of v's decimal text. */
	public static int numberSize(int v) {
		return String.valueOf(v).length();
	}

	/** The hexadecimal number in text[start, end). */
	public static int parseHex(String text, int start, int end) {
		return Integer.parseInt(text.substring(start, end), 16);
	}

	// ---- random numbers and time

	/** 0 to n - 1. */
	public static int randomInt(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** a to b, both included. */
	public static int randomRange(int a, int b) {
		return a <= b ? a + randomInt(b - a + 1) : b + randomInt(a - b + 1);
	}

	public static void setRandomSeed(int seed) {
		random = new Random(seed);
	}

	/** Seconds since 1970. */
	public static int currentTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Days since 1970 in the local time zone. */
	public static int currentDay() {
		long now = System.currentTimeMillis();
		return (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- codec and hashing

	/** XORs data in place with key repeated; its own inverse. */
	public static void decode(byte[] data, byte[] key) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[i % key.length];
		}
	}

	/** A copy of data XORed with key repeated. */
	public static byte[] xorCrypt(byte[] data, byte[] key) {
		byte[] out = data.clone();
		decode(out, key);
		return out;
	}

	/** Lowercase hex MD5 of the UTF-8 text. */
	public static String md5(String text) {
		return MD5UTil.md5(text);
	}

	/** Unpacks zipName into targetDir, both under the game's base folder. */
	public static void unzip(String zipName, String targetDir) throws Exception {
		File base = new File(AdaResource.getBaseDirectory());
		File target = new File(base, targetDir);
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(base, zipName)));
		try {
			byte[] chunk = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				File file = new File(target, entry.getName());
				if (!file.getCanonicalPath().startsWith(target.getCanonicalPath())) {
					throw new IOException("Bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					copy(zip, out, chunk);
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] chunk) throws IOException {
		for (int n; (n = in.read(chunk)) > 0;) {
			out.write(chunk, 0, n);
		}
	}

	// ---- the device

	public static void vibrate(int ms) {
		Vibrator vibrator = vibrator();
		if (vibrator != null) {
			vibrator.vibrate(ms);
		}
	}

	/** On for on ms, off for off ms, on again. */
	public static void vibratePattern(int on, int off) {
		Vibrator vibrator = vibrator();
		if (vibrator != null) {
			vibrator.vibrate(new long[] { 0, on, off, on }, -1);
		}
	}

	private static Vibrator vibrator() {
		Context context = AdaResource.getContext();
		return context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	// ---- effect nodes

	/** Nodes whose transform point (t0, t1) lies within radius of (x, y). */
	public static ObjectList findNodes(TransformOutput effect, int x, int y, int radius) {
		return collectNodes(effect, x, y, radius, true);
	}

	/** Nodes whose transform point (t0, t1) lies in the square of half side range about (x, y). */
	public static ObjectList findNodesInRange(TransformOutput effect, int x, int y, int range) {
		return collectNodes(effect, x, y, range, false);
	}

	private static ObjectList collectNodes(TransformOutput effect, int x, int y, int r, boolean circle) {
		ObjectList found = new ObjectList();
		ObjectList nodes = effect.listNodes();
		for (int i = 0; i < nodes.size(); i++) {
			JsValue node = (JsValue) nodes.get(i);
			ObjectList fields = node.getArray();
			long dx = ((JsValue) fields.get(1)).getNumber() - x, dy = ((JsValue) fields.get(2)).getNumber() - y;
			if (circle ? dx * dx + dy * dy <= (long) r * r : Math.abs(dx) <= r && Math.abs(dy) <= r) {
				found.add(node);
			}
		}
		return found;
	}

	// ---- GL state

	/** Blending on or off; with reapply the current blend function is set again. */
	public static void applyBlendMode(AdaEGL20 egl, boolean enable, boolean reapply) {
		if (enable) {
			egl.glEnable(GLES20.GL_BLEND);
		} else {
			egl.glDisable(GLES20.GL_BLEND);
		}
		if (reapply) {
			egl.setAddBlend(egl.isAddBlend());
		}
	}

	/** Colour writes and alpha writes. */
	public static void applyColorMask(AdaEGL20 egl, boolean color, boolean alpha) {
		egl.glColorMask(color, color, color, alpha);
	}

	/** Lays the blob shadow flat on the ground at the given scale; true when it is to be drawn. */
	public static boolean beginShadow(AdaEGL20 egl, float scale, int layer) {
		egl.rotate(90, 1, 0, 0);
		egl.scale(scale, scale, 1);
		return layer > 0;
	}
}
