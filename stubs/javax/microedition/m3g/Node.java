/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

/**
 * Stands for M3G's Transformable and Node together.
 */
public abstract class Node {
	public void setTranslation(float x, float y, float z) {
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
	}

	public void postRotate(float angle, float ax, float ay, float az) {
	}

	public void setTransform(Transform transform) {
	}

	public void setRenderingEnable(boolean enable) {
	}

	/**
	 * Takes any value; M3G throws outside 0 to 1.
	 */
	public void setAlphaFactor(float alphaFactor) {
	}
}
