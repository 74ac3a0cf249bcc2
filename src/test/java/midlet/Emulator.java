package midlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import static org.junit.Assert.assertTrue;

import gameplay.Game;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator, headless and in this JVM, and drives it as a user would.
 */
public class Emulator {

	public static WiiRider start() throws Exception {
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory",
						"--appclassloader", "system", "midlet.WiiRider" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		long end = System.currentTimeMillis() + 20000;
		while (!(MIDletBridge.getCurrentMIDlet() instanceof WiiRider && current() instanceof List)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the menu did not show");
			}
			Thread.sleep(50);
		}
		return (WiiRider) MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return MIDletBridge.getMIDletAccess() == null || display() == null ? null : display().getCurrent();
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 10 s for the check to hold. */
	public static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 1000 && !check.holds(); i++) {
			Thread.sleep(10);
		}
		assertTrue(what, check.holds());
	}

	/** Waits until the display shows a displayable of this type, and returns it. */
	public static Displayable shown(final Class type) throws Exception {
		waitFor(type.getName() + " shown", () -> type.isInstance(current()));
		return current();
	}

	/** Chooses a menu entry as Enter on the highlighted line does. */
	public static void select(int index) {
		List list = (List) current();
		list.setSelectedIndex(index, true);
		display().commandAction(List.SELECT_COMMAND, list);
	}

	public static void command(String label) throws Exception {
		Displayable shown = current();
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Command[] commands = (Command[]) ((Vector) getCommands.invoke(shown)).toArray(new Command[0]);
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].getLabel().equals(label)) {
				display().commandAction(commands[i], shown);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Holds a game key (Canvas.UP, ...) for the given time. */
	public static void hold(int gameAction, long millis) throws InterruptedException {
		int code = ((Canvas) current()).getKeyCode(gameAction);
		display().keyPressed(code);
		Thread.sleep(millis);
		display().keyReleased(code);
	}

	/** The screen as the phone shows it, one RGB value a pixel, row by row. */
	public static int[] screen() {
		Canvas canvas = (Canvas) current();
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		display().paint(image.getGraphics());
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	/**
	 * A screen that shows all the given colours: the game draws into the buffer that is read here,
	 * so a screen read while the game draws may show a part of the frame.
	 */
	public static int[] frame(int[] colours) throws InterruptedException {
		for (int tries = 0;; tries++) {
			int[] screen = screen();
			int i = 0;
			while (i < colours.length && box(screen, colours[i]) != null) {
				i++;
			}
			if (i == colours.length || tries == 100) {
				return screen;
			}
			Thread.sleep(5);
		}
	}

	/** Reads a private field, for values that the screen shows only as text. */
	public static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	public static int value(Object owner, String name) throws Exception {
		return ((Integer) get(owner, name)).intValue();
	}

	public static Field field(Object owner, String name) throws NoSuchFieldException {
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static final int STREET = 0x808080, BIKE = 0x0000FF, COW = 0xFFFFFF, PIG = 0xFF80C0,
			TREE = 0x006000, FUEL = 0xFF8000, GAME_OVER = 0x000080;

	/** Leaves a running game by its Exit command, then chooses Play Game! and returns the new game. */
	public static Game play() throws Exception {
		if (current() instanceof Game) {
			command("Exit");
			shown(List.class);
		}
		select(0);
		return (Game) shown(Game.class);
	}

	/** The box {left, top, right, bottom} of the pixels of one colour on a screen, or null. */
	public static int[] box(int[] screen, int colour) {
		int width = ((Canvas) current()).getWidth();
		int[] box = null;
		for (int i = 0; i < screen.length; i++) {
			if (screen[i] == colour) {
				int x = i % width, y = i / width;
				if (box == null) {
					box = new int[] { x, y, x, y };
				}
				box[0] = Math.min(box[0], x);
				box[2] = Math.max(box[2], x);
				box[3] = y;
			}
		}
		return box;
	}

	/**
	 * Steers the bike with LEFT and RIGHT under the lowest sprite of the given colours, as a player
	 * who rides into it, until the game's energy is full or, with full false, no longer full.
	 */
	public static void steerInto(Game game, int[] colours, boolean full) throws Exception {
		int held = 0;
		long end = System.currentTimeMillis() + 30000;
		while ((value(game, "m_PlayerEnergy") == 100) != full) {
			assertTrue("never reached", System.currentTimeMillis() < end);
			int[] screen = screen();
			int[] bike = box(screen, BIKE), target = null;
			for (int i = 0; i < colours.length; i++) {
				int[] box = box(screen, colours[i]);
				if (box != null && (target == null || box[3] > target[3])) {
					target = box;
				}
			}
			int key = 0;
			if (bike != null && target != null) {
				int dx = (target[0] + target[2]) - (bike[0] + bike[2]);
				key = dx > 12 ? Canvas.RIGHT : dx < -12 ? Canvas.LEFT : 0;
			}
			if (key != held) {
				if (held != 0) {
					display().keyReleased(game.getKeyCode(held));
				}
				if (key != 0) {
					display().keyPressed(game.getKeyCode(key));
				}
				held = key;
			}
			Thread.sleep(10);
		}
		if (held != 0) {
			display().keyReleased(game.getKeyCode(held));
		}
	}

	/** Holds a game key until the game's speed meets the test. */
	public static void holdUntilSpeed(Game game, int gameAction, int atLeast, int atMost) throws Exception {
		int code = game.getKeyCode(gameAction);
		display().keyPressed(code);
		for (int i = 0; i < 300; i++) {
			int speed = value(game, "m_speed");
			if (speed >= atLeast && speed <= atMost) {
				break;
			}
			Thread.sleep(2);
		}
		display().keyReleased(code);
	}
}
