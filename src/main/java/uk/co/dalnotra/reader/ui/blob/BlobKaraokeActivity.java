/*
 * Plays an audio track in step with subtitle text split into swipeable pages, colouring the words
 * already spoken and turning pages as the audio moves on. onCreate finds or creates a retained,
 * view-less KaraokeFragment that owns the audio, paginates the parsed subtitles into PageInfo
 * pages and shows them in a ViewPager through PageAdapter. The play and restart buttons drive
 * startKaraoke and pauseKaraoke, which keep isPlayingKaraoke, pausedPageIndex and needsSeek in
 * step with the fragment. While playing, a 50 ms Timer posts highlightUpdater to the main thread
 * through handler. Fragment callbacks, lifecycle methods and a becoming-noisy receiver stop or
 * restart that loop.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.karaoke.BlobParser;
import app.karaoke.KaraokeDialogFragment;
import app.karaoke.KaraokeFragment;
import app.karaoke.PageInfo;
import app.karaoke.PageTextView;
import app.reader.AppSupport;
import app.reader.AppUtils;
import app.blob.BaseReaderActivity;
import app.blob.PageAdapter;

import uk.nimbl.hackneyvs.R;

/**
 * The fragment reports the end or stop of playback back here through onPlaybackCompleted and
 * onPlaybackStopped.
 */
public class BlobKaraokeActivity extends BaseReaderActivity implements KaraokeFragment.KaraokeCallbacks {
    public static final int DEFAULT_INDEX = 0;
    public KaraokeFragment karaokeFragment;
    public ViewPager pager;
    public PageAdapter pageAdapter;
    /**
     * One PageInfo per page in logical reading order, which is not pager order when the adapter is
     * reversed; it is passed to PageAdapter.
     */
    public ArrayList pages;
    public boolean isPlayingKaraoke = false;
    /**
     * Set when the audio reaches its end, so that the next start seeks to the current page's start
     * even when pausedPageIndex matches that page.
     */
    public boolean needsSeek = false;
    /**
     * Logical page where playback last paused or stopped, or -1 for none; startKaraoke skips the
     * seek when resuming on that same page, so audio continues from where it stopped.
     */
    public int pausedPageIndex = -1;
    /**
     * Index of the first page with keepTogether set, or -1; on that page and every later one the
     * play and restart buttons are hidden and their clicks go to the base class.
     */
    public int flaggedPageIndex = -1;
    /**
     * Non-null only while highlight updates are scheduled; startUpdates replaces it and
     * stopUpdates clears it.
     */
    public Timer timer = null;
    public BroadcastReceiver noisyReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that pages is an empty list rather than null if finish() returns early
        // below.
        pages = new ArrayList();

        // prepare audio fragment
        final String KARAOKE_FRAGMENT_TAG = "karaokeFragment";
        FragmentManager fm = getSupportFragmentManager();
        // Because the fragment is retained, after a configuration change the existing instance and
        // its running audio are reused instead of a new one being built.
        Fragment fragment = fm.findFragmentByTag(KARAOKE_FRAGMENT_TAG);
        if (fragment instanceof KaraokeFragment) {
            karaokeFragment = (KaraokeFragment) fragment;
        } else {
            String audioPath = blobData.resolvePath(blobData.karaoke.audioPath);

            karaokeFragment = new KaraokeFragment();
            Bundle args = new Bundle();
            args.putString("audioPath", audioPath);
            karaokeFragment.setArguments(args);
            karaokeFragment.setRetainInstance(true);

            // Add the fragment to the activity without a view container.
            fm.beginTransaction().add(karaokeFragment, KARAOKE_FRAGMENT_TAG).commit();
        }

        if (savedInstanceState != null) {
            // Restores the play state and paused page so the button icon and the resume point
            // match what they were before recreation.
            isPlayingKaraoke = savedInstanceState.getBoolean("isPlayingKaraoke", this.isPlayingKaraoke);
            pausedPageIndex = savedInstanceState.getInt("pausedPageIndex", pausedPageIndex);
        }

        AppSupport.setKeepScreenOn(this, isPlayingKaraoke);

        View playpause = findViewById(R.id.blob_btn_playpause);
        View restart = findViewById(R.id.blob_btn_restart);
        // The close button has no case of its own in onClick, so it reaches super.onClick through
        // the default branch.
        playpause.setOnClickListener(this);
        restart.setOnClickListener(this);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);

        if (isPlayingKaraoke) {
            ((ImageView) playpause).setImageResource(R.drawable.icon_pause);
        }

        pager = findViewById(R.id.blob_karaoke_pager);

        List blobElements = null;

        // try-with-resources closes the subtitle stream whether or not parsing succeeds.
        try (InputStream is = this.bookStorage.openStream(this.blobData.resolvePath(blobData.karaoke.subtitlePath))) {
            blobElements = BlobParser.parseSubtitles(is);
        } catch (Exception e) {
            // Without its subtitles the blob has no pages to show, so it closes.
            finish();
            return;
        }

        pages = new ArrayList();
        // Each PageTextView takes as many elements as fit on one page and returns the rest, so 25
        // elements that fit 10 per page give pages of 10, 10 and 5. The size check ends the loop
        // when a pass consumes nothing, which would otherwise repeat forever.
        while (!blobElements.isEmpty()) {
            int size = blobElements.size();
            PageTextView pageView = new PageTextView(this, blobData.karaoke.textSize);
            pageView.setBlob(this.blobData);

            blobElements = pageView.paginate(blobElements);
            pages.add(pageView.getPageText());
            if (blobElements.size() == size)
                break;
        }

        // With is_rtl set the adapter is reversed, so pager positions count from the last page,
        // and every lookup below converts between the two orders.
        pageAdapter = new PageAdapter(this.pages, this.blobData, this, getResources().getBoolean(R.bool.is_rtl));
        pager.setAdapter(pageAdapter);

        for (int i = 0; i < pages.size(); i++) {
            if (((PageInfo) pages.get(i)).keepTogether) {
                flaggedPageIndex = i;
                break;
            }
        }

        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires when audio output is about to switch to the speaker, for example on
                // unplugging headphones, so playback pauses and the icon shows play again.
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    ImageView playpause = findViewById(R.id.blob_btn_playpause);
                    playpause.setImageResource(R.drawable.icon_play);
                    pauseKaraoke();
                }
            }
        };

        this.updatePositionMarkers(pages.size());

        class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

            @Override
            public void onPageSelected(int position) {
                // The pager reports adapter positions; resolvePosition turns one into the logical
                // page index used by pages and flaggedPageIndex.
                int newPosition = pageAdapter.resolvePosition(position);

                View playpause = findViewById(R.id.blob_btn_playpause);
                View restart = findViewById(R.id.blob_btn_restart);
                int visibility = (flaggedPageIndex != -1 && newPosition >= flaggedPageIndex)
                        ? View.GONE : View.VISIBLE;

                playpause.setVisibility(visibility);
                restart.setVisibility(visibility);

                // last page reached
                if (newPosition == pages.size() - 1) {
                    recordTaskCompletion();
                }

                highlightPosition(newPosition);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        }

        // Register the listener that updates the controls and records the page shown.
        PageChangeListener pageChangeListener = new PageChangeListener();
        pager.addOnPageChangeListener(pageChangeListener);

        // setCurrentItem raises no page-selected event when the item is already current, so when
        // the pager stays at 0 the listener is called directly to set the controls and highlight
        // for the first page.
        scrollToPage(0);
        if (pager.getCurrentItem() == 0) {
            pageChangeListener.onPageSelected(0);
        }
    }

    public final void scrollToPage(int position) {
        // In reversed mode logical page 0 is the last pager item; with 5 pages, logical page 1
        // maps to pager item 3.
        pager.setCurrentItem(pageAdapter.reversed ? pageAdapter.pages.size() - 1 - position : position);
    }

    public final int getCurrentIndex() {
        // The inverse of scrollToPage: the logical index of the page now shown.
        return pageAdapter.resolvePosition(pager.getCurrentItem());
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPlayingKaraoke", isPlayingKaraoke);
        outState.putInt("pausedPageIndex", pausedPageIndex);
    }

    @Override
    public void onClick(View v) {
        // From the flagged page onward playback controls are inert, so every click is left to the
        // base class.
        if (flaggedPageIndex != -1 && getCurrentIndex() >= flaggedPageIndex) {
            super.onClick(v);
            return;
        }
        switch (v.getId()) {
            case R.id.blob_btn_playpause:
                try {
                    if (isPlayingKaraoke) {
                        ImageView playpause = (ImageView) v;
                        playpause.setImageResource(R.drawable.icon_play);
                        pauseKaraoke();
                    } else {
                        ImageView playpause = (ImageView) v;
                        playpause.setImageResource(R.drawable.icon_pause);
                        startKaraoke();
                    }
                } catch (Exception e) {
                    String msg = e.toString();
                }
                break;
            case R.id.blob_btn_restart:
                if (isPlayingKaraoke) {
                    pauseKaraoke();
                }

                // Clearing pausedPageIndex (which pauseKaraoke has just set) makes startKaraoke
                // seek to the current page's start instead of resuming mid-page.
                pausedPageIndex = -1;
                startKaraoke();
                ImageView playpause = findViewById(R.id.blob_btn_playpause);
                playpause.setImageResource(R.drawable.icon_pause);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    public final void pauseKaraoke() {
        karaokeFragment.pausePlayback();
        isPlayingKaraoke = false;
        // Remembered so a later start on the same page resumes without seeking.
        pausedPageIndex = getCurrentIndex();
        stopUpdates();
    }

    @Override
    public final void onPlaybackCompleted() {
        isPlayingKaraoke = false;
        needsSeek = true;
        ImageView playpause = findViewById(R.id.blob_btn_playpause);
        playpause.setImageResource(R.drawable.icon_play);
        // After the audio ends, if the next page is a keepTogether page, the reader is moved onto
        // it, the highlight timer is dropped and a KaraokeDialogFragment is shown.
        final int nextIndex = getCurrentIndex() + 1;
        if (nextIndex < pages.size()) {
            PageInfo nextPage = (PageInfo) pages.get(nextIndex);
            if (nextPage.keepTogether) {
                scrollToPage(getCurrentIndex() + 1);
                timer.cancel();
                timer = null;
                new KaraokeDialogFragment().show(getSupportFragmentManager(), "dialog");
            }
        }
        AppSupport.setKeepScreenOn(this, false);
    }

    @Override
    public final void onPlaybackStopped() {
        isPlayingKaraoke = false;
        ImageView playpause = findViewById(R.id.blob_btn_playpause);
        playpause.setImageResource(R.drawable.icon_play);

        // Recording the page here lets a later start on the same page continue from the stopped
        // position.
        pausedPageIndex = getCurrentIndex();
        stopUpdates();
        AppSupport.setKeepScreenOn(this, false);
    }

    public final void startKaraoke() {
        if (!isPlayingKaraoke) {
            int pageIndex = getCurrentIndex();
            // Example: paused on page 2 then swiped to page 4, 2 differs from 4, so audio seeks to
            // page 4's startTime; still on page 2 with no completed playback, no seek happens and
            // audio resumes where it stopped.
            if (pausedPageIndex != pageIndex || needsSeek) {
                if (needsSeek) {
                    needsSeek = false;
                }
                PageInfo page = (PageInfo) pages.get(pageIndex);
                karaokeFragment.seekTo((int) page.startTime);
            }
            karaokeFragment.playRequested = true;
            karaokeFragment.startPlayback();
        }
        // Set even when already playing; startUpdates then restarts the timer.
        isPlayingKaraoke = true;

        startUpdates();
    }

    public final void startUpdates() {
        // Cancelling first keeps at most one timer scheduled, so repeated starts never stack
        // highlight tasks.
        stopUpdates();

        final long PERIOD_MS = 50;
        timer = new Timer();

        // First tick after 50 ms, then one every 50 ms until cancelled.
        timer.schedule(new HighlightTimerTask(), PERIOD_MS, PERIOD_MS);
        AppSupport.setKeepScreenOn(this, true);
    }

    public final void stopUpdates() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        AppSupport.setKeepScreenOn(this, false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (isPlayingKaraoke) {
            stopUpdates();

            // On a configuration change the retained fragment keeps playing and only the updates
            // stop, to be restarted in onResume; otherwise the audio itself is paused.
            if (!isChangingConfigurations()) {
                ImageView playpause = findViewById(R.id.blob_btn_playpause);
                playpause.setImageResource(R.drawable.icon_play);
                pauseKaraoke();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isPlayingKaraoke) {
            startUpdates();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Registered in onStart and unregistered here, so the noisy receiver is active only while
        // the activity is started.
        unregisterReceiver(noisyReceiver);
    }

    public final class HighlightTimerTask extends TimerTask {
        @Override
        public final void run() {
            // TimerTask runs on the Timer's own thread; posting through handler moves the view
            // work to the thread that created the activity, where views may be touched.
            handler.post(highlightUpdater);
        }
    }

    public final Handler handler = new Handler();

    public final Runnable highlightUpdater = new Runnable() {

        @Override
        public void run() {
            // Read before any auto-scroll below, so this tick colours the page that was showing; a
            // page scrolled to now is coloured on the next tick.
            int pageIndex = getCurrentIndex();
            if (karaokeFragment.isPlaying()) {
                int time = karaokeFragment.getCurrentPosition();
                for (int i = 0; i < pages.size(); i++) {
                    PageInfo pageInfo = (PageInfo) pages.get(i);
                    // Picks the page whose half-open range [startTime, endTime) contains the
                    // playback time.
                    if (time >= pageInfo.startTime && time < pageInfo.endTime) {
                        if (i != pageIndex)
                            scrollToPage(i);
                        break;
                    }
                }

                PageTextView mainContentView = null;
                // holders is indexed by pager position, so the logical index is converted the same
                // way as in scrollToPage.
                PageAdapter.PageHolder holder = pageAdapter.holders.get(pageAdapter.reversed ? pageAdapter.pages.size() - 1 - pageIndex : pageIndex);
                if (holder != null)
                    try {
                        // This can crash, make sure not to crash the whole
                        // thing.
                        mainContentView = (PageTextView) holder.scrollView.getChildAt(0);
                    } catch (ClassCastException ccx) {
                    }
                if (mainContentView != null && mainContentView.pageText != null) {
                    int word = -1;

                    // Detect current segment
                    for (int i = 0; i < mainContentView.pageText.timings.size(); i++) {
                        // Stops at the first timing later than the playback time, leaving word as
                        // the last segment reached; this assumes timings ascend. Example: timings
                        // 0, 400, 900 at time 650 give word 1.
                        if (time >= mainContentView.pageText.timings.elementAt(i).timeMillis)
                            word = i;
                        else
                            break;
                    }

                    if (word != -1) {
                        final boolean isSpannable = mainContentView.getText() instanceof Spannable;
                        if (isSpannable) {
                            Spannable spannable = (Spannable) mainContentView.getText();

                            // Spans from the previous tick are tracked in items and removed, so
                            // colour spans do not pile up on the text.
                            for (Object oldSpan : mainContentView.items) {
                                spannable.removeSpan(oldSpan);
                            }

                            mainContentView.items = new ArrayList();

                            ForegroundColorSpan span = new ForegroundColorSpan(mainContentView.getResources()
                                    .getColor(R.color.karaoke_done));

                            mainContentView.items.add(span);
                            // Everything from the start of the text to the end of the current
                            // segment gets the done colour.
                            spannable.setSpan(span, 0, mainContentView.pageText.timings.get(word).offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            // Clickable spans that start inside the done range get their own done
                            // colour across their whole extent, even past the current offset.
                            ClickableSpan[] spans = spannable.getSpans(0, mainContentView.pageText.timings.get(word).offset,
                                    ClickableSpan.class);

                            if (spans.length > 0) {
                                for (ClickableSpan clickable : spans) {
                                    span = new ForegroundColorSpan(mainContentView.getResources().getColor(
                                            R.color.karaoke_clickable_done));
                                    mainContentView.items.add(span);
                                    spannable.setSpan(span, spannable.getSpanStart(clickable),
                                            spannable.getSpanEnd(clickable),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            span = new ForegroundColorSpan(
                                    mainContentView.getResources().getColor(R.color.karaoke_current));

                            mainContentView.items.add(span);
                            // The current segment runs from the previous timing's offset to this
                            // one's; with offsets 12 and 20 and word 1, characters 12 to 20 get
                            // the current colour.
                            spannable.setSpan(span, word > 0 ? mainContentView.pageText.timings.get(word - 1).offset : 0,
                                    mainContentView.pageText.timings.get(word).offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            if (mainContentView.getLayout() != null) {
                                int targetVertical = (int) ((mainContentView.getLayout().getLineForOffset(mainContentView.pageText.timings.get(word).offset) + 0.5) * mainContentView.getLineHeight())
                                        + mainContentView.getLineHeight();
                                // index 1 of the compound drawables is the image above the text
                                if (mainContentView.pageText.imagePath != null && mainContentView.pageText.imagePosition == 1) {
                                    // An image drawn above the text pushes the text down by its
                                    // padding and drawable height, so both are added.
                                    targetVertical += mainContentView.emsToPx(R.dimen.karaoke_image_padding_top_ems)
                                            + mainContentView.getCompoundDrawables()[mainContentView.pageText.imagePosition]
                                            .getBounds().bottom;
                                }
                                ViewParent parent = mainContentView.getParent();

                                if (parent instanceof ScrollView) {
                                    // Visible height is taken as the screen height minus the
                                    // action bar.
                                    int maxVertical = mainContentView.getContext().getResources().getDisplayMetrics().heightPixels
                                            - AppUtils.getActionBarHeight(mainContentView.getContext());

                                    ScrollView scrollView = (ScrollView) parent;
                                    // Scrolls only once the target passes the visible height,
                                    // placing it mid-view: a target of 1300 in an 800 px scroll
                                    // view scrolls to 900.
                                    if (targetVertical > maxVertical) {
                                        scrollView.smoothScrollTo(0, targetVertical - (scrollView.getHeight() / 2));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public final int getPositionColor() {
        // Colour resource for the page position markers drawn by the base class.
        return R.color.karaoke_position;
    }

    public final boolean isKaraokeEnabled() {
        return true;
    }
}
