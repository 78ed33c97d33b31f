/*
 * Streams the video at the URL passed in the intent's "url" extra into a VideoView with standard
 * playback controls, and closes itself when that extra is missing or the close button is tapped.
 */
package uk.co.dalnotra.reader.ui.library;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import app.library.tabs.FinishActivityListener;
import bridge.BridgeActivity;
import uk.nimbl.hackneyvs.R;

/**
 * Plays the welcome video streamed from the "url" extra; the close button ends it.
 */
public class WelcomeVideoActivity extends BridgeActivity {
    public VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // Without a URL the activity ends before inflating its layout, and the return keeps the
        // view setup below from running.
        if (url == null) {
            finish();
            return;
        }
        setContentView(R.layout.library_welcome_video_activity);
        findViewById(R.id.btn_close_video).setOnClickListener(new FinishActivityListener(this));
        videoView = findViewById(R.id.welcome_video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
