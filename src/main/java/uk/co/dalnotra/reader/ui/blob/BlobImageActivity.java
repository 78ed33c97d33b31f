/*
 * Shows one image with an optional caption, scaled to fit the WebView. After the first layout, a
 * one-shot listener builds an HTML template: an SVG file goes into an object element when
 * supportsSvg() allows, and anything else becomes a centered background scaled with contain.
 * loadTemplate then fills in and loads that template.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.blob.BlobWebActivity;
import uk.nimbl.hackneyvs.R;

public class BlobImageActivity extends BlobWebActivity {
    @Override
    public final boolean isImmersive() {
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caption view is only filled when the blob has a caption, and it is assumed to be a
        // TextView.
        if (blobData.image.caption != null)
            ((TextView) findViewById(R.id.blob_caption)).setText(blobData.image.caption);

        webView = findViewById(R.id.blob_html_webview);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The template is built once, on the first layout, when the WebView's size is
                // known.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                String html;
                // The extension test is case-insensitive, so ".SVG" also takes the object path.
                // The doubled %% stays because the template contains width and height format
                // placeholders.
                if (blobData.image.path.toLowerCase().endsWith(".svg") && supportsSvg()) {
                    html = "<html style='width:%spx;height:%spx'>"
                           + "<body style='margin:0;'>"
                           + "<object style='width:100%%;height:100%%;' type='image/svg+xml' data='" + blobData.image.path + "'></object>"
                           + "</body></html>";
                } else {
                    html = "<html style='width:%spx;height:%spx'>"
                           + "<body style='margin:0;background-image:url(" + blobData.image.path
                           + ");background-size:contain;background-position:center;background-repeat:no-repeat;'"
                           + "></body></html>";
                }
                loadTemplate(html);
            }
        });
    }
}
