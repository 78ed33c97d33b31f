/*
 * Hosts a ViewPager over the publication's pages, wiring it to a PagesAdapter and the host's
 * listener. onCreateView builds the adapter, reversed when the is_rtl resource is true, jumps to
 * any page requested earlier through scrollToPage, and starts two cursor loaders. Each finished
 * load refills the matching per-page map in the adapter and redraws the marks of every live page.
 * The page-change listener reports the visible page and sends a became-visible event to its web
 * view. It also fades the title when scrolling settles and cancels the fade when scrolling starts.
 */
package pager;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.bridge.BaseActivity;
import app.bridge.Chapter.Page;
import app.bridge.PublicationManifest;
import app.sync.NoteStore;
import app.sync.NoteStore.NoteRecord;
import app.sync.PagemarkStore;
import app.sync.PagemarkStore.PagemarkRecord;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.BearWebView;

// Umbrella class to handle displaying a series of pages for this publication.
public class PagesFragment extends Fragment implements LoaderManager.LoaderCallbacks {
  /**
   * Stands in when the host does not implement PagesListener, and after detach. Its runOnUiThread
   * drops the runnable, so scripts handed to it never run.
   */
  public static PagesListener NO_OP_LISTENER = new PagesListener() {
    @Override
    public void onPageVisible(Page page) {
    }

    @Override
    public void onNoteTapped(NoteRecord note) {
    }

    @Override
    public void onBearLinkFollowed(String link) {
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
    }

    @Override
    public void onPagemarkTapped(PagemarkRecord pagemark) {
    }
  };

  /**
   * Page requested by scrollToPage before the view existed; read in onCreateView.
   */
  public Page pendingPage;
  /**
   * Set in onAttach and passed to the adapter at view creation. onDetach swaps this field only,
   * not the adapter's own reference.
   */
  public PagesListener listener;
  public ViewPager pager;
  public PagesAdapter adapter;

  /*
      Create a view that contains a view pager and show the pages.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(uk.nimbl.hackneyvs.R.layout.pager_pager_fragment, container, false);

    pager = (ViewPager) v.findViewById(uk.nimbl.hackneyvs.R.id.pages_webview_pager);

    ViewPager.SimpleOnPageChangeListener pageChangeListener = new PageChangeListener();
    pager.addOnPageChangeListener(pageChangeListener);

    // Work out if the RTL flag is set for the container view.
    Context context = container.getContext();
    Resources r = context.getResources();

    // When true, pages run backwards, so the adapter is built in reversed mode.
    boolean isRtl = r.getBoolean(uk.nimbl.hackneyvs.R.bool.is_rtl);
    // The host activity must be a BaseActivity; the adapter reads its publication and book
    // storage.
    adapter = new PagesAdapter((BaseActivity) getActivity(), listener, isRtl);

    pager.setAdapter(adapter);

    // If we already know which page to display, move to that one.

    Page page = pendingPage;
    // The pager now exists, so this moves straight to the page instead of storing it.
    if (page != null) scrollToPage(page);

    // A freshly set adapter starts at position 0 without a selection callback, so the first page
    // is reported by hand.
    if (pager.getCurrentItem() == 0) pageChangeListener.onPageSelected(0);

    // Fade the title of the initial page once the pager has been laid out.
    pager.post(new Runnable() {
      @Override
      public void run() {
        // Posting waits until the pager has instantiated its pages, because fadeTitle looks the
        // holder up by position.
        adapter.fadeTitle(pager.getCurrentItem());
      }
    });
    // Start the pagemark (0) and note (1) loaders.
    LoaderManager.getInstance(this).initLoader(0, null, this);
    LoaderManager.getInstance(this).initLoader(1, null, this);

    return v;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Callbacks made through this field, such as onPageVisible, go to the no-op listener once
    // detached.
    listener = NO_OP_LISTENER;
  }

  @Override
  public Loader onCreateLoader(int id, Bundle bundle) {
    switch (id) {
      case 0: // pagemarks
        PublicationManifest publication = getPublication();
        // Formats to "publication_code = ?", with the publication code bound as its argument.
        String where = String.format("%s = ?", "publication_code");
        String args[] = new String[] {publication.publicationCode};
        return PagemarkStore.queryMarks(where, args);
      case 1: // notes
        // The note query appends "WHERE publication_code = ? AND note IS NOT NULL" to the store's
        // select, so rows with a null note are left out.
        publication = getPublication();
        where = String.format("%s = ? AND %s IS NOT NULL",
            "publication_code", "note");
        args = new String[] {publication.publicationCode};
        String qry;
        if (where != null) qry = NoteStore.buildSelectQuery() + " WHERE " + where;
        else qry = NoteStore.buildSelectQuery();
        return NoteStore.getHelper().query(qry, args);
    }

    // Any other id gets no loader.
    return null;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // Both loaders deliver a Cursor; the loader id picks which map is rebuilt.
    Cursor cursor = (Cursor) data;
    switch (loader.getId()) {
      case 0: { // pagemarks
        PublicationManifest publication = getPublication();
        // Cleared and rebuilt from the full result, so marks deleted from the store disappear on
        // reload.
        adapter.pagemarks.clear();
        // A cursor delivered again may already sit past its last row, so it is rewound before
        // reading.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
          PagemarkRecord pagemark = PagemarkStore.readMark(publication, cursor);
          if (pagemark != null) {
            // Groups records by page, creating each page's list on first use; order within a list
            // follows the cursor.
            if (!adapter.pagemarks.containsKey(pagemark.page)) {
              adapter.pagemarks.put(pagemark.page, new ArrayList<>());
            }
            adapter.pagemarks.get(pagemark.page).add(pagemark);
          }
        }
        break;
      }
      case 1: { // notes
        adapter.notes.clear();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
          NoteRecord note = NoteStore.readNote(adapter.publication, cursor);
          // Rows readNote cannot turn into a record are skipped; the rest are grouped by page like
          // pagemarks.
          if (note != null) {
            if (!adapter.notes.containsKey(note.page)) {
              adapter.notes.put(note.page, new ArrayList<>());
            }
            adapter.notes.get(note.page).add(note);
          }
        }
        break;
      }
    }

    // Rebind the marks of every page that is currently instantiated.
    int count = adapter.holders.size();
    // Only pages already instantiated are redrawn; later pages get their marks in the adapter's instantiateItem.
    for (int i = 0; i < count; i++) {
      try {
        // Holder keys are pager positions, so each is mapped through toPageIndex before the page
        // lookup; a failed lookup skips that holder.
        Page page = adapter.publication.getPage(adapter.toPageIndex(adapter.holders.keyAt(i)));
        adapter.bindMarks(adapter.holders.valueAt(i), page);
      } catch (PublicationManifest.NotFoundException e) {
      }
    }
  }

  /**
   * Turns a page index into a pager position, mirroring it when reversed; a negative index goes to
   * position 0. With 8 pages reversed, index 2 lands on position 5.
   */
  public void scrollToPage(Page page) {

    if (pager == null) {
      // View not created yet; remember the page for later.
      pendingPage = page;
      return;
    }

    int position = page.index;
    if (position >= 0) {
      if (adapter.reversed) {
        position = adapter.publication.getPageCount() - 1 - position;
      }
    } else {
      position = 0;
    }
    pager.setCurrentItem(position);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Hosts that do not implement PagesListener get the no-op listener.
    listener = context instanceof PagesListener ? (PagesListener) context : NO_OP_LISTENER;
  }

  @Override
  public void onDestroyView() {
    // Clearing the adapter makes the pager call destroyItem for its live pages, which destroys
    // each web view.
    pager.setAdapter(null);
    super.onDestroyView();
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  /**
   * Looks the manifest up from the current activity on each call.
   */
  public PublicationManifest getPublication() {
    return PublicationManifest.forContext(getActivity());
  }

  public final class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    @Override
    public void onPageSelected(int position) {
      PagesAdapter adapter = PagesFragment.this.adapter;

      Page page = null;
      try {
        // An out-of-range index leaves page null, so no visibility report is made.
        page = adapter.publication.getPage(adapter.toPageIndex(position));
      } catch (PublicationManifest.NotFoundException e) {
      }

      if (page != null) {
        listener.onPageVisible(page);
      }

      // Notify the page that it became visible.
      PagesAdapter.PageHolder pageHolder = PagesFragment.this.adapter.holders.get(position);
      // Only a page whose holder still exists gets the event; the report above does not depend on
      // it.
      BearWebView webView = pageHolder == null ? null : pageHolder.webView;
      if (webView != null) {
        webView.sendEvent("became-visible");
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      // Any state other than idle means dragging or settling.
      if (state == ViewPager.SCROLL_STATE_IDLE) {

        // Fade out the title once scrolling has settled.
        adapter.fadeTitle(pager.getCurrentItem());

      } else {

        // Abort any currently-running fade when the user starts scrolling again.
        if (adapter.currentTitle != null) {
          adapter.currentTitle.animate().cancel();
          adapter.currentTitle.setAlpha(1f);
        }
        // Left null so the next fadeTitle has no earlier title to reset.
        adapter.currentTitle = null;
      }
    }
  }

  /**
   * Implemented by the host activity. runOnUiThread lets page bridges hand script execution to the
   * UI thread.
   */
  public interface PagesListener extends BearWebView.OnBearLinkFollowedListener {

    void onPageVisible(Page page);

    void onNoteTapped(NoteRecord note);

    void runOnUiThread(Runnable runnable);

    void onPagemarkTapped(PagemarkRecord pagemark);
  }
}
