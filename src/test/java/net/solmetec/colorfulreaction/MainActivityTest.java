/*
 * Checks what launching shows — the version label, the menu fragment, the ad view and the
 * immersive system UI flags — and when the share popup appears. The popup depends on a timestamp
 * kept under LastSharePopupDate in the activity's preferences. Tests write that timestamp before
 * launching to place the launch a chosen time after it, then read it back to see whether the
 * activity reset it.
 */
package net.solmetec.colorfulreaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;

import net.solmetec.colorfulreaction.helper.activity.ImmersiveActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsVersionThenMenuAdAndFullScreen() throws PackageManager.NameNotFoundException {
        launch();

        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        // The label is the build's versionName with a "v" in front, here "v1.0".
        assertEquals("v1.0", "v" + versionName);
        assertEquals("v" + versionName, text(R.id.main_version));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof GameMenuFragment);
        assertEquals("Ad", text(R.id.start_game_adView));

        // Gaining focus gives the views ImmersiveActivity's system UI flag value, which the logo
        // image then reports.
        activity.onWindowFocusChanged(true);
        assertEquals(ImmersiveActivity.SystemUiVisibilityFlag, activity.findViewById(R.id.main_logo_image).getSystemUiVisibility());
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * MainActivity keeps the date in its own preferences, named after the activity.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private int sharePopupVisibility() {
        return activity.findViewById(R.id.main_popup_container).getVisibility();
    }

    @Test
    public void sharePopupShowsOnlyADayOrMoreAfterTheStoredDate() {
        long before = System.currentTimeMillis();
        launch();
        // With no stored date the first launch shows no popup but stores the current time.
        assertEquals(View.GONE, sharePopupVisibility());
        long firstLaunch = preferences().getLong("LastSharePopupDate", 0);
        assertTrue(firstLaunch >= before);

        // One minute short of a day: too early for the popup.
        long almostADayAgo = System.currentTimeMillis() - DAY + 60000;
        preferences().edit().putLong("LastSharePopupDate", almostADayAgo).commit();
        launch();
        assertEquals(View.GONE, sharePopupVisibility());
        // When no popup shows, the stored date is left as it was.
        assertEquals(almostADayAgo, preferences().getLong("LastSharePopupDate", 0));

        // A full day ago: the popup shows and the stored date moves to the launch time.
        preferences().edit().putLong("LastSharePopupDate", System.currentTimeMillis() - DAY).commit();
        before = System.currentTimeMillis();
        launch();
        assertEquals(View.VISIBLE, sharePopupVisibility());
        assertTrue(preferences().getLong("LastSharePopupDate", 0) >= before);
    }

    @Test
    public void sharePopupSharesAndHidesOnATapOutside() {
        // Three days back is well past the one-day limit, so the popup shows on launch.
        preferences().edit().putLong("LastSharePopupDate", System.currentTimeMillis() - 3 * DAY).commit();
        launch();

        click(R.id.main_popup_button_share);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.game_menu_info_text_share_description), send.getStringExtra(Intent.EXTRA_TEXT));

        // A tap on the text container keeps the popup open; only a tap on the outer container
        // hides it.
        click(R.id.main_popup_text_container);
        assertEquals(View.VISIBLE, sharePopupVisibility());
        click(R.id.main_popup_container);
        assertEquals(View.GONE, sharePopupVisibility());
    }
}
