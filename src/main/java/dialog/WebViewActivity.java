package dialog;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import uk.nimbl.hackneyvs.R;

/**
 * An activity showing one WebView, with a close item in the action bar. Derived classes set the
 * WebView up and load its content.
 */
public abstract class WebViewActivity extends AppCompatActivity {

    public WebView webView;

    /**
     * Configures webView (clients, settings) before any content is loaded.
     */
    public abstract void setUpWebView();

    /**
     * Loads the page; called on every creation of the activity.
     */
    public abstract void loadContent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WebView is built in code and becomes the whole content view; no layout is inflated.
        webView = new WebView(this);
        setContentView(webView);
        // Runs before loadContent() so that the clients and settings apply to the very first load.
        setUpWebView();
        // Also runs when savedInstanceState is present, so after recreation the page is loaded
        // again rather than restored.
        loadContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kodiak_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.kodiak_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called after super. From here on webView must not be used.
        webView.destroy();
    }
}
