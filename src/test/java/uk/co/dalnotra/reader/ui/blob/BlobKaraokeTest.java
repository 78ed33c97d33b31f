/*
 * Plays the read-along blob with Robolectric's MediaPlayer shadow and checks its pages,
 * highlighted words, position markers and the dialog at the end. The shadow's playback clock moves
 * only when play() lets main-looper time pass, so each test's timing is set by its play() calls.
 * The helpers read the activity's views: page() gets the text view inside a pager holder,
 * colours() brackets the highlighted word, and marker() reads a position dot's colour. The audio's
 * 6060 ms length comes from the media table in BlobTestBase, which is keyed on the file's size.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

import app.blob.BaseReaderActivity;
import app.karaoke.KaraokeDialogFragment;
import app.karaoke.PageInfo;
import app.karaoke.PageTextView;
import uk.co.dalnotra.reader.TestSupport;
import uk.nimbl.hackneyvs.R;

/** The read-along blob: subtitle pages, audio with highlighted words, "read it yourself" at the end. */
public class BlobKaraokeTest extends BlobTestBase {
    /**
     * Set by openKaraoke; each test calls it first, except the one that expects the activity to
     * close at once.
     */
    BlobKaraokeActivity karaoke;

    void openKaraoke() throws Exception {
        karaoke = this.<BlobKaraokeActivity>open("ch1-karaoke").get();
    }

    ShadowMediaPlayer player() {
        return shadowOf(karaoke.karaokeFragment.player);
    }

    PageTextView page(int index) {
        // The page's text view is the first child of that holder's scroll view.
        return (PageTextView) karaoke.pageAdapter.holders.get(index).scrollView.getChildAt(0);
    }

    /** The text of a page with the word being read in brackets, e.g. "The [sun ]is up." */
    String colours(int index) {
        // Brackets every span coloured karaoke_current. The end bracket goes in first, so the
        // start offset still points at the right place. Example: a span over "is " at 8..11 in
        // "The sun is up." gets ']' at 11 and then '[' at 8, which gives "The sun [is ]up.".
        Spannable text = (Spannable) page(index).getText();
        StringBuilder out = new StringBuilder(text);
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == karaoke.getColor(R.color.karaoke_current)) {
                out.insert(text.getSpanEnd(span), ']').insert(text.getSpanStart(span), '[');
            }
        }
        return out.toString();
    }

    int marker(int index) {
        ViewGroup row = karaoke.findViewById(R.id.blob_position_row);
        // Each position dot's background is a plain ColorDrawable, so its colour can be compared
        // directly.
        return ((ColorDrawable) row.getChildAt(index).getBackground()).getColor();
    }

    /** How many of this process's open files are the given file (Linux lists them in /proc/self/fd). */
    static long openFiles(File file) throws IOException {
        // Compares canonical paths, because the entries in /proc/self/fd are links to the open
        // files.
        long count = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) count++;
        }
        return count;
    }

    @Test
    public void playReadsThePagesAloudHighlightingEachWordThenAsksToReadOn() throws Exception {
        openKaraoke();
        // No open handle on the picture means the first page's image file was closed after it was
        // read.
        assertEquals(0, openFiles(reader.bookStorage.getFile("ch1/img/sun.png"))); // read for the first page's picture
        assertEquals(3, karaoke.pages.size());
        // One position dot for each of the 3 pages, with the first marked as current.
        assertEquals(3, ((ViewGroup) karaoke.findViewById(R.id.blob_position_row)).getChildCount());
        assertEquals(karaoke.getColor(R.color.blob_position_current), marker(0));
        assertEquals("sun.png", ((PageInfo) karaoke.pages.get(0)).imagePath);

        karaoke.findViewById(R.id.blob_btn_playpause).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // The fragment, not the activity, holds the audio focus listener.
        assertEquals(karaoke.karaokeFragment, audio().getLastAudioFocusRequest().listener);
        // If playback starts at 200 ms, then 1000 ms later it is at 1200, inside the 1.1–1.5 s
        // span of "is".
        play(1000); // the first page starts at 0.2 s; "is" is read from 1.1 s to 1.5 s
        TestSupport.waitUntil(() -> colours(0).startsWith("The sun [is ]up."));

        // About 3.2 s in, playback has moved on to the second page.
        play(2000);
        TestSupport.waitUntil(() -> karaoke.pager.getCurrentItem() == 1);
        TestSupport.waitUntil(() -> colours(1).startsWith("[Birds ]sing"));
        assertEquals(karaoke.getColor(R.color.blob_position_current), marker(1));
        // A page already read turns karaoke_position, which differs from the current page's
        // colour.
        assertEquals(karaoke.getColor(R.color.karaoke_position), marker(0));
        assertFalse(taskDone("t-karaoke"));

        // About 6.3 s is past the audio's 6060 ms end.
        play(3100); // the audio ends before the last page, which is for reading alone
        assertEquals(2, karaoke.pager.getCurrentItem());
        assertTrue(karaoke.getSupportFragmentManager().findFragmentByTag("dialog") instanceof KaraokeDialogFragment);
        assertEquals(View.GONE, karaoke.findViewById(R.id.blob_btn_playpause).getVisibility());
        assertEquals(View.GONE, karaoke.findViewById(R.id.blob_btn_restart).getVisibility());
        assertTrue(taskDone("t-karaoke"));
    }

    @Test
    public void aStyleCueAfterAPagesTextEndsTheHighlightAtTheTextsEnd() throws Exception {
        openKaraoke();
        karaoke.findViewById(R.id.blob_btn_playpause).performClick();
        idle();
        play(3000);
        TestSupport.waitUntil(() -> karaoke.pager.getCurrentItem() == 1);
        while (karaoke.karaokeFragment.getCurrentPosition() < 5900) play(50); // page_style comes at 5.9 s, after "songs."
        // The empty brackets after the last word show a zero-length highlight placed at the text's
        // end.
        TestSupport.waitUntil(() -> colours(1).equals("Birds sing songs.[]"));
    }

    @Test
    public void pauseResumesInPlaceRestartGoesBackToThePageStartAndInterruptionsPause() throws Exception {
        openKaraoke();
        View playPause = karaoke.findViewById(R.id.blob_btn_playpause);
        playPause.performClick();
        idle();
        play(1000);
        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        int at = karaoke.karaokeFragment.getCurrentPosition();
        playPause.performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        // No looper time passed while paused, so playback resumes at exactly the position where it
        // paused.
        assertEquals(at, karaoke.karaokeFragment.getCurrentPosition());

        karaoke.findViewById(R.id.blob_btn_restart).performClick();
        idle();
        // Restart seeks back to the current page's start, and the first page starts at 200 ms.
        assertEquals(200, karaoke.karaokeFragment.getCurrentPosition());

        // another app takes the audio
        karaoke.karaokeFragment.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
        // The isPlayingKaraoke flag follows the player and becomes false on a lasting loss of
        // focus.
        assertFalse(karaoke.isPlayingKaraoke);

        // the headphones are pulled out
        playPause.performClick();
        idle();
        assertTrue(karaoke.isPlayingKaraoke);
        // The activity's receiver handles the broadcast on the main looper, hence idle() before
        // the checks.
        karaoke.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(karaoke.isPlayingKaraoke);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
    }

    @Test
    public void aKaraokeWithoutItsSubtitlesClosesAtOnce() throws Exception {
        // The subtitle file is deleted before launch, so the activity finds no subtitles when it
        // is created.
        reader.bookStorage.getFile("ch1/karaoke.ass").delete();
        BaseReaderActivity.launchBlobActivity(reader, reader.publication.getBlob("ch1-karaoke"));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        // create() alone is enough: the activity finishes itself during onCreate.
        assertTrue(Robolectric.buildActivity(BlobKaraokeActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void aLinkedWordShowsItsExplanation() throws Exception {
        openKaraoke();
        Spannable text = (Spannable) page(0).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first page has exactly one clickable word.
        assertEquals(1, links.length);
        assertEquals("warm", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(page(0));
        idle();
        // The explanation dialog is found by the tag "messagedialog" and carries its text in the
        // "title" and "message" arguments.
        DialogFragment dialog = (DialogFragment) karaoke.getSupportFragmentManager().findFragmentByTag("messagedialog");
        assertEquals("warm", dialog.requireArguments().getString("title"));
        assertEquals("Warm means not cold.", dialog.requireArguments().getString("message"));
    }
}
