/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

/**
 * Keeps no matrix, unlike M3G's Transform.
 */
public class Transform {
	public void postRotate(float angle, float ax, float ay, float az) {
	}

	public void postScale(float sx, float sy, float sz) {
	}

	public void postTranslate(float tx, float ty, float tz) {
	}
}
