package selnevex;

import static midlet.Emulator.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import gameplay.Game;
import midlet.WiiRider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the controller's bridge on the address the code names, 127.0.0.1:1337, for SelneVex as the
 * MIDlet starts it.
 */
public class SelneVexTest {

	/**
	 * Ten flags, each followed by a space, fill columns 0..19, so the tilts begin at column 20.
	 */
	private static final String NO_BUTTONS = "0 0 0 0 0 0 0 0 0 0 ";
	private static final int[] OBSTACLES = { COW, PIG, TREE };

	private static ServerSocket m_server;
	private static Socket m_bridge;
	/**
	 * Written by the test thread and read by the writer thread; while it is null, nothing is sent.
	 */
	private static volatile String m_line;
	/**
	 * A new list for each test; each reader thread keeps its own list, so late bytes from a closed
	 * connection never reach the next test's list.
	 */
	private static volatile List<Integer> m_received;
	private static WiiRider m_midlet;
	private static SelneVex m_remote;

	@BeforeClass
	public static void listen() throws Exception {
		m_server = new ServerSocket(1337, 1, InetAddress.getByName("127.0.0.1"));
		// accept gives up after 20 s with a SocketTimeoutException.
		m_server.setSoTimeout(20000);
	}

	@AfterClass
	public static void close() throws Exception {
		m_server.close();
	}

	/** Starts the MIDlet anew, so that its SelneVex connects to this bridge. */
	@Before
	public void connect() throws Exception {
		// On every test but the first, connect leaves any game, chooses menu Exit and closes the
		// old socket, which ends both of its threads.
		if (m_midlet != null) {
			if (current() instanceof Game) {
				command("Exit");
			}
			shown(javax.microedition.lcdui.List.class);
			select(3);
			m_bridge.close();
		}
		m_line = null;
		final List<Integer> received = new ArrayList<Integer>();
		m_received = received;
		m_midlet = start();
		m_remote = m_midlet.m_selnevex;
		// The MIDlet connects while start waits for the menu; the backlog of 1 holds that
		// connection until this accept.
		final Socket bridge = m_server.accept();
		m_bridge = bridge;
		new Thread() {
			public void run() {
				try {
					OutputStream out = bridge.getOutputStream();
					while (!bridge.isClosed()) {
						if (m_line != null) {
							out.write((m_line + "\n").getBytes("ISO-8859-1"));
						}
						Thread.sleep(20);
					}
				} catch (Exception e) {
					// the stream is closed
				}
			}
		}.start();
		new Thread() {
			public void run() {
				try {
					InputStream in = bridge.getInputStream();
					// read blocks until a byte arrives and returns -1 at end of stream, which ends
					// the thread.
					for (int b; (b = in.read()) != -1;) {
						synchronized (received) {
							received.add(Integer.valueOf(b));
						}
					}
				} catch (Exception e) {
					// the stream is closed
				}
			}
		}.start();
	}

	private static List<Integer> received() {
		List<Integer> received = m_received;
		// The copy is taken under the reader's lock, so callers can iterate it while bytes keep
		// arriving.
		synchronized (received) {
			return new ArrayList<Integer>(received);
		}
	}

	/** Whether a rumble byte 1 came after the first from bytes. */
	private static boolean rumbleOnSince(int from) {
		List<Integer> bytes = received();
		return bytes.subList(from, bytes.size()).contains(Integer.valueOf(1));
	}

	private static boolean rumbleOff() {
		List<Integer> bytes = received();
		// Only called after a rumble byte has arrived, so the list is never empty here.
		return bytes.get(bytes.size() - 1).intValue() == 0;
	}

	@Test
	public void readsButtonsAndTiltsAndAnswersTheFirstLineWithTheLeds() throws Exception {
		Thread.sleep(200);
		assertTrue(received().isEmpty());
		// The 1 flags sit at columns 0, 4, 8, 12 and 16, which are A, 1, Plus, Up and Left. X is
		// written with a comma, and the check expects it to be read as 0.25.
		m_line = "1 0 1 0 1 0 1 0 1 0 0,25 -0.5 1.5";
		waitFor("tilts read", () -> m_remote.getX() == 0.25f);
		assertEquals(-0.5f, m_remote.getY(), 0);
		assertEquals(1.5f, m_remote.getZ(), 0);
		assertTrue(m_remote.isPressed_A() && m_remote.isPressed_1() && m_remote.isPressed_Plus()
				&& m_remote.isPressed_Up() && m_remote.isPressed_Left());
		assertFalse(m_remote.isPressed_B() || m_remote.isPressed_2() || m_remote.isPressed_Minus()
				|| m_remote.isPressed_Down() || m_remote.isPressed_Right());
		Thread.sleep(100);
		// The first line brings exactly four LED bytes, all 0, and nothing more.
		assertEquals(Arrays.asList(0, 0, 0, 0), received());

		// A new value replaces the old only when their magnitudes differ by more than 0.1.
		m_line = NO_BUTTONS + "-0.5 0 0";
		waitFor("-0.5 read", () -> m_remote.getX() == -0.5f);
		m_line = NO_BUTTONS + "0.5 0 0";
		// The magnitudes of -0.5 and 0.5 are equal, so X keeps -0.5.
		Thread.sleep(200);
		assertEquals(-0.5f, m_remote.getX(), 0);
		m_line = NO_BUTTONS + "0.65 0 0";
		// 0.65 differs in magnitude from 0.5 by 0.15, which is more than 0.1, so it replaces the
		// old value.
		waitFor("0.65 read", () -> m_remote.getX() == 0.65f);

		m_remote.setRumble(true);
		// Five bytes means the four LED bytes plus one rumble byte, which must be 1.
		waitFor("rumble sent", () -> received().size() == 5);
		assertEquals(1, received().get(4).intValue());
	}

	@Test
	public void inTheGameTiltSteersAndSetsTheSpeedAndBBrakes() throws Exception {
		final Game game = play();
		m_line = NO_BUTTONS + "0 -0.5 0";
		// A Y of -0.5 moves the bike to its right bound, the centre plus 60.
		waitFor("bike right", () -> box(frame(new int[] { BIKE }), BIKE)[0] == game.getWidth() / 2 + 70 - 10);

		// The speed is the average of the last 50 samples: X = -0.5 gives 15 (150 km/h).
		m_line = NO_BUTTONS + "-0,5 0 0";
		waitFor("tilt speed", () -> value(game, "m_speed") == 15);
		hold(Canvas.DOWN, 300);
		Thread.sleep(100);
		// While the controller sends lines, the DOWN key leaves the speed at 15.
		assertEquals(15, value(game, "m_speed"));
		// The 1 at column 2 is B.
		m_line = "0 1 0 0 0 0 0 0 0 0 -0,5 0 0";
		waitFor("B brakes", () -> value(game, "m_speed") == 1);
	}

	@Test
	public void rumbleIsOnWhileAnObstacleOverlapsTheBike() throws Exception {
		final Game game = play();
		m_line = NO_BUTTONS + "0 0 0";
		// All-zero tilts give speed 2.
		waitFor("speed 2", () -> value(game, "m_speed") == 2);
		steerInto(game, OBSTACLES, false);
		// Only bytes received after this index count as the rumble for this overlap.
		final int overlap = received().size();
		waitFor("rumble on", () -> rumbleOnSince(overlap));
		waitFor("rumble off", () -> rumbleOff());

		// Leaving the game while an obstacle overlaps the bike turns the rumble off as well.
		field(game, "m_PlayerEnergy").set(game, Integer.valueOf(100));
		steerInto(game, OBSTACLES, false);
		final int again = received().size();
		waitFor("rumble on again", () -> rumbleOnSince(again));
		command("Exit");
		waitFor("rumble off after exit", () -> rumbleOff());
	}

	@Test
	public void endOfStreamDisconnectsAndTheKeysSetTheSpeedAgain() throws Exception {
		final Game game = play();
		m_line = NO_BUTTONS + "-0,5 0 0";
		waitFor("tilt speed", () -> value(game, "m_speed") == 15);
		// Closing the socket ends the game's input stream.
		m_bridge.close();
		waitFor("disconnected", () -> !m_remote.isConnected());
		hold(Canvas.DOWN, 500);
		// Once disconnected, the DOWN key again brings the speed to 0.
		assertEquals(0, value(game, "m_speed"));
	}
}
