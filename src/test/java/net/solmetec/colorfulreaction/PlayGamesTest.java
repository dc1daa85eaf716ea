/*
 * Drives MainActivity's Play Games client through its callbacks, its lifecycle and the menu's Play
 * Games buttons. Results are read from the intents the activity starts: the achievements and
 * leaderboards intents carry each reported value as an extra keyed by the achievement or
 * leaderboard id string, and the values add up over games. A launched activity is signed in after
 * the launch idle. leaveAndComeBack disconnects, and the connection returns only when the main
 * looper idles, so calls made before then find the client disconnected and start nothing.
 * signedInButtons ties the play games icon to the visibility of both buttons.
 */
package net.solmetec.colorfulreaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import net.solmetec.colorfulreaction.entity.GameColor;
import net.solmetec.colorfulreaction.entity.GameSpeed;
import net.solmetec.colorfulreaction.entity.GameType;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayGamesTest extends AppTest {

    /**
     * The request code the activity uses for the sign-in resolution and its result.
     */
    private static final int RC_SIGN_IN = 9001;

    private int playGamesIcon() {
        return iconOf(R.id.game_menu_play_games);
    }

    private boolean signedInButtons() {
        int icon = playGamesIcon();
        int achievements = activity.findViewById(R.id.game_menu_games_achievements).getVisibility();
        int leaderboards = activity.findViewById(R.id.game_menu_games_leaderboards).getVisibility();
        // The achievements and leaderboards buttons always share one visibility.
        assertEquals(achievements, leaderboards);
        // The signed-in icon shows exactly when the buttons are visible.
        assertEquals(icon == R.drawable.ic_play_games_in, achievements == View.VISIBLE);
        return achievements == View.VISIBLE;
    }

    /**
     * Leaving the app disconnects; coming back connects again, later on the main thread.
     */
    private void leaveAndComeBack() {
        // The full lifecycle out and back, with no idle, so the new connection is still pending
        // when this returns.
        controller.pause().stop().restart().start().resume();
    }

    private Intent achievements() {
        activity.showAllAchievementsRequested();
        return nextStartedActivity();
    }

    private Intent leaderboards() {
        activity.showAllLeaderBoardRequested();
        return nextStartedActivity();
    }

    private ConnectionResult failure(boolean withResolution) {
        // A pending intent gives the result a resolution that can be started for RC_SIGN_IN; null
        // gives none, so BaseGameUtils falls back to showing the error text.
        return new ConnectionResult(withResolution ? PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE) : null);
    }

    private String id(int resource) {
        return activity.getString(resource);
    }

    @Test
    public void playGamesButtonSignsInAndOut() {
        launch();
        assertTrue(signedInButtons());

        click(R.id.game_menu_play_games);
        // Signing out hides the buttons and shows the signed-out icon.
        assertFalse(signedInButtons());
        // Signed out, the client is disconnected: signing in waits for the connection.
        activity.findViewById(R.id.game_menu_play_games).performClick();
        // The click alone doesn't sign in: the icon changes only after the looper has delivered
        // the connection.
        assertEquals(R.drawable.ic_play_games, playGamesIcon());
        idle(1000);
        assertTrue(signedInButtons());

        leaveAndComeBack();
        // Before the reconnect has run, asking for achievements starts nothing.
        assertNull(achievements());
        idle(1000);
        assertTrue(achievements() != null);

        // A suspension turns the buttons off until the client has connected again.
        controller.pause().stop();
        activity.onConnectionSuspended(1);
        // The suspension shows the signed-out icon at once.
        assertEquals(R.drawable.ic_play_games, playGamesIcon());
        idle(1000);
        assertTrue(signedInButtons());
    }

    @Test
    public void achievementsAndLeaderboardsButtonsOpenTheirScreensOrConnect() {
        launch();
        click(R.id.game_menu_games_achievements);
        assertEquals(Games.Achievements.ACTION_SHOW, nextStartedActivity().getAction());
        click(R.id.game_menu_games_leaderboards);
        assertEquals(Games.Leaderboards.ACTION_SHOW_ALL, nextStartedActivity().getAction());

        leaveAndComeBack();
        activity.findViewById(R.id.game_menu_games_leaderboards).performClick();
        // Disconnected, the click starts no screen but sets off a connection, after which the same
        // button opens all leaderboards.
        assertNull(nextStartedActivity());
        idle(1000);
        assertTrue(signedInButtons());
        click(R.id.game_menu_games_leaderboards);
        assertEquals(Games.Leaderboards.ACTION_SHOW_ALL, nextStartedActivity().getAction());
    }

    @Test
    public void gameEndReportsPresses() {
        launch();
        // Score 1000 and 29999 ms of play, followed by the two press counts 7 and 9.
        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1000, 29999, 7, 9);

        Intent achievements = achievements();
        assertEquals(7, achievements.getIntExtra(id(R.string.achievement_clicker_amateur), 0));
        // Both clicker achievements receive the same count of 7.
        assertEquals(7, achievements.getIntExtra(id(R.string.achievement_clicker_immortal), 0));
        // Under 30 s no game is counted as played.
        assertFalse(achievements.hasExtra(id(R.string.achievement_player_amateur)));
        Intent leaderboards = leaderboards();
        assertEquals(7, leaderboards.getLongExtra(id(R.string.leaderboard_clicker), 0));
        // The endurance leaderboard gets the play time in milliseconds, and the score goes only to
        // the leaderboard of the game's own type.
        assertEquals(29999, leaderboards.getLongExtra(id(R.string.leaderboard_endurance), 0));
        assertEquals(1000, leaderboards.getLongExtra(id(R.string.leaderboard_endless), 0));
        assertFalse(leaderboards.hasExtra(id(R.string.leaderboard_timetrial)));

        // Exactly 30000 ms counts as a game played.
        activity.onGameEnded(null, GameType.TimeTrial, GameSpeed.Slow, GameColor.Two, 2000, 30000, 0, 0);
        assertEquals(1, achievements().getIntExtra(id(R.string.achievement_player_immortal), 0));
        assertEquals(2000, leaderboards().getLongExtra(id(R.string.leaderboard_timetrial), 0));
    }

    @Test
    public void gameEndUnlocksPrecisionAndDurationTiers() {
        launch();
        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1000, 100000, 8, 9);
        Intent achievements = achievements();
        // 8 of 9 doesn't unlock precision, and 100000 ms doesn't unlock the first endurance tier.
        assertFalse(achievements.hasExtra(id(R.string.achievement_be_precise)));
        assertFalse(achievements.hasExtra(id(R.string.achievement_endurance_master)));

        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1000, 58999, 9, 9);
        // 9 of 9 is still not enough with 58999 ms of play: precision also needs a long enough
        // game.
        assertFalse(achievements().hasExtra(id(R.string.achievement_be_precise)));

        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1000, 200001, 9, 9);
        achievements = achievements();
        assertTrue(achievements.getBooleanExtra(id(R.string.achievement_be_precise), false));
        assertTrue(achievements.getBooleanExtra(id(R.string.achievement_endurance_master), false));
        assertTrue(achievements.getBooleanExtra(id(R.string.achievement_endurance_legend), false));
        assertFalse(achievements.hasExtra(id(R.string.achievement_endurance_god)));
        // 3 counts the three games so far of 30 s or more: 100000, 58999 and 200001 ms.
        assertEquals(3, achievements.getIntExtra(id(R.string.achievement_player_amateur), 0));

        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1000, 400001, 0, 1);
        // 400001 ms unlocks the highest endurance tier, whatever the press counts are.
        assertTrue(achievements().getBooleanExtra(id(R.string.achievement_endurance_god), false));
    }

    @Test
    public void gameEndUnlocksPointTiersOfItsType() {
        launch();
        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1300000, 1000, 1, 1);
        // 1300000 points stay below the first Endless point tier.
        assertFalse(achievements().hasExtra(id(R.string.achievement_endless_master)));

        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1500001, 1000, 1, 1);
        Intent achievements = achievements();
        assertTrue(achievements.getBooleanExtra(id(R.string.achievement_endless_master), false));
        assertTrue(achievements.getBooleanExtra(id(R.string.achievement_endless_legend), false));
        assertFalse(achievements.hasExtra(id(R.string.achievement_endless_god)));
        // Point tiers follow the game type, so an Endless score unlocks no TimeTrial tier.
        assertFalse(achievements.hasExtra(id(R.string.achievement_timetrial_master)));

        activity.onGameEnded(null, GameType.TimeTrial, GameSpeed.Slow, GameColor.Two, 1700001, 1000, 1, 1);
        achievements = achievements();
        assertTrue(achievements.getBooleanExtra(id(R.string.achievement_timetrial_god), false));
        assertFalse(achievements.hasExtra(id(R.string.achievement_endless_god)));
        // The TimeTrial score goes to its own leaderboard.
        assertEquals(1700001, leaderboards().getLongExtra(id(R.string.leaderboard_timetrial), 0));
    }

    @Test
    public void nothingIsReportedWhileDisconnected() {
        launch();
        leaveAndComeBack();
        // The game ends before the connection is back.
        activity.onGameEnded(null, GameType.Endless, GameSpeed.Slow, GameColor.Two, 1700001, 500000, 9, 9);

        idle(1000);
        // What was reported while disconnected is dropped and not sent later: after the reconnect
        // both intents carry no extras.
        assertEquals(0, achievements().getExtras().size());
        assertEquals(0, leaderboards().getExtras().size());
    }

    @Test
    public void failureIsResolvedOnceAndACancelledSignInShowsTheError() {
        launch();
        ShadowActivity shadowActivity = shadowOf(activity);
        activity.onConnectionFailed(failure(true));
        ShadowActivity.IntentSenderRequest resolution = shadowActivity.getLastIntentSenderRequest();
        // The first failure starts its resolution with the sign-in request code.
        assertEquals(RC_SIGN_IN, resolution.requestCode);

        // A second failure while the resolution runs starts nothing.
        activity.onConnectionFailed(failure(true));
        assertSame(resolution, shadowActivity.getLastIntentSenderRequest());

        activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        idle(1000);
        // A cancelled sign-in leaves the player signed out.
        assertFalse(signedInButtons());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The cancelled result shows the sign_in_other_error text in an alert.
        assertEquals(id(R.string.sign_in_other_error), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void failureWithoutResolutionShowsTheErrorOnlyWhenAskedAndSignInResultConnects() {
        launch();
        // Signed out, nothing connects but the failure's own path.
        click(R.id.game_menu_play_games);
        leaveAndComeBack();
        // A resolution that can't be started connects again.
        shadowOf(activity).setThrowIntentSenderException(true);
        activity.onConnectionFailed(failure(true));
        idle(1000);
        // After the looper idles, the client's new connect has succeeded and achievements can be
        // shown.
        assertTrue(achievements() != null);

        // The automatic attempt is used up: without a sign-in tap a failure shows nothing.
        activity.onConnectionFailed(failure(false));
        // No alert has been shown in this test, so the latest one is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        click(R.id.game_menu_play_games);
        // Signing out and then in again makes the next failure count as asked for by the player.
        click(R.id.game_menu_play_games);
        activity.onConnectionFailed(failure(false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This failure has no resolution, so the error text is shown.
        assertEquals(id(R.string.sign_in_other_error), shadowOf(dialog).getMessage().toString());

        click(R.id.game_menu_play_games);
        activity.onActivityResult(RC_SIGN_IN, Activity.RESULT_OK, null);
        idle(1000);
        // A RESULT_OK for RC_SIGN_IN connects the client, and after the idle achievements open.
        assertTrue(achievements() != null);
    }
}
