package uk.co.dalnotra.reader.ui.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.sync.NoteStore;
import uk.nimbl.hackneyvs.R;

/**
 * The note editor view.
 * <p>
 * Contains an EditText field for editing note text, as well as Done and Delete buttons.
 */
@SuppressLint("ViewConstructor")
public final class NoteEditorView extends FrameLayout implements TextWatcher {
    /**
     * Guards against double submission: once Done or Delete runs, later clicks and the
     * drawer-close handler do nothing.
     */
    public boolean saving = false;
    public NoteEditorHost host;
    public long noteId;
    public boolean textChanged;

    public final EditText editText;

    /** Create a new note editor view. */
    public NoteEditorView(Context context, NoteEditorArgs args, NoteEditorHost host) {
        super(context);
        this.host = host;
        this.noteId = args.noteId;
        // For an edited note, textChanged starts false and is set by afterTextChanged; a text-less
        // argument can mark the note as already changed.
        this.textChanged = args.textChanged;

        LayoutInflater.from(context).inflate(R.layout.reader_note_editor_view, this, true);
        editText = findViewById(R.id.reader_note_editor_text);
        // The text field is only populated and watched when text is given; with null text, edits
        // are never tracked.
        if (args.noteText != null) {
            editText.setText(args.noteText);
            // An empty note is treated as newly created, so focus and the keyboard are requested.
            // This is posted so it runs after the view is attached.
            if (args.noteText.isEmpty()) {
                // Force focus to the edit text and show the soft keyboard.
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (editText.requestFocus()) {
                            InputMethodManager keyboard = (InputMethodManager) editText
                                .getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
            // The listener is added after setText, so the initial text doesn't count as a change.
            editText.addTextChangedListener(this);
        }

        findViewById(R.id.reader_note_editor_btn_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saving)
                    return;

                saving = true;
                String text = getNoteText();
                ReaderActivity activity = (ReaderActivity) NoteEditorView.this.host;
                // An empty note is deleted, a changed note is saved.
                if (textChanged || text.isEmpty()) {
                    if (text.isEmpty()) {
                        NoteStore.deleteNote(activity.publicationCode, noteId);
                    } else {
                        NoteStore.markNoteUpdated(activity.publicationCode, noteId, text);
                    }
                }
                activity.sidebarView.closeNoteEditor();
            }
        });

        findViewById(R.id.reader_note_editor_btn_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saving)
                    return;

                saving = true;
                ReaderActivity activity = (ReaderActivity) NoteEditorView.this.host;
                NoteStore.deleteNote(activity.publicationCode, noteId);
                activity.sidebarView.closeNoteEditor();
            }
        });
    }

    /** Return the note text in its current state in this view. */
    public String getNoteText() {
        // The text is trimmed, so whitespace-only input counts as empty and leads to deletion.
        return editText.getText().toString().trim();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        textChanged = true;
    }

    /**
     * Callbacks made by the note editor view.
     */
    public interface NoteEditorHost {
    }

    /**
     * Arguments for configuring the note editor.
     */
    public static final class NoteEditorArgs {
        public long noteId;
        public String noteText;
        public boolean textChanged;

        /** Create note editing arguments with the given note ID and text. */
        public NoteEditorArgs(long id, String text) {
            noteId = id;
            noteText = text;
            textChanged = false;
        }

        /** Create note arguments without text. */
        public NoteEditorArgs(long id, boolean textChanged) {
            noteId = id;
            noteText = null;
            this.textChanged = textChanged;
        }
    }
}
