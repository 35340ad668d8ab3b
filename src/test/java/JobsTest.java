/*
 * Runs the game through its everyday jobs. Each test boots a fresh MIDlet through Phone, steers it
 * with key presses or with field edits made between frames, and then checks the canvas's public
 * state, its music Player and the display. Phone.touch moves one chosen object slot into the
 * diver's path, so a single frame forces a chosen collision. Every wait polls with a 15-second
 * limit, so a state that is never reached fails with a named timeout instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of ../shared/JOBS.md, each on a MIDlet freshly started in MicroEmulator.
 */
public class JobsTest {
	@Test
	public void startWithM3gShowsTheMainMenu() {
		Phone phone = Phone.start("it");
		UnderwaterGameCanvas c = phone.canvas;
		assertSame(c, Display.getDisplay(phone.midlet).getCurrent());
		assertEquals(1, c.menuIndex);
		// The locale it maps to language 1, as the locale table in RulesTest also shows.
		assertEquals(1, c.languageIndex);
		assertNotNull(c.hudLeftImage);
		assertEquals(Player.STARTED, c.musicPlayer.getState());
		int y = c.bubbleY[0];
		// A change in the bubble's height shows that the game loop is already animating the menu.
		phone.await("the menu's bubbles to rise", () -> c.bubbleY[0] != y);
	}

	@Test
	public void startWithoutM3gExits() {
		System.clearProperty("microedition.m3g.version");
		System.setProperty("microedition.locale", "en");
		assertFalse(Phone.boot() instanceof Underwater3D);
	}

	@Test
	public void mainMenuMovesWithinItsEntriesAndOpensTheChosenOne() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		int[] keys = {Phone.DOWN, Phone.UP};
		// Three DOWN presses from entry 1 end on 4, the last entry, and three UP presses from 4
		// end on 1, the first one; these are the ends that the held key must not pass.
		int[] ends = {4, 1};
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 3; i++)
				phone.press(keys[k]);
			// Held at the end of the menu, the key leaves the highlight where it is.
			c.keyPressed(keys[k]);
			int phase = c.bubblePhase[0];
			// Waiting for more than three bubble phases gives the held key several frames in which
			// it could wrongly move the highlight.
			phone.await("a few frames", () -> c.bubblePhase[0] > phase + 3);
			c.keyReleased(keys[k]);
			assertEquals(ends[k], c.menuIndex);
		}
		// The highlight starts back on entry 1, so DOWN selects entry 2, which is Options.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(c.stateOptions, c.gameState);
	}

	@Test
	public void optionsCycleDifficultyVibrationVolumeAndLanguage() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		String[][] labels = {c.difficultyEasyLabels, c.difficultyMediumLabels, c.difficultyHardLabels};
		// Rows are easy, medium and hard; the columns are starting health, health step and frame
		// delay.
		int[][] steps = {{4, 1, 35}, {3, 1, 25}, {2, 0, 15}};
		// k runs from 2 to 4, so d is 2, 0, 1: the first FIRE moves difficulty from medium to
		// hard, then the value wraps to easy, and the setting ends where it began.
		for (int k = 2; k < 5; k++) {
			phone.press(Phone.FIRE);
			int d = k % 3;
			assertEquals(d, c.difficultyIndex);
			assertEquals(labels[d][0], c.difficultyMenuLabels[0]);
			assertEquals(steps[d][0], c.startingHealth);
			assertEquals(steps[d][1], c.healthStep);
			assertEquals(steps[d][2], c.frameDelay);
		}
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// Vibration starts enabled, so one FIRE turns it off and the next turns it on again.
		assertFalse(c.vibrationEnabled);
		assertEquals(c.vibrationOffLabels[0], c.vibrationLabels[0]);
		phone.press(Phone.FIRE);
		assertTrue(c.vibrationEnabled);
		phone.press(Phone.DOWN);
		// Volume starts at 30 and steps 30, 60, 90, 0, 30. Only the 0 step also turns the music
		// off, and four presses bring the label back to the one-step label.
		int[] volumes = {60, 90, 0, 30};
		for (int v = 0; v < 4; v++) {
			phone.press(Phone.FIRE);
			assertEquals(volumes[v], c.musicVolume);
			assertEquals(volumes[v] != 0, c.musicEnabled);
		}
		assertEquals(c.volumeOneLabels[0], c.volumeMenuLabels[0]);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// Locale en starts at language 0, so one FIRE gives 1; five more reach 6, which wraps to 0
		// over the six languages.
		assertEquals(1, c.languageIndex);
		for (int i = 0; i < 5; i++)
			phone.press(Phone.FIRE);
		assertEquals(0, c.languageIndex);
		// The last options entry leaves the options and returns to the main menu.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(c.stateMenu, c.gameState);
	}

	@Test
	public void infoShowsTheControlsUntilFire() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(c.stateControls, c.gameState);
		phone.press(Phone.FIRE);
		assertEquals(c.stateMenu, c.gameState);
	}

	@Test
	public void newGameStartsLevelOneAndTheDiverSteersWithinRange() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		// Level 1 starts with six bubbles.
		phone.newGame();
		assertEquals(0, c.levelIndex);
		assertEquals(6, c.bubblesRemaining);
		assertTrue("the level banner", c.objectAlpha[c.playerIndex] < 0.975F);
		// Extra lives keep any stray collision during steering from ending the game.
		phone.betweenFrames(() -> c.objectLives[c.playerIndex] = 99);
		int z = c.cameraZ;
		// Requiring the camera to advance more than 100 keeps LEFT held for many frames after x
		// first reaches 20, so x still reading 20 shows the limit. LEFT moves x toward +20, and
		// RIGHT toward -20.
		phone.press(Phone.LEFT, () -> c.objectX[c.playerIndex] == 20 && c.cameraZ > z + 100);
		assertEquals(20, c.objectX[c.playerIndex]);
		phone.press(Phone.RIGHT, () -> c.objectX[c.playerIndex] == -20 && c.cameraZ > z + 300);
		assertEquals(-20, c.objectX[c.playerIndex]);
	}

	@Test
	public void bubblesCountDownAndTheLastOneLoadsTheNextLevel() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.newGame();
		int lives = c.objectLives[c.playerIndex];
		// Slot 4 holds a bubble, so touching it lowers the count from 6 to 5 and leaves that slot
		// dying without costing a life.
		phone.touch(4);
		phone.await("a bubble collected", () -> c.bubblesRemaining == 5);
		assertEquals(c.objDying, c.objectState[4]);
		// With one bubble left, the bubble in slot 5 clears the level.
		phone.betweenFrames(() -> c.bubblesRemaining = 1);
		phone.touch(5);
		phone.nextLevel(1);
		// Level 2 holds eight bubbles, two more than level 1, and clearing a level also adds one
		// life.
		assertEquals(8, c.bubblesRemaining);
		assertEquals(3, c.startingHealth);
		assertEquals(lives + 1, c.objectLives[c.playerIndex]);
	}

	@Test
	public void obstaclesCostLivesUntilGameOver() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.newGame();
		// The counter is static and never reset across tests, so the check compares against this
		// earlier reading.
		int vibrations = Phone.VibratingDevice.vibrations;
		// Slot 0 is an obstacle; the diver starts with three lives, so one hit leaves two.
		phone.touch(0);
		phone.await("a life lost", () -> c.objectLives[c.playerIndex] == 2);
		// Reading the state between frames makes sure the frame that took the life has finished.
		phone.betweenFrames(() -> assertEquals(c.objDying, c.objectState[c.playerIndex]));
		assertEquals(vibrations + 1, Phone.VibratingDevice.vibrations);
		// A blinking (dying) diver never collides, so the next touch has to wait for the diver to
		// be active again.
		phone.await("the blinking to end", () -> c.objectState[c.playerIndex] == c.objActive);
		phone.betweenFrames(() -> c.vibrationEnabled = false);
		phone.touch(1);
		phone.await("a life lost", () -> c.objectLives[c.playerIndex] == 1);
		// This empty change lets the hit frame finish, so any vibration it would request has
		// already been counted.
		phone.betweenFrames(() -> {});
		assertEquals(vibrations + 1, Phone.VibratingDevice.vibrations);
		phone.await("the blinking to end", () -> c.objectState[c.playerIndex] == c.objActive);
		// With one life left, the obstacle in slot 2 ends the game.
		phone.betweenFrames(() -> c.objectLives[c.playerIndex] = 1);
		phone.touch(2);
		phone.await("game over", () -> c.gameState == c.stateRoundEnd);
		assertEquals(0, c.objectLives[c.playerIndex]);
		// The round-end state first rolls the camera (orientTimer rises) and only then returns to
		// the menu.
		phone.await("the camera roll", () -> c.orientTimer > 0);
		phone.await("the main menu", () -> c.gameState == c.stateMenu);
	}

	@Test
	public void clearingTheTwelfthLevelShowsTheEndingUntilFireOrTimeout() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		for (int round = 0; round < 2; round++) {
			phone.newGame();
			phone.betweenFrames(() -> {
				// levelIndex 11 is the twelfth and last level, so its last bubble opens the
				// ending.
				c.levelIndex = 11;
				c.bubblesRemaining = 1;
			});
			phone.touch(4);
			phone.await("the ending", () -> c.gameState == c.stateEnding);
			// Round 0 sets the counter so low that only FIRE can end the ending; round 1 starts it
			// at 290 so the timeout ends it with no key pressed.
			int count = round == 0 ? -100000 : 290;
			phone.betweenFrames(() -> c.timeoutCounter = count);
			if (round == 0)
				phone.press(Phone.FIRE);
			phone.await("the main menu", () -> c.gameState == c.stateMenu);
		}
	}

	@Test
	public void quitDialogReturnsToPlayOnNoAndToTheMenuOnYes() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.newGame();
		phone.betweenFrames(() -> c.objectLives[c.playerIndex] = 99);
		// During play no menu clears pendingAction, so the press waits for the dialog's own state
		// instead.
		phone.press(Phone.SOFT_LEFT, () -> c.gameState == c.stateQuitConfirm);
		// FIRE on the dialog's first entry (No) resumes play, and the advancing camera below
		// proves that the game is running.
		phone.press(Phone.FIRE);
		assertEquals(c.stateGame, c.gameState);
		int z = c.cameraZ;
		phone.await("play to go on", () -> c.cameraZ > z);
		phone.press(Phone.SOFT_RIGHT, () -> c.gameState == c.stateQuitConfirm);
		Player levelMusic = c.musicPlayer;
		// DOWN moves to Yes, which closes the level's player and starts a new menu player.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(c.stateMenu, c.gameState);
		assertEquals(Player.CLOSED, levelMusic.getState());
		assertEquals(Player.STARTED, c.musicPlayer.getState());
	}

	@Test
	public void pauseStopsLoopAndMusicAndResumeGoesOn() throws Exception {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.newGame();
		phone.betweenFrames(() -> c.objectLives[c.playerIndex] = 99);
		// The host's MIDlet access calls the same life-cycle methods that a phone would.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		phone.await("the loop to end", () -> !c.gameThread.isAlive());
		// Pausing ends the game thread and releases the music player.
		assertNull(c.musicPlayer);
		int z = c.cameraZ;
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.await("play to go on", () -> c.cameraZ > z);
		assertEquals(c.stateGame, c.gameState);
		assertSame(c, Display.getDisplay(phone.midlet).getCurrent());
	}

	@Test
	public void exitAndDestroyAppStopTheLoop() throws Exception {
		Phone phone = Phone.start("en");
		for (int i = 0; i < 3; i++)
			phone.press(Phone.DOWN);
		// Entry 4 exits. The key is sent directly, because after exit the game thread stops and
		// press's wait between frames would never succeed.
		phone.canvas.keyPressed(Phone.FIRE);
		phone.awaitLoopStopped();
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Underwater3D);
		Phone other = Phone.start("en");
		// A second instance is stopped through destroyApp instead, to check that path too.
		MIDletBridge.getMIDletAccess(other.midlet).destroyApp(true);
		other.awaitLoopStopped();
	}

	@Test
	public void languageFollowsTheLocaleCutAtItsDash() {
		// fr-FR is cut at its dash to fr, which is language 5.
		assertEquals(5, Phone.start("fr-FR").canvas.languageIndex);
	}

	@Test
	public void musicStopsForLoadingAndStartsAgainWithTheLevel() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		Player menuMusic = c.musicPlayer;
		// The menu plays its music at the starting volume of 30.
		assertEquals(30, c.musicVolume);
		phone.newGame();
		// Loading the level closes the menu player and opens a different one for the level.
		assertEquals(Player.CLOSED, menuMusic.getState());
		assertNotSame(menuMusic, c.musicPlayer);
		assertEquals(Player.STARTED, c.musicPlayer.getState());
	}
}
