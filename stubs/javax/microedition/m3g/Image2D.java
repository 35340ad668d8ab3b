/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class Image2D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	/**
	 * Reads no pixels, unlike M3G's Image2D.
	 */
	public Image2D(int format, Object image) {
	}
}
