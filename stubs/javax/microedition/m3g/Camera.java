/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	/**
	 * Ignored here; M3G stores the projection.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
