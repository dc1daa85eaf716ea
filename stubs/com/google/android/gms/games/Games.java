// Stand-in for Google Play Games services (a sign-in service, not rebuilt here): achievements and
// best scores are kept in memory for each client, and the screens' Intents carry what was recorded.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.WeakHashMap;

public final class Games {

    public static final String API = "Games.API";

    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    private static final Map<GoogleApiClient, Bundle> ACHIEVEMENTS = new WeakHashMap<>();

    private static final Map<GoogleApiClient, Bundle> SCORES = new WeakHashMap<>();

    private Games() {
    }

    /**
     * What the client's player has recorded. Like the service, it needs a connected client.
     */
    private static Bundle recordOf(Map<GoogleApiClient, Bundle> records, GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Bundle record = records.get(client);
        if (record == null) {
            record = new Bundle();
            records.put(client, record);
        }
        return record;
    }

    /**
     * An unlocked achievement is recorded as true, an incremental one as its steps so far.
     */
    public static final class Achievements {

        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

        private Achievements() {
        }

        public static void unlock(GoogleApiClient client, String id) {
            recordOf(ACHIEVEMENTS, client).putBoolean(id, true);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Bundle record = recordOf(ACHIEVEMENTS, client);
            record.putInt(id, record.getInt(id) + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW).putExtras(recordOf(ACHIEVEMENTS, client));
        }
    }

    /**
     * Each leaderboard keeps the player's best score, under the leaderboard id.
     */
    public static final class Leaderboards {

        public static final String ACTION_SHOW_ALL = "com.google.android.gms.games.SHOW_LEADERBOARDS";

        public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";

        public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

        private Leaderboards() {
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Bundle record = recordOf(SCORES, client);
            if (!record.containsKey(leaderboardId) || record.getLong(leaderboardId) < score) {
                record.putLong(leaderboardId, score);
            }
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_ALL).putExtras(recordOf(SCORES, client));
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            Intent intent = new Intent(ACTION_SHOW).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
            Bundle record = recordOf(SCORES, client);
            if (record.containsKey(leaderboardId)) {
                intent.putExtra(leaderboardId, record.getLong(leaderboardId));
            }
            return intent;
        }
    }
}
