/*
 * Opens the SQLite file chess.db at schema version 1 and creates a single saved_game table on
 * first use. The table holds a position as FEN, the player's color as an integer, the difficulty,
 * the time control in seconds and both clocks in milliseconds. Upgrades do nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class Database extends SQLiteOpenHelper {
    public static SQLiteOpenHelper helper;

    public Database(Context context) {
        super(context, "chess.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE saved_game(id INTEGER PRIMARY KEY, fen TEXT, my_color_white INTEGER, difficulty TEXT, initial_seconds INTEGER, increment_seconds INTEGER, white_millis INTEGER, black_millis INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
