/*
 * Checks, through direct calls on a started game's canvas, the rules the job tests rely on: the
 * collision box, the approach speed per level, the mapping from locale to language and the bubble
 * count of level twelve.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that the jobs rest on. The menu leaves the objects alone, so the first three tests use
 * them while the started game sits in its main menu.
 */
public class RulesTest {
	private static boolean touches(UnderwaterGameCanvas c, int x, int y) {
		c.objectX[0] = x;
		c.objectY[0] = y;
		// With these arguments, the reach is 14 to either side and 16 up or down.
		return c.collidesWith(c.playerIndex, 0, 4, 2, 2, 2);
	}

	@Test
	public void collisionBoxesCountTouchingEdgesLessTheirInsetsAndSkipABlinkingDiver() {
		UnderwaterGameCanvas c = Phone.start("en").canvas;
		c.objectState[0] = c.objActive;
		c.objectState[c.playerIndex] = c.objActive;
		assertTrue(touches(c, 10, 0));
		assertTrue(touches(c, 14, 0));
		assertFalse(touches(c, 15, 0));
		assertTrue(touches(c, -14, 0));
		assertFalse(touches(c, -15, 0));
		assertTrue(touches(c, 0, 16));
		assertFalse(touches(c, 0, 17));
		assertTrue(touches(c, 0, -16));
		assertFalse(touches(c, 0, -17));
		// With all four sizes at 0, x 15 still touches, so those arguments are what shrink the
		// reach that the checks above measure.
		c.objectX[0] = 15;
		assertTrue(c.collidesWith(c.playerIndex, 0, 0, 0, 0, 0));
		// A dying, blinking diver never collides.
		c.objectState[c.playerIndex] = c.objDying;
		assertFalse(touches(c, 0, 0));
	}

	@Test
	public void objectsApproachFasterEachLevelUpToTenAFrame() {
		UnderwaterGameCanvas c = Phone.start("en").canvas;
		c.cameraZ = 0;
		// Pairs of level and speed: the speed is 6 plus the level, capped at 10, so level 3 gives
		// 9 and level 5 gives 6+5=11, held to 10.
		int[][] speeds = {{0, 6}, {3, 9}, {5, 10}, {11, 10}};
		for (int[] speed : speeds) {
			c.levelIndex = speed[0];
			for (int i = 0; i < 6; i++)
				c.objectZ[i] = 1000;
			c.updateObjectSpawns();
			// After one update from 1000, slot 5 has moved by exactly one frame's speed.
			assertEquals(1000 - speed[1], c.objectZ[5]);
		}
	}

	@Test
	public void localeCodesMapToTheSixLanguages() {
		UnderwaterGameCanvas c = Phone.start("en").canvas;
		String[] codes = {"en", "it", "de", "es", "pt", "fr", "pt-BR", "ru"};
		// pt-BR is cut to pt, giving 4, and an unknown code such as ru falls back to 0.
		int[] languages = {0, 1, 2, 3, 4, 5, 4, 0};
		for (int i = 0; i < codes.length; i++) {
			System.setProperty("microedition.locale", codes[i]);
			c.detectLocale();
			assertEquals(codes[i], languages[i], c.languageIndex);
		}
	}

	@Test
	public void theEleventhLevelLeadsToTheTwelfthWithTwentyEightBubbles() {
		Phone phone = Phone.start("en");
		UnderwaterGameCanvas c = phone.canvas;
		phone.newGame();
		phone.betweenFrames(() -> {
			// Index 10 is the eleventh level, so its last bubble opens index 11.
			c.levelIndex = 10;
			c.bubblesRemaining = 1;
		});
		phone.touch(4);
		phone.nextLevel(11);
		assertEquals(28, c.bubblesRemaining);
	}
}
