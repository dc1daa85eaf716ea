package net.solmetec.colorfulreaction;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric is the host here: the app starts through its launcher activity, with its own
 * layouts, resources and manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;

    protected MainActivity activity;

    @Before
    public void registerMediaInfo() {
        // Decoding sounds is the device's part: the host tells how long each one plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Pausing stops a running game's timer thread.
     */
    @After
    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    /**
     * Starts the app and lets the logo animation end.
     */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(2000);
        return activity;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    /**
     * The game board's buttons that the chosen number of colours shows.
     */
    protected List<View> visibleBoardButtons() {
        List<View> visible = new ArrayList<>();
        for (int id : new int[]{R.id.game_board_button_01, R.id.game_board_button_02, R.id.game_board_button_03,
                R.id.game_board_button_04, R.id.game_board_button_05, R.id.game_board_button_06}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                visible.add(button);
            }
        }
        return visible;
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int iconOf(int buttonId) {
        return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
    }

    protected Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
