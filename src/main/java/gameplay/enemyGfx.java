package gameplay;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * The class representing the obstacle sprites which trigger
 * collisions.
 */
public class enemyGfx
{
    // The sprites represent the obstacles on the street.
    public LayerManager iLayerManager;
    private Sprite      iCow;
    private Sprite      iPig;
    private Sprite      iTree;
    Timer               iTimer;
    private int         m_xSize;
    private int         m_ySize;
    private Random      iRnd;
    private boolean     m_throwCowAtPlayer;
    // These states represent the state, in which the sprites can
    // be.
    private volatile int m_CowState;
    private volatile int m_PigState;
    private volatile int m_TreeState;
    // The appearance delay can be used to make the game more
    // challenging, too
    private int         m_apperanceDelay;
    
    public enemyGfx(int _xSize, int _ySize)
    {
        m_xSize = _xSize;
        m_ySize = _ySize;
        m_apperanceDelay = 5000;

        iTimer = new Timer();
        iRnd = new Random();

        iLayerManager = new LayerManager();
        try
        {
            iCow = new Sprite(Image.createImage("/resourceGraphics/cow.png"));
            iPig = new Sprite(Image.createImage("/resourceGraphics/pig.png"));
            iTree = new Sprite(Image.createImage("/resourceGraphics/tree.png"));
        }
        catch (IOException _e)
        {
            _e.printStackTrace();
        }
    }
    
    public void MoveSprites(int _moveSpeed, int _PlayerXPos)
    {
            triggerCow(_moveSpeed, _PlayerXPos);
            triggerPig(_moveSpeed);
            triggerTree(_moveSpeed);
    }
    
    /**
     * State 0 means nothing is scheduled, 1 means waiting for the timer, and 2 means on screen and
     * moving. The timer thread switches 1 to 2.
     */
    private void triggerCow(int _moveSpeed, int _PlayerXPos)
    {
        // trigger the cow
        if (m_CowState == 0)
        {
            // The cow appears 1000 ms plus a random part below m_apperanceDelay after scheduling.
            // The player's x is captured now, so an aimed cow targets where the bike was at
            // scheduling time.
            iTimer.schedule(new genCow(this, _PlayerXPos), iRnd.nextInt(m_apperanceDelay) + 1000);
            m_CowState = 1;
        }
        else if (m_CowState == 2)
        {
            iCow.move(0, _moveSpeed);
            // The cow moves down speed px per frame. Once its top passes the screen bottom it is
            // removed, and state 0 schedules the next cow on the following frame.
            if (iCow.getY() > m_ySize)
            {
                iLayerManager.remove(iCow);
                m_CowState = 0;
            }
        }
    }
    
    private void triggerPig(int _moveSpeed)
    {
        // trigger the pig
        if (m_PigState == 0)
        {
            iTimer.schedule(new genPig(this), iRnd.nextInt(m_apperanceDelay) + 1000);
            m_PigState = 1;
        }
        else if (m_PigState == 2)
        {
            iPig.move(0, _moveSpeed);
            if (iPig.getY() > m_ySize)
            {
                iLayerManager.remove(iPig);
                m_PigState = 0;
            }
        }
    }
    
    private void triggerTree(int _moveSpeed)
    {
        // trigger the tree
        if (m_TreeState == 0)
        {
            // Trees wait at least 3000 ms, which is longer than cows and pigs.
            iTimer.schedule(new genTree(this), iRnd.nextInt(m_apperanceDelay) + 3000);
            m_TreeState = 1;
        }
        else if (m_TreeState == 2)
        {
            iTree.move(0, _moveSpeed);
            if (iTree.getY() > m_ySize)
            {
                iLayerManager.remove(iTree);
                m_TreeState = 0;
            }
        }
    }
    
    // Generates a state in which a new cow appears on the screen
    private static class genCow extends TimerTask
    {
        private final enemyGfx gfx;
        private int m_playerXPos;
        
        public genCow(enemyGfx gfx, int _PlayerXPos)
        {
            this.gfx = gfx;
            m_playerXPos = _PlayerXPos;
        }

        public final void run()
        {
            gfx.iLayerManager.append(gfx.iCow);

            // The left edge is drawn from [centre-50, centre+50). For example, a width of 240
            // gives 70..169. The sprite starts just above the top edge.
            int leftBorder = gfx.m_xSize / 2 - 50;
            int rightBorder = gfx.m_xSize / 2 + 50;
            int randPos =
                gfx.iRnd.nextInt(rightBorder - leftBorder) + leftBorder;
            // if it's not about throwing cows at the player
            // themselves, place them on random positions
            if (gfx.m_throwCowAtPlayer)
            {
                // Centres the cow on the player's x captured when the task was scheduled.
                gfx.iCow.setPosition(m_playerXPos - gfx.iCow.getWidth() / 2, -gfx.iCow.getHeight());
            }
            else
            {
                gfx.iCow.setPosition(randPos, -gfx.iCow.getHeight());
            }
            gfx.m_CowState = 2;
        }
    }
    
    // Generates a state in which a new pig appears on the screen
    private static class genPig extends TimerTask
    {
        private final enemyGfx gfx;

        private genPig(enemyGfx gfx)
        {
            this.gfx = gfx;
        }

        public final void run()
        {
            gfx.iLayerManager.append(gfx.iPig);

            int leftBorder = gfx.m_xSize / 2 - 50;
            int rightBorder = gfx.m_xSize / 2 + 50;
            int randPos =
                gfx.iRnd.nextInt(rightBorder - leftBorder) + leftBorder;
            gfx.iPig.setPosition(randPos, -gfx.iPig.getHeight());
            gfx.m_PigState = 2;
        }
    }
    
    // Generates a state in which a new tree appears on the screen
    private static class genTree extends TimerTask
    {
        private final enemyGfx gfx;

        private genTree(enemyGfx gfx)
        {
            this.gfx = gfx;
        }

        public final void run()
        {
            gfx.iLayerManager.append(gfx.iTree);

            int leftBorder = gfx.m_xSize / 2 - 50;
            int rightBorder = gfx.m_xSize / 2 + 50;
            int randPos =
                gfx.iRnd.nextInt(rightBorder - leftBorder) + leftBorder;
            gfx.iTree.setPosition(randPos, -gfx.iTree.getHeight());
            gfx.m_TreeState = 2;
        }
    }
    
    public int checkCollision(Sprite _spr)
    {
        // Pixel-level tests. The order gives priority cow, then pig, then tree when several
        // overlap at once.
        if (_spr.collidesWith(iCow, true))
            return 1;

        if (_spr.collidesWith(iPig, true))
            return 2;

        if (_spr.collidesWith(iTree, true))
            return 3;

        return 0;
    }
    
    // Can be used to reduce the delay, in which the three obstacle types
    // appear.
    public void reduceApperanceDelay(int _delay)
    {
        // The delay never drops below 1, because it is passed to nextInt, which needs a positive
        // bound. For example, 5000 - 4000 = 1000, then 1000 ≤ 4000 gives 1.
        if (_delay < m_apperanceDelay)
        {
            m_apperanceDelay -= _delay;
        }
        else
        {
            m_apperanceDelay = 1;
        }
    }
    
    // Switches on and off if the cow is thrown at the player
    public void setAimCowAtPlayer(boolean _flag)
    {
        m_throwCowAtPlayer = _flag;
    }
    
}
