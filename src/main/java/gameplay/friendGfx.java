package gameplay;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * Class which represents the "good sprites".
 */
public class friendGfx
{
    // This class only moves the objects and checks if the player collides with them.
    // The fuel can refill the energy of the player.
    public LayerManager iLayerManager;
    private Sprite      iFuel;
    Timer               iTimer;
    private int         ixSize;
    private int         iySize;
    // state the sprite is in
    private volatile int iFuelState;
    private Random      rnd;
    
    public friendGfx(int _xSize, int _ySize)
    {
        ixSize = _xSize;
        iySize = _ySize;
        
        iTimer = new Timer();
        rnd = new Random();
        
        iLayerManager = new LayerManager();
        try
        {
            iFuel = new Sprite(Image.createImage("/resourceGraphics/fuel_1.png"));
        }
        catch (IOException _e)
        {
            _e.printStackTrace();
        }
    }
    
    public void MoveSprites(int _moveSpeed)
    {
        // trigger the sprites
        triggerFuel(_moveSpeed);
    }
    
    // similar to enemyfx
    private void triggerFuel(int _moveSpeed)
    {
        // trigger the fuel
        if (iFuelState == 0)
        {
            // A canister appears 60 to 120 s after the previous one is scheduled, which is far
            // rarer than obstacles.
            iTimer.schedule(new genFuel(this), rnd.nextInt(60000) + 60000);
            iFuelState = 1;
        }
        else if (iFuelState == 2)
        {
            iFuel.move(0, _moveSpeed);
            // The canister is removed once its top passes the screen bottom. State 0 then
            // schedules the next one on the following frame.
            if (iFuel.getY() > iySize)
            {
                iLayerManager.remove(iFuel);
                iFuelState = 0;
            }
        }
    }
    
    // Generates a state in which a new fuel canister appears on the screen
    private static class genFuel extends TimerTask
    {
        private final friendGfx gfx;

        private genFuel(friendGfx gfx)
        {
            this.gfx = gfx;
        }

        public final void run()
        {
            gfx.iLayerManager.append(gfx.iFuel);

            // The left edge is drawn from [centre-50, centre+50), the same band as the obstacles.
            int leftBorder = gfx.ixSize / 2 - 50;
            int rightBorder = gfx.ixSize / 2 + 50;
            int randPos =
                gfx.rnd.nextInt(rightBorder - leftBorder) + leftBorder;
            gfx.iFuel.setPosition(randPos, -gfx.iFuel.getHeight());
            gfx.iFuelState = 2;
        }
    }

    public boolean checkCollision(Sprite _spr)
    {
        // A pixel-level test, true on every frame the sprites overlap.
        if (_spr.collidesWith(iFuel, true))
            return true;
        
        return false;
    }
}
