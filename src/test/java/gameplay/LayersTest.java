/*
 * Tests the obstacle and scenery layers by calling enemyGfx and neutralGfx directly at 176 x 220,
 * outside the game loop. MoveSprites moves the layers, and the LayerManager shows which sprites
 * exist. Layers appear later on the layer classes' own timing, so each test polls the layer count
 * through waitForLayers before it looks at them. Sprites have no other handle here, so they are
 * found by their size.
 */
package gameplay;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import midlet.Emulator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprite layers through their public calls, on the 176 x 220 screen, where the game's own timers
 * would make a test wait for minutes.
 */
public class LayersTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        // The emulator is started once for the class, as in the other test classes.
        Emulator.start();
    }

    private static void waitForLayers(final LayerManager layers, final int count) throws Exception
    {
        // The check polls through Emulator.waitFor for up to 10 s, then fails with the count in
        // its message.
        Emulator.waitFor(count + " layers", () -> layers.getSize() == count);
    }

    /** The layer of the given size: cow 24 x 24, pig 28 x 20, tree 30 x 30. */
    private static Sprite layer(LayerManager layers, int width, int height)
    {
        // The first layer with exactly this width and height is returned; with no match the
        // AssertionError fails the test.
        for (int i = 0; i < layers.getSize(); i++)
        {
            if (layers.getLayerAt(i).getWidth() == width && layers.getLayerAt(i).getHeight() == height)
            {
                return (Sprite) layers.getLayerAt(i);
            }
        }
        throw new AssertionError("no layer of " + width + " x " + height);
    }

    @Test
    public void obstaclesCollideCowFirstAndComeAgainPastTheBottom() throws Exception
    {
        enemyGfx enemies = new enemyGfx(176, 220);
        enemies.MoveSprites(0, 88);
        waitForLayers(enemies.iLayerManager, 3);
        Sprite cow = layer(enemies.iLayerManager, 24, 24);
        Sprite pig = layer(enemies.iLayerManager, 28, 20);
        Sprite tree = layer(enemies.iLayerManager, 30, 30);
        // The rider covers the whole 176 x 220 screen, so any obstacle placed on screen overlaps
        // it.
        Sprite rider = new Sprite(Image.createImage(176, 220));
        cow.setPosition(50, 50);
        pig.setPosition(50, 50);
        tree.setPosition(50, 50);
        // With all three obstacles stacked at 50,50, the cow's code 1 wins. Each obstacle then
        // moved to y 221, just below the 220 px bottom, hands the result to the next: 2, then 3,
        // then 0.
        assertEquals(1, enemies.checkCollision(rider));
        cow.setPosition(0, 221);
        assertEquals(2, enemies.checkCollision(rider));
        pig.setPosition(0, 221);
        assertEquals(3, enemies.checkCollision(rider));
        tree.setPosition(0, 221);
        assertEquals(0, enemies.checkCollision(rider));

        // A first argument of 1 empties the manager at once, and 0 brings the three layers back.
        enemies.MoveSprites(1, 88);
        assertEquals(0, enemies.iLayerManager.getSize());
        enemies.MoveSprites(0, 88);
        waitForLayers(enemies.iLayerManager, 3);
    }

    @Test
    public void aboveScore500ObstaclesComeSoonerAndTheCowIsAimed() throws Exception
    {
        enemyGfx enemies = new enemyGfx(176, 220);
        // The game calls these on every frame above a score of 500.
        for (int frame = 0; frame < 3; frame++)
        {
            // Three rounds of the calls the game makes above a score of 500.
            enemies.reduceApperanceDelay(4000);
            enemies.setAimCowAtPlayer(true);
        }
        long start = System.currentTimeMillis();
        enemies.MoveSprites(0, 100);
        waitForLayers(enemies.iLayerManager, 2);
        // Both layers arrive in under 1.5 s.
        assertTrue(System.currentTimeMillis() - start < 1500);
        Sprite cow = layer(enemies.iLayerManager, 24, 24);
        // The cow is centred on the second MoveSprites argument: x 88 plus half of 24 gives 100.
        // Its top starts exactly one height above the screen.
        assertEquals(100, cow.getX() + cow.getWidth() / 2);
        assertEquals(-cow.getHeight(), cow.getY());
    }

    @Test
    public void theMedianStripWrapsAndFlowersLeavePastTheBottom() throws Exception
    {
        neutralGfx scenery = new neutralGfx(176, 220);
        Sprite median = (Sprite) scenery.iLayerManager.getLayerAt(0);
        assertEquals(85, median.getX());
        scenery.MoveSprites(100);
        scenery.MoveSprites(100);
        // Two steps of 100 leave the strip at 310, and the third wraps it to one height above the
        // top.
        assertEquals(310, median.getY());
        scenery.MoveSprites(100);
        assertEquals(-median.getHeight(), median.getY());

        // Six layers are the median strip plus five flowers, each starting at y -10.
        waitForLayers(scenery.iLayerManager, 6);
        int left = 0;
        for (int i = 0; i < 6; i++)
        {
            Sprite layer = (Sprite) scenery.iLayerManager.getLayerAt(i);
            if (layer != median)
            {
                assertEquals(-10, layer.getY());
                left += layer.getX() == 5 ? 1 : 0;
                // The left column is at x 5, and the right one sits 10 px inside the right edge,
                // so a 20 px flower would start at 146.
                assertTrue(layer.getX() == 5 || layer.getX() == 176 - layer.getWidth() - 10);
            }
        }
        assertEquals(3, left);
        // A step of 231 takes flowers starting at -10 past the 220 px bottom, which leaves only
        // the median strip.
        scenery.MoveSprites(231);
        assertEquals(1, scenery.iLayerManager.getSize());
    }
}
