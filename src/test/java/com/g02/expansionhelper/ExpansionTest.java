/*
 * Checks that a game file packed in a main expansion OBB can be read both through AdaResource and
 * through the downloader. It also checks that unpacking the OBB puts its files under the resource
 * folder. setUp prepares mounted storage, a patch-enabled AdaResource and the helper's OBB
 * downloader. writeObb then builds a one-file zip at the path the downloader helpers name for the
 * app's version code, and registers the file's length with the downloader. The unzip test idles
 * the main looper until the downloader reports step 5, then checks that a fresh downloader reaches
 * step 5 at once.
 */
package com.g02.expansionhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaResource;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
	private Activity activity;
	private SampleDownloader downloader;

	@Before
	public void setUp() {
		// Storage is marked mounted before the activity is built and AdaResource is initialised
		// from it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdaResource.initialize(activity);
		AdaResource.usePatch(true);
		downloader = SimpleExpansionHelper.getInstance(activity).getOBBDownloader();
	}

	/** Writes main.<version>.<package>.obb with one file (after its folder's entry), and tells the downloader its size. */
	private void writeObb(String entry, String text) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			if (entry.contains("/")) {
				// For "maps/level.txt" a "maps/" directory entry is written before the file entry;
				// a bare name such as "level.txt" gets only its file entry.
				out.putNextEntry(new ZipEntry(entry.substring(0, entry.lastIndexOf('/') + 1)));
			}
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes("UTF-8"));
		}
		// The OBB name embeds the version code, so the installed package's versionCode is used
		// both for the file name and for setOBBinfos below.
		int version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		File obb = new File(Helpers.generateSaveFileName(activity, Helpers.getExpansionAPKFileName(activity, true, version)));
		obb.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(obb)) {
			zip.writeTo(out);
		}
		// The length given is that of the bytes just written to disk.
		downloader.setOBBinfos(true, version, obb.length());
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads single bytes until read returns -1 and decodes only at the end, so a multibyte
		// UTF-8 character is never split.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void theEngineReadsAGameFileFromTheObb() throws Exception {
		writeObb("level.txt", "from the obb");
		assertEquals("from the obb", read(AdaResource.getResourceContent("level.txt")));
		assertEquals("from the obb", read(downloader.getFileInputStreamFromOBB("level.txt")));
	}

	@Test
	public void anUnzipLandsWhereTheEngineLooksFirst() throws Exception {
		writeObb("maps/level.txt", "unpacked");
		downloader.checkUnzipToResourceFolder();
		// Step 5 may not be reached when the call returns, so the main looper is idled for up to
		// 200 rounds of 10 ms, about 2 s; the assertion below then shows the step actually
		// reached.
		for (int i = 0; i < 200 && downloader.getDownloadStep() != 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(5, downloader.getDownloadStep());
		assertTrue(new File(AdaResource.getBaseDirectory(), "resource/maps/level.txt").isFile());
		assertEquals("unpacked", read(AdaResource.getResourceContent("maps/level.txt")));

		// The next start finds it unpacked already: done at once.
		SampleDownloader next = new SampleDownloader(activity);
		next.checkUnzipToResourceFolder();
		assertEquals(5, next.getDownloadStep());
	}
}
