/*
 * Base for blob activities that render an HTML template in a WebView, with relative resources
 * resolved against the blob's directory.
 */
package app.blob;

import android.os.Build;
import android.webkit.WebView;

import java.util.Locale;

public abstract class BlobWebActivity extends BaseReaderActivity {

    public WebView webView;

    /**
     * The template takes two floats, width then height in dp: a 1080-pixel view at density 3 gives
     * 360.0. Call after webView is laid out; before that both sizes are 0.
     */
    public final void loadTemplate(final String template) {
        final float density = getResources().getDisplayMetrics().density;
        final float maxWidth = webView.getWidth() / density;
        final float maxHeight = webView.getHeight() / density;

        webView.getSettings().setBuiltInZoomControls(true);

        String path = blobData.directory + "/";
        path = bookStorage.toUriString(path);

        webView.loadDataWithBaseURL(
                path,
                String.format(Locale.US, template, maxWidth, maxHeight),
                "text/html", "utf-8", null
        );
    }

    public final Boolean supportsSvg() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                || publication.featureCodes.contains("RSVG")
                || publication.featureCodes.contains("FSVG")) {
            return true;
        }
        return false;
    }
}
