/*
 * Boots the game inside MicroEmulator's headless host and lets tests press keys, wait for
 * conditions and change canvas fields. Every wait is a poll every 1 ms with a 15-second deadline.
 * Field changes go through betweenFrames, which holds the canvas lock and acts only while the game
 * thread sits in its timed wait, so a change never lands in the middle of a frame; press,
 * nextLevel and touch all build on it.
 */
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone does, and presses its keys.
 */
final class Phone {
	/**
	 * The first five are MIDP's keypad codes for 2, 4, 5, 6 and 8; the negative ones are the
	 * soft-key codes that the game reads.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/** The host's device, counting the vibrations that the game asks for. */
	public static class VibratingDevice extends J2SEDevice {
		/**
		 * Shared by every test in the JVM and never reset, so callers compare against a value they
		 * read beforehand.
		 */
		static int vibrations;

		public boolean vibrate(int duration) {
			vibrations++;
			return true;
		}
	}

	final Underwater3D midlet;
	final UnderwaterGameCanvas canvas;

	private Phone(Underwater3D midlet) {
		this.midlet = midlet;
		// The MIDlet's current displayable must already be the game canvas, or this cast throws.
		canvas = (UnderwaterGameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the MIDlet on a phone with M3G and the given locale, and waits for its main menu. */
	static Phone start(String locale) {
		// The game checks this property; startWithoutM3gExits clears it to make the game exit.
		System.setProperty("microedition.m3g.version", "1.1");
		System.setProperty("microedition.locale", locale);
		Phone phone = new Phone((Underwater3D) boot());
		phone.await("the main menu", () -> phone.canvas.gameState == phone.canvas.stateMenu);
		return phone;
	}

	static Object boot() {
		// Loading the MIDlet with the system class loader lets this code and the MIDlet share the
		// Underwater3D and canvas classes, so the casts and direct field access work.
		Headless.main(new String[] {"--appclassloader", "system", "--device", VibratingDevice.class.getName(), "Underwater3D"});
		// This may be some other MIDlet when Underwater3D exited during startup.
		return MIDletBridge.getCurrentMIDlet();
	}

	void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			LockSupport.parkNanos(1000000);
		}
	}

	/**
	 * Presses a key, holds it until the running game has taken it, and releases it once that frame
	 * is over.
	 */
	void press(int key, BooleanSupplier taken) {
		canvas.keyPressed(key);
		await("key " + key + " to act", taken);
		// The release waits for the frame to end, so the frame that acted on the key still sees it
		// held.
		betweenFrames(() -> canvas.keyReleased(key));
	}

	/** Presses a menu key: the menus clear the pending action once they act on it. */
	void press(int key) {
		press(key, () -> canvas.pendingAction == 0);
	}

	/** Runs the change between two frames of the running game loop. */
	void betweenFrames(Runnable change) {
		await("a frame to end", () -> {
			synchronized (canvas) {
				// In the loop's wait, the game thread can't start a frame while this holds the lock.
				if (canvas.gameThread.getState() != Thread.State.TIMED_WAITING)
					return false;
				change.run();
				return true;
			}
		});
	}

	/**
	 * Waits for the loop to stop once the MIDlet is destroyed. The host then ends the display's
	 * event thread, so a frame that was under way stays in flushGraphics for good.
	 */
	void awaitLoopStopped() {
		await("the loop to stop", () -> !canvas.running && (canvas.gameThread.getState() == Thread.State.TERMINATED
				|| canvas.gameThread.getState() == Thread.State.WAITING));
	}

	/** From New game in the main menu to the first frames of level 1. */
	void newGame() {
		press(FIRE);
		await("level 1", () -> canvas.gameState == canvas.stateGame);
	}

	/** Waits for the level that the last bubble opens to be loaded and played. */
	void nextLevel(int levelIndex) {
		await("level " + (levelIndex + 1), () -> canvas.levelIndex == levelIndex);
		// One whole frame passes before the state check, presumably so that the game's loading
		// state has been entered first.
		betweenFrames(() -> {});
		await("level " + (levelIndex + 1) + " to load", () -> canvas.gameState == canvas.stateGame);
	}

	/**
	 * Puts the object of the slot in the diver's way, one frame ahead, and the others far away, so
	 * that the next frame touches just that one.
	 */
	void touch(int slot) {
		betweenFrames(() -> {
			UnderwaterGameCanvas c = canvas;
			// Slots below playerIndex are objects; moving them all 3000 ahead keeps them out of
			// reach, including slot itself until it is placed below.
			for (int i = 0; i < c.playerIndex; i++)
				c.objectZ[i] = c.objectZ[c.playerIndex] + 3000;
			// The slot is activated even if it was dying or inactive before.
			c.objectState[slot] = c.objActive;
			c.objectX[slot] = c.objectX[c.playerIndex];
			c.objectY[slot] = c.objectY[c.playerIndex];
			// At 10 ahead, the object closes by the level's speed (6 a frame on level 1) and meets
			// the diver's box on the next frame.
			c.objectZ[slot] = c.objectZ[c.playerIndex] + 10;
		});
	}
}
