/*
 * Shows an animation page in a WebView, scaled so the whole animation fits inside the view. The
 * size is only known after the first layout, so a one-shot layout listener computes the scale from
 * the animation's declared width and height, sets it as the WebView's initial scale and then loads
 * the blob's page. When the layout has a restart button, it is made visible and reloads the page.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;

import app.blob.BaseReaderActivity;
import app.bridge.Chapter;
import uk.nimbl.hackneyvs.R;

public class BlobAnimationActivity extends BaseReaderActivity {
    public WebView webView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.blob_html_webview);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so that later layout passes do not rescale
                // the view or load the page again.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                float w = webView.getWidth();
                float h = webView.getHeight();
                Chapter.Animation animation = blobData.animation;
                // Scale the animation so that it fits inside the view
                float scale = (animation.width*h > w*animation.height) ? (w / animation.width) : (h / animation.height);
                // The smaller of the two ratios is used, so both dimensions fit. For example, a
                // 1080x1920 view and an 800x600 animation give 800*1920 > 1080*600, so width
                // limits: scale is 1080/800 = 1.35 and the initial scale is 135 percent.
                webView.setInitialScale(Math.round(scale*100));
                webView.loadUrl(bookStorage.toUriString(blobData.getPath()));
            }
        });

        // Close clicks go to the activity's own onClick, which is inherited from the base reader
        // activity.
        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        final ImageButton restartButton = findViewById(R.id.blob_btn_restart);
        // The restart button is optional in the layout, so it is only shown and wired when
        // present.
        if (restartButton != null) {
            restartButton.setVisibility(View.VISIBLE);
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restart the animation by reloading the whole page.
                    webView.reload();
                }
            });
        }
    }
}
