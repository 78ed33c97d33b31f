/*
 * Hosts the reading screen for one publication: onCreate builds the app bar, drawer, sidebar panes
 * and the paging fragment, then opens a first page taken from the launch Intent or a default.
 * Every page change goes through setCurrentPage, which keeps the back history, the chapter list
 * selection and the chapter contents pane in step; openPage adds a scroll of the fragment, while
 * onPageVisible reports scrolls made by the user. Back presses unwind the sidebar first, then the
 * drawer, then the page history. Sidebar, history and completion state go into the saved Bundle
 * and are rebuilt in onRestoreInstanceState, and the last page is written to shared preferences in
 * onStop.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Map;

import app.blob.BaseReaderActivity;
import app.bridge.BaseActivity;
import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import dialog.ConfirmDialog;
import reader.notification.ActivityHolder;
import reader.notification.DevelMenuHandler;
import reader.notification.NotificationController;
import reader.notification.NotificationDisplayer;
import reader.notification.NoteBuffer;
import reader.notification.PeriodicRefreshTask;
import pager.PagesAdapter;
import pager.PagesFragment;
import app.sync.NoteStore;
import app.sync.PagemarkStore;
import app.sync.PublicationChangeNotifier;
import app.reader.AppSupport;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.hackneyvs.R;

/**
 * Implements the callback interfaces of the loader, adapters, toolbar controller and note editor
 * so each can call back into this activity; the public fields are assigned in onCreate and stay
 * null before it runs.
 */
public class ReaderActivity extends BaseActivity implements PagesFragment.PagesListener, ReaderDataLoader.LoaderHost,
    ChapterListAdapter.ChapterListHost, ChapterContentsAdapter.ContentsHost, NotesListAdapter.NotesListHost,
    NoteListAdapter.NoteListHost, PagemarkListAdapter.PagemarkHost, ToolbarController.ReaderHost,
    NoteEditorView.NoteEditorHost
{
  /**
   * Page index opened when neither the Intent nor the saved state names a page that exists.
   */
  public static final int DEFAULT_INDEX = 0;

  public ChapterContentsView chapterContentsView;
  public NoteListAdapter globalNotesAdapter;
  public PagemarkListAdapter globalPagemarksAdapter;
  public PagemarkIcons.IconCache markDrawables;
  public ChapterListView chapterListView;
  public NotificationDisplayer completionTracker;
  /**
   * Set only by setCurrentPage; compared by reference there to skip repeat updates, and null until
   * the first page is opened.
   */
  public Chapter.Page currentPage;
  public ReaderDrawerHelper drawerController;
  public ToolbarController menuController;
  /**
   * Back stack of page ids: setCurrentPage pushes the page being left and onBackPressed pops from
   * the end.
   */
  public NoteBuffer pageHistory;
  public ReaderDataLoader progressLoader;
  public ActivityHolder blobPageHandler;
  public NotificationController periodicSync;
  public SidebarView sidebarView;

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Read after super.onCreate; all setup below uses this one reference.
    PublicationManifest publication = this.publication;

    progressLoader = new ReaderDataLoader(this, publication, LoaderManager.getInstance(this), savedInstanceState);
    periodicSync = new NotificationController(publication);
    blobPageHandler = new ActivityHolder(this);
    setContentView(R.layout.reader_activity);

    Toolbar reader_appbar = findViewById(R.id.reader_appbar);
    if (reader_appbar != null)
    {
      setSupportActionBar(reader_appbar);
      if (getResources().getBoolean(R.bool.reader_show_title_in_appbar))
      {
        ActionBar actionBar = getSupportActionBar();
        CharSequence title;
        if (publication.subtitle == null)
        {
          title = publication.title;
        }
        else
        {
          // Title and subtitle share one line, and the span restyles only the subtitle; for title
          // "Atlas" and subtitle "Vol 2" the text is "Atlas Vol 2" and the span runs from 6 to 11,
          // the +1 skipping the space.
          SpannableString titleWithSubtitle = new SpannableString(publication.title + " " + publication.subtitle);
          titleWithSubtitle.setSpan(new TextAppearanceSpan(this, R.style.reader_appbar_pub_subtitle), publication.title.length() + 1,
              titleWithSubtitle.length(), 0);
          title = titleWithSubtitle;
        }
        actionBar.setTitle(title);
      }
      else
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    // Passed to ToolbarController along with the app bar, so menus can be handled on both
    // toolbars.
    Toolbar sidebar_header_toolbar = findViewById(R.id.reader_sidebar_header_toolbar);

    drawerController = new ReaderDrawerHelper(this, (DrawerLayout)findViewById(R.id.reader_drawer_layout), reader_appbar);
    markDrawables = new PagemarkIcons.IconCache(this);

    TextView pub_title = findViewById(R.id.reader_sidebar_header_pub_main_title);
    TextView pub_subtitle = findViewById(R.id.reader_sidebar_header_pub_subtitle);

    pub_title.setText(publication.title);
    if (publication.subtitle != null)
      pub_subtitle.setText(publication.subtitle);
    else
      pub_subtitle.setVisibility(View.GONE);

    sidebarView = findViewById(R.id.reader_sidebar_view);
    sidebarView.setNoteEditorViewFactory(new SidebarCallbacks(this));

    chapterListView = findViewById(R.id.reader_chapter_list_view);
    chapterListView.setAdapter(new ChapterListAdapter(publication, this));

    ChapterContentsView chapterContentsView = this.chapterContentsView = findViewById(R.id.reader_chapter_contents_view);
    ChapterContentsAdapter chunkAdapter = new ChapterContentsAdapter(this);
    NotesListAdapter noteAdapter = new NotesListAdapter(this);
    // The contents view holds both adapters in fields as well as on its lists, so code that has
    // only the view can still reach them.
    chapterContentsView.chunkAdapter = chunkAdapter;
    chapterContentsView.chunkList.setAdapter(chunkAdapter);
    chapterContentsView.noteAdapter = noteAdapter;
    chapterContentsView.noteList.setAdapter(noteAdapter);

    globalNotesAdapter = new NoteListAdapter(publication, this);
    ((GlobalNoteListView)findViewById(R.id.reader_global_notes_view)).setAdapter(globalNotesAdapter);

    globalPagemarksAdapter = new PagemarkListAdapter(publication, this);
    ((GlobalPagemarkListView)findViewById(R.id.reader_global_pagemarks_view)).setAdapter(globalPagemarksAdapter);

    // Links the drawer helper to the sidebar, so this must come after sidebarView is looked up
    // above.
    drawerController.host = sidebarView;
    completionTracker = new NotificationDisplayer(this, publication);

    DevelMenuHandler develMenuHandler = new DevelMenuHandler(this, publication, completionTracker);

    menuController = new ToolbarController(this, reader_appbar, sidebar_header_toolbar, develMenuHandler, this);

    pageHistory = new NoteBuffer();

    // After recreation the FragmentManager has already restored the fragment under tag "page", so
    // it is reused rather than stacking a second one in the container; openPage and
    // onActivityResult look it up by the same tag.
    PagesFragment fragment = (PagesFragment)getSupportFragmentManager().findFragmentByTag("page");
    if (fragment == null)
    {
      fragment = new PagesFragment();

      FragmentManager fragmentManager = getSupportFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.reader_pages_container, fragment, "page");
      transaction.commit();
    }

    // commit is asynchronous; running pending transactions here attaches the fragment before
    // openPage below calls scrollToPage on it.
    getSupportFragmentManager().executePendingTransactions();

    // Only on a fresh start; after recreation onRestoreInstanceState opens the saved page instead.
    if (savedInstanceState == null)
    {
      // Open either the page id specified by the loading Intent, the chapter id or the first page of the publication
      Intent launchIntent = getIntent();

      Chapter.Page firstPage = null;

      String pageId = launchIntent.getExtras().getString("page_id");
      if (pageId != null)
      {
        try
        {
          firstPage = this.publication.getPageById(pageId);
        }
        catch (PublicationManifest.NotFoundException ex)
        {
        }
      }

      if (firstPage == null)
      {
        String chapterId = launchIntent.getExtras().getString("chapter_id");
        if (chapterId != null)
        {
          try
          {
            Chapter chapter = this.publication.getChapter(chapterId);
            // A chapter id opens the first page of its first chunk.
            Chapter.ChapterChunk chunk = chapter.chunks.get(0);
            firstPage = chunk.pages.get(0);
          }
          catch (PublicationManifest.NotFoundException ignored)
          {
          }
        }
      }

      if (firstPage == null)
      {
        try
        {
          // If even the default page is missing there is nothing to show, so the activity finishes
          // before openPage runs.
          firstPage = this.publication.getPage(DEFAULT_INDEX);
        }
        catch (PublicationManifest.NotFoundException ignored)
        {
          finish();
          return;
        }
      }

      // Reason 1 marks the initial open: setCurrentPage adds no history entry and leaves any
      // completion dialog alone.
      openPage(firstPage, 1);
    }
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    // The toggle is used only while the drawer is enabled; every use of it in this class checks
    // drawerDisabled first.
    if (!drawerController.drawerDisabled)
    {
      drawerController.toggle.onConfigurationChanged(newConfig);
    }
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu)
  {
    ToolbarController menuController = this.menuController;
    menuController.activity.getMenuInflater().inflate(R.menu.reader_menu, menu);
    menuController.removeDevelMenuItem(menu);
    return true;
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item)
  {
    ReaderDrawerHelper drawerController = this.drawerController;
    boolean toggleHandled;
    // With the drawer enabled, the home button goes to the drawer toggle and nothing else handles
    // it.
    if (!drawerController.drawerDisabled)
    {
      if (item != null && item.getItemId() == android.R.id.home)
      {
        drawerController.toggle.onOptionsItemSelected(item);
        toggleHandled = true;
      }
      else
        toggleHandled = false;
    }
    else
      toggleHandled = false;

    if (toggleHandled)
      return true;

    // Other items go to the menu controller and then to the superclass, whether or not the
    // controller acted on them.
    menuController.onMenuItemSelected(item);

    return super.onOptionsItemSelected(item);
  }

  @Override
  public final void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);

    if (!drawerController.drawerDisabled)
      drawerController.toggle.syncState();
  }

  @Override
  public final void onBackPressed()
  {
    ReaderDrawerHelper drawerController = this.drawerController;
    // When the sidebar is pinned (drawer disabled) or the drawer is open, the sidebar gets the
    // first chance: an open note editor closes, another non-chapter-list pane returns to the
    // chapter list, and the chapter list itself passes the press on.
    if (drawerController.drawerDisabled ? true : drawerController.drawer.isOpen())
    {
      SidebarView sidebarView = this.sidebarView;
      SidebarView.SidebarPane pane = sidebarView.currentPane;
      boolean sidebarHandled;
      if (pane == SidebarView.SidebarPane.SHOWING_NOTE_EDITOR)
      {
        sidebarView.closeNoteEditor();
        sidebarHandled = true;
      }
      else if (pane == SidebarView.SidebarPane.SHOWING_CHAPTER_LIST)
      {
        sidebarHandled = false;
      }
      else
      {
        sidebarView.showChapterList();
        sidebarHandled = true;
      }
      if (sidebarHandled)
        return;
    }

    // Next, an open drawer is closed and the press is consumed.
    if (!drawerController.drawerDisabled && drawerController.drawer.isOpen())
    {
      drawerController.drawer.closeDrawers();
      return;
    }

    // Last, the newest history id is popped and reopened with reason 5, which does not push the
    // page being left; for history [a, b] on page c, back opens b and leaves [a]. Empty history
    // finishes the activity.
    NoteBuffer pageHistory = this.pageHistory;
    String previousPageId;
    if (pageHistory.pageIds.isEmpty())
    {
      previousPageId = null;
    }
    else
    {
      ArrayList<String> ids = pageHistory.pageIds;
      previousPageId = ids.get(ids.size() - 1);
      ids.remove(ids.size() - 1);
    }

    if (previousPageId != null)
      openPageById(previousPageId, 5);
    else
      finish();
  }

  /**
   * Returns false instead of throwing when the id is unknown, so callers can try other handling.
   */
  public final boolean openPageById(String page_id, int reason)
  {
    try
    {
      openPage(publication.getPageById(page_id), reason);
      return true;
    }
    catch (PublicationManifest.NotFoundException ignored)
    {
      return false;
    }
  }

  @Override
  public final void onBearLinkFollowed(String blobId)
  {
    // The link id is first tried as a page id with reason 4, which pushes the current page onto
    // the history; failing that it is looked up as a blob, and requestPending blocks a second
    // launch until onActivityResult clears it.
    if (!openPageById(blobId, 4))
    {
      try
      {
        ActivityHolder blobPageHandler = this.blobPageHandler;
        Chapter.BlobState blob = publication.getBlob(blobId);
        if (!blobPageHandler.requestPending)
        {
          BaseReaderActivity.launchBlobActivity(blobPageHandler.activity, blob);
          blobPageHandler.requestPending = true;
        }
      }
      catch (PublicationManifest.NotFoundException ignored)
      {
      }
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // For request code 1 the pending flag is cleared and the web view of the pager's current item
    // receives a "closed-blob" event; the holder can be absent, so each step is null-checked.
    if (requestCode == 1)
    {
      ActivityHolder blobPageHandler = this.blobPageHandler;
      blobPageHandler.requestPending = false;

      PagesFragment pagesFragment = (PagesFragment)blobPageHandler.activity.getSupportFragmentManager().findFragmentByTag("page");
      if (pagesFragment != null)
      {
        PagesAdapter adapter = pagesFragment.adapter;
        PagesAdapter.PageHolder holder = adapter.holders.get(pagesFragment.pager.getCurrentItem());
        BearWebView page = holder == null ? null : holder.webView;
        if (page != null)
        {
          page.sendEvent("closed-blob");
        }
      }
    }

    // Result code 5 carries a link id to follow as a page, again with reason 4.
    if (resultCode == 5)
    {
      String id = data.getStringExtra("blob_page_link_id");
      openPageById(id, 4);
    }
  }

  @Override
  public final void onRestoreInstanceState(Bundle savedInstanceState)
  {
    SidebarView sidebarView = this.sidebarView;
    if (savedInstanceState != null)
    {
      // Restores the sidebar pane saved by onSaveInstanceState; the note editor also gets its note
      // id, its text-changed flag and the pane it should return to when closed.
      SidebarView.SidebarPane savedPane = (SidebarView.SidebarPane)savedInstanceState.getSerializable("sidebar_state");
      if (savedPane != null)
      {
        if (savedPane == SidebarView.SidebarPane.SHOWING_CHAPTER_CONTENTS)
        {
          sidebarView.showPane(SidebarView.SidebarPane.SHOWING_CHAPTER_CONTENTS);
        }
        else if (savedPane == SidebarView.SidebarPane.SHOWING_NOTE_EDITOR)
        {
          long noteId = savedInstanceState.getLong("note_editor_note_id");
          boolean textChanged = savedInstanceState.getBoolean("note_editor_text_changed");
          sidebarView.showNoteEditor(new NoteEditorView.NoteEditorArgs(noteId, textChanged));
          sidebarView.previousPane = (SidebarView.SidebarPane)savedInstanceState.getSerializable("sidebar_history");
        }
        else if (savedPane == SidebarView.SidebarPane.SHOWING_GLOBAL_NOTES)
        {
          sidebarView.showPane(SidebarView.SidebarPane.SHOWING_GLOBAL_NOTES);
        }
        else if (savedPane == SidebarView.SidebarPane.SHOWING_GLOBAL_PAGEMARKS)
        {
          sidebarView.showPane(SidebarView.SidebarPane.SHOWING_GLOBAL_PAGEMARKS);
        }
      }
    }

    ChapterContentsView chapterContentsView = this.chapterContentsView;
    if (savedInstanceState != null)
    {
      // -1 means no chapter was bound; an index out of range is turned into NotFoundException so
      // that both cases end in the same silent skip.
      int chapterIndex = savedInstanceState.getInt("chapter_info_chapter", -1);
      if (chapterIndex != -1)
      {
        try
        {
          Chapter chapter;
          try
          {
            chapter = (Chapter)chapterContentsView.publication.chapters.get(chapterIndex);
          }
          catch (IndexOutOfBoundsException ex)
          {
            throw new PublicationManifest.NotFoundException();
          }
          chapterContentsView.bindChapter(chapter);
        }
        catch (PublicationManifest.NotFoundException ignored)
        {
        }
      }
    }

    ReaderDrawerHelper drawerController = this.drawerController;
    // The drawer is reopened only if the sidebar was past the chapter list, the saved flag is true
    // and the drawer is enabled now; the flag holds the drawerDisabled value from save time.
    boolean sidebarBeyondChapterList = this.sidebarView.currentPane != SidebarView.SidebarPane.SHOWING_CHAPTER_LIST;
    if (sidebarBeyondChapterList && savedInstanceState.getBoolean("drawer_was_pinned", false) && !drawerController.drawerDisabled)
    {
      drawerController.drawer.open();
    }

    super.onRestoreInstanceState(savedInstanceState);

    // The saved list replaces the empty history built in onCreate.
    ArrayList<String> savedHistory = savedInstanceState.getStringArrayList("page_id_history");
    if (savedHistory != null)
    {
      pageHistory.pageIds = savedHistory;
    }

    try
    {
      // Reason 2 adds no history entry and skips rebinding the contents pane, which was restored
      // above; a missing page falls back to the default page, and failing that the activity
      // finishes.
      Chapter.Page page = publication.getPageById(savedInstanceState.getString("page_id"));
      openPage(page, 2);
    }
    catch (PublicationManifest.NotFoundException e)
    {
      try
      {
        openPage(publication.getPage(DEFAULT_INDEX), 2);
      }
      catch (PublicationManifest.NotFoundException e2)
      {
        finish();
      }
    }

    // Pending completion notices are only re-requested here; onResume shows them once the tracker
    // is ready.
    NotificationDisplayer completionTracker = this.completionTracker;
    if (savedInstanceState.getBoolean("notify_publication_complete"))
    {
      completionTracker.requestPublicationComplete();
    }
    String completedChapterId = savedInstanceState.getString("notify_chapter_complete");
    if (completedChapterId != null)
    {
      Chapter completedChapter = null;
      try
      {
        completedChapter = completionTracker.publication.getChapter(completedChapterId);
      }
      catch (PublicationManifest.NotFoundException ignored)
      {
      }
      if (completedChapter != null)
      {
        completionTracker.requestChapterComplete(completedChapter);
      }
    }
  }

  @Override
  public final void onResume()
  {
    // The editor listens to its own text only while resumed; onPause removes the same listener.
    NoteEditorView noteEditor = sidebarView.noteEditorView;
    if (noteEditor != null)
    {
      noteEditor.editText.addTextChangedListener(noteEditor);
    }

    super.onResume();

    NotificationController periodicSync = this.periodicSync;
    (periodicSync.handler = new Handler()).post(periodicSync.refreshTask = new PeriodicRefreshTask(periodicSync));

    NotificationDisplayer completionTracker = this.completionTracker;
    // A pending publication notice wins: it is shown and the pending chapter is then cleared
    // without being shown; otherwise the pending chapter is shown and cleared.
    completionTracker.ready = true;
    if (completionTracker.publicationCompletePending)
    {
      completionTracker.showPublicationComplete();
      completionTracker.publicationCompletePending = false;
    }
    else
    {
      Chapter pendingChapter = completionTracker.pendingChapter;
      // Nothing pending, so there is nothing to clear.
      if (pendingChapter == null)
        return;
      completionTracker.showChapterComplete(pendingChapter);
    }
    completionTracker.pendingChapter = null;
  }

  @Override
  public final void onPause()
  {
    NoteEditorView noteEditor = sidebarView.noteEditorView;
    if (noteEditor != null)
    {
      noteEditor.editText.removeTextChangedListener(noteEditor);
    }

    super.onPause();

    NotificationController periodicSync = this.periodicSync;
    periodicSync.handler.removeCallbacks(periodicSync.refreshTask);
    // Cleared while paused; onResume sets it again and shows whatever is still pending.
    completionTracker.ready = false;
  }

  @Override
  public final void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putString("page_id", currentPage.id);
    outState.putStringArrayList("page_id_history", pageHistory.pageIds);

    SidebarView sidebarView = this.sidebarView;
    outState.putSerializable("sidebar_state", sidebarView.currentPane);
    outState.putSerializable("sidebar_history", sidebarView.previousPane);
    if (sidebarView.currentPane == SidebarView.SidebarPane.SHOWING_NOTE_EDITOR)
    {
      outState.putLong("note_editor_note_id", sidebarView.noteEditorView.noteId);
      outState.putBoolean("note_editor_text_changed", sidebarView.noteEditorView.textChanged);
    }

    Chapter shownChapter = chapterContentsView.boundChapter;
    // Boxed as an Integer, so the getInt in onRestoreInstanceState reads it back; -1 means no
    // chapter is bound.
    outState.putSerializable("chapter_info_chapter", shownChapter == null ? -1 : shownChapter.index);
    // Records drawerDisabled under this key, which onRestoreInstanceState reads back.
    outState.putBoolean("drawer_was_pinned", drawerController.drawerDisabled);

    ReaderDataLoader progressLoader = this.progressLoader;
    // Each has_loaded flag is saved alongside the data it guards, so a reader of the Bundle can
    // tell data that was never loaded from data that is absent.
    outState.putBoolean("has_loaded_progress", progressLoader.hasLoadedProgress);
    if (progressLoader.hasLoadedProgress)
    {
      outState.putBooleanArray("seen_chapter_completion_states", progressLoader.seenChapterCompletion);
    }
    outState.putBoolean("has_loaded_publication_record", progressLoader.hasLoadedRecord);
    if (progressLoader.hasLoadedRecord)
    {
      outState.putBoolean("seen_publication_complete", progressLoader.seenPublicationComplete);
    }

    NotificationDisplayer completionTracker = this.completionTracker;
    outState.putBoolean("notify_publication_complete", completionTracker.publicationCompletePending);
    Chapter pendingChapter = completionTracker.pendingChapter;
    // Only the chapter id is saved; the chapter is looked up again on restore.
    outState.putString("notify_chapter_complete", pendingChapter != null ? pendingChapter.id : null);
  }

  @Override
  public final void onStop()
  {
    // Save last-viewed page for next time
    if (currentPage != null)
    {
      // One preferences file per publication, named "pub." plus its code, holding the id under
      // "current_page"; apply writes asynchronously.
      getSharedPreferences("pub." + publicationCode, MODE_PRIVATE)
          .edit()
          .putString("current_page", currentPage.id)
          .apply();
    }

    // Store unsaved edits of an open note
    NoteEditorView noteEditor = sidebarView.noteEditorView;
    // Skipped while the editor is saving; otherwise the text is stored only when it changed and is
    // not empty.
    if (noteEditor != null && !noteEditor.saving)
    {
      NoteEditorView.NoteEditorHost host = noteEditor.host;
      long noteId = noteEditor.noteId;
      String text = noteEditor.getNoteText();
      boolean textChanged = noteEditor.textChanged;
      BaseActivity hostActivity = (ReaderActivity)host;
      if (textChanged && !text.isEmpty())
      {
        NoteStore.markNoteUpdated(hostActivity.publicationCode, noteId, text);
      }
    }

    super.onStop();
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 2201 is handled, and its grant results go to the storage permission
    // handler.
    if (requestCode == 2201)
      AppSupport.onStoragePermissionResult(this, grantResults);
  }

  @Override
  public final void onDestroy()
  {
    super.onDestroy();

    // The listener is removed by publication code and then cleared, so a later call finds nothing
    // to remove.
    ReaderDataLoader progressLoader = this.progressLoader;
    PublicationChangeNotifier.PublicationChangeListener listener = progressLoader.completionListener;
    if (listener != null)
    {
      PublicationChangeNotifier.removeListener(progressLoader.publication.publicationCode, listener);
      progressLoader.completionListener = null;
    }
  }

  @Override
  public final void onPageVisible(Chapter.Page page)
  {
    // Reason 3 marks a page the pager scrolled into view: it pushes history but leaves the
    // completion dialog in place.
    setCurrentPage(page, 3);
  }

  public final void setCurrentPage(Chapter.Page page, int reason)
  {
    Chapter.Page previousPage;

    // Same page object means no history entry and no refresh of the sidebar.
    if (page == (previousPage = currentPage))
    {
      return;
    }

    // Reasons 1, 2 and 5 do not add the previous page to the back history
    if (previousPage != null && reason != 5 && reason != 1 && reason != 2)
    {
      // For example, moving from page p to q with reason 4 appends p's id.
      pageHistory.pageIds.add(previousPage.id);
    }
    currentPage = page;

    RecyclerView chapterList = sidebarView.chapterListView;
    // When the chapter changes, both the old and the new row are redrawn, e.g. from chapter 2 to 5
    // rows 2 and 5; a negative selection has no old row to redraw. The list scrolls to the chapter
    // even when it is unchanged.
    int chapterIndex = page.chapter.index;
    ChapterListAdapter adapter = (ChapterListAdapter)chapterList.getAdapter();
    int selected = adapter.selectedIndex;
    if (chapterIndex != selected)
    {
      if (selected >= 0)
      {
        adapter.notifyItemChanged(selected);
      }
      adapter.selectedIndex = chapterIndex;
      adapter.notifyItemChanged(chapterIndex);
    }
    chapterList.scrollToPosition(chapterIndex);

    // On restore the saved chapter was already bound, and binding here would replace it.
    if (reason != 2)
    {
      chapterContentsView.bindChapter(currentPage.chapter);
    }

    chapterContentsView.setHighlightedChunk(currentPage.chunk);

    NotificationDisplayer completionTracker = this.completionTracker;
    // The publication-complete dialog is removed only for reasons other than 1, 2 and 3, such as
    // following a link (4) or going back (5).
    if (reason != 2 && reason != 1 && reason != 3)
    {
      Fragment completeDialog = completionTracker.activity.getSupportFragmentManager().findFragmentByTag("publication-complete");
      if (completeDialog != null)
      {
        FragmentManager fragmentManager = completionTracker.activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(completeDialog);
        transaction.commit();
      }
    }
  }

  public final void openPage(Chapter.Page page, int reason)
  {
    // History and sidebar update before the fragment scrolls, so a later onPageVisible for the
    // same page stops at the reference check.
    setCurrentPage(page, reason);

    PagesFragment pagesFragment = (PagesFragment)getSupportFragmentManager().findFragmentByTag("page");

    pagesFragment.scrollToPage(page);
  }

  public final void showMessage(String msg, int length)
  {
    // Anchored on the content root; length is one of Snackbar's length values.
    Snackbar.make(findViewById(android.R.id.content), msg, length).show();
  }

  /**
   * Opens the drawer when it is enabled, then shows the editor with the note's id and text.
   */
  public final void openNoteEditor(NoteStore.NoteRecord record)
  {
    ReaderDrawerHelper drawerController = this.drawerController;
    if (!drawerController.drawerDisabled)
    {
      drawerController.drawer.open();
    }
    sidebarView.showNoteEditor(new NoteEditorView.NoteEditorArgs(record.noteId, record.text));
  }

  @Override
  public final void onNoteTapped(NoteStore.NoteRecord record)
  {
    openNoteEditor(record);
  }

  public final void showRemovePagemarkDialog(PagemarkStore.PagemarkRecord record)
  {
    // The mark ordinal, publication code and page id travel in the arguments, so the dialog can
    // rebuild its icon and delete the mark after being recreated without holding a reference to
    // this activity.
    Bundle extra = new Bundle();
    extra.putInt("mark-ordinal", record.mark.ordinal());
    extra.putString("publication-code", publication.publicationCode);
    extra.putString("page-id", record.page.id);

    RemovePagemarkDialog d = new RemovePagemarkDialog();

    Bundle args = new Bundle();
    // The title goes in as a resource id; the message is formatted here with the pagemark's label.
    args.putInt("title", R.string.remove_pagemark_dialog_title);

    String format = getString(R.string.remove_pagemark_dialog_message_fmt);
    String markLabel = getString(record.mark.labelRes);
    String message = String.format(format, markLabel);

    args.putString("message-str", message);
    args.putBundle("extra", extra);

    FragmentManager fm = getSupportFragmentManager();
    d.setArguments(args);
    d.show(fm, "confirmdialog");
  }

  /**
   * A static nested class, so the fragment framework can recreate it; it reads all its data from
   * the extra Bundle.
   */
  public static class RemovePagemarkDialog extends ConfirmDialog
  {
    @Override
    public final Drawable getIcon()
    {
      Bundle extra = getExtra();
      // Gets its icon through the activity's shared cache, using the non-light variant.
      return markDrawable(getActivity(), PagemarkStore.Pagemark.fromOrdinal(extra.getInt("mark-ordinal")), false);
    }

    @Override
    public final void onConfirm()
    {
      Bundle extra = getExtra();
      // Deletes the mark named by publication code, page id and ordinal.
      PagemarkStore.deleteMark(extra.getString("publication-code"), extra.getString("page-id"), extra.getInt("mark-ordinal"));
    }
  }

  @Override
  public final void onPagemarkTapped(PagemarkStore.PagemarkRecord record)
  {
    showRemovePagemarkDialog(record);
  }

  public final void syncDrawerPinned()
  {
    // Closes the editor first, then closes the drawer only if the resulting pane is the chapter
    // list and the drawer is enabled.
    sidebarView.closeNoteEditor();

    ReaderDrawerHelper drawerController = this.drawerController;
    boolean open = sidebarView.currentPane != SidebarView.SidebarPane.SHOWING_CHAPTER_LIST;
    if (!drawerController.drawerDisabled && !open)
    {
      drawerController.drawer.closeDrawers();
    }
  }

  public static Drawable markDrawable(Context context, PagemarkStore.Pagemark mark, boolean lightTheme)
  {
    // Walks base contexts until a ReaderActivity or a non-wrapper is reached, so themed or wrapped
    // contexts still find the activity.
    Context unwrapped = context;
    while (!(unwrapped instanceof ReaderActivity))
    {
      if (unwrapped instanceof ContextWrapper)
        unwrapped = ((ContextWrapper)unwrapped).getBaseContext();
      else
        break;
    }

    ReaderActivity activity = null;
    try
    {
      // If the walk stopped on another context the cast fails, activity stays null and the
      // fallback below is used.
      activity = (ReaderActivity)unwrapped;
    }
    catch (ClassCastException ex)
    {
    }


    if (activity != null)
    {
      PagemarkIcons.IconCache markDrawables = activity.markDrawables;
      // Icons are cached per pagemark ordinal in two separate maps, one per theme variant, so
      // each variant is built at most once per activity.
      Map<Integer, Drawable> map = lightTheme ? markDrawables.lightIconCache : markDrawables.drawableCache;
      Integer key = mark.ordinal();

      // On a cache miss the icon is built with the cache's own context and then stored.
      if (!map.containsKey(key))
        map.put(key, PagemarkIcons.makePagemarkIcon(markDrawables.context, mark.iconRes, lightTheme));

      return map.get(key);
    }
    else
    {
      // Without a ReaderActivity there is no cache, so a plain primary-colour drawable is
      // returned, built anew on each call.
      return new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
    }
  }
}
