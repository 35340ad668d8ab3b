/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	/**
	 * Accepts null buffers, which M3G rejects.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
	}

	public void setAppearance(int index, Appearance appearance) {
	}
}
