/*
 * Plays whole rides through the Emulator helpers as a player would, on one MIDlet started once for
 * the class. Each test gets a fresh game from play(), which first exits any running game, so the
 * tests do not depend on their order. A test presses keys or steers with steerInto, then checks
 * pixels from screen() or frame() and private game fields read by reflection.
 */
package gameplay;

import static midlet.Emulator.*;
import static org.junit.Assert.*;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
    /**
     * steerInto aims at whichever of these colours lies lowest on the screen.
     */
    private static final int[] OBSTACLES = { COW, PIG, TREE };

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    @Test
    public void playDrawsTheRoadTheBikeAndTheText() throws Exception
    {
        Game game = play();
        // frame retries until both the blue bike and black text appear, because a read taken
        // during drawing can hold half a frame.
        int[] screen = frame(new int[] { BIKE, 0x000000 });
        // Boxes are {left, top, right, bottom}: 8..27 is 20 px wide and 180..219 is 40 px high.
        assertArrayEquals(new int[] { 8, 180, 27, 219 }, box(screen, BIKE));
        // The screen array is row by row, so index width - 1 is the top-right pixel.
        assertEquals(STREET, screen[game.getWidth() - 1]);
        int[] text = box(screen, 0x000000);
        assertTrue(text[0] >= 10 && text[1] >= 10);
    }

    @Test
    public void keysChangeSpeedAndMoveTheBikeWithinBounds() throws Exception
    {
        Game game = play();
        hold(Canvas.UP, 1000);
        assertEquals(21, value(game, "m_speed"));
        int score = value(game, "m_PlayerScore");
        Thread.sleep(200);
        // While the speed is above zero, the score rises within 200 ms.
        assertTrue(value(game, "m_PlayerScore") > score);
        hold(Canvas.DOWN, 1000);
        assertEquals(0, value(game, "m_speed"));
        score = value(game, "m_PlayerScore");
        Thread.sleep(200);
        assertEquals(score, value(game, "m_PlayerScore"));

        // The bike, 20 px wide, stays within 70 px of the centre.
        hold(Canvas.RIGHT, 1000);
        Thread.sleep(100);
        // The left edge is the centre plus 70 minus half the bike's width: 88 + 70 - 10 = 148 on a
        // 176 px screen.
        assertEquals(game.getWidth() / 2 + 70 - 10, box(frame(new int[] { BIKE }), BIKE)[0]);
        hold(Canvas.LEFT, 1000);
        Thread.sleep(100);
        // On a 176 px screen this is 88 - 80 = 8, the same left edge as the first frame.
        assertEquals(game.getWidth() / 2 - 70 - 10, box(frame(new int[] { BIKE }), BIKE)[0]);
    }

    @Test
    public void exitCommandStopsTheLoopAndShowsTheMenu() throws Exception
    {
        Game game = play();
        hold(Canvas.UP, 500);
        command("Exit");
        shown(List.class);
        int score = value(game, "m_PlayerScore");
        Thread.sleep(200);
        // A score that no longer changes shows the loop has stopped.
        assertEquals(score, value(game, "m_PlayerScore"));
    }

    @Test
    public void anObstacleTakesEnergyAndScoreEachFrameUntilTheGameIsOver() throws Exception
    {
        final Game game = play();
        // holdUntilSpeed releases the key after at most 300 polls of 2 ms, even if the speed never
        // enters 2..4.
        holdUntilSpeed(game, Canvas.UP, 2, 4);
        // With full false, steerInto returns at the first drop below 100 energy, which is the
        // first hit.
        steerInto(game, OBSTACLES, false);
        // Stopped on the obstacle, the bike overlaps it until no energy is left.
        holdUntilSpeed(game, Canvas.DOWN, 0, 0);
        waitFor("game over", () -> value(game, "m_PlayerEnergy") == 0);
        Thread.sleep(100);
        // At game over the score has fallen to -100, so every hit took score as well as energy.
        assertEquals(-100, value(game, "m_PlayerScore"));
        int[] screen = screen();
        assertArrayEquals(new int[] { 28, 50, 147, 109 }, box(screen, GAME_OVER));
        // The red text begins at least 30 px below the middle, which is row 140 on a 220 px
        // screen.
        assertTrue(box(screen, 0xFF0000)[1] >= game.getHeight() / 2 + 30);
        // The loop has stopped: a key no longer changes the screen.
        hold(Canvas.UP, 300);
        assertArrayEquals(screen, screen());
    }

    @Test
    public void fuelRefillsEnergy() throws Exception
    {
        Game game = play();
        holdUntilSpeed(game, Canvas.UP, 2, 4);
        steerInto(game, OBSTACLES, false);
        // The canister comes 60 to 120 s apart: its timer is made to fire after 100 ms.
        Object fuel = get(game, "friendfx");
        // This subclass ignores the requested delay and always schedules the task after 100 ms.
        field(fuel, "iTimer").set(fuel, new Timer()
        {
            public void schedule(TimerTask task, long delay)
            {
                super.schedule(task, 100);
            }
        });
        field(fuel, "iFuelState").set(fuel, Integer.valueOf(0));
        // With full true, the bike follows the orange canister until the energy is back at 100.
        steerInto(game, new int[] { FUEL }, true);
        assertEquals(100, value(game, "m_PlayerEnergy"));
    }
}
