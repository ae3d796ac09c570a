/*
 * Counts games against the AI in the private preferences "chess_stats_prefs" and tracks the
 * current win streak both there and in the static streak field. Nothing is recorded until context
 * is set, since prefs returns null.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class Stats {
    public static Context context;
    public static int streak;

    public static SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences("chess_stats_prefs", Context.MODE_PRIVATE);
    }

    public static void recordWin() {
        record("wins_vs_ai", true);
    }

    public static void recordLoss() {
        record("losses_vs_ai", false);
    }

    private static void record(String key, boolean won) {
        SharedPreferences p = prefs();
        if (p == null) return;
        // A win adds one to the stored streak and a loss resets it to 0; apply writes in the
        // background.
        int newStreak = won ? p.getInt("current_streak", 0) + 1 : 0;
        setStreak(newStreak);
        p.edit().putInt("games_played_vs_ai", p.getInt("games_played_vs_ai", 0) + 1)
                .putInt(key, p.getInt(key, 0) + 1)
                .putInt("current_streak", newStreak)
                .apply();
    }

    public static void setStreak(int n) {
        streak = n;
    }
}
