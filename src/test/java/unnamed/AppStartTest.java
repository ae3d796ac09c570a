/*
 * Launches the activity and checks its default: an ongoing local two-player game at the starting
 * position. After the activity is finished and destroyed, the clock started on its controller no
 * longer runs, so an update leaves White's time unchanged.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchGivesATwoPlayerGameAtTheStartAndFinishingClearsIt() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        GameController c = app.get().controller;
        GameState s = Harness.state(c);
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", s.board.toFen());
        assertEquals(GameMode.VS_PLAYER_LOCAL, s.mode);
        assertEquals(GameStatus.ONGOING, s.status);
        c.startClockFor(new TimeControl(60, 0, ""));
        app.get().finish();
        app.pause().stop().destroy();
        long left = c.chessClock.whiteMillis;
        c.chessClock.update();
        assertEquals(left, c.chessClock.whiteMillis);
    }
}
