/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

/**
 * Keeps no state, unlike M3G's Appearance.
 */
public class Appearance {
	public void setPolygonMode(PolygonMode polygonMode) {
	}

	public void setTexture(int index, Texture2D texture) {
	}

	public void setLayer(int layer) {
	}

	public void setCompositingMode(CompositingMode compositingMode) {
	}
}
