/*
 * Stand-in for the phone's M3G (JSR 184) renderer, which MicroEmulator lacks: only what
 * UnderwaterGameCanvas calls. It draws nothing in 3D.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static final Graphics3D instance = new Graphics3D();
	/**
	 * Only one capability key, unlike M3G's full property table.
	 */
	private static final Hashtable properties = new Hashtable();
	static {
		properties.put("supportPerspectiveCorrection", Boolean.TRUE);
	}

	private Graphics target;

	public static Graphics3D getInstance() {
		return instance;
	}

	public static Hashtable getProperties() {
		return properties;
	}

	/**
	 * Only a Graphics target; no double-bind check as in M3G.
	 */
	public void bindTarget(Object target) {
		this.target = (Graphics) target;
	}

	/**
	 * Clears the whole target to the colour of the world's background; meshes are not drawn.
	 */
	public void render(World world) {
		int color = target.getColor();
		target.setColor(world.background == null ? 0 : world.background.color);
		target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
		target.setColor(color);
	}

	public void releaseTarget() {
		target = null;
	}
}
