package engine;

import static org.junit.Assert.assertEquals;

import adapter.AdaResource;

import android.app.Activity;
import android.os.Environment;

import engine.detail.JsValue;
import engine.detail.Skeleton;

import game.PointPath;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Skeleton poses and point paths, read from small files the test writes in the patch folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PoseAndPathTest {
	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdaResource.initialize(activity);
		AdaResource.usePatch(true);
	}

	private static void write(String name, ByteArrayOutputStream bytes) throws Exception {
		Files.write(new File(AdaResource.getBaseDirectory(), "update/" + name).toPath(), bytes.toByteArray());
	}

	private static void joint(DataOutputStream out, int parent, float ty, short[] positionKeys) throws Exception {
		out.writeShort(parent);
		out.writeFloat(0);
		out.writeFloat(ty);
		out.writeFloat(0);
		out.writeFloat(0);
		out.writeFloat(0);
		out.writeFloat(0);
		for (int i = 0; i < 3; i++) {
			out.writeFloat(0); // offset
			out.writeFloat(1); // scale
		}
		out.writeShort(positionKeys.length / 4);
		for (short v : positionKeys) {
			out.writeShort(v);
		}
		out.writeShort(0); // rotation keys
	}

	@Test
	public void aChildJointFollowsItsMovingParent() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(120);
		out.writeBoolean(false);
		out.writeShort(1);
		for (int i = 0; i < 4; i++) {
			out.writeShort(0);
		}
		out.writeShort(0); // start frame
		out.writeShort(10); // end frame
		out.writeBoolean(false);
		out.writeShort(2);
		joint(out, -1, 0, new short[] { 0, 0, 0, 0, 10, 10, 0, 0 });
		joint(out, 0, 5, new short[0]);
		out.writeFloat(1);
		write("arm.sk", bytes);

		Skeleton skeleton = Skeleton.load("arm.sk");
		skeleton.updateSequence(0, 500);
		float[] m = skeleton.getMatrixBuffer().getValues();
		// Frame 5 of 10: the root has moved 5 along x, and the child's rest point moves with it.
		assertEquals(5, m[12], 1e-4);
		assertEquals(5, m[16 + 12], 1e-4);
		ext.Matrix child = new ext.Matrix();
		child.fromArray(m, 16, true);
		ext.Vector3 rest = child.transform(new ext.Vector3(0, 5, 0));
		assertEquals(5, rest.x, 1e-4);
		assertEquals(5, rest.y, 1e-4);
	}

	@Test
	public void aPathTakesTheCheaperWay() throws Exception {
		String[][] nodes = { { "a", "0,0,0,1", "2,3" }, { "b", "10,0,0,2", "1,4" }, { "c", "0,0,100,3", "1,4" }, { "d", "20,0,0,4", "2,3" } };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(100);
		out.writeInt(nodes.length * 3);
		for (String[] node : nodes) {
			for (String s : node) {
				out.writeShort(s.length());
				out.writeChars(s);
			}
		}
		out.writeInt(1); // one column of three string fields
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			out.writeShort(0);
		}
		out.writeInt(nodes.length * 2);
		for (int i = 0; i < nodes.length; i++) {
			out.writeInt(0);
			out.writeInt(i * 8);
		}
		out.writeInt(nodes.length * 8);
		for (int i = 0; i < nodes.length; i++) {
			out.writeShort(6);
			for (int j = 0; j < 3; j++) {
				out.writeShort(i * 3 + j);
			}
		}
		write("path.te", bytes);

		PointPath path = new PointPath("path.te");
		JsValue result = new JsValue(new common.ObjectList());
		assertEquals(9, path.searchBetween(1, 4, result));
		int[] expected = { 0, 0, 0, 10, 0, 0, 20, 0, 0 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((JsValue) result.getArray().get(i)).getNumber());
		}
		assertEquals(3, ((JsValue) path.describeNode(3).get(3)).getNumber());
	}
}
