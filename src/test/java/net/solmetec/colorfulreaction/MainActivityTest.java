package net.solmetec.colorfulreaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.widget.TextView;

import net.solmetec.colorfulreaction.helper.activity.ImmersiveActivity;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsVersionThenMenuAdAndFullScreen() throws PackageManager.NameNotFoundException {
        launch();

        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("v1.0", "v" + versionName);
        assertEquals("v" + versionName, ((TextView) activity.findViewById(R.id.main_version)).getText().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof GameMenuFragment);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.start_game_adView)).getText().toString());

        activity.onWindowFocusChanged(true);
        assertEquals(ImmersiveActivity.SystemUiVisibilityFlag, activity.findViewById(R.id.main_logo_image).getSystemUiVisibility());
    }
}
