package bridge;

import androidx.appcompat.app.AppCompatActivity;

import appbar.TitleBar;

/**
 * Plain base of the app's activities that show no publication (login, help, details).
 */
public class BridgeActivity extends AppCompatActivity {

    /**
     * The activity's action bar; needs a theme with an action bar.
     */
    public TitleBar getTitleBar() {
        // Wraps the support action bar anew on every call; nothing is cached.
        return new TitleBar(getSupportActionBar());
    }
}
