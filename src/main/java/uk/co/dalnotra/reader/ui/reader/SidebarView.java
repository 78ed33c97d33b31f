package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Build;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.sync.NoteStore;
import util.KeyboardUtils;

import uk.nimbl.hackneyvs.R;

/**
 * Component responsible for constructing the various sidebar panes and swapping between them.
 *
 */
public class SidebarView extends FrameLayout
		implements ReaderDrawerHelper.DrawerHost, ChapterContentsView.OnFinishListener, GlobalNoteListView.OnFinishListener, GlobalPagemarkListView.OnFinishListener
{
	public interface NoteEditorViewFactory
	{}
	
	public enum SidebarPane
	{
		// The chapter selection view. This is the default.
		SHOWING_CHAPTER_LIST,
		// The in-chapter contents view, showing an outline of a particular chapter.
		SHOWING_CHAPTER_CONTENTS,
		// The note editor. Unlike the other views, switching to this view doesn't necessarily
		// change the previously visible view. Which view was visible previously will be placed
		// in previousPane.
		SHOWING_NOTE_EDITOR,
		// A list of all the reader's annotations, across the whole course.
		SHOWING_GLOBAL_NOTES,
		// A list of all the reader's pagemarks, across the whole course.
		SHOWING_GLOBAL_PAGEMARKS
	}
	
	public NoteEditorViewFactory noteEditorViewFactory;
	
	public ChapterListView chapterListView;
	public ChapterContentsView chapterContentsView;
	public NoteEditorView noteEditorView;
	public GlobalNoteListView globalNotesView;
	public GlobalPagemarkListView globalPagemarksView;
	public View headedView;
	
	// The last sidebar to be displayed prior to the note editor being opened.
	public SidebarPane previousPane;
	
	public SidebarPane currentPane = SidebarPane.SHOWING_CHAPTER_LIST;
	
	/**
	 * Runs after the layout XML is inflated. The child panes are looked up here, so every field
	 * below stays null until this returns.
	 */
	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		// Attaches the pane layout to this view, so the findViewById calls below search its
		// children.
		LayoutInflater.from(getContext()).inflate(R.layout.reader_sidebar_view, this, true);
		
		headedView = findViewById(R.id.reader_sidebar_headed_view);
		
		chapterContentsView = (ChapterContentsView) findViewById(R.id.reader_chapter_contents_view);
		chapterContentsView.setOnFinishListener(this);
		
		globalNotesView = (GlobalNoteListView) findViewById(R.id.reader_global_notes_view);
		globalNotesView.setOnFinishListener(this);
		
		globalPagemarksView = (GlobalPagemarkListView) findViewById(R.id.reader_global_pagemarks_view);
		globalPagemarksView.setOnFinishListener(this);
		
		chapterListView = (ChapterListView) findViewById(R.id.reader_chapter_list_view);
	}
	
	public SidebarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Returns to the chapter list. If the note editor was showing, the pane
	 * visible before it is brought back.
	 */
	public final void closeNoteEditor()
	{
		// Read both values before showChapterList, because that call clears previousPane and
		// resets currentPane.
		boolean editorIsShowing = currentPane == SidebarPane.SHOWING_NOTE_EDITOR;
		SidebarPane lastVisiblePane = previousPane;
		showChapterList();
		// showPane only acts from the chapter list, so this step must follow showChapterList. A
		// null previousPane also skips it, because paneView returns null and showPane ignores it.
		if (editorIsShowing && lastVisiblePane != SidebarPane.SHOWING_CHAPTER_LIST)
		{
			showPane(lastVisiblePane);
		}
	}
	
	/**
	 * Maps a pane to its view. It returns null for SHOWING_CHAPTER_LIST, which is shown through
	 * chapterListView and headedView instead.
	 */
	public final View paneView(SidebarPane pane)
	{
		if (pane == SidebarPane.SHOWING_NOTE_EDITOR)
		{
			return noteEditorView;
		}
		else if (pane == SidebarPane.SHOWING_CHAPTER_CONTENTS)
		{
			return chapterContentsView;
		}
		else if (pane == SidebarPane.SHOWING_GLOBAL_NOTES)
		{
			return globalNotesView;
		}
		else if (pane == SidebarPane.SHOWING_GLOBAL_PAGEMARKS)
		{
			return globalPagemarksView;
		}
		return null;
	}
	
	/**
	 * Dismisses the current pane and brings the chapter list forward.
	 */
	public final void showChapterList()
	{
		if (currentPane == SidebarPane.SHOWING_CHAPTER_LIST)
		{
			return;
		}
		
		View receding = paneView(currentPane);
		
		// Transitions are used only from Lollipop on. Older devices switch visibility without
		// animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Transition t = new Fade();
			t.addTarget(receding);
			// Must start before the visibility changes below so the framework can record the
			// before and after states.
			TransitionManager.beginDelayedTransition(this, t);
		}
		// The note editor is removed and dropped rather than hidden, so its text is committed on
		// the way out.
		if (currentPane == SidebarPane.SHOWING_NOTE_EDITOR)
		{
			removeNoteEditor();
		}
		else
		{
			receding.setVisibility(GONE);
		}
		headedView.setVisibility(VISIBLE);
		chapterListView.setVisibility(VISIBLE);
		
		// previousPane has a meaning only while the note editor is showing.
		previousPane = null;
		currentPane = SidebarPane.SHOWING_CHAPTER_LIST;
	}
	
	/**
	 * Saves the note being edited and removes the note editor pane, should only be called when it is the current pane
	 */
	public final void removeNoteEditor()
	{
		if (noteEditorView != null)
		{
			KeyboardUtils.hideKeyboard(noteEditorView.editText);
			
			// Commit our text, once
			NoteEditorView editor = noteEditorView;
			// The committed flag makes the store update run at most once per editor. An empty note
			// is deleted even if it was never modified.
			if (!editor.saving)
			{
				editor.saving = true;
				ReaderActivity activity = (ReaderActivity) editor.host;
				long noteId = editor.noteId;
				String text = editor.getNoteText();
				// An emptied note is deleted, a modified one is saved
				if (editor.textChanged || text.isEmpty())
				{
					if (text.isEmpty())
						NoteStore.deleteNote(activity.publicationCode, noteId);
					else
						NoteStore.markNoteUpdated(activity.publicationCode, noteId, text);
				}
			}
			
			removeView(noteEditorView);
			// Cleared so that showNoteEditor attaches a fresh editor and removeNoteEditor becomes
			// a no-op.
			noteEditorView = null;
		}
	}
	
	/**
	 * Shows the note editor view, focused on the note given. The previously visible pane will
	 * be displayed after the note editor is dismissed.
	 *
	 * @param args Description of the note to show in the editor
	 */
	public final void showNoteEditor(NoteEditorView.NoteEditorArgs args)
	{
		// Reopening the note already being edited is ignored. noteEditorView is non-null whenever
		// the editor pane is current.
		if (currentPane == SidebarPane.SHOWING_NOTE_EDITOR && args.noteId == noteEditorView.noteId)
			return;
		
		// The factory field must actually be a SidebarCallbacks here, or this cast throws.
		SidebarCallbacks callbacks = (SidebarCallbacks) noteEditorViewFactory;
		ReaderActivity activity = callbacks.activity;
		NoteEditorView newView = new NoteEditorView(activity, args, activity);
		// isShown() skips the animation while the sidebar is offscreen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isShown())
		{
			Transition t;
			if (currentPane == SidebarPane.SHOWING_NOTE_EDITOR)
			{
				t = new Fade();
				t.addTarget(noteEditorView);
				t.addTarget(newView);
			}
			else
			{
				// Slide in from the right
				Slide slideTransition = new Slide(Gravity.RIGHT);
				Fade fadeTransition = new Fade();
				
				slideTransition.addTarget(newView);
				fadeTransition.addTarget(headedView);
				
				TransitionSet transitionSet = new TransitionSet();
				transitionSet.addTransition(slideTransition);
				transitionSet.addTransition(fadeTransition);
				t = transitionSet;
			}
			
			TransitionManager.beginDelayedTransition(this, t);
		}
		if (currentPane == SidebarPane.SHOWING_CHAPTER_LIST)
			chapterListView.setVisibility(GONE);
		else if (currentPane == SidebarPane.SHOWING_NOTE_EDITOR)
		{
			// Switching from one note to another commits the old note first, then clears
			// noteEditorView so the new view is added below.
			removeNoteEditor();
		}
		else
			paneView(currentPane).setVisibility(GONE);
		headedView.setVisibility(GONE);
		
		if (noteEditorView == null)
		{
			noteEditorView = newView;
			addView(noteEditorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		// Keeps the pane from before the first editor, so chaining editors still restores the
		// original pane.
		if (currentPane != SidebarPane.SHOWING_NOTE_EDITOR)
			previousPane = currentPane;
		currentPane = SidebarPane.SHOWING_NOTE_EDITOR;
	}
	
	/**
	 * Shows a pane from within the sidbar..
	 * This does nothing if we were not on the chapter list, or if the pane is
	 * SHOWING_NOTE_EDITOR or SHOWING_CHAPTER_LIST.
	 *
	 * @param pane The pane to show.
	 */
	public final void showPane(SidebarPane pane)
	{
		// We can only move within the sidebar from the chapter list
		if (currentPane != SidebarPane.SHOWING_CHAPTER_LIST)
			return;
		
		// The chapter list and the editor have their own entry points, so they are ignored here.
		if (pane != SidebarPane.SHOWING_NOTE_EDITOR && pane != SidebarPane.SHOWING_CHAPTER_LIST)
		{
			View broughtForward = paneView(pane);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isShown())
			{
				// Slide in from the right
				Slide slideTransition = new Slide(Gravity.RIGHT);
				Fade fadeTransition = new Fade();
				
				slideTransition.addTarget(broughtForward);
				fadeTransition.addTarget(chapterListView);
				
				TransitionSet transitionSet = new TransitionSet();
				transitionSet.addTransition(slideTransition);
				transitionSet.addTransition(fadeTransition);
				
				TransitionManager.beginDelayedTransition(this, transitionSet);
			}
			broughtForward.setVisibility(VISIBLE);
			headedView.setVisibility(VISIBLE);
			chapterListView.setVisibility(GONE);
			
			// Navigation inside the sidebar drops any remembered editor return pane.
			previousPane = null;
			currentPane = pane;
		}
	}
	
	public void setNoteEditorViewFactory(NoteEditorViewFactory factory)
	{
		noteEditorViewFactory = factory;
	}
}
