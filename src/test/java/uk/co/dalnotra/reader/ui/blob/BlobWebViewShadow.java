package uk.co.dalnotra.reader.ui.blob;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView's part in the blob tests: it takes the room its layout gives it, and remembers every page the app
 * loads and every script it runs.
 */
@Implements(WebView.class)
public class BlobWebViewShadow extends ShadowWebView {
    /** Page URLs given to loadUrl and base URLs given to loadDataWithBaseURL, in order. */
    public final List<String> pages = new ArrayList<>();
    /** "javascript:" URLs and evaluated scripts, in order. */
    public final List<String> scripts = new ArrayList<>();
    /**
     * Stays 0 until the app calls setInitialScale.
     */
    public int initialScale;

    @RealObject
    WebView view;

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        void setMeasuredDimension(int width, int height);
    }

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        // getDefaultSize(0, spec) takes the spec's size for AT_MOST and EXACTLY, 0 for
        // UNSPECIFIED, so the view fills the room it is offered.
        reflector(ViewFrame.class, view).setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct calls View's own setFrame, so the WebView gets real bounds and getWidth and
        // getHeight are not 0.
        return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        (url.startsWith("javascript:") ? scripts : pages).add(url);
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        pages.add(baseUrl);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void setInitialScale(int scale) {
        // Only recorded; the scale is not passed on.
        initialScale = scale;
    }
}
