/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class CompositingMode {
	public static final int ALPHA = 64;

	/**
	 * Stores nothing here; M3G keeps the blend mode.
	 */
	public void setBlending(int mode) {
	}
}
