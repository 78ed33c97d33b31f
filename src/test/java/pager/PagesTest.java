/*
 * Robolectric tests of the reader's page pager. view() takes the web view held by the pager
 * adapter's holder at a position, and bridge() takes the object that view registered as its
 * "polar" JavaScript interface. One test checks page order in a right-to-left layout; the other
 * stores data and a rating through one page's bridge, reads them through another's, and asserts
 * the javascript: URL each answer loads.
 */
package pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.bridge.PolarBridge;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.reader.ReaderTestBase;

/** The rules of the page pager: its order and the bridge a page's script talks to. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends ReaderTestBase {

    private BearWebView view(int position) {
        return pages().adapter.holders.get(position).webView;
    }

    private PolarBridge bridge(int position) {
        return (PolarBridge) shadowOf(view(position)).getJavascriptInterface("polar");
    }

    /**
     * iw is Hebrew and ldrtl forces a right-to-left layout direction.
     */
    @Test
    @Config(qualifiers = "iw-ldrtl")
    public void rightToLeftLayoutsPutTheFirstPageOnTheRight() {
        open("ch1/p1.html");
        // With N pages the first page sits at position N - 1, so opening ch1/p1.html lands the
        // pager there.
        int last = reader.publication.getPageCount() - 1;
        assertEquals(last, pages().pager.getCurrentItem());
        assertTrue(shadowOf(view(last)).getLastLoadedUrl().endsWith("/demo/ch1/p1.html"));
        pages().pager.setCurrentItem(last - 1); // the swipe towards the end of the book
        frames();
        assertEquals("ch1/p2.html", reader.currentPage.id);
    }

    @Test
    public void aPageScriptKeepsDataByScopeAndItsChaptersSelfEvaluation() {
        open("ch1/p1.html");
        bridge(0).setData("page", "seen", "yes");
        bridge(0).setData("chapter", "score", "3");
        bridge(0).recordSelfEvaluationResponse(1, 4);
        PolarBridge second = bridge(1);
        // Page-scoped data belongs to the page that set it, so the second page's request "a" is
        // answered with undefined.
        second.nativeGetData("page", "seen", "a");
        frames();
        assertEquals("javascript:window.polar.getDataResponse('a', undefined)", shadowOf(view(1)).getLastLoadedUrl());
        // Chapter-scoped data is shared by the chapter's pages and comes back as a JSON string,
        // "3".
        second.nativeGetData("chapter", "score", "b");
        frames();
        assertEquals("javascript:window.polar.getDataResponse('b', \"3\")", shadowOf(view(1)).getLastLoadedUrl());
        // The rating recorded as (1, 4) comes back with key and value both as strings: {"1":"4"}.
        second.nativeRetrieveSelfEvaluationResponses("c");
        frames();
        assertEquals("javascript:window.polar.retrieveSelfEvaluationJS('c',{\"1\":\"4\"})", shadowOf(view(1)).getLastLoadedUrl());

        followLink("bear:ch2/p1.html"); // another chapter: its own data and ratings
        PolarBridge other = bridge(pages().pager.getCurrentItem());
        other.nativeRetrieveSelfEvaluationResponses("d");
        frames();
        assertEquals("javascript:window.polar.retrieveSelfEvaluationJS('d',{})", shadowOf(pageView()).getLastLoadedUrl());
    }
}
