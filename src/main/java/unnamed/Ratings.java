/*
 * Computes Elo rating changes, maps a difficulty to a rating, and builds the local online profile.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.UUID;

/** The local player's Elo rating and online profile, kept in Stats.prefs(). */
public final class Ratings {
    /**
     * Elo with factor 32 and a default of 1200: a 1200 player who beats a 1200 opponent (result 1,
     * expected 0.5) moves to 1216. Without preferences it does nothing.
     */
    public static void record(double result, int opponentRating) {
        SharedPreferences p = Stats.prefs();
        if (p == null) return;
        int rating = p.getInt("rating", 1200);
        double expected = 1 / (1 + Math.pow(10, (opponentRating - rating) / 400.0));
        p.edit().putInt("rating", (int) Math.round(rating + 32 * (result - expected))).apply();
    }

    public static int rankOf(Difficulty difficulty) {
        // Ordinal 0 gives 800, and each later level adds 400.
        return 800 + 400 * difficulty.ordinal();
    }

    public static OnlineGameInfo currentOnline() {
        SharedPreferences p = Stats.prefs();
        if (p == null) return new OnlineGameInfo("", "Player", null, null, 1200, false);
        String id = p.getString("player_id", null);
        // The id is created once and stored. Without preferences, a placeholder with an empty id
        // and verified false is returned.
        if (id == null) p.edit().putString("player_id", id = UUID.randomUUID().toString()).apply();
        return new OnlineGameInfo(id, p.getString("player_name", "Player"), p.getString("avatar", null), p.getString("cover", null),
                p.getInt("rating", 1200), true);
    }
}
