package gameplay;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scrolling roadside scenery: a median strip that wraps vertically and five flowers that reappear
 * at random intervals. Flower states are 0 idle, 1 scheduled on the timer, 2 on screen and moving.
 */
public class neutralGfx {

	public LayerManager iLayerManager;
	private Sprite iFlower1, iFlower2, iFlower3, iFlower4, iFlower5, iMedianStrip;
	Timer iTimer;
	private int ixSize, iySize;
	private Random rnd;
	private volatile int iFlower1State, iFlower2State, iFlower3State, iFlower4State,
			iFlower5State;

	public neutralGfx(int _xSize, int _ySize) {
		ixSize = _xSize;
		iySize = _ySize;
		iTimer = new Timer();
		rnd = new Random();
		iLayerManager = new LayerManager();
		// If any image fails to load, that sprite and all later ones stay null.
		try {
			/* Create flower sprites */
			iFlower1 = new Sprite(Image.createImage("/resourceGraphics/flower.png"));
			iFlower2 = new Sprite(Image.createImage("/resourceGraphics/flower.png"));
			iFlower3 = new Sprite(Image.createImage("/resourceGraphics/flower.png"));
			iFlower4 = new Sprite(Image.createImage("/resourceGraphics/flower.png"));
			iFlower5 = new Sprite(Image.createImage("/resourceGraphics/flower.png"));
			/* Create median strip sprite */
			iMedianStrip = new Sprite(Image
					.createImage("/resourceGraphics/med.png"));
			// Starts horizontally centred, halfway down the screen.
			iMedianStrip.setPosition(ixSize/2-iMedianStrip.getWidth()/2, iySize/2);
			iLayerManager.append(iMedianStrip);
		} catch (IOException _e) {
			_e.printStackTrace();
		}
	}

	public void MoveSprites(int _moveSpeed) {
		/* Median movement */
		if (iMedianStrip.getY() < iySize + iMedianStrip.getHeight() / 2) {
			iMedianStrip.move(0, _moveSpeed);
		} else {
			iMedianStrip.setPosition(iMedianStrip.getX(), -iMedianStrip
					.getHeight());
		}
		/* Flower movements */
		/* Trigger */
		triggerFlower1(_moveSpeed);
		triggerFlower2(_moveSpeed);
		triggerFlower3(_moveSpeed);
		triggerFlower4(_moveSpeed);
		triggerFlower5(_moveSpeed);
	}

	/**
	 * Runs on the timer thread, not the game loop. Setting state 2 last hands the flower over to
	 * the game loop. Append adds at the bottom of the layer stack, so flowers draw behind the
	 * median strip.
	 */
	private class genFlower1 extends TimerTask {
		public final void run() {
			iLayerManager.append(iFlower1);
			// Starts 10 pixels above the top edge, near the left side.
			iFlower1.setPosition(5, -10);
			iFlower1State = 2;
		}
	}

	private class genFlower2 extends TimerTask {
		public final void run() {
			iLayerManager.append(iFlower2);
			iFlower2.setPosition(5, -10);
			iFlower2State = 2;
		}
	}

	private class genFlower3 extends TimerTask {
		public final void run() {
			iLayerManager.append(iFlower3);
			iFlower3.setPosition(5, -10);
			iFlower3State = 2;
		}
	}

	private class genFlower4 extends TimerTask {
		public final void run() {
			iLayerManager.append(iFlower4);
			// Flowers 4 and 5 enter along the right edge, 10 pixels in.
			iFlower4.setPosition(ixSize - iFlower4.getWidth() - 10, -10);
			iFlower4State = 2;
		}
	}

	private class genFlower5 extends TimerTask {
		public final void run() {
			iLayerManager.append(iFlower5);
			iFlower5.setPosition(ixSize - iFlower4.getWidth() - 10, -10);
			iFlower5State = 2;
		}
	}

	/**
	 * State 1 keeps a flower from being scheduled again on every frame while its timer is pending.
	 * The delay is 2000 to 3999 ms.
	 */
	private void triggerFlower1(int _moveSpeed) {
		if (iFlower1State == 0) { // Flower 1 is waiting to be started
			/* Set a timer, to appear the flower again and again */
			iTimer.schedule(new genFlower1(), rnd.nextInt(2000) + 2000);
			iFlower1State = 1;
		} else if (iFlower1State == 2) { // Flower 1 is running
			/* If it is still visible, move it */
			iFlower1.move(0, _moveSpeed);
			// Leaves once the top edge passes the bottom; state 0 makes the next frame schedule a
			// new appearance.
			if (iFlower1.getY() > iySize) { // probably not visible anymore
				iLayerManager.remove(iFlower1);
				iFlower1State = 0;
			}
		}
	}

	private void triggerFlower2(int _moveSpeed) {
		if (iFlower2State == 0) {
			/* Set a timer, to appear the flower again and again */
			iTimer.schedule(new genFlower2(), rnd.nextInt(5000) + 1000);
			iFlower2State = 1;
		} else if (iFlower2State == 2) {
			/* If it is still visible, move it */
			iFlower2.move(0, _moveSpeed);
			if (iFlower2.getY() > iySize) { // probably not visible anymore
				iLayerManager.remove(iFlower2);
				iFlower2State = 0;
			}
		}
	}

	private void triggerFlower3(int _moveSpeed) {
		if (iFlower3State == 0) {
			/* Set a timer, to appear the flower again and again */
			iTimer.schedule(new genFlower3(), rnd.nextInt(3000) + 2000);
			iFlower3State = 1;
		} else if (iFlower3State == 2) {
			/* If it is still visible, move it */
			iFlower3.move(0, _moveSpeed);
			if (iFlower3.getY() > iySize) { // probably not visible anymore
				iLayerManager.remove(iFlower3);
				iFlower3State = 0;
			}
		}
	}

	private void triggerFlower4(int _moveSpeed) {
		if (iFlower4State == 0) {
			/* Set a timer, to appear the flower again and again */
			iTimer.schedule(new genFlower4(), rnd.nextInt(5000) + 1000);
			iFlower4State = 1;
		} else if (iFlower4State == 2) {
			/* If it is still visible, move it */
			iFlower4.move(0, _moveSpeed);
			if (iFlower4.getY() > iySize) { // probably not visible anymore
				iLayerManager.remove(iFlower4);
				iFlower4State = 0;
			}
		}
	}

	private void triggerFlower5(int _moveSpeed) {
		if (iFlower5State == 0) {
			/* Set a timer, to appear the flower again and again */
			iTimer.schedule(new genFlower5(), rnd.nextInt(3000) + 2000);
			iFlower5State = 1;
		} else if (iFlower5State == 2) {
			/* If it is still visible, move it */
			iFlower5.move(0, _moveSpeed);
			if (iFlower5.getY() > iySize) { // probably not visible anymore
				iLayerManager.remove(iFlower5);
				iFlower5State = 0;
			}
		}
	}
}
