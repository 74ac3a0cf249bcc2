/*
 * Checks the MIDlet's screens on one running MIDlet: the four-entry menu, the Help and About forms
 * that return by ok, pause and resume, and Exit. The shared midlet field is refreshed after Exit,
 * so the other tests still find a running menu whatever order JUnit uses.
 */
package midlet;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import gameplay.Game;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class WiiRiderTest {

	/**
	 * Replaced by exitEndsTheMidlet, which restarts the MIDlet.
	 */
	private static WiiRider midlet;

	@BeforeClass
	public static void startMidlet() throws Exception {
		midlet = Emulator.start();
	}

	@Test
	public void startShowsTheMenu() {
		List menu = (List) Emulator.current();
		assertEquals(4, menu.size());
		assertEquals("Play Game!", menu.getString(0));
		assertEquals("Help", menu.getString(1));
		assertEquals("About", menu.getString(2));
		assertEquals("Exit", menu.getString(3));
		assertNotNull(midlet.m_selnevex);
	}

	@Test
	public void helpAndAboutReturnToTheMenuByOk() throws Exception {
		String[] titles = { "Help", "About" };
		// Entries 1 and 2 map to titles[entry - 1].
		for (int entry = 1; entry <= 2; entry++) {
			Emulator.select(entry);
			Form form = (Form) Emulator.shown(Form.class);
			assertEquals(titles[entry - 1], form.getTitle());
			assertTrue(((StringItem) form.get(0)).getText().length() > 0);
			Emulator.command("ok");
			assertSame(midlet.get_list(), Emulator.shown(List.class));
		}
	}

	@Test
	public void resumeShowsTheMenuAndStopsTheGame() throws Exception {
		final Game game = Emulator.play();
		// Pausing and then starting again mirrors what the platform does on a resume.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertSame(midlet.get_list(), Emulator.shown(List.class));
		Emulator.waitFor("game stopped", () -> !((Boolean) Emulator.get(game, "iIsActive")).booleanValue());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.select(3);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof WiiRider);
		// The MIDlet is restarted so that tests running after this one still have a menu.
		midlet = Emulator.start();
	}
}
