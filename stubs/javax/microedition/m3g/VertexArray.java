/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class VertexArray {
	/**
	 * Checks and stores nothing, unlike M3G.
	 */
	public VertexArray(int numVertices, int numComponents, int componentSize) {
	}

	public void set(int firstVertex, int numVertices, short[] values) {
	}
}
