/*
 * Works the menu fragment through clicks: the three option buttons, the info popup with its links
 * and share, and the start button. Each option is read back from the drawable resource its icon
 * was created from. The defaults are Endless, Normal and Four; speed and colour cycle through
 * three values, while type alternates between two. One test checks that the choices and the open
 * popup survive a configuration change that the activity handles itself, and that the menu's sound
 * player is replaced.
 */
package net.solmetec.colorfulreaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GameMenuFragmentTest extends AppTest {

    @Test
    public void optionButtonsCycleTheirValuesAndIcons() {
        launch();
        // The icons show the defaults: Endless, Normal speed and four colours.
        assertEquals(R.drawable.ic_game_type_endless, iconOf(R.id.game_menu_button_type));
        assertEquals(R.drawable.ic_game_speed_normal, iconOf(R.id.game_menu_button_speed));
        assertEquals(R.drawable.ic_game_color_four, iconOf(R.id.game_menu_button_color));

        // Type alternates and never reaches Mixed.
        int[] types = {R.drawable.ic_game_type_timetrial, R.drawable.ic_game_type_endless, R.drawable.ic_game_type_timetrial};
        for (int icon : types) {
            click(R.id.game_menu_button_type);
            assertEquals(icon, iconOf(R.id.game_menu_button_type));
        }
        // Speed cycles Normal, Fast, Slow and back to Normal.
        int[] speeds = {R.drawable.ic_game_speed_fast, R.drawable.ic_game_speed_slow, R.drawable.ic_game_speed_normal};
        for (int icon : speeds) {
            click(R.id.game_menu_button_speed);
            assertEquals(icon, iconOf(R.id.game_menu_button_speed));
        }
        // Colour cycles Four, Six, Two and back to Four.
        int[] colors = {R.drawable.ic_game_color_six, R.drawable.ic_game_color_two, R.drawable.ic_game_color_four};
        for (int icon : colors) {
            click(R.id.game_menu_button_color);
            assertEquals(icon, iconOf(R.id.game_menu_button_color));
        }
    }

    @Test
    public void choicesSurviveAConfigurationChangeAndStartThatGame() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records the shadow of every MediaPlayer created from here on, so the menu's
        // sound players can be counted and their state checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        launch();
        // One click on each option gives TimeTrial, Fast and Six; the info click opens the popup.
        click(R.id.game_menu_button_type);
        click(R.id.game_menu_button_speed);
        click(R.id.game_menu_button_color);
        click(R.id.game_menu_button_info);

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric keeps the same activity instance when the activity handles the change
        // itself, and only the views are rebuilt.
        controller.configurationChange(landscape);
        idle(1000);
        // The rebuilt view's sound replaces the old one, which is released.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        assertTrue("handled by the activity itself", activity == controller.get());
        assertEquals(R.drawable.ic_game_type_timetrial, iconOf(R.id.game_menu_button_type));
        assertEquals(R.drawable.ic_game_speed_fast, iconOf(R.id.game_menu_button_speed));
        assertEquals(R.drawable.ic_game_color_six, iconOf(R.id.game_menu_button_color));
        // The info popup is still open after the rebuild.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.game_menu_info_container).getVisibility());

        // A tap on the container closes the popup before the start button is pressed.
        click(R.id.game_menu_info_container);
        click(R.id.game_menu_button_start);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof GameFragment);
        // Six colours show all six board buttons.
        assertEquals(6, visibleBoardButtons().size());
        // TimeTrial shows its life in seconds.
        assertEquals("60s", text(R.id.game_board_life));
    }

    @Test
    public void startOpensTheChosenGameAndBackReturnsToTheMenu() {
        launch();
        // Two colour clicks go from Four over Six to Two.
        click(R.id.game_menu_button_color);
        click(R.id.game_menu_button_color);
        click(R.id.game_menu_button_start);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof GameFragment);
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        // Two colours show two board buttons, and an Endless game shows 3 lives.
        assertEquals(2, visibleBoardButtons().size());
        assertEquals("3", text(R.id.game_board_life));

        click(R.id.game_button_back);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof GameMenuFragment);
        // Back returns to the menu with the chosen colour still set.
        assertEquals(R.drawable.ic_game_color_two, iconOf(R.id.game_menu_button_color));
    }

    @Test
    public void infoPopupShowsVersionOpensLinksAndClosesOnATapOutside() {
        launch();
        View info = activity.findViewById(R.id.game_menu_info_container);
        assertEquals(View.GONE, info.getVisibility());

        click(R.id.game_menu_button_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The popup shows the build's versionName with a "v" in front.
        assertEquals("v1.0", text(R.id.game_menu_info_text_version));

        // Each row pairs a link button with the string resource that holds the address it opens.
        int[][] links = {{R.id.game_menu_info_button_google_plus, R.string.game_menu_info_google_plus},
                {R.id.game_menu_info_button_website, R.string.game_menu_info_website},
                {R.id.game_menu_info_button_facebook, R.string.game_menu_info_facebook}};
        for (int[] link : links) {
            click(link[0]);
            Intent view = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each link starts ACTION_VIEW on the address parsed from its string.
            assertEquals(Uri.parse(activity.getString(link[1])), view.getData());
        }

        click(R.id.game_menu_info_button_share);
        // Sharing goes through a chooser whose EXTRA_INTENT holds the send intent.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.game_menu_info_text_share_description), send.getStringExtra(Intent.EXTRA_TEXT));

        // A tap inside the text is kept from the container.
        click(R.id.game_menu_info_text_container);
        // A tap on the text container doesn't close the popup, while a tap on the outer container
        // does.
        assertEquals(View.VISIBLE, info.getVisibility());
        click(R.id.game_menu_info_container);
        assertEquals(View.GONE, info.getVisibility());
    }
}
