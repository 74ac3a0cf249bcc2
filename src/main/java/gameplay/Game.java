/*
 * Runs a motorbike street game on a full-screen canvas, steered by key states and by the tilt, B
 * button and rumble of a remote reached through the midlet's m_selnevex. init loads the bike and
 * street sprites and starts a thread whose loop reads input, clamps speed and position, checks
 * collisions against the obstacle and fuel layers, draws every layer, flushes and sleeps 20 ms.
 * The enemyGfx and friendGfx objects schedule their sprites on their own timers and move them down
 * by the current speed each frame; those timers are cancelled when the loop ends. Energy drops
 * while touching an obstacle, refills on fuel, and at zero a game-over screen is drawn and the
 * loop stops.
 */
package gameplay;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import midlet.WiiRider;

/**
 * The main class for the game.
 */
public class Game extends GameCanvas implements Runnable, CommandListener {

    private WiiRider        m_Midlet;
    private Command         cmdExit;

    private int             m_Width, m_Height;
    /**
     * Speed is kept in 0..21 by checkValues; it is shown as ten times its value in km/h, and
     * enemyfx and friendfx move their sprites down that many pixels each frame.
     */
    private int             m_speed;
    /**
     * The last 50 tilt samples, oldest first, averaged by calcSpeed to smooth the speed.
     */
    private int             m_speedSamples[];
    private int             m_moveBike;
    private int             m_X, m_Y;
    private int             m_PlayerEnergy;
    private int             m_PlayerScore;
    private Sprite          m_PlayerSprite;
    private Sprite          m_BackgroundSprite;
    private neutralGfx      fx;
    private enemyGfx        enemyfx;
    private friendGfx       friendfx;
    private Player          m_cowPlayer;
    private Player          m_pigPlayer;
    private Player          m_treePlayer;
    private Player          m_gasCanisterPlayer;
    /**
     * Volatile because stop() runs on the command thread while the game thread's loop reads the
     * flag.
     */
    private volatile boolean iIsActive = false;

    public Game(WiiRider aMidlet) {
        // Passing true suppresses key events for game keys, so input comes only from polling
        // getKeyStates in the loop.
        super(true);
        setFullScreenMode(true);
        m_Midlet = aMidlet;

        cmdExit = new Command("Exit", Command.EXIT, 0);
        addCommand(cmdExit);
        setCommandListener(this);

        m_speedSamples = new int[50];
        for (int i = 0; i < m_speedSamples.length; i++) {
            m_speedSamples[i] = 0;
        }
        m_moveBike = 0;
        m_PlayerEnergy = 100;
        m_PlayerScore = 0;

        fx = new neutralGfx(this.getWidth(), this.getHeight());
        enemyfx = new enemyGfx(this.getWidth(), this.getHeight());
        friendfx = new friendGfx(this.getWidth(), this.getHeight());
    }

    /**
     * Loads the sprites, places them on the screen and starts the game thread.
     */
    public void init() {
       
        m_Width = getWidth();
        m_Height = getHeight();

        try {
            m_PlayerSprite  = new Sprite(Image.createImage("/resourceGraphics/motobike.png"));
            m_BackgroundSprite = new Sprite(Image.createImage("/resourceGraphics/Street.png"));

            m_PlayerSprite.defineReferencePixel((m_PlayerSprite.getWidth()) / 2,
                (m_PlayerSprite.getHeight()) / 2);
            m_BackgroundSprite.defineReferencePixel(m_BackgroundSprite.getWidth() / 2,
                m_BackgroundSprite.getHeight() / 2);
        } catch (IOException _e) {
            _e.printStackTrace();
        }

        // m_X starts at 0, so the first checkValues call clamps it to the left limit m_Width/2 -
        // 70 and the bike moves there on the first frame.
        m_PlayerSprite.setRefPixelPosition(m_Width / 2, m_Height - m_PlayerSprite.getHeight() / 2);
        m_BackgroundSprite.setRefPixelPosition(m_Width / 2, m_Height / 2);
        m_X = 0;
        m_Y = m_Height - m_PlayerSprite.getHeight() / 2;

        iIsActive = true;
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * The thread running the game cycle. Processes input, draws and
     * flushes graphics, then sleeps briefly.
     */
    public void run() {
        try {
            // If the sound players cannot be built they stay null and the play methods skip them.
            createSound();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        while (iIsActive) {
            processKeys(getKeyStates());
            drawWorld();
            flushGraphics();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // The session is over: its timers stop and the rumble goes off.
        fx.iTimer.cancel();
        enemyfx.iTimer.cancel();
        friendfx.iTimer.cancel();
        m_Midlet.m_selnevex.setRumble(false);
    }

    /**
     * Processes the keys pressed and the input of the WiiRemote.
     *
     * @param aKeyStates
     */
    private void processKeys(int aKeyStates) {

        // Tilt on y, scaled by -10 and truncated, moves the bike sideways; e.g. getY() 0.15 gives
        // -1, which falls in the dead zone below and becomes 0, while 0.3 gives -3, a 3 px step
        // left.
        m_moveBike = (int)(m_Midlet.m_selnevex.getY()*(-10));
        if (m_moveBike == 1 || m_moveBike == -1) {
            m_moveBike = 0;
        }
        // While connected the averaged tilt overwrites m_speed every frame, so the up and down
        // keys change it only for that one frame.
        if (m_Midlet.m_selnevex.isConnected()) {
            m_speed = calcSpeed();
        }
        m_X += m_moveBike;

        // The switch matches the whole bitmask, so it acts only when exactly one of these keys is
        // held; any combination falls to default.
        switch (aKeyStates) {
            case LEFT_PRESSED:
                m_X -= 5;
            break;
            case RIGHT_PRESSED:
                m_X += 5;
            break;
            case UP_PRESSED:
                m_speed ++;
            break;
            case DOWN_PRESSED:
                m_speed --;
            break;
            default :
            break;
        }

        // checkValues tests collisions before the next line moves the sprite, so the hit test uses
        // the bike's position from the previous frame.
        checkValues();
        m_PlayerSprite.setRefPixelPosition(m_X, m_Y);
    }

    /**
     * Checks and limits values for speed and position of player sprite.
     */
    private void checkValues() {
        // check x-position
        if (m_X < m_Width / 2 - 70) {
            // The bike stays within 70 px of the centre; on a 240 px wide screen x is kept in
            // 50..190.
            m_X = m_Width / 2 - 70;
        } else if (m_X > m_Width / 2 + 70) {
            m_X = m_Width / 2 + 70;
        }
        // check speed
        if (m_speed > 21) {
            m_speed = 21;
        } else if (m_speed < 0) {
            m_speed = 0;
        }
        // check collision with obstacles
        int collisionState = enemyfx.checkCollision(m_PlayerSprite);
        // The test runs once per frame, so each frame of overlap costs one energy and one score
        // point until energy reaches 0; checkCollision reports cow before pig before tree when
        // several overlap.
        if (collisionState > 0 && m_PlayerEnergy > 0) {
            m_PlayerEnergy--;
            m_PlayerScore--;
            m_Midlet.m_selnevex.setRumble(true);
            if (collisionState == 1)
                playCowSound();
            if (collisionState == 2)
                playPigSound();
            if (collisionState == 3)
                playTreeSound();
        } else {
            m_Midlet.m_selnevex.setRumble(false);
        }
        // check collision with gas canisters
        if (friendfx.checkCollision(m_PlayerSprite))
        {
            // Every frame the bike touches the canister sets energy back to 100.
            m_PlayerEnergy = 100;
            playGasSound();
        }
    }

    /**
     * Let the user adjust the speed of the player sprite according to the
     * tilt of the WiiRemote.
     *
     * @return The new speed of the player sprite.
     */
    private int calcSpeed() {
        // shift values in the array
        for (int i = 0; i + 1 < m_speedSamples.length; i++) {
            m_speedSamples[i] = m_speedSamples[i + 1];
        }

        // Tilt on x is scaled by -30 with a floor of 2, and holding B forces the sample to 1 so
        // the average falls while braking.
        m_speedSamples[m_speedSamples.length - 1] = (int) (m_Midlet.m_selnevex.getX() * (-30));

        if (m_speedSamples[m_speedSamples.length - 1] < 2) {
            m_speedSamples[m_speedSamples.length - 1] = 2;
        }
        if (m_Midlet.m_selnevex.isPressed_B()) {
            m_speedSamples[m_speedSamples.length - 1] = 1;
        }
        // return average of values
        int sum = 0;
        for (int i = 0; i < m_speedSamples.length; i++) {
            sum += m_speedSamples[i];
        }

        // Integer average; the samples start at 0, so speed rises gradually, e.g. fifty samples of
        // 20 after fifty of 2 lift the average by about 0.36 per frame.
        return (sum / m_speedSamples.length);
    }

    /**
     * The routine to draw the objects of the game on the the canvas.
     * Depending on certain in-game events, the game is also ended.
     */
    private void drawWorld() {

        Graphics g = getGraphics();

        // Paint order sets stacking: street, neutral layer, obstacles, fuel, bike, then text on
        // top.
        m_BackgroundSprite.paint(g);

        // animate the sprites and print them to the screen
        fx.MoveSprites(m_speed);

        fx.iLayerManager.paint(g, 0 ,0);
        // The bike position is used only when a cow is scheduled, so an aimed cow targets where
        // the bike was then, not where it is when the cow appears.
        enemyfx.MoveSprites(m_speed, m_X);
        enemyfx.iLayerManager.paint(g, 0, 0);
        friendfx.MoveSprites(m_speed);
        friendfx.iLayerManager.paint(g, 0, 0);

        m_PlayerSprite.paint(g);

        // draw score and speed
        g.setColor(0x0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
            Font.SIZE_LARGE));
        g.drawString("Speed: " + m_speed*10 +" km/h", 10, 10, Graphics.TOP | Graphics.LEFT);
        g.drawString("Score: " + m_PlayerScore, 10, 30, Graphics.TOP | Graphics.LEFT);
        g.drawString("Options", m_Width - 10, m_Height - 5,
            Graphics.BOTTOM | Graphics.RIGHT);

        // The colour goes back to black at the start of the next frame, so red lasts only while
        // energy is below 20.
        if (m_PlayerEnergy < 20) {
            g.setColor(250, 0, 0);
        }

        g.drawString("Energy: " + m_PlayerEnergy, 10, 60, Graphics.TOP | Graphics.LEFT);

        // Score gains one per frame above speed 10 and loses one per collision frame, so it can
        // become negative.
        if (m_speed > 10) {
            m_PlayerScore = m_PlayerScore + 1;
        }
        // make game more challenging as the score increases
        if (m_PlayerScore > 500) {
            // This runs every frame above 500: the delay drops from 5000 to 1000, then to 1 on the
            // next frame, after which cows and pigs appear 1000 ms and trees 3000 ms after being
            // scheduled.
            enemyfx.reduceApperanceDelay(4000);
            enemyfx.setAimCowAtPlayer(true);
        }
        // finish game if the player is with no energy left
        if (m_PlayerEnergy <= 0) {
            Sprite gameOver = null;
            try {
                // The image is loaded in the one frame where energy reaches zero, since stop()
                // below ends the loop after it.
                gameOver  = new Sprite(Image.createImage("/resourceGraphics/gameover.png"));
            } catch (IOException _e) {
                _e.printStackTrace();
            }
            gameOver.defineReferencePixel((gameOver.getWidth()) / 2,(gameOver.getHeight()) / 2);
            gameOver.setRefPixelPosition(m_Width / 2, m_Height / 2 - gameOver.getHeight() / 2);

            gameOver.paint(g);
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
            g.drawString("Your Score: " + m_PlayerScore, m_Width / 2,
                m_Height / 2 + 30, Graphics.TOP | Graphics.HCENTER);
            
            m_Midlet.m_selnevex.setRumble(false);
            // The loop still flushes and sleeps for this frame, so the game-over screen stays
            // shown after the thread cancels the timers.
            stop();
        }
    }

    public void stop() {
        iIsActive = false;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == cmdExit) {
            stop();
            // After stopping the loop, the display switches to the midlet's list.
            m_Midlet.getDisplay().setCurrent(m_Midlet.get_list());
        }
    }

    private void createSound() throws IOException{
        try {
            InputStream inCow = getClass().getResourceAsStream("/resourceSound/cow.wav");
            InputStream inPig = getClass().getResourceAsStream("/resourceSound/pig.wav");
            InputStream inTree = getClass().getResourceAsStream("/resourceSound/tree.wav");
            InputStream inGas = getClass().getResourceAsStream("/resourceSound/gas.wav");
            
            m_cowPlayer = Manager.createPlayer(inCow, "audio/x-wav");
            m_pigPlayer = Manager.createPlayer(inPig, "audio/x-wav");
            m_treePlayer = Manager.createPlayer(inTree, "audio/x-wav");
            m_gasCanisterPlayer = Manager.createPlayer(inGas, "audio/x-wav");
            

            // Realizing and prefetching every player up front lets start() begin playback without
            // loading the clip during a frame.
            m_cowPlayer.realize();
            m_cowPlayer.prefetch();
            m_pigPlayer.realize();
            m_pigPlayer.prefetch();
            m_treePlayer.realize();
            m_treePlayer.prefetch();
            m_gasCanisterPlayer.realize();
            m_gasCanisterPlayer.prefetch();
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void playCowSound() {
        try {
            if (m_cowPlayer != null)
                m_cowPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void playPigSound() {
        try {
            if (m_pigPlayer != null)
                m_pigPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void playTreeSound() {
        try {
            if (m_treePlayer != null)
                m_treePlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void playGasSound() {
        try {
            if (m_gasCanisterPlayer != null)
                m_gasCanisterPlayer.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }
}
