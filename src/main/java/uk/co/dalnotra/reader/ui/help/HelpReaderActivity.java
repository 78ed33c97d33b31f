/*
 * Shows one bundled HTML help page in a WebView, chosen by a HelpPage passed as a Serializable
 * intent extra. onCreate builds an https URL on the appassets.androidplatform.net host from the
 * page's folder and file name, then loads it. HelpWebViewClient answers the WebView's resource
 * requests through a ContentRouter with /assets/ and /resources/ routes. It sends every link the
 * user follows to an outside ACTION_VIEW intent instead of the WebView. The close menu item
 * finishes with RESULT_CANCELED, and onDestroy detaches and destroys the WebView.
 */
package uk.co.dalnotra.reader.ui.help;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bridge.BridgeActivity;

import appbar.TitleBar;

import java.io.Serializable;
import java.util.ArrayList;

import uk.nimbl.hackneyvs.R;

import webcontent.ContentRouter;

public class HelpReaderActivity extends BridgeActivity {

    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    public WebView webView;
    
    
    /**
     * Each page pairs an asset folder with a string resource holding its file name, and onCreate
     * joins them as assets/<folder>/<name>.html, so READER and LIBRARY share the help folder while
     * CREDITS reads from html.
     */
    public enum HelpPage {
        READER ("help", R.string.reader_help_filename), 
        LIBRARY ("help", R.string.library_help_filename),
        CREDITS ("html", R.string.credits_filename);
        
        HelpPage (String folder, int strResId) {
            this.folder = folder;
            this.filenameRes = strResId;
        }
        
        public final String folder;
        public final int filenameRes;
    }
    
    @Override
    public final void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TitleBar titleBar = getTitleBar();
        titleBar.hideIcon();
        titleBar.hideUpButton();
        titleBar.showTitle();
        titleBar.hideCustomView();

        Intent intent = getIntent();
        HelpPage helpPage;
        Serializable serializedPage = intent.getSerializableExtra("uk.co.dalnotra.reader.helppage");
        // A missing extra gives null, which fails instanceof, so it and any value of another type
        // fall back to READER.
        if (serializedPage instanceof HelpPage) {
            helpPage = (HelpPage) serializedPage;
        } else {
            helpPage = HelpPage.READER;
        }
        
        // The layout must be set before findViewById, or the lookup finds no WebView.
        setContentView(R.layout.help_reader_activity);

        webView = findViewById(R.id.help_webview);
        webView.setWebViewClient(new HelpWebViewClient());
        StringBuilder urlBuilder = new StringBuilder("https://appassets.androidplatform.net/assets/");
        urlBuilder.append(helpPage.folder);
        urlBuilder.append("/");
        urlBuilder.append(getString(helpPage.filenameRes));
        urlBuilder.append(".html");
        webView.loadUrl(urlBuilder.toString());
    }
    
    
    @Override
    public final boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
    public final void onDestroy () {
        super.onDestroy();
        
        if (webView != null) {
            // Swapping in an empty content view takes the WebView out of the view hierarchy before
            // destroy(), which Android expects to be called on a detached WebView.
            setContentView(new View(this));
            webView.removeAllViews();
            webView.destroy();
        }
    }
    
    
    @Override
    public final boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            case  R.id.help_close:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }
    
    
    public final class HelpWebViewClient extends WebViewClient {

        public final ContentRouter contentRouter;

        /**
         * Builds a router with two routes, the /assets/ prefix tied to an AssetHandler and
         * /resources/ to a ResourceHandler, both given this activity.
         */
        public HelpWebViewClient () {
            ArrayList<ContentRouter.Route> routes = new ArrayList<ContentRouter.Route>();
            ContentRouter.AssetHandler assetHandler = new ContentRouter.AssetHandler(HelpReaderActivity.this);
            routes.add(new ContentRouter.Route("/assets/", assetHandler));
            ContentRouter.ResourceHandler resourceHandler = new ContentRouter.ResourceHandler(HelpReaderActivity.this);
            routes.add(new ContentRouter.Route("/resources/", resourceHandler));
            contentRouter = new ContentRouter(routes);
        }

        
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // Returning true keeps the WebView on the help page; this overload (Uri form, newer
            // Android) and the String one below (older Android) both hand the link to whatever app
            // handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
            return true;
        }

        
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, String url) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        

        @Override
        public final WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            // Both overloads pass the request URL to the same router, so requests get the same
            // answer on every Android level.
            return contentRouter.handle(Uri.parse(url));
        }
        
        
        @Override
        public final WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
            return contentRouter.handle(request.getUrl());
        }
    }
}
