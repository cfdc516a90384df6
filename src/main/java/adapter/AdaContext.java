/*
 * A SurfaceView that owns an EGL context for OpenGL ES 2.0 and passes input, accelerometer
 * readings and surface lifecycle to an AdaManager. The holder callbacks do no EGL work themselves:
 * each stores an event code in surfaceEvent and blocks on surfaceLock until the thread running
 * frameProcess performs the matching create, resize or teardown and notifies. frameProcess then
 * updates the frame, paints through the AdaEGL20 object when the surface is drawable and the view
 * visible, swaps buffers, and sleeps to hold the manager's frame rate. skipPaint and skipSwap let
 * callers suppress painting or swapping for a set number of frames.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class AdaContext extends SurfaceView implements SurfaceHolder.Callback
{
	// notice
	private static final int Event_Created				= 1;
	private static final int Event_Destroyed			= 2;
	private static final int Event_Changed				= 3;

	// egl
	private class GLContext
	{
		// values
		private EGL10 egl;
		private EGLDisplay display;
		private EGLContext context;
		private EGLConfig config;
		private EGLSurface surface;

		// method
		public GLContext(int[] configs)
		{
			// Initializes the default display, takes the first config that matches the caller's
			// attribute list, and creates an ES 2 context with no shared context.
			egl = (EGL10)EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			{
				int[] versions = new int[2];
				egl.eglInitialize(display, versions);
			}
			{
				EGLConfig[] x = new EGLConfig[1];
				// Asks for at most one matching config; the count output is discarded, so the
				// first match is used.
				egl.eglChooseConfig(display, configs, x, 1, new int[1]);
				config = x[0];
			}
			context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{ EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
		}

		public GL createSurface(SurfaceHolder holder)
		{
			// When a surface already exists, the context is unbound first because the old surface
			// is current and has to be released before it can be destroyed.
			if(surface != null)
			{
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
			}
			surface = egl.eglCreateWindowSurface(display, config, holder, null);
			// Makes the context current on the calling thread, so later GL calls must come from
			// that same thread.
			egl.eglMakeCurrent(display, surface, surface, context);
			return context.getGL();
		}

		public void destroy()
		{
			// Teardown runs in dependency order: unbind and destroy the surface, then the context,
			// then terminate the display. Each handle is nulled, so a second call does nothing.
			if(surface != null)
			{
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				egl.eglDestroySurface(display, surface);
				surface = null;
			}
			if(context != null)
			{
				egl.eglDestroyContext(display, context);
				context = null;
			}
			if(display != null)
			{
				egl.eglTerminate(display);
				display = null;
			}
		}

		public void swap()
		{
			egl.eglSwapBuffers(display, surface);
		}
	}

	// values
	private static final Object	surfaceLock		= new Object();
	private SurfaceHolder holder;
	private AdaApplication application;
	private AdaManager adaManager;
	private AdaEGL20 adagl;
	private GLContext context;
	private SensorEventListener listener	= null;
	private SensorManager seManager			= null;
	private Sensor sensor					= null;
	/**
	 * Duration of the last whole frameProcess call in ms; it feeds the overrun check of the next
	 * frame and is reported by getRunInfo.
	 */
	private int frameTime;
	private int updateTime;
	private int fps;
	/**
	 * Last key and its direction; onKeyDown and onKeyUp use them to drop repeated events.
	 */
	private int lastKeyCode;
	private boolean lastKeyDown;
	/**
	 * Pending surface event, shared between the callback thread and the frame thread under
	 * surfaceLock.
	 */
	private int surfaceEvent;
	private int screenW;
	private int screenH;
	/**
	 * True after a Changed event and false after a Destroyed event; painting requires it.
	 */
	private boolean drawable;
	private boolean visible;
	/**
	 * One array is reused for every getRunInfo call, so a held reference sees later values.
	 */
	private int[] info			= new int[3];
	/**
	 * Remaining frames in which frameProcess neither paints nor sleeps.
	 */
	private int skipPaint;
	private int skipSwap;

	// method
	public AdaContext(AdaApplication application)
	{
		super(application);
		// The accelerometer listener is registered here at game rate and removed only in destroy.
		final AdaManager adaManager = application.getAdaManager(this);
		this.application = application;
		this.adaManager = adaManager;
		seManager = (SensorManager)application.getSystemService(Context.SENSOR_SERVICE);
		sensor = seManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		listener = new SensorEventListener()
						{
							public void onAccuracyChanged(Sensor sensor, int accuracy)
							{
							}

							public void onSensorChanged(SensorEvent event)
							{
								adaManager.gravityChanged(event.values[0], event.values[1], event.values[2]);
							}
						};
		seManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME);
		holder = getHolder();
		holder.addCallback(this);
		setFocusableInTouchMode(true);
		setFocusable(true);
	}

	private void delay(long millis)
	{
		if(millis > 0)
		{
			try
			{
				Thread.sleep(millis);
			}
			catch(Exception exception)
			{
			}
		}
	}

	/**
	 * Releases the old AdaEGL20 through the manager before building a new one at the size stored
	 * by surfaceChanged.
	 */
	private void onSurfaceChanged()
	{
		System.out.println("onSurfaceChanged");
		if(adagl != null)
		{
			adaManager.destroyEGL(adagl);
		}
		adagl = new AdaEGL20(screenW, screenH);
	}

	private void onSurfaceCreated()
	{
		System.out.println("onSurfaceCreated");
		try
		{
			// Requests an ES 2 renderable window surface with 8 stencil bits and 24 depth bits.
			// Failures are only printed.
			context = new GLContext(new int[]{ EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE });
			context.createSurface(holder);
			// Fixed GL state is set once, right after the context becomes current; LEQUAL also
			// lets fragments at equal depth pass.
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			GLES20.glEnable(GLES20.GL_DITHER);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			GLES20.glClearStencil(0);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Releases the AdaEGL20 wrapper before the EGL objects it draws with. A later Created event
	 * builds a fresh GLContext.
	 */
	private void onSurfaceDestroyed()
	{
		System.out.println("onSurfaceDestroyed");
		adaManager.destroyEGL(adagl);
		adagl = null;
		context.destroy();
	}

	/**
	 * Blocks the calling callback until frameProcess handles the event and calls notify. The
	 * surface therefore stays valid while the frame thread sets it up or tears it down.
	 */
	private void waitSurfaceEvent(int event)
	{
		try
		{
			synchronized(surfaceLock)
			{
				surfaceEvent = event;
				surfaceLock.wait();
			}
		}
		catch(Exception exception)
		{
		}
	}

	public void destroy()
	{
		seManager.unregisterListener(listener);
		adaManager.destroy();
	}

	public void exitApplication()
	{
		application.finish();
	}

	/**
	 * Paints and swaps at once, outside the frame timing, and never reports the frame as behind.
	 */
	public void forcePaint()
	{
		if(drawable && visible)
		{
			adaManager.paintFrame(adagl, false);
			context.swap();
		}
	}

	public void frameProcess()
	{
		// Frame budget in ms; at 30 frames per second it is 1000 / 30 = 33.
		int frameBudget = 1000 / adaManager.getFramePerSecond();
		long overrun = 0;
		long wasWait = System.currentTimeMillis();

		// check surface
		{
			// Read once so that the switch and the later reset act on the same value.
			int checkEvent = surfaceEvent;
			if(checkEvent > 0)
			{
				switch(checkEvent)
				{
				case Event_Created:
					onSurfaceCreated();
					break;

				case Event_Destroyed:
					onSurfaceDestroyed();
					drawable = false;
					break;

				case Event_Changed:
					onSurfaceChanged();
					drawable = true;
					break;
				}
				// Clearing and notifying under the lock releases the callback waiting in
				// waitSurfaceEvent.
				synchronized(surfaceLock)
				{
					surfaceEvent = 0;
					surfaceLock.notify();
				}
			}
		}

		// update and paint
		{
			long wasUpdate = System.currentTimeMillis();
			adaManager.updateFrame();
			updateTime = (int)(System.currentTimeMillis() - wasUpdate);
			// Overrun of the previous frame. If it took 50 ms against a 33 ms budget, overrun = 17.
			// Painting is then told it is behind, and the swap is skipped.
			overrun = frameTime - frameBudget;
			// Paints only when the surface exists, the view is shown and no paint skip is pending.
			if(drawable && visible && skipPaint == 0)
			{
				adaManager.paintFrame(adagl, overrun > 0);
				// No swap occurs while skipSwap counts down, when AdaEGL20 renders to a buffer, or
				// when the previous frame overran.
				if(skipSwap == 0)
				{
					if(!adagl.isBufferRender() && overrun < 1)
						context.swap();
				}
				else
					skipSwap--;
			}
			// Clamped to 0..frameBudget, so the sleep below is shortened by at most one budget.
			overrun = Math.max(0, Math.min(overrun, frameBudget));
		}

		// wait FPS
		frameTime = (int)(System.currentTimeMillis() - wasWait);
		// Overrun is clamped to 0 or more, so fps comes only from frames whose predecessor stayed
		// in budget; a 25 ms frame gives 1000 / 25 = 40.
		if(frameTime > 0 && overrun < 1)
			fps = 1000 / frameTime;
		// Sleeps the rest of the budget: with budget 33, frame 20 and overrun 0 it sleeps 13 ms,
		// and delay ignores values of 0 or less. While a paint skip is pending there is no sleep.
		if(skipPaint == 0)
			delay(frameBudget - frameTime - overrun);
		else
			skipPaint--;
	}

	/**
	 * Fills the shared info array as frame time, update time and fps.
	 */
	public int[] getRunInfo()
	{
		info[0] = frameTime;
		info[1] = updateTime;
		info[2] = fps;
		return info;
	}

	public int[] getScreenSize()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return new int[]{ metrics.widthPixels, metrics.heightPixels };
	}

	public void hideNotify()
	{
		adaManager.hideNotify();
		visible = false;
	}

	/**
	 * A down event for the key that is already down is not forwarded, so auto-repeat reaches the
	 * manager only once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(lastKeyCode == keyCode && lastKeyDown)
		{
			// do nothing
		}
		else
		{
			lastKeyCode = keyCode;
			lastKeyDown = true;
			adaManager.keyPressed(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Likewise, a second up event for the same key is dropped.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(lastKeyCode == keyCode && !lastKeyDown)
		{
			// do nothing
		}
		else
		{
			lastKeyCode = keyCode;
			lastKeyDown = false;
			adaManager.keyReleased(keyCode);
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Forwards only down, move and up with truncated coordinates of the primary pointer; other
	 * actions are ignored, and the event is always consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			adaManager.pointerPressed(x, y);
			break;

		case MotionEvent.ACTION_MOVE:
			adaManager.pointerDragged(x, y);
			break;

		case MotionEvent.ACTION_UP:
			adaManager.pointerReleased(x, y);
			break;
		}
		return true;
	}

	/**
	 * Opens the URL with a VIEW intent and returns true whatever happens.
	 */
	public boolean platformRequest(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		application.startActivity(intent);
		return true;
	}

	public void showNotify()
	{
		adaManager.showNotify();
		visible = true;
	}

	/**
	 * Sets how many upcoming frames skip both painting and the frame-rate sleep.
	 */
	public void skipPaint(int skip)
	{
		skipPaint = skip;
	}

	/**
	 * Sets how many upcoming painted frames skip the buffer swap.
	 */
	public void skipSwap(int skip)
	{
		skipSwap = skip;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// The size is stored before the event is posted so onSurfaceChanged can size the new
		// AdaEGL20.
		screenW = width;
		screenH = height;
		waitSurfaceEvent(Event_Changed);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		waitSurfaceEvent(Event_Created);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		waitSurfaceEvent(Event_Destroyed);
	}

	/**
	 * Returns null for every key.
	 */
	public Object getProperty(String key)
	{
		return null;
	}
}
