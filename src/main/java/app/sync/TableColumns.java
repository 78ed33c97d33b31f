package app.sync;

/**
 * Column names of the local tables by 1-based position (the order of each table's columns, as
 * PerformanceStore.DatabaseCol does over its own array).
 */
public final class TableColumns {

    /**
     * Order must match the notes table in DatabaseHolder.onCreate, because positions map to
     * columns.
     */
    public static final String[] NOTE_COLUMNS = {
            "_id", "publication_code", "page_id", "note", "chapter", "updated", "needs_sync", "server_id"};
    public static final String[] PAGEMARK_COLUMNS = {
            "_id", "publication_code", "page_id", "mark", "chapter"};
    public static final String[] TAG_LABEL_COLUMNS = {"_id", "tag_code", "tag_label", "tag_order"};

    /** Positions 1..8 of the notes columns. */
    public static int[] noteColumnPositions() {
        return util.IntEnums.values(NOTE_COLUMNS.length);
    }

    /** pagemarks */
    public static String pagemarkColumn(int col) {
        // col is 1-based: 1 gives "_id" and 5 gives "chapter". 0 or 6 throws
        // ArrayIndexOutOfBoundsException.
        return PAGEMARK_COLUMNS[col - 1];
    }

    /** notes */
    public static String noteColumn(int col) {
        return NOTE_COLUMNS[col - 1];
    }

    /** performance */
    public static String performanceColumn(int col) {
        // Reads the stores' own arrays, so the mapping follows their order.
        return PerformanceStore.columns[col - 1];
    }

    /** progress */
    public static String progressColumn(int col) {
        return ProgressStore.columns[col - 1];
    }

    /** publications */
    public static String publicationColumn(int col) {
        return PublicationStore.COLUMNS[col - 1];
    }

    /** publication_tag_labels */
    public static String tagLabelColumn(int col) {
        return TAG_LABEL_COLUMNS[col - 1];
    }

    /** self_evaluation */
    public static String selfEvaluationColumn(int col) {
        return SelfEvaluationDao.COLUMNS[col - 1];
    }

    /** stored_texts */
    public static String storedTextColumn(int col) {
        return StoredTextDao.COLUMNS[col - 1];
    }
}
