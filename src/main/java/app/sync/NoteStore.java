/*
 * Reads and writes the notes table for one publication and groups the results for display.
 * NoteLoader.load runs the SELECT that buildSelectQuery builds from getColumnNames. NoteGroups
 * walks the cursor, turns each row into a NoteRecord through readNote, files it under its page's
 * chapter index and sorts each chapter by page index. Writes go through UpdateTask, DeleteTask or
 * a direct insert, all against the one DatabaseWriter that getHelper creates on first use.
 * markNoteUpdated also updates the matching row in publications.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;

/** Utility class providing access to user notes on a given publication */
public final class NoteStore {
    /**
     * Groups one publication's notes by chapter index, with each group sorted by page order.
     */
    public static final class NoteGroups {
        public ArrayList<List<NoteStore.NoteRecord>> notesByChapter;

        /**
         * Reads every row from the first to the end but leaves the cursor open, because
         * NoteLoader.load owns it and closes it. Rows for which readNote returns null are dropped.
         */
        public NoteGroups(final PublicationManifest pm, Cursor c) {
            final int chapterCount = pm.getChapters().size();
            this.notesByChapter = new ArrayList<>(chapterCount);
            // Pre-sizing to one list per chapter is required because notes are filed by
            // rec.page.chapter.index.
            for (int i = 0; i < chapterCount; ++i) {
                this.notesByChapter.add(new ArrayList<>());
            }
            c.moveToFirst();
            while (!c.isAfterLast()) {
                NoteStore.NoteRecord rec = readNote(pm, c);
                if (rec != null) {
                    this.notesByChapter.get(rec.page.chapter.index).add(rec);
                }
                c.moveToNext();
            }
            for (List<NoteStore.NoteRecord> group : this.notesByChapter) {
                // Sorts with NoteRecord.compareTo; Collections.sort is stable, so notes on the
                // same page keep their cursor order.
                Collections.sort(group);
            }
        }
    }

    public static final class NoteRecord implements Comparable {
        public int noteId;
        public Chapter.Page page;
        public String text;
        public int updatedTime;
        public Integer serverId;

        public NoteRecord(
            final int noteId,
            Chapter.Page page,
            String text,
            final int updatedTime,
            Integer serverId
        ) {
            this.noteId = noteId;
            this.page = page;
            this.text = text;
            this.updatedTime = updatedTime;
            this.serverId = serverId;
        }

        @Override
        public int compareTo(final Object other) {
            // Orders by ascending page index: a note on page 3 against one on page 7 gives 3 - 7 =
            // -4, so the page 3 note sorts first.
            return this.page.index - ((NoteStore.NoteRecord)other).page.index;
        }
    }

    /**
     * The order of these names is the cursor's column order, which readNote depends on: 0 note id,
     * 1 publication code, 2 page id, 3 text, 5 updated time, 7 server id.
     */
    public static String[] getColumnNames() {
        String[] names = new String[TableColumns.noteColumnPositions().length];
        for (int i = 0; i < TableColumns.noteColumnPositions().length; ++i) {
            names[i] = TableColumns.noteColumn(TableColumns.noteColumnPositions()[i]);
        }
        return names;
    }

    public static String buildSelectQuery() {
        StringBuilder builder = new StringBuilder();
        String[] columns = getColumnNames();
        int count = columns.length;

        for(int i = 0; i < count; ++i) {
            String column = columns[i];
            builder.append(column);
            builder.append(",");
        }

        String cols = builder.toString().replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", new Object[]{cols, "notes"});
    }

    /**
     * Returns null instead of throwing when the row belongs to another publication, or when
     * reading it hits a null, a cursor state error or a page id the manifest cannot find.
     */
    public static NoteRecord readNote(PublicationManifest pm, Cursor c) {
        try {
            if (!c.getString(1).equals(pm.publicationCode)) {
                return null;
            }

            int noteId = c.getInt(0);
            int chapter = c.getInt(4);
            String note = c.getString(3);
            Chapter.Page page = pm.getPageById(c.getString(2));
            int updated = c.getInt(5);
            int needsSync = c.getInt(6);
            // serverId stays null for a SQL NULL, because getInt would read NULL as 0 and lose
            // the difference between unset and zero.
            Integer serverId = c.isNull(7) ? null : Integer.valueOf(c.getInt(7));
            return new NoteRecord(noteId, page, note, updated, serverId);
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        } catch (PublicationManifest.NotFoundException e) {
            return null;
        }
    }

    public static final class NoteLoader extends ObservableLiveData<NoteStore.NoteGroups> {
        public PublicationManifest publication;

        public NoteLoader(PublicationManifest pm) {
            super(NoteStore.getHelper());
            this.publication = pm;
        }

        @Override
        public NoteStore.NoteGroups load() {
            // Binds the publication code as a parameter and leaves out rows whose column 4 is
            // NULL; readNote still rechecks the code for each row.
            String query = NoteStore.buildSelectQuery() + " WHERE " + String.format("%s = ?", new Object[]{"publication_code"}) + " AND " + TableColumns.noteColumn(4) + " IS NOT NULL";

            String[] params = new String[]{this.publication.publicationCode};
            Cursor c = DatabaseHolder.getInstance().getReadableDatabase().rawQuery(query, params);

            NoteStore.NoteGroups groups;
            // On any failure the cursor is closed before rethrowing, and an error from close is
            // swallowed so that the original throwable propagates.
            try {
                groups = new NoteStore.NoteGroups(this.publication, c);
            } catch (Throwable t) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw t;
            }
            c.close();
            return groups;
        }
    }

    /**
     * Writes the new text, or SQL NULL when note is null, the current time in epoch seconds and
     * needs_sync 1 to the row whose _id is noteId, then updates the publication row with the same
     * code.
     */
    public static void markNoteUpdated(String publicationCode, long noteId, String note) {
        ContentValues values = new ContentValues();
        if (note == null) {
            values.putNull("note");
        } else {
            values.put("note", note);
        }

        values.put("updated", (int)(System.currentTimeMillis() / 1000L));
        values.put("needs_sync", 1);
        String where = String.format("%s = ?", new Object[]{"_id"});
        String[] params = new String[]{String.valueOf(noteId)};
        new UpdateTask(NoteStore.getHelper(), "notes", values, where, params).execute();
        ContentValues cv = new ContentValues();
        cv.put("is_favourite", 1);
        cv.put("favourite_needs_sync_reason", 202);
        // A publication row is left alone only when is_favourite is already 1 and the reason is
        // 203; any other combination gets is_favourite 1 and reason 202.
        String q = String.format("%s = ? AND (%s != ? OR %s != ?)", new Object[]{"code", "is_favourite", "favourite_needs_sync_reason"});
        String[] params2 = new String[]{publicationCode, "1", String.valueOf(203)};
        (new UpdateTask(PublicationStore.getHelper(), "publications", cv, q, params2)).execute();
    }

    /** Add a new note from the given values */
    public static long insertNote(ContentValues cv) {
        // Inserts straight into the writable database, then calls notifyChanged on the shared note
        // helper even if insert returned -1 for a failed row.
        DatabaseWriter writer = NoteStore.getHelper();
        SQLiteDatabase dbw = DatabaseHolder.getInstance().getWritableDatabase();
        long noteId = dbw.insert("notes", null, cv);
        writer.notifyChanged();
        return noteId;
    }

    public static void deleteNote(String publicationCode, long noteId) {
        // Matches only a row whose note is empty and whose updated is NULL; markNoteUpdated then
        // runs for the same id regardless.
        String where = String.format("%s = ? AND %s == '' AND %s IS NULL", new Object[]{"_id", "note", "updated"});
        String[] params = new String[]{String.valueOf(noteId)};
        new DeleteTask(NoteStore.getHelper(), "notes", where, params).execute();
        markNoteUpdated(publicationCode, noteId, null);
    }

    /**
     * Falls back in steps: first the exact page id, then the first page of the first chunk of the
     * chapter named by the text before the first slash, then page 0, and finally an unchecked
     * RuntimeException. For example, if page "c2/p9" is missing but chapter "c2" exists, the
     * result is that chapter's first page.
     */
    public static Chapter.Page resolvePage(PublicationManifest pm, String pageId) {
        Chapter.Page page;
        try {
            page = pm.getPageById(pageId);
        } catch (PublicationManifest.NotFoundException pageMissing) {
            String[] pieces = pageId.split("/", 2);
            String chapterId = pieces[0];

            try {
                Chapter ch = pm.getChapter(chapterId);
                Chapter.ChapterChunk firstChunk = ch.chunks.get(0);
                page = firstChunk.pages.get(0);
            } catch (PublicationManifest.NotFoundException chapterMissing) {
                try {
                    page = pm.getPage(0);
                } catch (PublicationManifest.NotFoundException firstPageMissing) {
                    throw new RuntimeException();
                }
            }
        }

        return page;
    }

    /**
     * Creates the writer on the first call and reuses it after that, so loaders, inserts and tasks
     * all share one writer.
     */
    public static DatabaseWriter getHelper() {
        if (helper == null)
            helper = new DatabaseWriter();
        return helper;
    }

    public static DatabaseWriter helper = null;
}
