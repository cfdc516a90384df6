/*
 * Checks the crash reporter from storage to upload: a crash caught offline is stored and uploaded
 * on the next start, a new uploader cancels the one it replaces, register answers are kept as
 * settings, and records and key values survive SQLite. setUp grants permissions and sets the
 * shared GlobalValue context before each test. pointAt puts the CrashServer's URL in the app's
 * CRASH_REPORT_URL meta-data, so a reporter started after it talks to that server.
 */
package panda0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.content.Context;

import host.AccountProvider;
import host.CrashServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panda0.natalia.Provider.AccountHelper;
import panda0.natalia.crasher.android.CacheUploader;
import panda0.natalia.crasher.android.CrashExceptionHandler;
import panda0.natalia.crasher.android.GlobalValue;
import panda0.natalia.crasher.android.ReporterHandler;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.CrashDB;
import panda0.natalia.crasher.android.db.Record;
import panda0.natalia.crasher.android.record.KeyValueDB;
import panda0.natalia.crasher.android.util.CommitUtil;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_TASKS);
		// GlobalValue.get() is a shared singleton, so its context is set again before every test.
		GlobalValue.get().context = app;
	}

	private void pointAt(CrashServer server) throws Exception {
		// This edits the package info Robolectric keeps, so later meta-data reads see the server's
		// URL.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("CRASH_REPORT_URL", server.url());
	}

	/**
	 * Polls up to 500 × 10 ms, about 5 s, and returns without failing; the assertions that follow
	 * catch a timeout.
	 */
	private static void await(CrashServer server, int count) throws InterruptedException {
		for (int i = 0; i < 500 && server.received.size() < count; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void aCrashStoredOfflineIsUploadedOnTheNextStart() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the crash must be kept in the database instead of being sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		List<Throwable> passedOn = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		// A report the game sent itself does not count as the crash.
		CrashExceptionHandler.get(app).submitCrashInfo(0, "reported by the game", "");
		IllegalStateException boom = new IllegalStateException("boom in level 3");
		CrashExceptionHandler.get(app).uncaughtException(Thread.currentThread(), boom);
		// Two rows are stored, the game's own report and the crash, and the crash is passed on to
		// the previous handler once.
		assertEquals(2, new CrashDB(app).getAll().size());
		assertEquals(1, passedOn.size());

		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// The server answers every request with {"en":0}.
		try (CrashServer server = new CrashServer("{\"en\":0}")) {
			pointAt(server);
			new ReporterHandler().start(app);
			await(server, 2);
			// Each received entry holds the action and its body. The second request carries the
			// stored records as a JSON array, with the crash's submit at index 1.
			String[] upload = server.received.get(1);
			assertEquals("submore", upload[0]);
			JSONObject submit = new JSONArray(upload[1]).getJSONObject(1);
			assertEquals("submit", submit.getString("ac"));
			// The data field is a JSON string whose object holds another data object, so it is
			// parsed twice.
			JSONObject data = new JSONObject(submit.getString("data")).getJSONObject("data");
			assertTrue(data.getString("msg"), data.getString("msg").contains("boom in level 3"));
			// Uploaded rows are deleted asynchronously, so the test polls for up to about 1 s.
			for (int i = 0; i < 100 && !new CrashDB(app).getAll().isEmpty(); i++) {
				Thread.sleep(10);
			}
			assertTrue(new CrashDB(app).getAll().isEmpty());
		}
	}

	@Test
	public void aNewUploaderStopsTheOneItReplaces() throws Exception {
		Field field = CacheUploader.class.getDeclaredField("locker");
		field.setAccessible(true);
		ReentrantLock locker = (ReentrantLock) field.get(null);
		CacheUploader first;
		// Held, so the first uploader's pass cannot end it before it is replaced.
		locker.lock();
		try {
			first = CacheUploader.getUploader(app);
			first.start();
			// A second getUploader call must cancel the first uploader's scheduled future.
			CacheUploader.getUploader(app);
		} finally {
			locker.unlock();
		}
		field = CacheUploader.class.getDeclaredField("future");
		field.setAccessible(true);
		assertTrue(((ScheduledFuture<?>) field.get(first)).isCancelled());
	}

	@Test
	public void theRegisterAnswersSettingsAreKept() throws Exception {
		// The server answers with to 7, po 0 and rc 9, which should be kept as a 7000 ms timeout,
		// upload type 0 and a limit of 9. tag and lv are joined as "t:2".
		try (CrashServer server = new CrashServer("{\"en\":0,\"to\":7,\"po\":0,\"rc\":9,\"mc\":4,\"ep\":11,\"tag\":\"t\",\"lv\":\"2\"}")) {
			pointAt(server);
			new ReporterHandler().start(app);
			await(server, 1);
			// The answer is stored after the request completes, so the test waits until the
			// parameter is set.
			for (int i = 0; i < 100 && ParamPref.getParam(app).isEmpty(); i++) {
				Thread.sleep(10);
			}
			assertEquals("register", server.received.get(0)[0]);
			assertEquals(7000, ParamPref.getTimeout(app));
			assertEquals(0, ParamPref.getUploadType(app));
			assertEquals(9, ParamPref.maxCrashAnnalNum(app));
			assertEquals("t:2", ParamPref.getParam(app));
		}
	}

	@Test
	public void aRecordKeepsItsFieldsThroughSqlite() throws Exception {
		Record record = CommitUtil.makeRecord(app, 0, 10, "", "java.lang.Error: x\n\tat A.b", "extra");
		CommitUtil.storeSubmit(app, record);
		Record stored = new CrashDB(app).getAll().get(0);
		// The record is read back from SQLite before it is composed, so the message and the fifth
		// argument ("extra", under uuid) must survive storage.
		JSONObject json = new JSONObject(CommitUtil.composeAsNormal(stored));
		assertEquals("5.1", json.getString("pro"));
		assertEquals(app.getPackageName(), json.getJSONObject("dei").getString("pgn"));
		assertEquals("java.lang.Error: x\n\tat A.b", json.getJSONObject("data").getString("msg"));
		assertEquals("extra", json.getJSONObject("data").getString("uuid"));
	}

	@Test
	public void keyValuesAreUpsertedInSqliteAndThroughTheAccountProvider() {
		KeyValueDB db = new KeyValueDB(app);
		db.store("gold", "1");
		// Storing the same key again replaces the value, leaving one row.
		db.store("gold", "2");
		assertEquals("2", db.getKVRecord("gold").getValue());
		assertEquals(1, db.getAllKVRecord().size());

		// AccountHelper reaches the provider registered at this authority. A missing key gives
		// null, and a second save of "user" replaces it without touching "token".
		Robolectric.setupContentProvider(AccountProvider.class, "com.zenravio.s80.provider_data");
		AccountHelper accounts = new AccountHelper();
		assertNull(accounts.query(app, "user"));
		accounts.save(app, "user", "ann");
		accounts.save(app, "token", "t1");
		accounts.save(app, "user", "bob");
		assertEquals("bob", accounts.query(app, "user").getValue());
		assertEquals("t1", accounts.query(app, "token").getValue());
	}
}
