/*
 * The host's part of a start, as Android does it on a device, with Robolectric as the host: it
 * mounts the SD card, connects Wi-Fi, grants the permissions, copies a game folder to the SD card's
 * <app_name_en>/update/ (where the engine looks first), creates the launcher activity, creates
 * and sizes its surface, and runs the main looper while the game thread runs. Meanwhile it runs
 * what the app starts: a service gets its start command, and an activity started for a result
 * runs over the paused launcher, which gets the result back and resumes. The account provider
 * (AccountProvider) and the pay service (PayService) stand in for other programs.
 *
 *   mvn -q test -Dtest=GameHost [-Dgame=DIR] [-Dframes=N] [-Dseconds=S] [-Dentry=emulator] [-Dsdcard=DIR]
 *
 * -Dsdcard names a folder to mount as the SD card; by default it is a new temporary one.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import adapter.AdaContext;

import engine.EngineBase;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	private static ActivityController<? extends Activity> launcher, child;
	private static ShadowActivity.IntentForResult request;

	@Test
	public void run() throws Exception {
		String game = System.getProperty("game");
		Class<? extends Activity> entry = "emulator".equals(System.getProperty("entry")) ? emulator.Emulator.class
				: com.VelsaLin.Application.class;
		Activity activity = launch(entry, game == null ? null : new File(game));
		runFrames(Integer.getInteger("frames", 60), (long) (Double.parseDouble(System.getProperty("seconds", "30")) * 1000));
		System.out.println("GameHost: " + EngineBase.getFrameCount() + " frames");
		stop(activity);
	}

	/** Everything up to a running game with a sized surface. */
	public static Activity launch(Class<? extends Activity> entry, File gameDir) throws Exception {
		// Android's own last handler: print, as the process would end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			System.out.println("Uncaught in " + thread.getName() + ":");
			e.printStackTrace(System.out);
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (System.getProperty("sdcard") != null) {
			ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("sdcard")).toPath());
		}
		Application app = RuntimeEnvironment.getApplication();
		// The device is on Wi-Fi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.GET_TASKS,
				Manifest.permission.READ_PHONE_STATE);
		if (gameDir != null) {
			String folder = app.getString(app.getResources().getIdentifier("app_name_en", "string", app.getPackageName()));
			copy(gameDir, new File(Environment.getExternalStorageDirectory(), folder + "/update"));
		}
		// The account provider and the pay service are other programs on the device.
		Robolectric.setupContentProvider(AccountProvider.class, "com.zenravio.s80.provider_data");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.torrora.service").setPackage(app.getPackageName()),
				new ComponentName(app.getPackageName(), "PayService"), new PayService());
		launcher = Robolectric.buildActivity(entry).setup();
		child = null;
		final Activity activity = launcher.get();
		final AdaContext view = findAdaContext((ViewGroup) activity.findViewById(android.R.id.content));
		final SurfaceHolder holder = view.getHolder();
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// The callbacks wait for the game thread, so they run beside the main looper.
		Thread surface = new Thread(() -> {
			view.surfaceCreated(holder);
			view.surfaceChanged(holder, PixelFormat.RGBA_8888, metrics.widthPixels, metrics.heightPixels);
		}, "surface");
		surface.start();
		long deadline = System.currentTimeMillis() + 20000;
		while (surface.isAlive() && System.currentTimeMillis() < deadline) {
			idle(5);
		}
		if (surface.isAlive()) {
			throw new IllegalStateException("The game thread did not take the surface");
		}
		return activity;
	}

	/** Runs the main looper until the engine has counted frames more frames, or millis pass. */
	public static void runFrames(int frames, long millis) throws Exception {
		int until = EngineBase.getFrameCount() + frames;
		long deadline = System.currentTimeMillis() + millis;
		while (EngineBase.getFrameCount() < until && System.currentTimeMillis() < deadline) {
			idle(5);
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Only the app's own services are run; an intent for another program's names no component.
			if (service != null && service.getComponent() != null) {
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			}
			if (child == null && (request = shadowOf(launcher.get()).getNextStartedActivityForResult()) != null) {
				launcher.pause();
				child = Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class),
						request.intent).setup();
			} else if (child != null && child.get().isFinishing()) {
				shadowOf(launcher.get()).receiveResult(request.intent, shadowOf(child.get()).getResultCode(),
						shadowOf(child.get()).getResultIntent());
				child = null;
				launcher.resume();
			}
		}
	}

	/** One pass of the main looper, then a pause. */
	public static void idle(long ms) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(ms);
	}

	/** Ends the game thread as the process's end would, without ending the JVM. */
	public static void stop(Activity activity) throws Exception {
		Field field = adapter.AdaApplication.class.getDeclaredField("gameThread");
		field.setAccessible(true);
		Object thread = field.get(activity);
		Method exit = thread.getClass().getDeclaredMethod("exitAndWait");
		exit.setAccessible(true);
		exit.invoke(thread);
	}

	private static AdaContext findAdaContext(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof AdaContext) {
				return (AdaContext) group.getChildAt(i);
			}
			if (group.getChildAt(i) instanceof ViewGroup) {
				AdaContext found = findAdaContext((ViewGroup) group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles()) {
				copy(child, new File(to, child.getName()));
			}
		} else {
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
