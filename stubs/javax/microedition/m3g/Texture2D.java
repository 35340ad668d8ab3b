/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class Texture2D {
	public static final int FILTER_LINEAR = 209;
	public static final int FILTER_NEAREST = 210;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	/**
	 * Takes any image, even null; M3G needs power-of-two sizes.
	 */
	public Texture2D(Image2D image) {
	}

	public void setWrapping(int wrapS, int wrapT) {
	}

	public void setBlending(int func) {
	}

	public void setFiltering(int levelFilter, int imageFilter) {
	}
}
