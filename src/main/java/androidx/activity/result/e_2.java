package androidx.activity.result;

import app.sync.PerformanceStore;
import app.sync.ProgressStore;
import app.sync.PublicationStore;
import app.sync.SelfEvaluationDao;
import app.sync.StoredTextDao;

/**
 * Column names of the local tables by 1-based position (the order of each table's columns, as
 * PerformanceStore.DatabaseCol does over its own array).
 */
public final class e_2 {

    public static final String[] NOTE_COLUMNS = {
            "_id", "publication_code", "page_id", "note", "chapter", "updated", "needs_sync", "server_id"};
    public static final String[] PAGEMARK_COLUMNS = {
            "_id", "publication_code", "page_id", "mark", "chapter"};
    public static final String[] TAG_LABEL_COLUMNS = {"_id", "tag_code", "tag_label", "tag_order"};

    /** Positions 1..8 of the notes columns. */
    public static int[] a() {
        return util.IntEnums.values(NOTE_COLUMNS.length);
    }

    /** pagemarks */
    public static String c(int col) {
        return PAGEMARK_COLUMNS[col - 1];
    }

    /** notes */
    public static String i(int col) {
        return NOTE_COLUMNS[col - 1];
    }

    /** performance */
    public static String k(int col) {
        return PerformanceStore.columns[col - 1];
    }

    /** progress */
    public static String l(int col) {
        return ProgressStore.columns[col - 1];
    }

    /** publications */
    public static String m(int col) {
        return PublicationStore.COLUMNS[col - 1];
    }

    /** publication_tag_labels */
    public static String n(int col) {
        return TAG_LABEL_COLUMNS[col - 1];
    }

    /** self_evaluation */
    public static String o(int col) {
        return SelfEvaluationDao.COLUMNS[col - 1];
    }

    /** stored_texts */
    public static String p(int col) {
        return StoredTextDao.COLUMNS[col - 1];
    }
}
