/*
 * Runs one round of a color-matching reaction game inside an Android fragment, where the player
 * taps the board button whose color matches a randomly chosen central color. newInstance stores
 * the configuration in the arguments bundle. onCreate turns it into a color set, a score increment
 * and starting life, and onCreateView wires the views through applyConfigurations. The round
 * starts paused, and the first correct tap starts a 100 ms timer whose ticks drain score and, in
 * time trial, the seconds left. Score or life reaching zero after a change calls endGame, which
 * reports the result once to the hosting activity through InteractionListener.
 */
package net.solmetec.colorfulreaction;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.solmetec.colorfulreaction.entity.GameColor;
import net.solmetec.colorfulreaction.entity.GameSpeed;
import net.solmetec.colorfulreaction.entity.GameType;

/**
 * Keeps all round state in fields; click handlers and posted runnables change them on the UI
 * thread, while the timer thread itself only updates the deduction ramp and elapsed time.
 */
public class GameFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes the enums, and onCreate, which reads them
     * back.
     */
    private static final String ARG_GAME_TYPE = "GameType";

    private static final String ARG_GAME_SPEED = "GameSpeed";

    private static final String ARG_GAME_COLORS = "GameColors";

    /**
     * Points per correct tap before the speed and color-count factors applied in onCreate.
     */
    private static final int BASE_SCORE_INCREMENT = 500;

    /**
     * Endless mode counts lives, and each wrong tap while running removes one.
     */
    private static final int DEFAULT_ENDLESS_INITIAL_LIFE = 3;

    /**
     * Time trial counts seconds, which the timer ticks remove as whole seconds elapse.
     */
    private static final int DEFAULT_TIME_TRIAL_INITIAL_LIFE = 60;

    /**
     * Six drawable backgrounds; onCreate takes a consecutive run from a random start, wrapping at
     * the end.
     */
    private static final int[] AVAILABLE_COLORS =
            new int[]{R.drawable.game_amber_button_background, R.drawable.game_blue_button_background, R.drawable.game_green_button_background, R.drawable.game_orange_button_background, R.drawable.game_purple_button_background, R.drawable.game_red_button_background};

    /**
     * Derived in onCreate, e.g. Fast with Six colors gives 500 × 3 × 3 = 4500, and Normal with
     * Four gives 500 × 2 × 2 = 2000.
     */
    private int scoreIncrement;

    /**
     * Combo factor that grows by one per correct tap up to 10 and drops back to 1 on a wrong tap
     * while running.
     */
    private int scoreMultiplier = 1;

    private GameType gameType = GameType.Endless;

    private GameSpeed gameSpeed = GameSpeed.Slow;

    private GameColor gameColor = GameColor.Two;

    private Vibrator vibrator;

    /**
     * Index into selectedColors of the center color; a board button scores only when its index
     * equals this.
     */
    private int currentColorIdx;

    /**
     * Drawable ids for the board; position i colors board button i+1 and is the index given to its
     * BoardButtonClickListener.
     */
    private int[] selectedColors;

    private TextView currentScoreView;

    private TextView addedScoreView;

    private TextView currentLifeView;

    private TextView removedLifeView;

    private View centralColorView;

    private MediaPlayer colorPressedSound;

    private MediaPlayer colorPressedWrongSound;

    /**
     * Highest score reached at any moment of the round, which is what endGame reports and the
     * share text uses, rather than the current score.
     */
    private int maxAchievedScore;

    private int currentScore;

    private View pausedContainer;

    /**
     * Lives in Endless mode, remaining seconds in TimeTrial.
     */
    private int currentLife;

    private InteractionListener mListener;

    /**
     * Step added to currentScoreSubtract on every tick, set per speed in onCreate.
     */
    private int scoreSubtractChangeValue = 5;

    /**
     * Points removed on each 100 ms tick; it ramps up to 1.5 × scoreIncrement and is not reset
     * when the round pauses.
     */
    private int currentScoreSubtract = 5;

    /**
     * Non-null only while the round is running; null means not started, paused or ended, and the
     * click handler branches on this.
     */
    private Timer timer;

    /**
     * Wall-clock time of the last tick or of the timer start, so paused periods are not added to
     * totalTimeInMillis.
     */
    private long lastRunTimeStamp;

    private long totalTimeInMillis;

    private int successfulClicks;

    private int totalClicks;

    /**
     * Lets endGame report and change views only once, since score and life can both reach zero and
     * ticks already posted can still run after the timer is canceled.
     */
    private boolean gameEnded;

    private View gameEndedContainer;

    private TextView gameEndedMaxScoreTextView;

    private TextView gameEndedTotalTimeTextView;

    /**
     * Stores the enums as Serializable arguments, so a fragment recreated through the empty
     * constructor gets the same configuration back in onCreate.
     */
    public static GameFragment newInstance(GameType gameType,
            GameSpeed gameSpeed, GameColor gameColor) {
        GameFragment fragment = new GameFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_GAME_TYPE, gameType);
        args.putSerializable(ARG_GAME_SPEED, gameSpeed);
        args.putSerializable(ARG_GAME_COLORS, gameColor);
        fragment.setArguments(args);
        return fragment;
    }

    public GameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults apply: Endless, Slow and Two.
        if (getArguments() != null) {
            gameType = (GameType) getArguments().getSerializable(ARG_GAME_TYPE);
            gameSpeed = (GameSpeed) getArguments().getSerializable(ARG_GAME_SPEED);
            gameColor = (GameColor) getArguments().getSerializable(ARG_GAME_COLORS);
        }

        int totalSelectedColors = gameColor.toInt();
        selectedColors = new int[totalSelectedColors];
        int totalAvailableColors = AVAILABLE_COLORS.length;
        // The random value truncates to 0..99 and mod 6 picks the first color, e.g. 0.47 gives 47
        // % 6 = 5, so two colors use indices 5 and 0.
        int initialColorIdx = (int) (Math.random() * 100) % totalAvailableColors;
        for (int i = 0; i < totalSelectedColors; i++) {
            selectedColors[i] = AVAILABLE_COLORS[(initialColorIdx + i) % totalAvailableColors];
        }

        // Slow keeps the base increment and the ramp step and start of 5; the other speeds raise
        // both.
        scoreIncrement = BASE_SCORE_INCREMENT;
        switch (gameSpeed) {
            case Normal:
                scoreIncrement *= 2;
                scoreSubtractChangeValue = 10;
                currentScoreSubtract = 10;
                break;
            case Fast:
                scoreIncrement *= 3;
                scoreSubtractChangeValue = 15;
                currentScoreSubtract = 15;
                break;
        }

        switch (gameColor) {
            case Four:
                scoreIncrement *= 2;
                break;
            case Six:
                scoreIncrement *= 3;
                break;
        }

        switch (gameType) {
            case Endless:
                currentLife = DEFAULT_ENDLESS_INITIAL_LIFE;
                break;
            case TimeTrial:
                currentLife = DEFAULT_TIME_TRIAL_INITIAL_LIFE;
                break;
        }
    }

    /**
     * Leaving the foreground pauses the round; only the next correct tap restarts the timer.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
        showPausedText(true);
        mListener.onGamePaused(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView =
                inflater.inflate(R.layout.fragment_game, container, false);
        // Run here so every view field exists before a click or timer tick touches it.
        applyConfigurations(inflatedView);
        return inflatedView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // MediaPlayer.create returns null when it fails, so each player is checked before release.
        if (colorPressedSound != null) colorPressedSound.release();
        if (colorPressedWrongSound != null) colorPressedWrongSound.release();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, since every game event is delivered
            // through it.
            mListener = (InteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement GameFragment.InteractionListener");
        }

        // Used only for the 200 ms buzz on a wrong tap.
        vibrator = (Vibrator) activity.getSystemService(Activity.VIBRATOR_SERVICE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void stopTimer() {
        // Timer.cancel stops future ticks, but runnables already posted to the view can still run
        // afterwards.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void showPausedText(boolean show) {
        if (show) {
            pausedContainer.setVisibility(View.VISIBLE);
        } else {
            pausedContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after onCreate has filled selectedColors; it binds controls, looks up views, colors
     * only the buttons the color count needs and shows the opening board.
     */
    private void applyConfigurations(View inflatedView) {
        final GameFragment fragment = this;

        inflatedView.findViewById(R.id.game_button_back)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onGameCanceled(fragment);
                    }
                });

        inflatedView.findViewById(R.id.game_button_restart)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands the same configuration back so the activity can start a new round
                        // with it.
                        mListener.onGameRestarted(fragment, gameType, gameSpeed, gameColor);
                    }
                });

        inflatedView.findViewById(R.id.game_button_pause)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps as onPause: stop ticking, show the overlay, notify the host.
                        stopTimer();
                        showPausedText(true);
                        mListener.onGamePaused(fragment);
                    }
                });

        inflatedView.findViewById(R.id.game_ended_button_leaderboard)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picks the leaderboard string resource matching the mode.
                        switch (gameType) {
                            case Endless:
                                mListener.showLeaderBoard(R.string.leaderboard_endless);
                                break;
                            case TimeTrial:
                                mListener.showLeaderBoard(R.string.leaderboard_timetrial);
                                break;
                        }

                    }
                });

        inflatedView.findViewById(R.id.game_ended_button_share)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // Formats the highest score and the end-screen time text, so it uses the
                        // values endGame wrote.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                                getString(R.string.game_ended_share),
                                maxAchievedScore, gameEndedTotalTimeTextView.getText()));
                        startActivity(Intent.createChooser(sendIntent,
                                getString(R.string.game_ended_share_title)));
                    }
                });

        // Players belong to this view and are released in onDestroy.
        colorPressedSound = MediaPlayer.create(getActivity(), R.raw.color_press);
        colorPressedWrongSound = MediaPlayer.create(getActivity(), R.raw.color_press_wrong);

        currentScoreView = inflatedView.findViewById(R.id.game_board_score);
        addedScoreView = inflatedView.findViewById(R.id.game_board_score_added);
        currentLifeView = inflatedView.findViewById(R.id.game_board_life);
        removedLifeView = inflatedView.findViewById(R.id.game_board_life_removed);
        centralColorView = inflatedView.findViewById(R.id.game_board_central_color);
        pausedContainer = inflatedView.findViewById(R.id.game_paused_container);
        gameEndedContainer = inflatedView.findViewById(R.id.game_ended_container);
        // The end screen stays hidden until endGame shows it.
        gameEndedContainer.setVisibility(View.GONE);
        gameEndedMaxScoreTextView = inflatedView.findViewById(R.id.game_ended_max_score);
        gameEndedTotalTimeTextView =
                inflatedView.findViewById(R.id.game_ended_total_time);

        Button boardButton06 = inflatedView.findViewById(R.id.game_board_button_06);
        Button boardButton05 = inflatedView.findViewById(R.id.game_board_button_05);
        Button boardButton04 = inflatedView.findViewById(R.id.game_board_button_04);
        Button boardButton03 = inflatedView.findViewById(R.id.game_board_button_03);
        Button boardButton02 = inflatedView.findViewById(R.id.game_board_button_02);
        Button boardButton01 = inflatedView.findViewById(R.id.game_board_button_01);

        // Unused buttons are hidden and get no listener; button n shows selectedColors[n-1] and
        // reports index n-1, so the switch must agree with the array length.
        switch (gameColor) {
            case Two:
                boardButton06.setVisibility(View.GONE);
                boardButton05.setVisibility(View.GONE);
                boardButton04.setVisibility(View.GONE);
                boardButton03.setVisibility(View.GONE);

                boardButton02.setBackgroundResource(selectedColors[1]);
                boardButton02.setOnClickListener(new BoardButtonClickListener(1));

                boardButton01.setBackgroundResource(selectedColors[0]);
                boardButton01.setOnClickListener(new BoardButtonClickListener(0));

                break;

            case Four:
                boardButton06.setVisibility(View.GONE);
                boardButton05.setVisibility(View.GONE);

                boardButton04.setBackgroundResource(selectedColors[3]);
                boardButton04.setOnClickListener(new BoardButtonClickListener(3));

                boardButton03.setBackgroundResource(selectedColors[2]);
                boardButton03.setOnClickListener(new BoardButtonClickListener(2));

                boardButton02.setBackgroundResource(selectedColors[1]);
                boardButton02.setOnClickListener(new BoardButtonClickListener(1));

                boardButton01.setBackgroundResource(selectedColors[0]);
                boardButton01.setOnClickListener(new BoardButtonClickListener(0));
                break;
            case Six:
                boardButton06.setBackgroundResource(selectedColors[5]);
                boardButton06.setOnClickListener(new BoardButtonClickListener(5));

                boardButton05.setBackgroundResource(selectedColors[4]);
                boardButton05.setOnClickListener(new BoardButtonClickListener(4));

                boardButton04.setBackgroundResource(selectedColors[3]);
                boardButton04.setOnClickListener(new BoardButtonClickListener(3));

                boardButton03.setBackgroundResource(selectedColors[2]);
                boardButton03.setOnClickListener(new BoardButtonClickListener(2));

                boardButton02.setBackgroundResource(selectedColors[1]);
                boardButton02.setOnClickListener(new BoardButtonClickListener(1));

                boardButton01.setBackgroundResource(selectedColors[0]);
                boardButton01.setOnClickListener(new BoardButtonClickListener(0));
                break;
        }

        // Opening display: a random center color, score 0 with a 1x0 popup, starting life and the
        // paused overlay; the zero changes keep the refresh methods from ending the round.
        selectNewCentralColorAndRefreshView();
        refreshCurrentScoreBy(0, 1);
        refreshCurrentLifeBy(0);
        showPausedText(true);
    }

    private void selectNewCentralColorAndRefreshView() {
        // Picked independently each time, so a color can repeat, e.g. 0.37 gives 37 % 4 = 1 with
        // four colors.
        currentColorIdx = (int) (Math.random() * 100) % selectedColors.length;
        centralColorView.setBackgroundResource(selectedColors[currentColorIdx]);
        centralColorView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_fast));
    }

    /**
     * Applies a scaled change, raises the recorded maximum if exceeded, then either ends the round
     * or updates the score and gain popup.
     */
    private void refreshCurrentScoreBy(int scoreChange, int scoreMultiplier) {
        currentScore += (scoreMultiplier * scoreChange);
        if (currentScore > maxAchievedScore) {
            maxAchievedScore = currentScore;
        }

        // Ending needs a non-zero change so the opening zero call does not end the round, e.g.
        // score 300 with a tick of −750 reaches −450, shows 0 and ends.
        if (currentScore <= 0 && scoreChange != 0) {
            currentScoreView.setText("0");
            endGame();
        } else {
            currentScoreView.setText(Integer.toString(currentScore));

            // Only gains show the popup, so tick deductions stay silent; a correct tap at factor 3
            // with increment 500 shows 3x500.
            if (scoreChange >= 0) {
                addedScoreView.setText(
                        Integer.toString(scoreMultiplier).concat("x").concat(Integer.toString(scoreChange)));
                addedScoreView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.added_score_text));
            }
        }
    }

    /**
     * Applies a life change, ending the round at zero or below, otherwise updating the life text
     * and change popup.
     */
    private void refreshCurrentLifeBy(int lifeChange) {
        currentLife += lifeChange;

        // Like the score, a zero change never ends the round, which keeps the opening call
        // harmless.
        if (currentLife <= 0 && lifeChange != 0) {
            if (gameType == GameType.TimeTrial) {
                currentLifeView.setText("0s");
            } else {
                currentLifeView.setText("0");
            }

            endGame();
        } else {
            // TimeTrial values are seconds and get an s suffix; the popup shows the change itself,
            // e.g. -1, or 0 on the opening call.
            if (gameType == GameType.TimeTrial) {
                currentLifeView.setText(Integer.toString(currentLife).concat("s"));
                removedLifeView.setText(Integer.toString(lifeChange).concat("s"));
            } else {
                currentLifeView.setText(Integer.toString(currentLife));
                removedLifeView.setText(Integer.toString(lifeChange));
            }
            removedLifeView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hit_missed_text));
        }
    }

    private void endGame() {
        stopTimer();
        // Stopping the timer above happens on every call, while the report and view changes run
        // only the first time.
        if(!gameEnded) {
            Activity activity = getActivity();
            // Passes the highest score, active play time excluding pauses, and both tap counts.
            mListener.onGameEnded(this, gameType, gameSpeed, gameColor, maxAchievedScore, totalTimeInMillis, successfulClicks, totalClicks);
            gameEndedMaxScoreTextView.setText(Integer.toString(maxAchievedScore));
            // Whole seconds, truncated, so 15999 ms shows 15s.
            gameEndedTotalTimeTextView.setText(
                    Integer.toString((int) (totalTimeInMillis / 1000)).concat("s"));
            gameEndedContainer.setVisibility(View.VISIBLE);
            gameEndedContainer.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_show));

            // Removing board listeners stops further taps; lookups go through the activity, so
            // these views must be attached to it.
            activity.findViewById(R.id.game_board_button_01).setOnClickListener(null);
            activity.findViewById(R.id.game_board_button_02).setOnClickListener(null);
            activity.findViewById(R.id.game_board_button_03).setOnClickListener(null);
            activity.findViewById(R.id.game_board_button_04).setOnClickListener(null);
            activity.findViewById(R.id.game_board_button_05).setOnClickListener(null);
            activity.findViewById(R.id.game_board_button_06).setOnClickListener(null);
            activity.findViewById(R.id.game_button_pause).setVisibility(View.GONE);
            currentScoreView.setVisibility(View.GONE);
            currentLifeView.setVisibility(View.GONE);

            gameEnded = true;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface InteractionListener {

        /**
         * Called by the pause button and by onPause.
         */
        void onGamePaused(Object fragment);

        void onGameCanceled(Object fragment);

        /**
         * Receives the current configuration so a new round can be built from it.
         */
        void onGameRestarted(Object fragment, GameType gameType, GameSpeed gameSpeed, GameColor gameColor);

        /**
         * Sent once per round by endGame.
         */
        void onGameEnded(Object fragment, GameType gameType, GameSpeed gameSpeed, GameColor gameColor, int maxAchievedScore, long totalTimeInMillis, int successfulClicks, int totalClicks);

        /**
         * Receives a string resource id naming the leaderboard for the mode.
         */
        void showLeaderBoard(int leaderBoardId);
    }

    /**
     * Handles a tap on the board button bound to one selectedColors index; correct taps score and
     * start the timer if it is stopped.
     */
    private class BoardButtonClickListener implements View.OnClickListener {

        private final int index;

        public BoardButtonClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // The factor rises before scoring, so the first correct tap already counts double,
            // e.g. 2 × 500 = 1000, and later taps cap at 10 × 500 = 5000.
            if (currentColorIdx == index) {
                colorPressedSound.start();
                if (scoreMultiplier < 10) {
                    scoreMultiplier += 1;
                }

                refreshCurrentScoreBy(scoreIncrement, scoreMultiplier);
                successfulClicks += 1;
            } else {
                // Before start or while paused, a wrong tap returns here without counting,
                // changing color or starting the timer.
                if (timer == null) {
                    return;
                }
                colorPressedWrongSound.start();
                vibrator.vibrate(200);
                scoreMultiplier = 1;
                // In TimeTrial a wrong tap only resets the factor; the clock alone drains life.
                if (gameType == GameType.Endless) {
                    refreshCurrentLifeBy(-1);
                }
            }

            // Counts correct taps plus wrong taps made while running; both totals go to endGame.
            totalClicks += 1;
            selectNewCentralColorAndRefreshView();

            // A stopped timer here means this correct tap starts or resumes the round.
            if (timer == null) {
                showPausedText(false);

                // Resetting the timestamp keeps the paused time out of the total.
                lastRunTimeStamp = System.currentTimeMillis();
                timer = new Timer("ScoreTimer");
                // Ticks start at once and repeat every 100 ms on the timer's own thread; view work
                // is posted to the UI thread below.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Ramp example for Slow: increment 500, cap 750, step 5; from 5 the
                        // deduction reaches 750 after 149 ticks, about 15 s of play.
                        if (currentScoreSubtract < scoreIncrement * 1.5) {
                            currentScoreSubtract = currentScoreSubtract + scoreSubtractChangeValue;
                            if (currentScoreSubtract > scoreIncrement * 1.5) {
                                currentScoreSubtract = (int) (scoreIncrement * 1.5);
                            }
                        }

                        long currentTimeMillis = System.currentTimeMillis();
                        totalTimeInMillis += (currentTimeMillis - lastRunTimeStamp);
                        lastRunTimeStamp = currentTimeMillis;

                        // Posting runs score and life changes on the UI thread, the same thread as
                        // the click handlers.
                        currentLifeView.post(new Runnable() {
                            @Override
                            public void run() {
                                // decrements the current score
                                refreshCurrentScoreBy(currentScoreSubtract * -1, 1);

                                // for time trial mode we should subtract life every second
                                if (gameType == GameType.TimeTrial) {
                                    // Life is recomputed from elapsed time, not decremented per
                                    // tick: at 3200 ms with 58 left, 60 − 3 − 58 = −1 gives 57,
                                    // and several missed seconds are removed at once.
                                    int lifeDecrement = DEFAULT_TIME_TRIAL_INITIAL_LIFE -
                                            (int) (totalTimeInMillis / 1000) - currentLife;

                                    if (lifeDecrement < 0) {
                                        refreshCurrentLifeBy(lifeDecrement);
                                    }
                                }
                            }
                        });

                    }
                }, 0, 100);
            }
        }
    }
}
