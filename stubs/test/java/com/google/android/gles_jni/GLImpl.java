/*
 * Stand-in for the device's GL binding of EGL contexts, which needs the device's native library:
 * an object only. The engine draws through GLES20, which Robolectric runs as no-ops.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
