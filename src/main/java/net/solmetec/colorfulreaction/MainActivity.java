/*
 * Plays a logo animation and then shows the game menu fragment, loads a banner ad, connects to
 * Google Play Games and, when a day has passed since the stored date, shows a share popup. The
 * activity hosts both menu and game fragments in one container: starting a game replaces the menu
 * and puts it on the back stack, and cancelling pops it back. When a game ends while connected, it
 * unlocks achievements and submits leaderboard scores based on duration, clicks and points.
 * Several boolean flags are shared by the connection callbacks, onActivityResult and the lifecycle
 * methods, so that only one failure resolution runs at a time and onStop and onStart drop and
 * restore a live connection.
 */
package net.solmetec.colorfulreaction;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import java.util.Calendar;

import net.solmetec.colorfulreaction.basegameutils.BaseGameUtils;
import net.solmetec.colorfulreaction.entity.GameColor;
import net.solmetec.colorfulreaction.entity.GameSpeed;
import net.solmetec.colorfulreaction.entity.GameType;
import net.solmetec.colorfulreaction.helper.activity.ImmersiveActivity;

public class MainActivity
        extends ImmersiveActivity
        implements GameMenuFragment.InteractionListener, GameFragment.InteractionListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Preference key holding the time in milliseconds at which the share popup date was last
     * recorded.
     */
    private static final String LAST_SHARE_POPUP_DATE_KEY = "LastSharePopupDate";
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on RC_SIGN_IN.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int RC_LEADERBOARD_ALL = 9002;
    private static final int RC_ACHIEVEMENTS_ALL = 9003;
    /**
     * True while a failure resolution started by BaseGameUtils is pending; onConnectionFailed
     * ignores failures until onActivityResult clears it.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Set when the user asks to sign in, so that the next connection failure is resolved even
     * after the automatic attempt was used up.
     */
    private boolean mSignInClicked = false;
    /**
     * True until the first connection failure is handled, so the automatic sign-in prompt appears
     * at most once per activity instance.
     */
    private boolean mAutoStartSignInFlow = true;
    /**
     * Set only when onStop disconnected a live client; onStart reconnects just in that case.
     */
    private boolean mReconnectOnStart = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Assigned only when the logo animation ends, before the first connect() call, so the
     * connection callbacks that update its buttons find it set.
     */
    private GameMenuFragment gameMenuFragment;
    /**
     * Whether the share popup is showing, so a tap on the backdrop starts the hide animation once.
     */
    private boolean isShowSharePopupVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Stays null if the package lookup fails; the value is still passed to the menu fragment
        // and the version label.
        String versionName = null;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("GetVersion", e.getMessage());
        }

        // Final copy so the anonymous animation listener can capture it.
        final String finalVersionName = versionName;

        //Show share popup -> At most once a day
        int daysDifference = 0;
        // getPreferences stores data private to this activity.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        long currentTimeInMillis = Calendar.getInstance().getTime().getTime();
        long lastSharePopup = sharedPreferences.getLong(LAST_SHARE_POPUP_DATE_KEY, 0);
        // On first launch the current time is stored and daysDifference stays 0, so no popup
        // appears that day.
        if (lastSharePopup == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(LAST_SHARE_POPUP_DATE_KEY, currentTimeInMillis);
            editor.apply();
        } else {
            // Calculate days difference
            daysDifference = (int) ((currentTimeInMillis - lastSharePopup) / (1000 * 60 * 60 * 24));
            if (daysDifference >= 1) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(LAST_SHARE_POPUP_DATE_KEY, currentTimeInMillis);
                editor.apply();
            }
        }

        // Effectively final, so the logo listener can read it later.
        boolean isSharePopupDue = daysDifference >= 1;

        // The client is built here but first connected only after the menu appears.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES)
                .build();

        Animation animLogo = AnimationUtils.loadAnimation(this, R.anim.logo_image);

        // The ad request is built now, but the ad is loaded only when the logo animation ends.
        final AdView adView = findViewById(R.id.start_game_adView);
        final AdRequest adRequest = new AdRequest.Builder()
                                                 .build();

        // Consuming clicks on the text container keeps taps inside the popup from reaching the
        // outer container, whose click handler hides the popup.
        findViewById(R.id.main_popup_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Do nothing
            }
        });

        final View sharePopupContainer = findViewById(R.id.main_popup_container);
        // Hidden until the logo animation ends and the popup is due.
        sharePopupContainer.setVisibility(View.GONE);
        final Activity activity = this;
        sharePopupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared right after the hide animation starts, so further taps
                // during the animation do nothing.
                if (isShowSharePopupVisible) {
                    final Animation hideSharePopupAnimation = AnimationUtils.loadAnimation(activity, R.anim.popup_hide);

                    hideSharePopupAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The finished animation is cleared before the view is set to GONE.
                            sharePopupContainer.clearAnimation();
                            sharePopupContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    sharePopupContainer.startAnimation(hideSharePopupAnimation);
                    isShowSharePopupVisible = false;
                }
            }
        });

        findViewById(R.id.main_popup_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shares a plain-text description through the system chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.game_menu_info_text_share_description));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.game_menu_info_text_share)));
            }
        });

        animLogo.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Ad, menu, Play Games connection and popup all start once the logo finishes. The
                // menu is added, not replaced, into main_container.
                adView.loadAd(adRequest);

                gameMenuFragment = GameMenuFragment.newInstance(finalVersionName);

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.animator.fade_in_fast, R.animator.fade_out_fast)
                        .add(R.id.main_container, gameMenuFragment)
                        .commit();

                Log.d("GoogleAPI", "OnMenuShow -> Connect");
                // First connect() of this activity; gameMenuFragment was assigned just above.
                mGoogleApiClient.connect();

                if (isSharePopupDue) {
                    sharePopupContainer.setVisibility(View.VISIBLE);
                    sharePopupContainer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_show));
                    isShowSharePopupVisible = true;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        View v = findViewById(R.id.main_logo_image);
        setFullScreenView(v);
        v.startAnimation(animLogo);

        findViewById(R.id.main_logo_title).startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_text));
        TextView tv = findViewById(R.id.main_version);
        tv.startAnimation(AnimationUtils.loadAnimation(this, R.anim.logo_text));
        // The version label reads "v" followed by the package version name.
        tv.setText("v"+versionName);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only a connection that onStop dropped comes back. A signed-out user stays signed out.
        if (mReconnectOnStart) {
            mReconnectOnStart = false;
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mGoogleApiClient.isConnected()) {
            Log.d("GoogleAPI", "OnStop -> Disconnect");
            mGoogleApiClient.disconnect();
            mReconnectOnStart = true;
        }
    }

    @Override
    public void onStartNewGame(Object sender, GameType gameType, GameSpeed gameSpeed, GameColor gameColor) {
        // replace with addToBackStack lets onGameCanceled or the back key return to the menu; the
        // four animations make the pop fade as well as the push.
        GameFragment fragment = GameFragment.newInstance(gameType, gameSpeed, gameColor);

        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fade_in_fast, R.animator.fade_out_fast, R.animator.fade_in_fast, R.animator.fade_out_fast)
                .replace(R.id.main_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void signInOnPlayGamesRequested() {
        // Already connected: only refresh the buttons. Otherwise mark the request as user-started
        // so onConnectionFailed runs the resolution flow.
        if (mGoogleApiClient.isConnected()) {
            gameMenuFragment.updatePlayGameButtons(true);
        } else {
            mSignInClicked = true;
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void signOutOnPlayGamesRequested() {
        // Buttons switch to signed-out at once. The default account is cleared on the connected
        // client before disconnecting, and since the client is no longer connected, onStop will
        // not set mReconnectOnStart.
        gameMenuFragment.updatePlayGameButtons(false);

        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void showAllLeaderBoardRequested() {
        // When disconnected, the buttons show signed-out and a connect starts; the leaderboard is
        // not opened after that connection, so the user taps again. mSignInClicked is not set, so
        // a failure here is resolved only if the automatic flow has not yet run.
        if (mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_LEADERBOARD_ALL);
        } else {
            gameMenuFragment.updatePlayGameButtons(false);
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void showAllAchievementsRequested() {
        if (mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS_ALL);
        } else {
            gameMenuFragment.updatePlayGameButtons(false);
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onGameCanceled(Object sender) {
        // Popping synchronously lets onGameRestarted add the new game straight after.
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onGamePaused(Object sender) {
    }

    @Override
    public void onGameEnded(Object sender, GameType gameType, GameSpeed gameSpeed, GameColor gameColor, int points, long gameDuration, int successfulClicks, int totalClicks) {

        // Nothing is recorded for a game that ends while disconnected.
        if (mGoogleApiClient.isConnected()) {

            // Durations are in milliseconds; 30000 is 30 s. Example: a 65000 ms game with 40 of 40
            // clicks successful counts as a game played and unlocks be_precise, but no endurance
            // achievement, which needs more than 100000. The endurance checks are nested, so a
            // 450000 ms game unlocks all three.
            if (gameDuration >= 30000) {
                // Achievement
                incrementGamesPlayedAchievements();

                // Achievement
                if (gameDuration >= 59000 && totalClicks == successfulClicks) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_be_precise));
                }

                // Achievement
                if (gameDuration > 100000) {
                    Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_endurance_master));

                    // Achievement
                    if (gameDuration > 200000) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_endurance_legend));

                        // Achievement
                        if (gameDuration > 400000) {
                            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_endurance_god));
                        }
                    }
                }
            }

            // Achievement
            if (successfulClicks > 0) {
                incrementSuccessfulClickAchievementsBy(successfulClicks);
            }

            // Leaderboard -> Clicker
            submitScore(R.string.leaderboard_clicker, successfulClicks);

            // Leaderboard -> Endurance
            submitScore(R.string.leaderboard_endurance, gameDuration);

            // Select game type specific
            switch (gameType) {
                case Endless:
                    // Achievement
                    if (points > 1300000) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_endless_master));

                        // Achievement
                        if (points > 1500000) {
                            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_endless_legend));

                            // Achievement
                            if (points > 1700000) {
                                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_endless_god));
                            }
                        }
                    }

                    // Leaderboard -> Endless
                    submitScore(R.string.leaderboard_endless, points);
                    break;

                case TimeTrial:
                    // Achievement
                    if (points > 1300000) {
                        Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_timetrial_master));

                        // Achievement
                        if (points > 1500000) {
                            Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_timetrial_legend));

                            // Achievement
                            if (points > 1700000) {
                                Games.Achievements.unlock(mGoogleApiClient, getString(R.string.achievement_timetrial_god));
                            }
                        }
                    }

                    // Leaderboard -> TimeTrial
                    submitScore(R.string.leaderboard_timetrial, points);
                    break;
            }
        }
    }

    @Override
    public void onGameRestarted(Object sender, GameType gameType, GameSpeed gameSpeed, GameColor gameColor) {
        // A restart pops the current game and pushes a new one with the same settings, so one game
        // entry stays above the menu on the back stack.
        onGameCanceled(sender);
        onStartNewGame(sender, gameType, gameSpeed, gameColor);
    }

    @Override
    public void showLeaderBoard(int leaderBoardId) {
        if (mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, getString(leaderBoardId)), RC_ACHIEVEMENTS_ALL);
        } else {
            // When disconnected this only starts a connection; the leaderboard is not shown
            // afterwards.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A successful connection turns on the Play Games buttons in the menu.
        gameMenuFragment.updatePlayGameButtons(true);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // On suspension the buttons show signed-out and a reconnect is requested at once.
        gameMenuFragment.updatePlayGameButtons(false);
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (mResolvingConnectionFailure) {
            return;
        }

        // Only the first automatic attempt or a user-started sign-in triggers resolution; other
        // failures leave the buttons as they are. Both flags are cleared first, and
        // mResolvingConnectionFailure keeps the boolean returned by BaseGameUtils.
        if (mSignInClicked || mAutoStartSignInFlow) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = BaseGameUtils.resolveConnectionFailure(this, mGoogleApiClient, connectionResult, RC_SIGN_IN, getString(R.string.sign_in_other_error));
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Results for leaderboard and achievement screens fall through untouched. After sign-in
        // the flags are reset, and on RESULT_OK connect() runs again so onConnected can update the
        // buttons.
        if (request == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (response == RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                gameMenuFragment.updatePlayGameButtons(false);
                BaseGameUtils.showActivityResultError(this, request, response, R.string.sign_in_other_error);
            }
        }
    }

    /**
     * Resolves the string resource to the leaderboard id before submitting.
     */
    private void submitScore(int leaderBoardString, long result) {
        Games.Leaderboards.submitScore(mGoogleApiClient, getString(leaderBoardString), result);
    }

    /**
     * Each of the five games-played achievements gains one step per game of at least 30 s.
     */
    private void incrementGamesPlayedAchievements() {
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_player_amateur), 1);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_player_experienced), 1);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_player_master), 1);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_player_legendary), 1);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_player_immortal), 1);
    }

    /**
     * The same number of successful clicks is added to all five clicker achievements.
     */
    private void incrementSuccessfulClickAchievementsBy(int increment) {
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_clicker_amateur), increment);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_clicker_experienced), increment);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_clicker_master), increment);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_clicker_legendary), increment);
        Games.Achievements.increment(mGoogleApiClient, getString(R.string.achievement_clicker_immortal), increment);
    }
}
