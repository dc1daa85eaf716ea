/*
 * Runs the game's main menu screen. It lets the player step through game type, speed and color
 * count, and shows or hides an info popup. It opens link and share intents, and passes start,
 * sign-in/out, achievement and leaderboard requests to the hosting activity through
 * InteractionListener. applyConfigurations wires every control onto a freshly inflated view, both
 * from onCreateView and after a configuration change. Selections, popup state and login state live
 * in fields so each rebuilt view starts from them. The host may call updatePlayGameButtons only
 * once a view has been created, because it uses button fields that applyConfigurations fills.
 */
package net.solmetec.colorfulreaction;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import net.solmetec.colorfulreaction.entity.GameColor;
import net.solmetec.colorfulreaction.entity.GameSpeed;
import net.solmetec.colorfulreaction.entity.GameType;

/**
 * The hosting activity must implement InteractionListener, or onAttach throws.
 */
public class GameMenuFragment extends Fragment {

    /**
     * Key under which newInstance stores the version name in the arguments bundle and onCreate
     * reads it back.
     */
    private final static String ARG_VERSION_NAME = "VersionName";
    /**
     * Current menu choices, passed to onStartNewGame when Start is tapped. Each option click
     * replaces them with getNext(). They are fields rather than view state, so a view rebuilt in
     * onConfigurationChanged shows the same choices.
     */
    private GameType gameType = GameType.Endless;
    private GameSpeed gameSpeed = GameSpeed.Normal;
    private GameColor gameColor = GameColor.Four;

    /**
     * Set in onAttach and cleared in onDetach. Every click handler calls through it, so clicks are
     * only expected while the fragment is attached.
     */
    private InteractionListener mListener;
    /**
     * True while the info popup is shown. Read again when the view is rebuilt so the popup keeps
     * its state without animating.
     */
    private boolean isInfoVisible;
    /**
     * Stays null when the fragment has no arguments. Otherwise it is the version prefixed with
     * "v".
     */
    private String versionName = null;

    /**
     * Reassigned by each applyConfigurations so they always point into the current view hierarchy.
     */
    private ImageButton playGamesImageButton, gamesAchievementsImageButton, gamesLeaderboardsImageButton;
    /**
     * Last state given to updatePlayGameButtons. It decides whether the sign button asks to sign
     * in or sign out, and it is reapplied to every rebuilt view.
     */
    private boolean isUserLoggedIn;

    /**
     * One click sound per inflated view. It is replaced in applyConfigurations and released in
     * onDestroy.
     */
    private MediaPlayer colorPressedSound;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GameMenuFragment.
     */
    public static GameMenuFragment newInstance(String versionName) {
        // The version goes into the arguments bundle rather than a field, so it is still there
        // when the system re-creates the fragment after process death.
        GameMenuFragment fragment = new GameMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VERSION_NAME, versionName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why
     * parameters travel only through setArguments.
     */
    public GameMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // For example, an argument of "1.4" is shown as "v1.4".
            versionName = "v" + getArguments().getString(ARG_VERSION_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        final View inflatedView = inflater.inflate(R.layout.fragment_game_menu, container, false);
        applyConfigurations(inflatedView);
        return inflatedView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only for changes the activity declares it handles itself; otherwise the
        // activity and fragment are re-created instead.
        super.onConfigurationChanged(newConfig);

        // Recreates the entire view
        ViewGroup container = (ViewGroup) getView();
        if(container != null) container.removeAllViewsInLayout();
        // With a non-null container, inflate attaches the new children to it and returns the
        // container. applyConfigurations then finds the fresh buttons inside it, and a layout
        // matching the new configuration is used.
        View inflatedView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_game_menu, container);
        applyConfigurations(inflatedView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only if no view was ever created. Releasing frees the player's native resources.
        if (colorPressedSound != null) colorPressedSound.release();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is what enforces the host contract. The rethrown exception names the
            // activity that failed it.
            mListener = (InteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement GameMenuFragment.InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the old activity after detaching.
        mListener = null;
    }

    /**
     * Swaps the sign button icon and fades the achievements and leaderboards buttons in or out
     * over 500 ms. To show them, visibility becomes VISIBLE when the fade starts so the fade is
     * seen. To hide them, GONE is set only when the fade ends, so the buttons stay in the layout
     * while fading.
     */
    public void updatePlayGameButtons(boolean isLoggedIn) {
        isUserLoggedIn = isLoggedIn;
        if (isLoggedIn) {
            playGamesImageButton.setImageResource(R.drawable.ic_play_games_in);

            gamesAchievementsImageButton.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    gamesAchievementsImageButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
            gamesLeaderboardsImageButton.animate().alpha(1f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    gamesLeaderboardsImageButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        } else {
            // Logged out: restore the plain icon and fade both extra buttons to transparent before
            // removing them from the layout.
            playGamesImageButton.setImageResource(R.drawable.ic_play_games);

            gamesAchievementsImageButton.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    gamesAchievementsImageButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
            gamesLeaderboardsImageButton.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    gamesLeaderboardsImageButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    private void applyConfigurations(final View inflatedView) {
        // A single player is created per inflated view and shared by the start and option buttons.
        // Each recreation of the view releases the previous one and creates a new one.
        if (colorPressedSound != null) colorPressedSound.release();
        colorPressedSound = MediaPlayer.create(getActivity(), R.raw.color_press);

        // Both extra buttons start hidden on every new view. The updatePlayGameButtons call below
        // fades them back in if the user is logged in.
        gamesAchievementsImageButton = inflatedView.findViewById(R.id.game_menu_games_achievements);
        gamesAchievementsImageButton.setVisibility(View.GONE);
        gamesAchievementsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showAllAchievementsRequested();
            }
        });

        gamesLeaderboardsImageButton = inflatedView.findViewById(R.id.game_menu_games_leaderboards);
        gamesLeaderboardsImageButton.setVisibility(View.GONE);
        gamesLeaderboardsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showAllLeaderBoardRequested();
            }
        });

        // Overwrite the possible animation in the fragment
        playGamesImageButton = inflatedView.findViewById(R.id.game_menu_play_games);
        playGamesImageButton.clearAnimation();
        playGamesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles. The stored login state decides which request is sent to
                // the host.
                if (isUserLoggedIn) {
                    mListener.signOutOnPlayGamesRequested();
                } else {
                    mListener.signInOnPlayGamesRequested();
                }
            }
        });

        // Must come after the three lookups above, since it animates the button fields they just
        // set.
        updatePlayGameButtons(isUserLoggedIn);

        // Inside the anonymous listener `this` is the listener, so the fragment is captured here
        // and passed to the host as `from`.
        final GameMenuFragment fragment = this;
        inflatedView.findViewById(R.id.game_menu_button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a play has completed, start plays the sound again from the beginning.
                colorPressedSound.start();
                mListener.onStartNewGame(fragment, gameType, gameSpeed, gameColor);
            }
        });

        ((TextView)inflatedView.findViewById(R.id.game_menu_info_text_version)).setText(versionName);
        inflatedView.findViewById(R.id.game_menu_info_text_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are intercepted to not pass to the parent (game_menu_info_container)
            }
        });
        // The outer container acts as the popup's backdrop. The inner text container swallows its
        // own taps, so only taps outside the text close the popup.
        final View gameInfoContainer = inflatedView.findViewById(R.id.game_menu_info_container);
        // Restores the saved popup state on a rebuilt view without playing any animation.
        if (isInfoVisible) {
            gameInfoContainer.setVisibility(View.VISIBLE);
        } else {
            gameInfoContainer.setVisibility(View.GONE);
        }
        gameInfoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInfoVisible) {
                    // The hide animation plays first and the view becomes GONE only when it ends.
                    Animation hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.popup_hide);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            gameInfoContainer.clearAnimation();
                            gameInfoContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    gameInfoContainer.startAnimation(hideAnimation);
                    // The flag is cleared immediately, not at animation end, so a second tap
                    // during the hide does not start another one.
                    isInfoVisible = false;
                }
            }
        });
        inflatedView.findViewById(R.id.game_menu_button_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the popup is already open so the show animation is not
                // restarted.
                if (!isInfoVisible) {
                    gameInfoContainer.setVisibility(View.VISIBLE);
                    gameInfoContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.popup_show));
                    isInfoVisible = true;
                }
            }
        });

        inflatedView.findViewById(R.id.game_menu_info_button_google_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each link button reads its address from a string resource and lets the system
                // choose an app for ACTION_VIEW.
                Uri uri = Uri.parse(getString(R.string.game_menu_info_google_plus));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        inflatedView.findViewById(R.id.game_menu_info_button_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.game_menu_info_website));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        inflatedView.findViewById(R.id.game_menu_info_button_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.game_menu_info_facebook));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        inflatedView.findViewById(R.id.game_menu_info_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a plain-text description through a system chooser whose title comes from
                // a string resource.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.game_menu_info_text_share_description));
                startActivity(Intent.createChooser(sendIntent, getString(R.string.game_menu_info_text_share)));
            }
        });

        final ImageButton gameTypeImageButton = inflatedView.findViewById(R.id.game_menu_button_type);
        // Each option button shows its current choice at once. On every click it plays the sound,
        // advances to the value getNext returns, and redraws its icon.
        updateGameTypeButton(gameTypeImageButton);
        gameTypeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPressedSound.start();
                gameType = gameType.getNext();
                updateGameTypeButton(gameTypeImageButton);
            }
        });

        final ImageButton gameSpeedImageButton = inflatedView.findViewById(R.id.game_menu_button_speed);
        updateGameSpeedButton(gameSpeedImageButton);
        gameSpeedImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPressedSound.start();
                gameSpeed = gameSpeed.getNext();
                updateGameSpeedButton(gameSpeedImageButton);
            }
        });

        final ImageButton gameColorImageButton = inflatedView.findViewById(R.id.game_menu_button_color);
        updateGameColorButton(gameColorImageButton);
        gameColorImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPressedSound.start();
                gameColor = gameColor.getNext();
                updateGameColorButton(gameColorImageButton);
            }
        });
    }

    private void updateGameTypeButton(ImageButton button) {
        // Maps the current type to its icon. A value matching no case leaves the previous icon in
        // place.
        switch (gameType) {
            case Endless:
                button.setImageResource(R.drawable.ic_game_type_endless);
                break;
            case TimeTrial:
                button.setImageResource(R.drawable.ic_game_type_timetrial);
                break;
            case Mixed:
                button.setImageResource(R.drawable.ic_game_type_mixed);
                break;
        }
    }

    private void updateGameSpeedButton(ImageButton button) {
        // Maps the current speed to its icon. A value matching no case leaves the previous icon
        // unchanged.
        switch (gameSpeed) {
            case Slow:
                button.setImageResource(R.drawable.ic_game_speed_slow);
                break;
            case Normal:
                button.setImageResource(R.drawable.ic_game_speed_normal);
                break;
            case Fast:
                button.setImageResource(R.drawable.ic_game_speed_fast);
                break;
        }
    }

    private void updateGameColorButton(ImageButton button) {
        // Maps the current color count to its icon. A value matching no case leaves the previous
        // icon unchanged.
        switch (gameColor) {
            case Two:
                button.setImageResource(R.drawable.ic_game_color_two);
                break;
            case Four:
                button.setImageResource(R.drawable.ic_game_color_four);
                break;
            case Six:
                button.setImageResource(R.drawable.ic_game_color_six);
                break;
        }
    }

    /**
     * Callbacks the hosting activity must provide. The fragment makes no sign-in, achievement or
     * game-start decisions itself; it forwards each request here.
     */
    public interface InteractionListener {
        /**
         * `from` receives the fragment instance, with the three choices current at the moment
         * Start was tapped.
         */
        void onStartNewGame(Object from, GameType gameType, GameSpeed gameSpeed, GameColor gameColor);

        void showAllAchievementsRequested();

        void showAllLeaderBoardRequested();

        void signInOnPlayGamesRequested();

        void signOutOnPlayGamesRequested();
    }
}
