/*
 * Opens the video, image, answer-image and animation blobs from the reader and checks what each
 * one shows and how it reacts. The video is driven with the MediaPlayer shadow: its surface is
 * faked, and its playback clock is moved by play(). The image-like blobs are checked through the
 * HTML last loaded with a base URL, which template() returns, and through the scripts and loads
 * that BlobWebViewShadow records. Closing the video and image blobs gives result code 2.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Locale;

import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/** The video, image, answer-image and animation blobs. */
public class BlobMediaTest extends BlobTestBase {

    /**
     * Reads the shadow's state of the video's own player, so the checks follow that player through
     * focus changes and stops.
     */
    static ShadowMediaPlayer.State state(BlobVideoActivity video) {
        return shadowOf(video.mediaPlayer).getState();
    }

    @Test
    public void videoPlaysWithFocusResumesAfterAStopAndMarksItsTaskDoneAtTheEnd() throws Exception {
        ActivityController<BlobVideoActivity> c = open("ch2-video");
        BlobVideoActivity video = c.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        // The player is prepared but waits for a surface before it starts.
        assertEquals(ShadowMediaPlayer.State.PREPARED, state(video)); // waits for its surface
        ShadowSurfaceView.FakeSurfaceHolder surface = ((ShadowSurfaceView) shadowOf(video.videoView)).getFakeSurfaceHolder();
        // Fires surfaceCreated on every registered callback, as a real SurfaceView would once its
        // surface exists.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) callback.surfaceCreated(surface);
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(video));
        assertEquals(video, audio().getLastAudioFocusRequest().listener);
        assertTrue(video.controller.isEnabled());

        // another app takes the audio for a moment, then gives it back
        video.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(video));
        video.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(video));

        play(800);
        int position = video.getCurrentPosition();
        // Stopping the activity stores the current position in savedPosition.
        c.pause().stop();
        assertEquals(position, video.savedPosition);
        c.restart().start().resume();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(video));
        // After the restart, playback goes on within 50 ms of where it stopped.
        assertEquals(position, video.getCurrentPosition(), 50); // goes on where it was
        assertFalse(taskDone("t-video"));
        // The clip lasts 2000 ms, so starting from, say, 800 ms, this plays the remaining 1200 ms
        // to the end.
        play(2000 - position);
        TestSupport.waitUntil(() -> taskDone("t-video"));

        video.controller.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(video.isFinishing());
        assertEquals(2, shadowOf(video).getResultCode());
        c.pause().stop().destroy();
        // The handler's looper runs on its own thread, and that thread must end after destroy;
        // join waits at most 5 s for it.
        Thread progressThread = video.handler.getLooper().getThread();
        progressThread.join(5000);
        assertFalse(progressThread.isAlive());
    }

    /** The page built for an image blob after the first layout: base URL, then the HTML. */
    static String[] template(android.webkit.WebView view) {
        // The last page loaded with a base URL, which the image blobs build after layout.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        return new String[] {page.baseUrl, page.data};
    }

    @Test
    public void imageShowsItsPictureAndCaption() throws Exception {
        BlobImageActivity image = this.<BlobImageActivity>open("ch2-image").get();
        assertEquals("A red square", ((TextView) image.findViewById(R.id.blob_caption)).getText().toString());
        String[] page = template(image.webView);
        assertEquals(reader.bookStorage.toUriString("ch2/"), page[0]);
        // The page size is in CSS pixels, that is, view pixels divided by density: a view 480 px
        // wide at density 2 gives "240.0px".
        float density = image.getResources().getDisplayMetrics().density;
        assertTrue(image.webView.getHeight() > 0);
        assertTrue(page[1], page[1].startsWith(String.format(Locale.US, "<html style='width:%spx;height:%spx'>",
                image.webView.getWidth() / density, image.webView.getHeight() / density)));
        // A bitmap is shown as a CSS background with contain sizing, so it fits the page.
        assertTrue(page[1], page[1].contains("background-image:url(img/red.png);background-size:contain;"));

        image = this.<BlobImageActivity>open("ch2-star").get();
        // An SVG is embedded through an object element that fills the page.
        assertTrue(template(image.webView)[1].contains(
                "<object style='width:100%;height:100%;' type='image/svg+xml' data='img/star.svg'></object>"));
        image.findViewById(R.id.blob_btn_close).performClick();
        assertEquals(2, shadowOf(image).getResultCode());
    }

    @Test
    public void answerImageShowsAndHidesTheAnswer() throws Exception {
        ActivityController<BlobAnswerImageActivity> c = open("ch2-answer");
        BlobAnswerImageActivity answer = c.get();
        String page = template(answer.webView)[1];
        // Both images are defined as CSS classes, and the body starts with the question class.
        assertTrue(page, page.contains("<style>.qimg {background-image:url(img/question.png);}.aimg {background-image:url(img/answer.png);}</style>"));
        assertTrue(page.contains("<body class=qimg "));
        assertEquals(View.VISIBLE, answer.showButton.getVisibility());
        assertEquals(View.GONE, answer.hideButton.getVisibility());

        answer.showButton.performClick();
        // Showing the answer runs a script that switches the body's class to aimg, and the two
        // buttons swap.
        assertEquals("javascript:document.getElementsByTagName('body')[0].setAttribute('class', 'aimg')",
                last(web(answer.webView).scripts));
        assertEquals(View.GONE, answer.showButton.getVisibility());
        assertEquals(View.VISIBLE, answer.hideButton.getVisibility());

        // The rebuilt activity writes its page with the answer class already set and shows the
        // hide button.
        answer = c.recreate().get(); // turning the device keeps the answer showing
        idle();
        assertTrue(template(answer.webView)[1].contains("<body class=aimg "));
        assertEquals(View.VISIBLE, answer.hideButton.getVisibility());
        answer.hideButton.performClick();
        assertTrue(last(web(answer.webView).scripts).endsWith("setAttribute('class', 'qimg')"));
        assertEquals(View.VISIBLE, answer.showButton.getVisibility());
    }

    @Test
    public void animationFitsItsSizeInTheViewAndRestarts() throws Exception {
        BlobAnimationActivity animation = this.<BlobAnimationActivity>open("ch2-anim").get();
        // Unlike the video, which asks for portrait, the animation leaves the orientation
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, animation.getRequestedOrientation());
        BlobWebViewShadow web = web(animation.webView);
        assertEquals(Collections.singletonList(reader.bookStorage.toUriString("ch2/anim.html")), web.pages);
        float w = animation.webView.getWidth(), h = animation.webView.getHeight();
        assertTrue(w + "x" + h, w > 0 && h > 0);
        // The scale fits a 320×240 animation into the view as a percentage: a 640×720 view gives
        // min(2, 3) = 2, so the scale is 200.
        assertEquals(Math.round(Math.min(w / 320, h / 240) * 100), web.initialScale);

        View restart = animation.findViewById(R.id.blob_btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        // Restart reloads the page once rather than loading it again by URL.
        assertEquals(1, web.getReloadInvocations());
    }
}
