/*
 * Supplies ViewPager pages for one publication. Each pager position is mapped to a page index,
 * mirrored when reversed. For each page it inflates a layout with a web view, a title and a mark
 * strip, loads the page's HTML and exposes a PolarBridge to its scripts as "polar". Holders are
 * kept by pager position so the owning fragment can rebind marks and fade titles after creation,
 * and destroyItem drops the holder and destroys its web view. Pagemark and note lists per page are
 * filled from outside and turned into tappable icons by bindMarks, which clears and redraws the
 * strip on each call.
 */
package pager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.bridge.BaseActivity;
import app.bridge.Chapter;
import app.bridge.Chapter.Page;
import app.bridge.PolarBridge;
import app.bridge.PublicationManifest;
import app.sync.NoteStore.NoteRecord;
import app.sync.PagemarkStore.Pagemark;
import app.sync.PagemarkStore.PagemarkRecord;
import app.sync.PublicationStore;
import app.sync.SelfEvaluationDao;

import app.audio.AudioPlayer;
import app.audio.AudioRecorder;

import java.util.HashMap;
import java.util.List;

import api.SyncHelper;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.hackneyvs.R;

public final class PagesAdapter extends PagerAdapter {
  public PublicationManifest publication;

  /**
   * Keyed by pager position, not page index. Entries are added in instantiateItem and removed in
   * destroyItem, so only pages the pager currently keeps alive are present.
   */
  public SparseArray<PageHolder> holders = new SparseArray<>();
  /**
   * When true, positions run backwards through the publication: with 10 pages, position 0 shows
   * page index 9.
   */
  public final boolean reversed;

  /**
   * Receives page, note and pagemark events, runs bridge scripts on the UI thread, and is handed
   * to each web view as its link listener.
   */
  public PagesFragment.PagesListener listener;

  /**
   * Filled by the fragment's loader callback. Lookups by Page depend on how Page implements equals
   * and hashCode.
   */
  public final PagemarksMap pagemarks = new PagemarksMap();
  public final NotesMap notes = new NotesMap();
  /**
   * Shares one icon drawable per Pagemark value across all pages.
   */
  public PagemarkIcons.IconCache iconCache;
  /**
   * Square icon size with horizontal margins only, applied to each pagemark ImageView.
   */
  public ViewGroup.MarginLayoutParams iconParams;
  /**
   * Copied from the manifest's contentsGranularity. 100 shows the chapter title and 101 the page
   * title; any other value leaves the layout's title text untouched.
   */
  public int displayMode;
  /**
   * Title view whose fade is running, kept so a new fade or a scroll can cancel it and restore
   * full opacity.
   */
  public TextView currentTitle = null;
  public BaseActivity activity;
  /**
   * Built lazily when the first note is drawn, then set on every note icon.
   */
  public LayerDrawable editIcon;

  /**
   * The publication is read from the activity once; getCount and toPageIndex rely on this same
   * reference.
   */
  public PagesAdapter(BaseActivity activity, PagesFragment.PagesListener listener, boolean reversed) {
    this.activity = activity;
    this.publication = activity.publication;
    this.listener = listener;
    this.reversed = reversed;
    this.iconCache = new PagemarkIcons.IconCache(activity);

    Resources r = this.activity.getResources();
    int iconSize = r.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
    int margin = r.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_margin);

    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(iconSize, iconSize);
    params.setMargins(margin, 0, margin, 0);

    this.iconParams = params;

    this.displayMode = publication.contentsGranularity;
  }

  public static final class PagemarksMap extends HashMap<Page, List<PagemarkRecord>> {
  }

  public static final class NotesMap extends HashMap<Page, List<NoteRecord>> {
  }


  /**
   * Host for one page's PolarBridge. Only script evaluation and self-evaluation ratings act; the
   * other callbacks are empty or return null or a fixed status.
   */
  public final class PageBridge implements PolarBridge.Host {
    public WebView webView;
    public Page page;

    public PageBridge(WebView webView, Page page) {
      this.webView = webView;
      this.page = page;
    }

    @Override
    public void evaluateJs(final String script) {
      // WebView must be driven from the UI thread, so the script load is handed to the listener to
      // run there.
      listener.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Loading a javascript: URL runs the script inside the currently loaded page.
          webView.loadUrl("javascript:" + script);
        }
      });
    }

    @Override
    public void recordAssessment(int score, int availableScore) {
    }

    @Override
    public void markTaskAsDone() {
    }

    @Override
    public void recordSelfEvaluationResponse(int statementNumber, int rating) {
      Chapter chapter = page.chapter;

      // The rating is stored against the page's chapter. The publication is then marked active
      // locally, and a publication sync is started.
      SelfEvaluationDao.saveRating(activity, chapter, statementNumber, rating);
      PublicationStore.updateLocalLastActive(activity.publicationCode);
      SyncHelper.startPublicationSync(publication, false);
    }

    @Override
    public String loadState() {
      return null;
    }

    @Override
    public void saveState(String s) {
    }

    @Override
    public void setPositionCount(int positionCount) {
    }

    @Override
    public void setCurrentPosition(int position) {
    }

    @Override
    public void showCaption(String text) {
    }

    @Override
    public void highlightButton() {
    }

    @Override
    public void showButton(String id) {
    }

    @Override
    public void hideButton(String id) {
    }

    @Override
    public void closeBlob() {
    }

    @Override
    public void restartBlob() {
    }

    @Override
    public void playAudio(String url) {
    }

    @Override
    public void cancelAudio() {
    }

    @Override
    public PolarBridge.ActivityHandle getActivity() {
      return null;
    }

    @Override
    public void prepareLongAudio(String token, AudioRecorder.PlaybackCallback callback) {
    }

    @Override
    public void playLongAudioFrom(String token, double seek) {
    }

    @Override
    public void continueLongAudio(String token) {
    }

    @Override
    public void pauseLongAudio(String token) {
    }

    @Override
    public void releaseLongAudio(String token) {
    }

    @Override
    public AudioPlayer.PlaybackStatus queryLongAudioState(String token) {
      // Returns a status built from null, "invalid" and 0.0 whatever the token.
      return new AudioPlayer.PlaybackStatus(null, "invalid", 0.0);
    }
  }

  /**
   * Views of one instantiated page. Fields other than root are filled in instantiateItem right
   * after construction.
   */
  public static final class PageHolder {
    public BearWebView webView;
    public ViewGroup root;
    public ViewGroup marksHolder;
    public TextView titleView;

    public PageHolder(ViewGroup root) {
      this.root = root;
    }
  }

  /**
   * Create the child view corresponding to the data at the specified position.
   *
   * @param container The containing View in which the page will be shown.
   * @param position  The page position to be instantiated.
   * @return Returns the inflated page view.
   */
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Stays null when the index is out of range, which skips the bridge, title and marks below.
    Page page = null;

    int pageIndex = toPageIndex(position);

    // Fallback path, loaded when the page lookup fails.
    String href = "error/error.html";
    try {
      page = publication.getPage(pageIndex);
      href = page.folder + "/" + page.filename;
    } catch (PublicationManifest.NotFoundException e) {
      // Page out of range: the error page is shown instead.
    }

    View inflated = LayoutInflater.from(container.getContext())
        .inflate(R.layout.pager_page, container, false);

    PageHolder holder = new PageHolder((ViewGroup) inflated);

    holder.marksHolder = (ViewGroup) inflated.findViewById(R.id.pagemarks_notes_holder);
    holder.titleView = (TextView) inflated.findViewById(R.id.page_title_fader);
    holder.webView = (BearWebView) inflated.findViewById(R.id.page_web_view);
    // Stored under the pager position, the same key destroyItem, fadeTitle and the fragment use to
    // find it.
    holders.put(position, holder);

    holder.webView.setOnBearLinkFollowedListener(listener);

    // The page path is resolved through the activity's book storage into a loadable URI.
    holder.webView.loadUrl(activity.bookStorage.toUriString(href));

    if (page != null) {
      PageBridge bridge = new PageBridge(holder.webView, page);
      PolarBridge polarBridge = new PolarBridge(bridge, holder.webView.getContext(), publication);

      polarBridge.chapter = page.chapter;
      polarBridge.page = page;
      // The bridge carries the chapter and page of this view and is exposed to page scripts as the
      // global "polar".
      holder.webView.addJavascriptInterface(polarBridge, "polar");

      switch (displayMode) {
        case 100:
          holder.titleView.setText(page.chapter.title);
          break;
        case 101:
          holder.titleView.setText(page.title);
          break;
      }

      // Draws marks already loaded. Marks that finish loading later reach this page through the
      // fragment's rebind of live holders.
      bindMarks(holder, page);
    }

    // The pager expects instantiateItem to attach the view itself; the returned view is also the
    // key isViewFromObject compares.
    container.addView(inflated);

    return inflated;
  }

  /**
   * Rebuilds a page's mark strip. It adds one icon per pagemark, then one per note, each with a
   * listener carrying its record. Because the strip is cleared first, calling it again replaces
   * icons rather than appending them.
   */
  public void bindMarks(PageHolder holder, Chapter.Page page) {
    ViewGroup group = holder.marksHolder;
    // A layout without the strip leaves nothing to draw.
    if (group == null) {
      return;
    }
    group.removeAllViews();

    if (pagemarks.containsKey(page)) {
      List<PagemarkRecord> marks = pagemarks.get(page);

      for (PagemarkRecord pagemark : marks) {
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(iconParams);
        PagemarkIcons.IconCache cache = this.iconCache;
        Pagemark mark = pagemark.mark;
        // Icons are cached per Pagemark value, so records sharing a Pagemark share one drawable,
        // built with the activity as context.
        if (!cache.cache.containsKey(mark)) {
          cache.cache.put(mark, PagemarkIcons.createPagemarkIcon(cache.context, mark.iconRes,
              R.drawable.pagemark_display_bg));
        }
        // The raw map returns Object, hence the cast.
        imageView.setImageDrawable((Drawable) cache.cache.get(mark));
        imageView.setOnClickListener(new PagemarkClickListener(this, pagemark));
        group.addView(imageView);
      }
    }

    if (notes.containsKey(page)) {
      for (NoteRecord note : notes.get(page)) {
        Context context = group.getContext();
        // Note icons take the strip's own context and default layout params.
        ImageView imageView = new ImageView(context);

        // Built with the first note drawn; the same drawable instance is reused for every later
        // note icon.
        if (editIcon == null) {
          editIcon = (LayerDrawable) PagemarkIcons.createPagemarkIcon(context,
              R.drawable.maticon_edit_black_24dp, R.drawable.notes_display_bg);
        }

        imageView.setImageDrawable(editIcon);
        group.addView(imageView);

        imageView.setOnClickListener(new NoteClickListener(this, note));
      }
    }
  }

  /**
   * Remove a page for the given position.
   *
   * @param container The containing View from which the page will be removed.
   * @param position  The page position to be removed.
   * @param object    The same object that was returned by {@link #instantiateItem}.
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The view leaves the container first, whether or not a holder is still recorded.
    container.removeView((View) object);
    PageHolder holder = holders.get(position);

    // No holder means this position was already torn down.
    if (holder == null) return;

    holders.remove(position);

    // The web view is taken out of the view hierarchy before destroy(), as WebView requires.
    holder.root.removeView(holder.webView);
    holder.webView.destroy();
  }

  /**
   * Return the number of views available.
   */
  @Override
  public int getCount() {
    // The count is the same in both directions; reversal only changes the mapping in toPageIndex.
    return publication.getPageCount();
  }

  /**
   * Determine whether a page View is associated with a specific key object as returned by
   * {@link #instantiateItem(ViewGroup, int)}.
   *
   * @param view   Page View to check for association with <code>object</code>
   * @param object Object to check for association with <code>view</code>
   * @return true if <code>view</code> is associated with the key object <code>object</code>
   */
  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the inflated view itself as the key.
    return view == object;
  }

  /**
   * With 5 pages reversed, position 0 gives index 4 and position 4 gives index 0. The mapping is
   * its own inverse, so it also turns an index back into a position.
   */
  public int toPageIndex(int position) {
    if (reversed) return publication.getPageCount() - 1 - position;
    else return position;
  }

  /**
   * Restores the previous title to full opacity, then fades this position's title to transparent
   * over 300 ms after a 500 ms delay. A position with no live holder leaves currentTitle null.
   */
  public void fadeTitle(int position) {
    if (currentTitle != null) {
      // Cancelling first stops a half-finished fade from later hiding the old title.
      currentTitle.animate().cancel();
      currentTitle.setAlpha(1f);
    }
    PageHolder holder = holders.get(position);
    currentTitle = holder != null ? holder.titleView : null;
    if (currentTitle == null) {
      return;
    }
    currentTitle.animate()
        .setStartDelay(500L)
        .setDuration(300L)
        .alpha(0f);
  }
}
