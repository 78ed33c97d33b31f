/*
 * Shows a question image and swaps it for its answer image in one WebView by switching the page
 * body's class between "qimg" and "aimg". onCreate restores which side was showing and reveals the
 * matching show or hide button. After the first layout it loads an HTML template whose CSS
 * displays only the image that matches the body class. showAnswer later changes that class through
 * a javascript: URL and swaps the two buttons. showingAnswer goes into the saved instance state,
 * so a recreated activity returns to the same side.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import app.blob.BlobWebActivity;
import uk.nimbl.hackneyvs.R;

public class BlobAnswerImageActivity extends BlobWebActivity {
    public View showButton, hideButton;
    /**
     * True while the answer image is displayed. It decides the initial body class, which button is
     * visible, and what is saved in onSaveInstanceState.
     */
    public boolean showingAnswer = false;

    @Override
    public final boolean isImmersive() {
        return true;
    }

    /**
     * Needs onCreate to have run, because it uses the two buttons found there and relies on
     * JavaScript being enabled for the javascript: URL. The flag is updated before the buttons are
     * chosen, so the button that reverses the current side stays visible.
     */
    public final void showAnswer(boolean show) {
        String cls = show ? "aimg" : "qimg";
        webView.loadUrl("javascript:document.getElementsByTagName('body')[0].setAttribute('class', '" + cls + "')");
        showingAnswer = show;

        View buttonToHide = this.showingAnswer ? this.showButton : this.hideButton;
        buttonToHide.setVisibility(View.GONE);

        View buttonToShow = this.showingAnswer ? this.hideButton : this.showButton;
        buttonToShow.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Every click is also passed on to super.onClick after this switch, including show and
        // hide. That is how the close button is handled.
        switch (v.getId()) {
            case R.id.blob_btn_show:
                showAnswer(true);
                break;

            case R.id.blob_btn_hide:
                showAnswer(false);
                break;
        }

        super.onClick(v);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.blob_html_webview);
        // Without JavaScript, the javascript: URL in showAnswer would not change the body class.
        webView.getSettings().setJavaScriptEnabled(true);

        // The saved key matches the one written in onSaveInstanceState. If nothing was saved, the
        // field keeps its default of showing the question.
        if (savedInstanceState != null) {
            showingAnswer = savedInstanceState.getBoolean("is_showing_answer", showingAnswer);
        }

        showButton = findViewById(R.id.blob_btn_show);
        hideButton = findViewById(R.id.blob_btn_hide);
        View initialButton = showingAnswer ? hideButton : showButton;

        // Set the initial visibility of the view (question/answer)
        initialButton.setVisibility(View.VISIBLE);

        showButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                final String initialClass = showingAnswer ? "aimg" : "qimg";
                String html;
                String imageUrl = blobData.answerImage.questionImage;
                // An SVG question image, matched case-insensitively, uses two object elements when
                // supportsSvg() allows. Otherwise both images become CSS backgrounds that are
                // scaled with contain and centered. Only the question path is tested, so the
                // answer image takes the same branch. The doubled %% and the two %s width and
                // height placeholders show that the string is used as a format template, so any
                // literal percent sign must stay doubled.
                if (imageUrl.toLowerCase().endsWith(".svg") && supportsSvg())
                    html = "<html style='width:%spx;height:%spx'>"
                        + "<style>.qimg #aobj, .aimg #qobj {display: none;}</style>"
                        + "<body class=" + initialClass + " style='margin:0;'>"
                        + "<object style='width:100%%;height:100%%;' type='image/svg+xml' id=qobj data='" + blobData.answerImage.questionImage + "'></object>"
                        + "<object style='width:100%%;height:100%%;' type='image/svg+xml' id=aobj data='" + blobData.answerImage.answerImage + "'></object>"
                        + "</body></html>";
                else
                    html = "<html style='width:%spx;height:%spx'>"
                        + "<style>.qimg {background-image:url(" + blobData.answerImage.questionImage + ");}"
                        + ".aimg {background-image:url(" + blobData.answerImage.answerImage + ");}</style>"
                        + "<body class=" + initialClass + " style='margin:0;background-size:contain;"
                        + "background-position:center;background-repeat:no-repeat'"
                        + "></body></html>";

                // The body class shows the question, or the answer if it was showing before.
                loadTemplate(html);
            }
        });
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Must use the same key that onCreate reads back.
        outState.putBoolean("is_showing_answer", showingAnswer);
    }
}
