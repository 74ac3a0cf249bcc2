/*
 * Stand-in for the motion controller and its bridge program, a device that this machine lacks.
 * Run it before the MIDlet: java stubs/SelneVexBridge.java (SelneVex connects when the MIDlet
 * starts, and again when it resumes without a connection). It listens on 127.0.0.1:1337 and takes
 * one state line at a time from its standard input,
 * in the form that selnevex.SelneVex reads: ten 0/1 flags at even columns 0..18 (A, B, 1, 2, Plus,
 * Minus, Up, Down, Left, Right), then from column 20 the X, Y and Z tilts separated by spaces:
 *   0 0 0 0 0 0 0 0 0 0 -0,5 0 1
 * It sends the latest line to the game about every 20 ms, as a controller does, and prints what the
 * game sends back: the 4 LED bytes, then each rumble byte that differs from the one before. End of its
 * input (Ctrl-D) ends the stream.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SelneVexBridge {

	static volatile String m_line;
	static volatile boolean m_ended;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(1337, 1, InetAddress.getByName("127.0.0.1"));
		System.out.println("waiting for the game on 127.0.0.1:1337");
		Socket game = server.accept();
		System.out.println("game connected; type state lines, Ctrl-D ends the stream");

		Thread input = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;) {
					m_line = line;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_ended = true;
		});
		input.start();

		Thread answers = new Thread(() -> {
			try {
				InputStream in = game.getInputStream();
				byte[] leds = new byte[4];
				for (int i = 0; i < 4; i++) {
					leds[i] = (byte) in.read();
				}
				System.out.println("LEDs: " + leds[0] + " " + leds[1] + " " + leds[2] + " " + leds[3]);
				for (int rumble = -1, b; (b = in.read()) != -1;) {
					if (b != rumble) {
						System.out.println("rumble: " + b);
						rumble = b;
					}
				}
			} catch (Exception e) {
				// the stream is closed
			}
		});
		answers.setDaemon(true);
		answers.start();

		OutputStream out = game.getOutputStream();
		while (!m_ended) {
			if (m_line != null) {
				out.write((m_line + "\n").getBytes("ISO-8859-1"));
				out.flush();
			}
			Thread.sleep(20);
		}
		game.close();
		server.close();
		System.out.println("stream ended");
	}
}
