/*
 * Tests several rendering pieces of the engine: draw ordering in RenderQueue, animation frame
 * events, screen-to-world rays, ResourceCache reclaim accounting, SpriteImage loading and upload,
 * and a composite whose particles reach GL. The image, particle and composite files are written
 * field by field with DataOutputStream, in the order their readers consume them. The last test
 * runs with the GlRecorder shadow. It scans the recorded draws for the last one carrying particle
 * data and matches the vertex shader source to find which slots hold size and alpha.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adapter.AdaEGL20;
import adapter.AdaResource;

import android.app.Activity;
import android.os.Environment;

import common.IntStack;
import common.ObjectList;

import engine.detail.Cacheable;
import engine.detail.ResourceCache;

import ext.Ray;
import ext.Vector3;

import extend.Animator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import testsupport.Game;
import testsupport.GlRecorder;
import testsupport.Scripts;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {
	/**
	 * Sets only what the comparator looks at: the top-render flag, the stack value and the
	 * view-space z in m23.
	 */
	private static RenderQueue.RenderCommand command(int notTopRender, int stackValue, float z) {
		RenderQueue.RenderCommand c = new RenderQueue.RenderCommand();
		c.notTopRender = notTopRender;
		c.stackValue = stackValue;
		c.viewMatrix.m23 = z;
		return c;
	}

	@Test
	public void capturedCommandsReplayBackToFrontWithTopRenderLast() {
		RenderQueue.RenderCommand top = command(0, 0, -1), near = command(1, 0, -2), far = command(1, 0, -50),
				first = command(1, -1, -1);
		ObjectList queue = new ObjectList();
		queue.add(top);
		queue.add(near);
		queue.add(far);
		queue.add(first);
		// Expected order: the command with stack value -1 first, then the remaining non-top
		// commands from far (z -50) to near (z -2), and the command with notTopRender 0 last,
		// whatever its z.
		queue.sort(0, queue.size(), new DrawOrderComparator());
		assertSame(first, queue.get(0));
		assertSame(far, queue.get(1));
		assertSame(near, queue.get(2));
		assertSame(top, queue.get(3));
	}

	@Test
	public void frameEventsOfTheCurrentTickArePushed() {
		// Each block header keeps a tick in the bits above the low five and a value count in those
		// five, followed by that many values. Here tick 0 carries 7, tick 2 carries 8 and 9, and
		// tick 5 carries 10; at time 250 only tick 2's pair is pushed.
		short[] events = { (short) (0 << 5 | 1), 7, (short) (2 << 5 | 2), 8, 9, (short) (5 << 5 | 1), 10 };
		IntStack out = new IntStack();
		Animator.emitEventsAt(out, events, 250, true);
		assertEquals(2, out.size());
		assertEquals(8, out.get(0));
		assertEquals(9, out.get(1));
		out.clear();
		// Stride 2: a block of one entry carries two values.
		Animator.emitFrameEvents(out, new short[] { (short) (3 << 5 | 1), 4, 5 }, 3, 2);
		assertEquals(2, out.size());
	}

	@Test
	public void aRayFromTheScreenCentreHitsTheSphereInFront() {
		Ray ray = new Ray();
		// Identity view and projection over a 200 by 100 viewport; (100, 50) is its centre, so the
		// ray starts at x 0 and points along +z.
		ray.fromScreen(new ext.Matrix(), new ext.Matrix(), new int[] { 0, 0, 200, 100 }, 100, 50);
		assertEquals(0, ray.origin.x, 1e-5);
		assertEquals(1, ray.direction.z, 1e-5);
		Vector3 hit = new Vector3();
		// A sphere of radius 2 centred at z 10 is entered at z 8; a sphere centred 5 off the ray's
		// line is missed, and the call returns 0.
		assertTrue(ray.collideWith(new Vector3(0, 0, 10), 2, hit) > 0);
		assertEquals(8, hit.z, 1e-4);
		assertEquals(0, ray.collideWith(new Vector3(5, 0, 10), 2, hit));
	}

	/**
	 * Each entry is always expired and has a fixed size, so only the cache's own limit decides
	 * whether it may be reclaimed.
	 */
	private static Cacheable unused(final int size) {
		return new Cacheable() {
			public boolean isExpired() {
				return true;
			}

			public int getMemorySize() {
				return size;
			}

			public void release() {
			}
		};
	}

	@Test
	public void aCacheOffersOnlyWhatKeepsItAtItsMinimum() {
		// With a minimum of 100, two 60-byte entries make 120, and freeing one would leave 60,
		// below the minimum, so 0 is offered. A third entry makes 180, and one 60-byte entry can
		// go, leaving 120.
		ResourceCache cache = new ResourceCache(100, 1000);
		cache.put(unused(60));
		cache.put(unused(60));
		assertEquals(0, cache.reclaimableBytes());
		cache.put(unused(60));
		assertEquals(60, cache.reclaimableBytes());
	}

	/** A 2 x 3 RGB image of one quad and one frame. */
	private static byte[] image() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(110);
		out.write(new byte[17]);
		out.writeShort(1); // RGB
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeShort(1); // quads
		out.writeShort(1); // frames
		out.writeShort(1); // records
		for (int v : new int[] { 0, 0, 2, 3 }) {
			out.writeShort(v);
		}
		for (int v : new int[] { 0, 0, 0, 2, 3, 1 }) {
			out.writeShort(v);
		}
		for (float v : new float[] { 0, 0, 0, 1, 1, 0, 1 }) {
			out.writeFloat(v);
		}
		out.writeInt(2);
		out.writeInt(4);
		out.writeInt(0);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		// The pixel block follows the header, gzip-compressed.
		try (GZIPOutputStream gz = new GZIPOutputStream(pixels)) {
			gz.write(new byte[2 * 4 * 3]);
		}
		out.write(pixels.toByteArray());
		return bytes.toByteArray();
	}

	@Test
	public void aSpriteImageIsReadFromItsFileAndUploaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdaResource.initialize(activity);
		AdaResource.usePatch(true);
		File file = new File(AdaResource.getBaseDirectory(), "update/hero.img");
		// Written under update/, where the patch mode enabled above reads from.
		Files.write(file.toPath(), image());

		SpriteImage image = SpriteImage.fromCache("hero.img");
		// A second lookup returns the same cached instance.
		assertSame(image, SpriteImage.fromCache("hero.img"));
		assertEquals(1, image.getQuadCount());
		assertEquals(2, image.getSourceWidth(0));
		assertEquals(2, image.getFrameWidth(0));
		assertEquals(3, image.getFrameHeight(0));
		// A non-zero id shows that the image produced a GL texture.
		assertTrue(image.getTextureId(new AdaEGL20(100, 100)) != 0);
	}

	private static float component(float[] particle, String source, String pattern) {
		// Finds the given shader expression and the attribute and component it reads; a maps to
		// slots 0 to 3 and b to slots 4 to 7. For "v_Alpha = b.y" this returns particle[5].
		Matcher m = Pattern.compile(pattern + " ([ab])\\.([xyzw])").matcher(source);
		assertTrue(source, m.find());
		return particle[(m.group(1).equals("a") ? 0 : 4) + "xyzw".indexOf(m.group(2))];
	}

	@Test
	@Config(shadows = GlRecorder.class)
	public void aCompositePreloadsEverySequenceAndDrawsItsType1Particles() throws Exception {
		ByteArrayOutputStream pe = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pe);
		out.writeInt(100);
		out.writeUTF("dot.img");
		out.writeInt(0);
		out.writeInt(0);
		out.writeFloat(2);
		out.writeFloat(2);
		out.writeInt(1); // a circle, of radius 0: each particle goes up
		// 600 a second for 1 s, started 1 s early so that all 600 show at once; cycles of 1 s
		// fading in over all of it
		for (float v : new float[] { 0, 0, 600, 0, -1, 1, 1, 1, 0, 0, 0 }) {
			out.writeFloat(v);
		}
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(1); // renderType 1
		// scale 1; size 3 from start to end; alpha 0.5 from start to end
		for (float v : new float[] { 1, 0, 0, 0, 0, 0, 3, 0, 3, 0, 0.5f, 0, 0.5f, 0 }) {
			out.writeFloat(v);
		}
		ByteArrayOutputStream cp = new ByteArrayOutputStream();
		out = new DataOutputStream(cp);
		out.writeInt(100);
		for (int i = 0; i < 4; i++) {
			out.writeShort(0); // no names
		}
		out.writeShort(1);
		for (int i = 0; i < 5; i++) {
			out.writeShort(0); // no events, sounds, curves, camera keys
		}
		out.writeShort(1);
		out.writeBoolean(false);
		out.writeShort(1);
		out.writeShort(1);
		// from frame 0 particle 7 at the origin, scale 1, alpha 1
		for (float v : new float[] { 0, 5, 7, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, -1, -1 }) {
			out.writeFloat(v);
		}
		out.write(new byte[7]); // no poses, splines, time table; quality 0
		out.writeShort(10);
		out.writeBoolean(true);
		out.write(new byte[28]);

		Scripts s = new Scripts();
		// Main_0 passes "fx.cp" and 0 to one builtin and keeps the result in local 0. Each frame
		// it then passes "fx.cp" and -1 to a second builtin and that local to a third, before
		// yielding.
		Scripts.Fn main = s.fn("Main_0").push("fx.cp", 0).call(Scripts.name(-1478424481, 2), 1).op(Scripts.STORE_LOCAL, 0);
		int loop = main.pc();
		main.push("fx.cp", -1).call(Scripts.name(1412580017, 2), 1).op(Scripts.POP)
				.op(Scripts.LOAD_LOCAL, 0).call(Scripts.name(1052606391, 1), 1).op(Scripts.POP)
				.call(Scripts.YIELD, 1).op(Scripts.POP).jump(Scripts.JUMP, loop);
		// The recorder's list is static, so it is cleared first to keep draws from earlier tests
		// out of the scan.
		GlRecorder.draws.clear();
		new Game().file("dot.img", image()).file("7.pe", pe.toByteArray()).file("fx.cp", cp.toByteArray()).start(s, 10).stop();

		GlRecorder.Draw particles = null;
		// The scan holds the list's lock, and the last draw carrying particle data is kept.
		synchronized (GlRecorder.draws) {
			for (GlRecorder.Draw draw : GlRecorder.draws) {
				if (draw.particles != null) {
					particles = draw;
				}
			}
		}
		assertTrue("no particles reached GL after the preload", particles != null);
		String source = particles.vertexSource;
		// The particle file gives size 3 and alpha 0.5 from start to end, so the slots the shader
		// reads for position scaling and for alpha must hold 3 and 0.5.
		assertEquals(3, component(particles.particles, source, "att_Position\\.xy \\*"), 1e-4);
		assertEquals(0.5f, component(particles.particles, source, "v_Alpha ="), 1e-4);
	}
}
