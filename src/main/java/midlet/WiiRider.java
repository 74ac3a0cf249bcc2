/*
 * Runs the app's menu and hands control to the game canvas or to Help and About forms, and sets up
 * the SelneVex controller link. startApp shows the lazily built menu list and starts the
 * controller's reader thread; commandAction then dispatches on the selected menu index, and the
 * shared ok command brings any form back to the menu.
 */
package midlet;

import gameplay.Game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import selnevex.SelneVex;

public class WiiRider extends MIDlet implements CommandListener {

	/* Display */
	private Display iDisplay;
	/* Canvas */
	private Game iCanvas;
	/* Menu */
	private List list;
	private StringItem stringitem;
	/**
	 * Recreated each time Help or About opens; commandAction finds the back action by comparing
	 * against the latest instance.
	 */
	private Command ok = null;
	

	public SelneVex m_selnevex;

	public void WiiRider() {

	}

	public void commandAction(Command command, Displayable displayable) {
		final StringItem about, help;
		final Form aboutform, helpform;

		// Form commands never match here, so they fall through to the ok check below.
		if (displayable == list) {
			if (command == List.SELECT_COMMAND) {
				// Indices follow the order of entries built in get_list.
				switch (get_list().getSelectedIndex()) {
				case 0: // Play Game
					iCanvas = new Game(this);
					iCanvas.init();
					iDisplay.setCurrent(iCanvas);
					this.pauseApp(); // pause menu
					return;
				case 1: // Help
					help = new StringItem("WiiRider 1.0 Help",
							"\nTry to avoid the obstacles one the street by using the cursor keys. A fuel canister refills your energy. If you are using the Nintendo SelneVex hold it with the A button facing up and turn it like the gas handle of a motorbike. Lean left or right to steer.");
					ok = new Command("ok", Command.SCREEN, 1);
					helpform = new Form("Help");
					helpform.addCommand(ok);
					helpform.append(help);
					helpform.setCommandListener(this);
					iDisplay.setCurrent(helpform);
					return;
				case 2: // About
					about = new StringItem(
							"About WiiRider v1.0",
							"WiiRider was written by Sam Doe (sam.doe@university.example) and Kim Roe (kim.roe@university.example) as a projektwork at the universitiy of applied sciences Riverton. (mc.university.example) It should demonstrate alternative game controls using a Nintendo SelneVex. This programm is freeware.");
					ok = new Command("ok", Command.SCREEN, 1);
					aboutform = new Form("About");
					aboutform.addCommand(ok);
					aboutform.append(about);
					aboutform.setCommandListener(this);
					iDisplay.setCurrent(aboutform);
					return;
				case 3: // Exit
					this.exit();
					return;
				default:

				}
			}
		}

		if (command == ok) {
			iDisplay.setCurrent(get_list());
			return;
		}

	}

	/**
	 * Builds the menu once and returns the same instance afterwards, so selections compare against
	 * one list object.
	 */
	public List get_list() {
		if (list == null) {
			list = new List(null, List.IMPLICIT, new String[] { "Play Game!",
					"Help", "About", "Exit" }, new Image[] { null, null, null,
					null });
			list.setCommandListener(this);
			list.setSelectedFlags(new boolean[] { false, false, false, false });
		}
		return list;
	}

	public void startApp() {
		iDisplay = Display.getDisplay(this);
		iDisplay.setCurrent(get_list());
		// startApp runs again on resume and shows the menu: a game left running stops, and a SelneVex
		// that is still connected is kept.
		if (iCanvas != null) {
			iCanvas.stop();
		}
		if (m_selnevex != null && m_selnevex.isConnected()) {
			return;
		}
		m_selnevex = new SelneVex();	
		// The connection opens on the new thread, so isConnected stays false until that thread has
		// connected.
		m_selnevex.newThread();
		
		// Only queues the LED bytes; the reader thread sends them after the next line arrives from
		// the controller.
		m_selnevex.setLed(false, false, false, false);

	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {

	}

	/**
	 * Runs destroyApp, then tells the platform the MIDlet has ended.
	 */
	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public Display getDisplay() {
		return iDisplay;
	}

}
