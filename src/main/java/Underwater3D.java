import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The <code>MIDlet</code> that shows the underwater scene when the device supports M3G.
 */
public class Underwater3D extends MIDlet {
	private final UnderwaterGameCanvas scene;

	public Underwater3D() {
		scene = new UnderwaterGameCanvas(this);
	}

	public final void startApp() {
		final Display display = Display.getDisplay(this);
		final Displayable last = display.getCurrent();

		// A null current screen means the first start; later calls follow pauseApp and restore the
		// previous screen.
		if (last == null) {
			// Only M3G devices set this property; without it the MIDlet exits.
			if (System.getProperty("microedition.m3g.version") == null) { // Can't run M3G
				exit();
				return;
			}
			showScene();
			return;
		}
		
		// Only the scene was paused, so only it resumes.
		if (last == scene) {
			scene.resumeGame();
		}
		display.setCurrent(last);
	}

	public final void pauseApp() {
		scene.pause();
	}

	public final void destroyApp(final boolean unconditional) {
		// suspend the scene
		scene.pause();
	}

	/**
	 * Shows the underwater scene to the player.
	 */
	final void showScene() {
		final Display display = Display.getDisplay(this);

		display.setCurrent(scene);
		scene.pause();
		scene.start();
	}

	final void exit() {
		// stop the scene before requesting destruction
		scene.pause();
		notifyDestroyed();
	}
}
