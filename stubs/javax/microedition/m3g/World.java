/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class World {
	Background background;

	/**
	 * Keeps no children; M3G rejects a null one.
	 */
	public void addChild(Node child) {
	}

	public void removeChild(Node child) {
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public void setActiveCamera(Camera camera) {
	}

	public int animate(int time) {
		return 0;
	}
}
