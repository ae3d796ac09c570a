/*
 * The entry activity. On creation it hands the application context to the database, stats and
 * sound helpers, then builds the GameController. It gives the controller the context and a
 * KeyStore over the private preferences "chess_keys".
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import com.example.chessapp.R;

import java.io.IOException;

/** The start: sets up the app's services and creates the game controller. The screens are not part of this code. */
public final class MainActivity extends Activity {
    public GameController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Database.helper = new Database(getApplicationContext());
        // Stats.prefs returns null until this is set, so stats and rating updates do nothing
        // before this point.
        Stats.context = getApplicationContext();
        SoundPlayer.load(getApplicationContext(), R.raw.sfx_select, R.raw.sfx_capture, R.raw.sfx_move);
        try {
            controller = new GameController();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        controller.context = getApplicationContext();
        controller.keyStore = new KeyStore(getSharedPreferences("chess_keys", MODE_PRIVATE));
    }

    @Override
    protected void onDestroy() {
        // Only an activity that is finishing clears its controller; destruction for recreation,
        // such as after rotation, skips the clear.
        if (isFinishing()) controller.clear();
        super.onDestroy();
    }
}
