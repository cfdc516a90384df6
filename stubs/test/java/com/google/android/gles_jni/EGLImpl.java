/*
 * Stand-in for the device's EGL, which Robolectric doesn't have (its EGLImpl needs the device's
 * native library). Placed before the Android jar on the test class path, it is the EGL that
 * EGLContext.getEGL() hands out: displays, configs, contexts and
 * surfaces that exist only as objects, so the engine's surface set-up and buffer swaps run. It
 * draws nothing; GLES20 calls are Robolectric's no-ops.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EGLImpl implements EGL10 {
	private final EGLDisplay display = new EGLDisplay() {
	};
	private EGLContext current;

	@Override
	public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		// Fills one config, whatever attribs ask for, unlike a real EGL, which matches the
		// attributes.
		if (configs != null && size > 0) {
			configs[0] = new EGLConfig() {
			};
		}
		if (count != null) {
			count[0] = 1;
		}
		return true;
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) {
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig config, EGLContext share, int[] attribs) {
		return new EGLContext() {
			@Override
			public GL getGL() {
				return new GL() {
				};
			}
		};
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig config, int[] attribs) {
		return new EGLSurface() {
		};
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig config, Object pixmap, int[] attribs) {
		return new EGLSurface() {
		};
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig config, Object window, int[] attribs) {
		return new EGLSurface() {
		};
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
		return true;
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
		// Always false, so no config attribute can be read, unlike a real EGL.
		return false;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
		return eglChooseConfig(d, null, configs, size, count);
	}

	@Override
	public EGLContext eglGetCurrentContext() {
		// null until eglMakeCurrent, unlike a real EGL, which gives EGL_NO_CONTEXT.
		return current;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		return display;
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		// null, unlike a real EGL, which gives the current surface or EGL_NO_SURFACE.
		return null;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return display;
	}

	@Override
	public int eglGetError() {
		// Always EGL_SUCCESS, unlike a real EGL, which reports the last failure.
		return EGL_SUCCESS;
	}

	@Override
	public boolean eglInitialize(EGLDisplay d, int[] version) {
		if (version != null && version.length >= 2) {
			version[0] = 1;
			version[1] = 4;
		}
		return true;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
		current = c;
		return true;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) {
		return false;
	}

	@Override
	public String eglQueryString(EGLDisplay d, int name) {
		// Empty for every name, unlike a real EGL, which gives the vendor, version or extensions.
		return "";
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) {
		return false;
	}

	@Override
	public boolean eglReleaseThread() {
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay d) {
		return true;
	}

	@Override
	public boolean eglWaitGL() {
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
