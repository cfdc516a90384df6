package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import adapter.AdaResource;

import android.app.Activity;
import android.os.Environment;

import engine.detail.JsValue;
import engine.detail.Skeleton;

import extend.AnimatedSprite;
import extend.NavMesh;

import game.PointPath;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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

	/**
	 * arm.sk: one sequence of 10 frames, not looping; the root moves 10 along x, and its child
	 * rests 5 up, with a single key that holds it there.
	 */
	private static void writeArm() throws Exception {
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
		joint(out, 0, 5, new short[] { 0, 0, 0, 0 });
		out.writeFloat(1);
		write("arm.sk", bytes);
	}

	@Test
	public void aChildJointFollowsItsMovingParent() throws Exception {
		writeArm();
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
	public void aSequenceSwitchedToStopsAtItsLastFrame() throws Exception {
		writeArm();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(120);
		out.writeBoolean(true);
		out.writeUTF("arm.sk");
		out.writeBoolean(false);
		out.writeShort(0);
		write("arm.md", bytes);

		AnimatedSprite arm = new AnimatedSprite("arm.md", -1);
		arm.update(0, 5);
		for (int i = 0; i < 100 && !arm.advance(); i++) {
		}
		// 10 frames of 100: the last one starts at 900.
		assertEquals(900, arm.getTime());
	}

	private static void triangle(DataOutputStream out, float[] corners, int[] neighbours, int[] edges) throws Exception {
		for (int i = 0; i < 3; i++) {
			out.writeFloat(corners[i * 2]);
			out.writeFloat(corners[i * 2 + 1]);
			out.writeFloat(10);
			out.writeShort(neighbours[i]);
			out.writeByte(edges[i]);
		}
		out.writeFloat((corners[0] + corners[2] + corners[4]) / 3);
		out.writeFloat((corners[1] + corners[3] + corners[5]) / 3);
	}

	@Test
	public void aTargetOffTheMeshIsApproachedAtTheNearestEdge() throws Exception {
		// A strip of three triangles, left to right, corners clockwise: 0 (left), 1 (middle), 2 (right).
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(3);
		triangle(out, new float[] { 0, 0, 5, 10, 10, 0 }, new int[] { -1, 1, -1 }, new int[] { -1, 0, -1 });
		triangle(out, new float[] { 10, 0, 5, 10, 15, 10 }, new int[] { 0, -1, 2 }, new int[] { 1, -1, 0 });
		triangle(out, new float[] { 10, 0, 15, 10, 20, 0 }, new int[] { 1, -1, -1 }, new int[] { 2, -1, -1 });
		out.writeShort(4); // the root's four quarters are all leaf 0
		for (int i = 0; i < 4; i++) {
			out.writeShort(-1);
		}
		out.writeShort(4); // leaf 0: three triangles
		for (int v : new int[] { 3, 0, 1, 2 }) {
			out.writeShort(v);
		}
		for (float v : new float[] { 10, 5, 10, 5 }) {
			out.writeFloat(v);
		}
		NavMesh mesh = new NavMesh(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
		common.ObjectList path = new common.ObjectList();
		// From the middle towards (40, 2), right of the mesh: the search also walks into the left
		// triangle, but the path goes straight to where the line leaves the middle one.
		mesh.traceSegment(10, 6, 40, 2, 0, path);
		assertEquals(2, path.size());
		ext.Vector2 end = (ext.Vector2) path.get(1);
		assertEquals(13.093, end.x, 1e-3);
		assertEquals(6.186, end.y, 1e-3);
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

		// A column the table lacks fails the read, and the next read still finds its item.
		common.ObjectList noSuchColumn = new common.ObjectList();
		noSuchColumn.add(new JsValue(3));
		try {
			ItemTable.loadItem("path.te", 1, noSuchColumn, true);
			fail();
		} catch (EngineException e) {
		}
		JsValue first = (JsValue) ItemTable.loadItem("path.te", 1, true).getArray().get(0);
		assertEquals("a", ((JsValue) first.getArray().get(0)).getString());
	}
}
