package uk.co.dalnotra.reader.ui.kodiak;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.reader.ReaderPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import dialog.WebViewActivity;

import uk.nimbl.hackneyvs.R;

/**
 * Base class for activities that show the Kodiak HTML UI in a WebView. This
 * class handles some of the common features that all derived activities need,
 * most often the kodiak:// scheme errors. Other functionality is added by the 
 * derived classes, especially loadContent and the URL override behaviour. 
 */
public abstract class KodiakActivity extends WebViewActivity {

    
    /**
     * Set on the first error. Later errors are dropped, so each activity instance shows at most
     * one dialog.
     */
    public boolean errorShown = false;
    
    
    /**
     * Derived classes return the string resource of a dialog title to be used for an error.
     * 
     * @return the string resource for the dialog title
     */
    public abstract int errorTitleRes ();
    

    /**
     * Derived classes return true if the form identifier, supplied by JavaScript, is one of the
     * activity's own forms. Otherwise the content is loaded again.
     * 
     * @return true if the loaded form belongs to this activity
     */
    public abstract boolean isFormPage (String formIdentifier);
    
    
    /**
     * Constructs a Kodiak URL, which includes the host address part that configures the Kodiak
     * instance to use.
     * 
     * @param path (re-)used as the HTML document path and query string.
     * @return the URL to open the Kodiak HTML page
     */
    public final String buildUrl (String path) {
        String apiEndpoint = ReaderPrefs.getMobapiEndpoint(this);
        
        final String mobapiPath = "/mobapi/";
        if (apiEndpoint.endsWith(mobapiPath)) {
            apiEndpoint = apiEndpoint.substring(0, apiEndpoint.length() - mobapiPath.length());
        }
        
        return apiEndpoint + path;
    }
    
    
    /**
     * Initialises the WebView.
     */
    @Override
    public final void setUpWebView () {
        // The name must match window.formIdentifier in the script that LoadFormRunnable runs.
        webView.addJavascriptInterface(new FormIdentifierBridge(), "formIdentifier");
        webView.setWebViewClient(createWebViewClient());
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the form identifier bridge to be called at all.
        webSettings.setJavaScriptEnabled(true);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Keeps the WebView from saving entered passwords on older Android versions.
            webSettings.setSavePassword(false);
        }
    }

    
    /**
     * A WebViewClient that can be overridden by subclasses.
     * 
     * @return a webview client
     */
    public WebViewClient createWebViewClient() {
        return new KodiakWebViewClient();
    }


    /**
     * Shows a message that the Kodiak page passes in the query of a kodiak:// URI.
     * 
     * @param uri which may have a kodiak://done?message=... part.
     */
    public final void showMessageFromUri (Uri uri) {
        // Only the first message= parameter counts, and URLDecoder turns "+" into a space. A
        // decoding failure leaves message null, so no toast appears.
        String message = null;
        
        String query = uri.getEncodedQuery();
        if (query != null) {
            String[] params = query.split("&");
            for (String param : params) {
                if (param.startsWith("message=")) {
                    try {
                        message = URLDecoder.decode(param.substring(8), "utf-8");
                        break;
                    } catch (UnsupportedEncodingException e) {
                        break;
                    }
                }
            }
        }
        
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * Show a dialog with an error description and terminate the activity. 
     * 
     * @param message a message describing the error
     */
    public final void showErrorDialog (String message) {
        if (errorShown) {
            return;
        }
        errorShown = true;

        // runOnUiThread runs at once on the UI thread and posts otherwise.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run () {
                // Replace the webview with an empty view.
                setContentView(new View(KodiakActivity.this));
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // The title is looked up at the time of the error, so it reflects the subclass's current
        // state.
        String title = getString(errorTitleRes());
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        errorDialog.setArguments(args);

        // Added allowing state loss, so an error that arrives after the state was saved still
        // gets its dialog, shown when the activity is started again.
        try {
            fm.beginTransaction().add(errorDialog, "kodiakerrordialog").commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // The dialog cannot be shown in the activity's current state.
        }
    }
    
    
    @Override
    public final boolean onOptionsItemSelected (MenuItem item) {
        // Only sets the result; the superclass handler still processes the item.
        if (item.getItemId() == R.id.kodiak_close) {
            setResult(RESULT_CANCELED);
        }
        return super.onOptionsItemSelected(item);
    }

    
    /**
     * Returns true if the scheme specific part is the path, or if there's a question mark
     * immediately after the end of the path (query section).
     */
    public final boolean matchesUriPath (Uri uri, String path) {
        // Path "done" matches "done" and "done?message=Hi", but not "donex" or "done/x".
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        return (schemeSpecificPart.equals(path) || schemeSpecificPart.startsWith(path + "?"));
    }
    
    
    public final class FormIdentifierBridge {
        
        /**
         * WebView calls JavaScript interface methods off the UI thread, so loadContent is posted
         * back to it.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void didLoadForm (String formIdentifier) {
            if (!isFormPage(formIdentifier)) {
                runOnUiThread(new Runnable() {
                    public void run () {
                        loadContent();
                    }
                });
            }
        }
    }
    
    
    /**
     * A WebViewClient implementation that handles errors and redirects, other than
     * the usual authentication redirect that is specific to the derived class. 
     */
    public class KodiakWebViewClient extends WebViewClient {
        
        @Override
        public final void onPageFinished (WebView view, String url) {
            // Runs after every page load, so each page reports its form identifier.
            runOnUiThread(new LoadFormRunnable(view));
        }

        
        @Override
        public final void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            // Any load error ends in the error dialog, and pressing OK finishes the activity.
            showErrorDialog(description);
        }

        
        @Override
        public final void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling rejects the certificate, so the page does not load.
            String message = getString(R.string.kodiak_dialog_ssl_error) + " " + error.getUrl() + "\n\n" + error;
            showErrorDialog(message);
            handler.cancel();
        }

        
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String urlStr) {
            Uri uri = Uri.parse(urlStr);

            // Every kodiak: URI is consumed here. Unknown paths show the unhandled message
            // followed by the scheme-specific part.
            if ("kodiak".equals(uri.getScheme())) {
                if (matchesUriPath(uri, "cancel")) {
                    setResult(RESULT_CANCELED);
                    showMessageFromUri(uri);
                    finish();
                    return true;
                } else if (matchesUriPath(uri, "forbidden")) {
                    showErrorDialog(getString(R.string.kodiak_dialog_message_forbidden));
                    return true;
                } else if (matchesUriPath(uri, "done")) {
                    setResult(RESULT_OK);
                    showMessageFromUri(uri);
                    finish();
                    return true;
                } else {
                    showErrorDialog(getString(R.string.kodiak_dialog_message_unhandled) + uri.getSchemeSpecificPart());
                    return true;
                }
            }
            
            if ("ext-http".equals(uri.getScheme()) || "ext-https".equals(uri.getScheme())) {
                try {
                    Uri externalUri = Uri.parse(urlStr.substring(4));
                    startActivity(new Intent(Intent.ACTION_VIEW, externalUri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(KodiakActivity.this, R.string.no_external_browser_message, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            
            if ("mailto".equals(uri.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(KodiakActivity.this, R.string.no_external_email_client_message, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            return false; // We'll allow unhandled http and https URLs to be loaded in the WebView.
        }
    }
    
    
    /**
     * Builds the dialog from the "title" and "message" argument keys written by showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        
        
        @Override
        public final Dialog onCreateDialog (Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle args = getArguments();

            String title = args.getString("title");
            builder.setTitle(title);
            
            String message = args.getString("message");
            builder.setMessage(message);
            
            builder.setPositiveButton(R.string.dialog_ok, new ErrorDialogClickListener(this));
            return builder.create();
        }
    }
}
