package selnevex;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Reads lines from a local socket on its own thread and keeps the latest button and accelerometer
 * state. Getters return whatever the reader thread last wrote.
 */
public class SelneVex implements Runnable {

	private InputStream m_in;
	private OutputStream m_out;
	private StreamConnection m_StreamConnect;

	/**
	 * Set by setLed and setRumble on the caller's thread, cleared by the reader thread before
	 * sending, so a request made while it sends is sent with the next line.
	 */
	private boolean m_LEDdataToSend;
	private boolean m_RUMBLEdataToSend;

	boolean m_connected;

	private boolean m_A;
	private boolean m_B;

	private boolean m_Up;
	private boolean m_Down;
	private boolean m_Right;
	private boolean m_Left;

	private boolean m_1;
	private boolean m_2;

	private boolean m_Plus;
	private boolean m_Minus;

	private float m_X;
	private float m_Y;
	private float m_Z;

	private float m_NewX;
	private float m_NewY;
	private float m_NewZ;

	private float m_threshold;

	private byte m_LEDS[];
	private byte m_RUMBLE[];

	public SelneVex() {

		m_A = false;
		m_B = false;

		m_Up = false;
		m_Down = false;
		m_Right = false;
		m_Left = false;

		m_1 = false;
		m_2 = false;

		m_Plus = false;
		m_Minus = false;

		m_LEDdataToSend = false;
		m_RUMBLEdataToSend = false;

		m_X = 0.0f;
		m_Y = 0.0f;
		m_Z = 0.0f;

		m_NewX = 0.0f;
		m_NewY = 0.0f;
		m_NewZ = 0.0f;

		// Minimum change in magnitude before a new axis value replaces the stored one.
		m_threshold = 0.1f;

		m_RUMBLE = new byte[1];
		m_LEDS = new byte[4];

	}

	public void newThread() {
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * @return Returns the accelerometer data on the X axis
	 */
	public float getX() {
		return m_X;
	}

	/**
	 * @return Returns the accelerometer data on the Y axis
	 */
	public float getY() {
		return m_Y;
	}

	/**
	 * @return Returns the accelerometer data on the Z axis
	 */
	public float getZ() {
		return m_Z;
	}

	/**
	 * @return true if the A-Button is pressed
	 */
	public boolean isPressed_A() {
		return m_A;
	}

	/**
	 * @return true if the B-Button is pressed
	 */
	public boolean isPressed_B() {
		return m_B;
	}

	/**
	 * @return true if the Up-Button is pressed
	 */
	public boolean isPressed_Up() {
		return m_Up;
	}

	/**
	 * @return true if the Down-Button is pressed
	 */
	public boolean isPressed_Down() {
		return m_Down;
	}

	/**
	 * @return true if the Left-Button is pressed
	 */
	public boolean isPressed_Left() {
		return m_Left;
	}

	/**
	 * @return true if the Right-Button is pressed
	 */
	public boolean isPressed_Right() {
		return m_Right;
	}

	/**
	 * @return true if the Plus-Button is pressed
	 */
	public boolean isPressed_Plus() {
		return m_Plus;
	}

	/**
	 * @return true if the Minus-Button is pressed
	 */
	public boolean isPressed_Minus() {
		return m_Minus;
	}

	/**
	 * @return true if the 1-Button is pressed
	 */
	public boolean isPressed_1() {
		return m_1;
	}

	/**
	 * @return true if the 2-Button is pressed
	 */
	public boolean isPressed_2() {
		return m_2;
	}

	/**
	 * @return true if a Selnevex is successfully paired with the application
	 */
	public boolean isConnected() {
		return m_connected;
	}

	public void setLed(boolean _led1, boolean _led2, boolean _led3, boolean _led4) {
		if (_led1) {
			m_LEDS[0] = 1;
		} else {
			m_LEDS[0] = 0;
		}
		if (_led2) {
			m_LEDS[1] = 1;
		} else {
			m_LEDS[1] = 0;
		}
		if (_led3) {
			m_LEDS[2] = 1;
		} else {
			m_LEDS[2] = 0;
		}
		if (_led4) {
			m_LEDS[3] = 1;
		} else {
			m_LEDS[3] = 0;
		}
		m_LEDdataToSend = true;
	}

	public void setRumble(boolean _rumble) {
		if (_rumble) {
			m_RUMBLE[0] = 1;
		} else {
			m_RUMBLE[0] = 0;
		}
		m_RUMBLEdataToSend = true;
	}

	public void run() {
		int nextByte;
		try {
			m_StreamConnect = (StreamConnection) Connector
					.open("socket://127.0.0.1:1337");
			m_in = m_StreamConnect.openInputStream();
			m_out = m_StreamConnect.openOutputStream();
			m_connected = true;

			do {
				nextByte = 0;
				StringBuffer stringBuffer = new StringBuffer();
				// A line ends at byte 10; each byte becomes one char, so only single-byte characters
				// come through. At end of stream the loop ends and the connection is closed.
				while (((nextByte = m_in.read()) != 10) && nextByte != -1) {
					stringBuffer.append((char) nextByte);
				}
				if (nextByte == -1) {
					break;
				}
				parse(stringBuffer.toString());

				// Pending LED and rumble data goes out only after a line has been received, so
				// writes wait on incoming data.
				if (m_LEDdataToSend) {
					m_LEDdataToSend = false;
					m_out.write(m_LEDS, 0, 4);
					m_out.flush();
				}

				if (m_RUMBLEdataToSend) {
					m_RUMBLEdataToSend = false;
					m_out.write(m_RUMBLE, 0, 1);
					m_out.flush();
				}

			} while (nextByte != -1);

			if (m_out != null) {
				m_out.close();
			}
			if (m_in != null) {
				m_in.close();
			}
			if (m_StreamConnect != null) {
				m_StreamConnect.close();
			}
			m_connected = false;

		} catch (Exception _e) {
			_e.printStackTrace();
		}
	}

	/**
	 * method to convert a char '1' or '0' to a boolean
	 * 
	 * @param _char
	 * @return
	 */
	private boolean isOne(char _char) {
		if (_char == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * tokenizer to parse the string received from the Selnevex
	 * 
	 */
	private void parse(String _msg) {
		// Expects ten 0/1 flags at even positions 0 to 18, then from position 20 space-separated
		// numbers. A line shorter than 19 characters throws here, which ends run through its
		// catch.
		int i = 1;
		int j = 0;

		m_A = isOne(_msg.charAt(0));
		m_B = isOne(_msg.charAt(2));
		m_1 = isOne(_msg.charAt(4));
		m_2 = isOne(_msg.charAt(6));
		m_Plus = isOne(_msg.charAt(8));
		m_Minus = isOne(_msg.charAt(10));
		m_Up = isOne(_msg.charAt(12));
		m_Down = isOne(_msg.charAt(14));
		m_Left = isOne(_msg.charAt(16));
		m_Right = isOne(_msg.charAt(18));

		j = 20;

		while ((i <= 8) && (j < _msg.length())) {
			StringBuffer tempBuff = new StringBuffer();

			while (j < _msg.length() && _msg.charAt(j) != ' ') {
				// Decimal commas become points so Float.valueOf accepts the value, e.g. "0,25"
				// reads as 0.25.
				if (_msg.charAt(j) == ',') {
					tempBuff.append('.');
					j++;
				} else
					tempBuff.append(_msg.charAt(j++));
			}

			j++;

			// A token that fails to parse is skipped and the axis keeps its previous value; only
			// the first three tokens are used.
			try {

				switch (i) {

				case 1:
					m_NewX = Float.valueOf(tempBuff.toString()).floatValue();
					// Compares magnitudes only: 0.5 after -0.5 keeps -0.5, while 0.65 after 0.5
					// replaces it.
					if ((Math.abs(Math.abs(m_NewX) - Math.abs(m_X))) > m_threshold) {
						m_X = m_NewX;
					}
					break;
				case 2:
					m_NewY = Float.valueOf(tempBuff.toString()).floatValue();
					if ((Math.abs(Math.abs(m_NewY) - Math.abs(m_Y))) > m_threshold) {
						m_Y = m_NewY;
					}
					break;
				case 3:
					m_NewZ = Float.valueOf(tempBuff.toString()).floatValue();
					if ((Math.abs(Math.abs(m_NewZ) - Math.abs(m_Z))) > m_threshold) {
						m_Z = m_NewZ;
					}
					break;
				}
			} catch (Exception _e) {

			}
			i++;

		}

	}
}
