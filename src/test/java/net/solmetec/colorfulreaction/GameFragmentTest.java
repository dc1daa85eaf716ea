/*
 * Drives games started through MainActivity.onStartNewGame and checks what the game fragment
 * shows: points, multiplier, lives, the TimeTrial timer, pausing, the end popup and restart. A
 * board button is told apart by the drawable resource its background was created from, compared
 * with the central colour, so a test can pick a right or a wrong press without knowing the layout.
 * Presses never idle the main looper, so several land between two timer ticks. The timer tests
 * instead let real time pass with waitFor, because the timer thread only posts its updates to the
 * main looper. AppTest's teardown pauses the activity, which stops that thread.
 */
package net.solmetec.colorfulreaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import com.google.android.gms.games.Games;

import java.util.HashSet;
import java.util.Set;

import net.solmetec.colorfulreaction.entity.GameColor;
import net.solmetec.colorfulreaction.entity.GameSpeed;
import net.solmetec.colorfulreaction.entity.GameType;

import org.junit.Test;

public class GameFragmentTest extends AppTest {

    private void startGame(GameType type, GameSpeed speed, GameColor color) {
        // The idle lets the new fragment's transaction and first layout run before the caller
        // reads or presses any board button.
        activity.onStartNewGame(null, type, speed, color);
        idle(1000);
    }

    private static int colorOf(View view) {
        // Two views show the same colour exactly when their backgrounds come from the same
        // resource id, so this id serves as the colour.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * The visible board button with (or, when wrong, without) the central colour.
     */
    private View boardButton(boolean correct) {
        int central = colorOf(activity.findViewById(R.id.game_board_central_color));
        for (View button : visibleBoardButtons()) {
            // Comparing the match with correct returns the first matching button for a right press
            // and the first non-matching one for a wrong press.
            if ((colorOf(button) == central) == correct) {
                return button;
            }
        }
        // Reached only when no visible button fits, which fails the test at once.
        throw new AssertionError("no such board button");
    }

    /**
     * Presses without idling the main looper, so that no timer tick runs in between.
     */
    private void press(boolean correct) {
        boardButton(correct).performClick();
    }

    private Vibrator vibrator() {
        return (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Lets real time pass while the main looper runs what the timer thread posts, as on a device.
     */
    private static void waitFor(long millis) throws InterruptedException {
        // The end is taken from the wall clock and not from the looper, because the timer thread
        // counts real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Idling for zero runs whatever the timer thread has posted so far without moving the
            // looper's simulated clock forward.
            idle(0);
        }
    }

    @Test
    public void pointsFollowSpeedColourAndMultiplier() {
        launch();
        // Each row holds a speed, a colour count and the base points a right press is worth with
        // them; the multiplier then scales that base.
        Object[][] games = {{GameSpeed.Slow, GameColor.Two, 500}, {GameSpeed.Normal, GameColor.Four, 2000}, {GameSpeed.Fast, GameColor.Six, 4500}};
        for (Object[] game : games) {
            GameColor color = (GameColor) game[1];
            startGame(GameType.Endless, (GameSpeed) game[0], color);
            Set<Integer> colors = new HashSet<>();
            for (View button : visibleBoardButtons()) {
                colors.add(colorOf(button));
            }
            // The board shows exactly as many distinct colours as chosen; for example Four gives a
            // set of four resource ids.
            assertEquals(color.toInt(), colors.size());

            // A new game starts paused, so this first right press both starts it and scores.
            press(true);
            int points = (Integer) game[2];
            // The first right press uses multiplier 2; for example Normal with Four gives 2 × 2000
            // = 4000, shown as "2x2000".
            assertEquals(Integer.toString(2 * points), text(R.id.game_board_score));
            assertEquals("2x" + points, text(R.id.game_board_score_added));
        }

        // The multiplier stops at 10; a wrong press resets it and, in Endless, costs a life.
        startGame(GameType.Endless, GameSpeed.Slow, GameColor.Two);
        for (int i = 0; i < 10; i++) {
            // Each right press raises the multiplier by one, from 2 up to 10.
            press(true);
        }
        assertEquals("10x500", text(R.id.game_board_score_added));
        // Ten presses use multipliers 2 to 10 and then 10 again: 54 + 10 = 64, and 64 × 500 =
        // 32000.
        assertEquals(Integer.toString(500 * (2 + 3 + 4 + 5 + 6 + 7 + 8 + 9 + 10 + 10)), text(R.id.game_board_score));
        press(false);
        assertEquals("2", text(R.id.game_board_life));
        // A wrong press in a running game vibrates for 200 ms.
        assertEquals(200, shadowOf(vibrator()).getMilliseconds());
        press(true);
        // After the wrong press the multiplier starts again at 2.
        assertEquals("2x500", text(R.id.game_board_score_added));
    }

    @Test
    public void wrongPressWhilePausedChangesNothing() {
        launch();
        startGame(GameType.Endless, GameSpeed.Slow, GameColor.Two);
        // The game is still paused, so the wrong press is ignored: no lost life, no score, no
        // vibration, and the pause popup stays up.
        press(false);
        idle(1000);
        assertEquals("3", text(R.id.game_board_life));
        assertEquals("0", text(R.id.game_board_score));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_paused_container).getVisibility());
        assertEquals(0, shadowOf(vibrator()).getMilliseconds());
    }

    @Test
    public void timerDeductsAGrowingAmountAndEndsTheGameAtZero() throws InterruptedException {
        launch();
        startGame(GameType.TimeTrial, GameSpeed.Fast, GameColor.Two);
        // The start is taken before the press, so the time measured later is an upper bound on the
        // time played.
        long start = System.currentTimeMillis();
        press(true);
        // 3000 is the multiplier 2 times the 1500 base points for Fast with two colours.
        assertEquals("3000", text(R.id.game_board_score));
        // The right press started the game, which hides the pause popup.
        assertEquals(View.GONE, activity.findViewById(R.id.game_paused_container).getVisibility());

        // TimeTrial life is 60 minus the whole seconds played.
        waitFor(1500);
        int life = Integer.parseInt(text(R.id.game_board_life).replace("s", ""));
        // The life can't be below 60 minus the elapsed seconds rounded up; for example 1600 ms
        // gives (1600 + 999) / 1000 = 2, so life is 58 or more.
        assertTrue(life <= 59 && life >= 60 - (System.currentTimeMillis() - start + 999) / 1000);
        int score = Integer.parseInt(text(R.id.game_board_score));
        // The timer has taken points off but not yet all of them.
        assertTrue(score > 0 && score < 3000);

        // A fixed deduction of 15 per tick would take 20 s to use up 3000 points.
        waitFor(2500);
        // Within about four seconds the score reaches 0, and reaching 0 ends the game and opens
        // the end popup.
        assertEquals("0", text(R.id.game_board_score));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_ended_container).getVisibility());
    }

    @Test
    public void pauseStopsTheTimerUntilTheNextCorrectPress() throws InterruptedException {
        launch();
        startGame(GameType.TimeTrial, GameSpeed.Fast, GameColor.Six);
        View paused = activity.findViewById(R.id.game_paused_container);
        // The right press starts the game, so the pause button has a running game to pause.
        press(true);
        click(R.id.game_button_pause);
        assertEquals(View.VISIBLE, paused.getVisibility());
        String score = text(R.id.game_board_score);
        waitFor(1500);
        assertEquals(score, text(R.id.game_board_score));
        // Only simulated looper time passed between the press and the pause, so no whole second
        // has been counted and the life still reads 60s.
        assertEquals("60s", text(R.id.game_board_life));

        // The paused time is not counted once the game resumes.
        press(true);
        assertEquals(View.GONE, paused.getVisibility());
        waitFor(1500);
        // After 1.5 s of play the life is 59s; had the 1.5 s paused time been counted as well, a
        // further second would be gone.
        assertEquals("59s", text(R.id.game_board_life));

        // Leaving the app pauses too.
        controller.pause();
        assertEquals(View.VISIBLE, paused.getVisibility());
        score = text(R.id.game_board_score);
        waitFor(1200);
        // While the activity is paused the timer takes off no points.
        assertEquals(score, text(R.id.game_board_score));
        controller.resume();
    }

    @Test
    public void endPopupShowsTheResultAndBoardStopsCounting() {
        launch();
        startGame(GameType.Endless, GameSpeed.Slow, GameColor.Two);
        // One right press scores 2 × 500 = 1000, and three wrong presses then use up the three
        // Endless lives.
        press(true);
        press(false);
        press(false);
        press(false);
        idle(1000);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_ended_container).getVisibility());
        assertEquals("1000", text(R.id.game_ended_max_score));
        // The presses followed each other without real time passing, so the total time is 0 whole
        // seconds.
        assertEquals("0s", text(R.id.game_ended_total_time));
        assertEquals("0", text(R.id.game_board_life));
        // Once the game has ended, the pause button, the score and the life are hidden.
        for (int id : new int[]{R.id.game_button_pause, R.id.game_board_score, R.id.game_board_life}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        String score = text(R.id.game_board_score);
        press(true);
        idle(1000);
        // A right press after the end leaves the score as it was.
        assertEquals(score, text(R.id.game_board_score));

        // The activity was told once, with the one successful press.
        activity.showAllAchievementsRequested();
        Intent achievements = nextStartedActivity();
        // The achievements intent carries the reported count under the achievement's id string.
        assertEquals(1, achievements.getIntExtra(activity.getString(R.string.achievement_clicker_amateur), 0));
    }

    @Test
    public void endPopupOpensTheGameTypesLeaderboardAndShares() throws InterruptedException {
        launch();
        startGame(GameType.TimeTrial, GameSpeed.Fast, GameColor.Two);
        press(true);
        // The ticks queue up meanwhile and run together: the score reaches 0 in one of them.
        Thread.sleep(3500);
        // Idling for zero runs the ticks that queued up during the sleep, one after another.
        idle(0);

        click(R.id.game_ended_button_leaderboard);
        Intent leaderboard = nextStartedActivity();
        String timeTrial = activity.getString(R.string.leaderboard_timetrial);
        assertEquals(timeTrial, leaderboard.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
        // The leaderboard intent carries the submitted score under the leaderboard's id: the 3000
        // from the one right press.
        assertEquals(3000, leaderboard.getLongExtra(timeTrial, 0));

        click(R.id.game_ended_button_share);
        // Sharing starts a chooser whose EXTRA_INTENT holds the send intent.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.game_ended_share, 3000, text(R.id.game_ended_total_time)),
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The score ran out during the 3.5 s sleep, so the time shown is between one and four
        // whole seconds.
        assertTrue(text(R.id.game_ended_total_time).matches("[1-4]s"));

        // Ended by the score, the game told the activity once even though later ticks were queued.
        activity.showAllAchievementsRequested();
        assertEquals(1, nextStartedActivity().getIntExtra(activity.getString(R.string.achievement_clicker_amateur), 0));

        startGame(GameType.Endless, GameSpeed.Slow, GameColor.Two);
        press(true);
        press(false);
        press(false);
        press(false);
        click(R.id.game_ended_button_leaderboard);
        // An Endless game that ends on lives opens the Endless leaderboard instead of the
        // TimeTrial one.
        assertEquals(activity.getString(R.string.leaderboard_endless),
                nextStartedActivity().getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void restartKeepsOneGameWithTheSameOptionsAndBackReturnsToTheMenu() {
        launch();
        // One colour click moves the default Four to Six.
        click(R.id.game_menu_button_color);
        click(R.id.game_menu_button_start);
        GameFragment first = (GameFragment) activity.getFragmentManager().findFragmentById(R.id.main_container);

        click(R.id.game_button_restart);
        Object second = activity.getFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(second instanceof GameFragment);
        assertNotSame(first, second);
        // Restart swaps in a new fragment in place of the old one, so the back stack still holds a
        // single entry.
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        // The sixth button is shown, so the restarted game kept the Six colour choice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_board_button_06).getVisibility());

        click(R.id.game_button_back);
        // Back pops the game's entry, and the menu fragment is left in the container.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof GameMenuFragment);
    }
}
