/*
 * Reads the pagemarks table for one publication and deletes single marks from it.
 * PagemarkLoader.load selects the columns from getColumnNames for the publication code.
 * PagemarkGroups turns each row into a PagemarkRecord through readMark, files it by chapter index
 * and adds its kind to the EnumSet of its page's chunk. queryMarks returns the shared helper's
 * cursor loader for a caller-supplied WHERE clause. The Pagemark enum pairs a label and an icon
 * resource, and its ordinal is the integer stored in the mark column.
 */
package app.sync;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import uk.nimbl.hackneyvs.R;
import app.bridge.Chapter;
import app.bridge.PublicationManifest;

/** Utility class providing access to user pagemarks on a given publication */
public final class PagemarkStore {
    /**
     * Groups pagemarks by chapter index for listing, and collects the set of mark kinds per chunk
     * index.
     */
    public static final class PagemarkGroups {
        public ArrayList<List<PagemarkRecord>> marksByChapter;
        /**
         * Holds one set of mark kinds per chunk, indexed by chunk index, which shows which kinds
         * occur anywhere in that chunk.
         */
        public ArrayList<EnumSet<Pagemark>> markTypesByChunk;

        /**
         * Consumes the cursor to its end without closing it; PagemarkLoader.load closes it. Rows
         * that readMark rejects are skipped.
         */
        public PagemarkGroups(final PublicationManifest pm, Cursor c) {
            int i;
            final int chapterCount = pm.getChapters().size();
            this.marksByChapter = new ArrayList<>(chapterCount);
            for (i = 0; i < chapterCount; ++i) {
                this.marksByChapter.add(new ArrayList<PagemarkStore.PagemarkRecord>());
            }
            // The per-chunk list is sized by pm.itemCount, the chunk count, and indexed by chunk
            // index.
            final int chunkCount = pm.itemCount;
            this.markTypesByChunk = new ArrayList<>(chunkCount);
            for (i = 0; i < chunkCount; ++i) {
                this.markTypesByChunk.add(EnumSet.<PagemarkStore.Pagemark>noneOf(Pagemark.class));
            }
            // On an empty cursor isAfterLast is true at once, so every chapter list and chunk set
            // stays empty.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                PagemarkRecord rec = readMark(pm, c);
                if (rec != null) {
                    this.marksByChapter.get(rec.page.chapter.index).add(rec);
                    // EnumSet discards duplicates, so repeated marks of the same kind in one
                    // chunk count once.
                    this.markTypesByChunk.get(rec.page.chunk.index).add(rec.mark);
                }
                c.moveToNext();
            }
            for (List<PagemarkStore.PagemarkRecord> group : this.marksByChapter) {
                Collections.sort(group);
            }
        }
    }

    public static final class PagemarkRecord implements Comparable {
        public int id;
        public Chapter.Page page;
        public Pagemark mark;

        public PagemarkRecord(final int id, Chapter.Page page, Pagemark mark) {
            this.id = id;
            this.page = page;
            this.mark = mark;
        }

        @Override
        public int compareTo(final Object other) {
            // Orders by ascending page index: page 2 against page 5 gives -3, so page 2 comes
            // first.
            return this.page.index - ((PagemarkStore.PagemarkRecord)other).page.index;
        }
    }

    /**
     * The column order comes from util.IntEnums.values(5) and becomes the cursor order that
     * readMark uses: 0 id, 1 publication code, 2 page id, 3 mark ordinal.
     */
    public static String[] getColumnNames() {
        int[] columns;
        int count;
        String[] names = new String[(columns = util.IntEnums.values(5)).length];
        int i = 0;

        for(count = (columns = util.IntEnums.values(5)).length; i < count; ++i) {
            names[i] = TableColumns.pagemarkColumn(columns[i]);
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
        return String.format("SELECT %s FROM %s", new Object[]{cols, "pagemarks"});
    }

    /**
     * Returns null for rows of another publication and for rows whose read throws a null, cursor
     * state or page-lookup error.
     */
    public static PagemarkStore.PagemarkRecord readMark(PublicationManifest pm, Cursor c) {
        try {
            if (!c.getString(1).equals(pm.publicationCode)) {
                return null;
            } else {
                int id = c.getInt(0);
                int chapter = c.getInt(4);
                int mark = c.getInt(3);
                String pageId = c.getString(2);
                // The stored integer is a Pagemark ordinal, so 0 gives KNOW and 5 gives ASKHELP;
                // any other value gives a null mark.
                PagemarkStore.Pagemark bm = PagemarkStore.Pagemark.fromOrdinal(mark);
                Chapter.Page page = pm.getPageById(pageId);
                return new PagemarkStore.PagemarkRecord(id, page, bm);
            }
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalStateException e) {
            return null;
        } catch (PublicationManifest.NotFoundException e) {
            return null;
        }
    }

    public static DatabaseWriter getHelper() {
        if (helper == null)
            helper = new DatabaseWriter();
        return helper;
    }

    public static DatabaseWriter helper = null;

    public static final class PagemarkLoader extends ObservableLiveData<PagemarkStore.PagemarkGroups> {
        public PublicationManifest publication;

        public PagemarkLoader(PublicationManifest pm) {
            super(PagemarkStore.getHelper());
            this.publication = pm;
        }

        @Override
        public PagemarkStore.PagemarkGroups load() {
            String query = PagemarkStore.buildSelectQuery() + " WHERE " + String.format("%s = ?", new Object[]{"publication_code"});

            String[] params = new String[]{this.publication.publicationCode};
            Cursor c = DatabaseHolder.getInstance().getReadableDatabase().rawQuery(query, params);

            // Closes the cursor before rethrowing any failure, and swallows an error from close so
            // that the original one propagates.
            PagemarkStore.PagemarkGroups groups;
            try {
                groups = new PagemarkStore.PagemarkGroups(this.publication, c);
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
     * Appends the selection text unchanged after WHERE, with its values supplied through
     * selectionArgs; a null selection selects every row.
     */
    public static loader.DatabaseCursorLoader queryMarks(String selection, String[] selectionArgs) {
        String query = selection != null ? PagemarkStore.buildSelectQuery() + " WHERE " + selection : PagemarkStore.buildSelectQuery();
        return PagemarkStore.getHelper().query(query, selectionArgs);
    }

    /**
     * Stored rows keep each constant's ordinal, so reordering or inserting constants changes what
     * existing rows mean.
     */
    public enum Pagemark {
        KNOW(R.string.pagemark_iknowthis, R.drawable.maticon_wb_incandescent_black_24dp),
        NEEDSWORK(R.string.pagemark_needswork, R.drawable.maticon_replay_black_24dp),
        IMPORTANT(R.string.pagemark_important, R.drawable.maticon_star_black_24dp),
        IGNORE(R.string.pagemark_ignore, R.drawable.maticon_close_black_24dp),
        TEST(R.string.pagemark_test, R.drawable.maticon_done_all_black_24dp),
        ASKHELP(R.string.pagemark_askforhelp, R.drawable.maticon_question_answer_black_24dp);

        public int labelRes;
        public int iconRes;

        Pagemark(int labelRes, int iconRes) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
        }

        /**
         * Returns the constant for ordinals 0 to 5 and null for anything else, such as -1 or 6.
         */
        public static PagemarkStore.Pagemark fromOrdinal(final int ordinal) {
            if (ordinal >= 0 && ordinal < PagemarkStore.Pagemark.values().length)
                return PagemarkStore.Pagemark.values()[ordinal];
            String.format("Invalid ordinal %d for enum", new Object[]{ordinal});
            return null;
        }
    }

    /**
     * Deletes every row that matches the publication code, the page id and the mark ordinal,
     * passed as a string.
     */
    public static void deleteMark(String publicationCode, String pageId, int mark) {
        String where = String.format("%s = ? AND %s = ? AND %s = ?",
            new Object[] {"publication_code", "page_id", "mark"});
        String[] params = new String[] {publicationCode, pageId, String.valueOf(mark)};
        new DeleteTask(PagemarkStore.getHelper(), "pagemarks", where, params).execute();
    }
}
