/*
 * Stores publications in the SQLite table publications and converts rows to and from Publication
 * objects. Reads use buildSelectQuery or SELECT *, and readPublication turns each cursor row into
 * an object by column position. Writes go through toContentValues. Publication setters set
 * needsSave only when a value really changes, and saveIfDirty then calls updatePublication, which
 * writes the row and notifies both the database helper and PublicationChangeNotifier. Most queries
 * share one DatabaseWriter, which getHelper creates lazily.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PublicationStore
{
    /**
     * Column order matters: buildSelectQuery lists these columns in this order, and
     * readPublication reads them back by position, so a new column must be added at the same place
     * in both.
     */
    public static final String[] COLUMNS = new String[]
    {
        "_id",
        "code",
        "title",
        "subtitle",
        "description",
        "version",
        "server_version",
        "download_id",
        "download_status",
        "progress_metric",
        "performance_metric",
        "purchase_id",
        "price",
        "purchase_status",
        "long_description",
        "progress_sync_num",
        "performance_sync_num",
        "self_evaluation_sync_num",
        "sort_title",
        "text_sync_num",
        "has_converted_stored_text",
        "note_sync_num",
        "status_message",
        "completeness",
        "is_favourite",
        "favourite_needs_sync_reason",
        "main_test_score",
        "download_size",
        "installed_size",
        "server_last_active",
        "local_last_active",
        "completed_timestamp",
        "tags",
        "local_cover_version",
        "cpd_points",
        "reset_count"
    };
    /**
     * Created on first use by getHelper; callers should go through getHelper rather than read this
     * field directly.
     */
    public static DatabaseWriter helper;

    /**
     * One publication row held in memory. Setters compare against the current value and set
     * needsSave only on a real change, so a later saveIfDirty writes the row only when something
     * differs.
     */
    public static final class Publication implements Serializable
    {
        public String code;
        public String title;
        public String subtitle;
        /**
         * Derived in the constructor and not stored in the table; it is not recomputed if title or
         * subtitle change later.
         */
        public String displayTitle;
        public String description;
        public int version;
        public int serverVersion;
        public long downloadId;
        public int downloadStatus;
        public int progressMetric;
        public int performanceMetric;
        public String purchaseId;
        public String price;
        public int purchaseStatus;
        public String longDescription;
        public int progressSyncNum;
        public int performanceSyncNum;
        public int selfEvaluationSyncNum;
        public String sortTitle;
        public int textSyncNum;
        public boolean hasConvertedStoredText;
        public int noteSyncNum;
        public String statusMessage;
        public int completeness;
        public boolean isFavourite;
        public int favouriteNeedsSyncReason;
        public Integer mainTestScore;
        public Long downloadSize;
        public Long installedSize;
        public Integer serverLastActive;
        public Integer localLastActive;
        public Integer completedTimestamp;
        public String tags;
        public int localCoverVersion;
        public Integer cpdPoints;
        public int resetCount;
        /**
         * Dirty flag. The constructor clears it, setters set it, and saveIfDirty clears it again
         * after writing.
         */
        public boolean needsSave;

        public Publication(String code, String title, String subtitle, String description,
                           int version, int serverVersion, long downloadId, int downloadStatus,
                           int progressMetric, int performanceMetric, String purchaseId,
                           String price, int purchaseStatus, String longDescription,
                           int progressSyncNum, int performanceSyncNum, int selfEvaluationSyncNum,
                           String sortTitle, int textSyncNum, boolean hasConvertedStoredText,
                           int noteSyncNum, String statusMessage, int completeness,
                           boolean isFavourite, int favouriteNeedsSyncReason,
                           Integer mainTestScore, Long downloadSize, Long installedSize,
                           Integer serverLastActive, Integer localLastActive,
                           Integer completedTimestamp, String tags, int localCoverVersion,
                           Integer cpdPoints, int resetCount)
        {
            this.code = code;
            this.title = title;
            this.subtitle = subtitle;
            // For example, title "Anatomy" and subtitle "Part 2" give "Anatomy Part 2"; a null
            // subtitle gives just the title.
            if (subtitle != null)
            {
                          this.displayTitle = title + " " + subtitle;
            }
            else
            {
                          this.displayTitle = title;
            }
            this.description = description;
            this.version = version;
            this.serverVersion = serverVersion;
            this.downloadId = downloadId;
            this.downloadStatus = downloadStatus;
            this.progressMetric = progressMetric;
            this.performanceMetric = performanceMetric;
            this.purchaseId = purchaseId;
            this.price = price;
            this.purchaseStatus = purchaseStatus;
            this.longDescription = longDescription;
            this.progressSyncNum = progressSyncNum;
            this.performanceSyncNum = performanceSyncNum;
            this.selfEvaluationSyncNum = selfEvaluationSyncNum;
            this.sortTitle = sortTitle;
            this.textSyncNum = textSyncNum;
            this.hasConvertedStoredText = hasConvertedStoredText;
            this.noteSyncNum = noteSyncNum;
            this.statusMessage = statusMessage;
            this.completeness = completeness;
            this.isFavourite = isFavourite;
            this.favouriteNeedsSyncReason = favouriteNeedsSyncReason;
            this.mainTestScore = mainTestScore;
            this.downloadSize = downloadSize;
            this.installedSize = installedSize;
            this.serverLastActive = serverLastActive;
            this.localLastActive = localLastActive;
            this.completedTimestamp = completedTimestamp;
            this.tags = tags;
            this.localCoverVersion = localCoverVersion;
            // Zero, negative or null points leave cpdPoints null, so only positive values survive
            // a load or a save.
            if (cpdPoints != null && cpdPoints > 0)
            {
                this.cpdPoints = cpdPoints;
            }
            // Negative counts are clamped, so -1 is stored as 0.
            this.resetCount = resetCount >= 0 ? resetCount : 0;
            needsSave = false;
        }

        /**
         * Wraps every tag code in commas, so ["a","b"] gives ",a,b,". This lets each code be
         * matched as a whole between two commas. A null or empty list gives null rather than an
         * empty string.
         */
        public static String joinTags(List<String> tagCodes)
        {
            if (tagCodes != null && tagCodes.size() != 0)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(",");
                for (String code : tagCodes)
                {
                    builder.append(code);
                    builder.append(",");
                }
                return builder.toString();
            }
            return null;
        }

        /**
         * Switches between download states 3 and 5 depending on whether the server has a newer
         * version. For example, version 2, serverVersion 3 and status 3 become status 5. Once
         * serverVersion is no longer greater, status 5 goes back to 3. Other statuses are left
         * alone.
         */
        public void updateDownloadState()
        {
            if (serverVersion > version)
            {
                if (downloadStatus == 3)
                {
                    downloadStatus = 5;
                    needsSave = true;
                }
            }
            else if (downloadStatus == 5)
            {
                downloadStatus = 3;
                needsSave = true;
            }
        }

        /**
         * Treats completedTimestamp as seconds since the epoch and formats it as a medium-length
         * date in the device's zone and locale. Returns null when no completion is stored.
         */
        public String getCompletedDate()
        {
            if (completedTimestamp == null)
            {
                return null;
            }
            return LocalDateTime.ofInstant(
                    Instant.ofEpochSecond(completedTimestamp), ZoneId.systemDefault())
                    .toLocalDate()
                    .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM));
        }

        public void setCompletedTimestamp(Integer completedTimestamp)
        {
            // Null-aware comparison: two nulls mean no change, and one null means a change.
            // Otherwise equals decides, which avoids unboxing a null Integer.
            if (completedTimestamp == null && this.completedTimestamp == null)
            {
                return;
            }
            else if (completedTimestamp == null || this.completedTimestamp == null)
            {
                this.completedTimestamp = completedTimestamp;
                needsSave = true;
            }
            else if (!this.completedTimestamp.equals(completedTimestamp))
            {
                this.completedTimestamp = completedTimestamp;
                needsSave = true;
            }
        }

        public void setCompleteness(int completeness)
        {
            if (this.completeness != completeness)
            {
                this.completeness = completeness;
                needsSave = true;
            }
        }

        public void setDownloadStatus(int downloadStatus)
        {
            if (this.downloadStatus != downloadStatus)
            {
                this.downloadStatus = downloadStatus;
                needsSave = true;
            }
        }

        public void setFavouriteNeedsSyncReason(int favouriteNeedsSyncReason)
        {
            if (this.favouriteNeedsSyncReason != favouriteNeedsSyncReason)
            {
                this.favouriteNeedsSyncReason = favouriteNeedsSyncReason;
                needsSave = true;
            }
        }

        public void setFavourite(boolean isFavourite)
        {
            if (this.isFavourite != isFavourite)
            {
                this.isFavourite = isFavourite;
                needsSave = true;
            }
        }

        public void setMainTestScore(Integer mainTestScore)
        {
            if (mainTestScore == null && this.mainTestScore == null)
            {
                return;
            }
            else if (mainTestScore == null || this.mainTestScore == null)
            {
                this.mainTestScore = mainTestScore;
                needsSave = true;
            }
            else if (!this.mainTestScore.equals(mainTestScore))
            {
                this.mainTestScore = mainTestScore;
                needsSave = true;
            }
        }

        public void setPurchaseId(String purchaseId)
        {
            if (!TextUtils.equals(this.purchaseId, purchaseId))
            {
                this.purchaseId = purchaseId;
                needsSave = true;
            }
        }

        /**
         * Stores the new status and then, for statuses 10, 17 and 18, also clears price and
         * purchaseId. The clearing runs even when the status was already set, so stale values are
         * removed on every call.
         */
        public void setPurchaseStatus(int purchaseStatus)
        {
            if (this.purchaseStatus != purchaseStatus)
            {
                this.purchaseStatus = purchaseStatus;
                needsSave = true;
            }
            switch (purchaseStatus)
            {
                default:
                    break;
                case 10:
                case 17:
                case 18:
                    // True only when price is non-null, so needsSave is set only if a price is
                    // actually dropped.
                    if (!TextUtils.equals(price, null))
                    {
                        price = null;
                        needsSave = true;
                    }
                    setPurchaseId(null);
                    break;
            }
        }

        public void setServerLastActive(Integer serverLastActive)
        {
            if (serverLastActive == null && this.serverLastActive == null)
            {
                return;
            }
            else if (serverLastActive == null || this.serverLastActive == null)
            {
                this.serverLastActive = serverLastActive;
                needsSave = true;
            }
            else if (!this.serverLastActive.equals(serverLastActive))
            {
                this.serverLastActive = serverLastActive;
                needsSave = true;
            }
        }

        public void setServerVersion(int serverVersion)
        {
            if (this.serverVersion != serverVersion)
            {
                this.serverVersion = serverVersion;
                needsSave = true;
            }
            // Runs on every call, even when the version is unchanged, so downloadStatus is brought
            // back into line with version and serverVersion.
            updateDownloadState();
        }

        public void setStatusMessage(String statusMessage)
        {
            if (!TextUtils.equals(this.statusMessage, statusMessage))
            {
                this.statusMessage = statusMessage;
                needsSave = true;
            }
        }

        /**
         * The only save path from the object. updatePublication also fires the change
         * notifications, so listeners are told only when a field really changed.
         */
        public void saveIfDirty()
        {
            if (needsSave)
            {
                updatePublication(this);
                needsSave = false;
            }
        }

        @Override
        public String toString()
        {
            return title;
        }
    }

    public static Publication getByCode(String code)
    {
        // The code is bound as a query argument. The WHERE column name comes from TableColumns.
        String sql = new StringBuilder("SELECT * FROM publications WHERE ")
                .append(TableColumns.publicationColumn(2)).append(" = ?").toString();
        Cursor cursor = getHelper().rawQuery
                (sql, new String[]{ code });
        // readFirst closes the cursor and returns null when no row matches.
        return readFirst(cursor);
    }

    /**
     * Loads every row, keyed by code. If two rows share a code, the later one wins. Rows that
     * readPublication cannot read (null result) are left out.
     */
    public static Map<String, Publication> getAllPublications()
    {
        Map<String, Publication> publications = new HashMap<>();
        Cursor cursor = getHelper().rawQuery
                (buildSelectQuery(), new String[0]);
        try
        {
            while (cursor.moveToNext())
            {
                Publication pub = readPublication(cursor);
                if (pub != null)
                {
                    publications.put(pub.code, pub);
                }
            }
        }
        catch (Throwable error)
        {
            // On any failure the cursor is closed, any error from close itself is swallowed, and
            // the original error is rethrown unchanged.
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Throwable ignored)
                {
                }
            }
            throw error;
        }
        cursor.close();
        return publications;
    }

    /**
     * Gives "SELECT _id,code,title,...,reset_count FROM publications". The trailing comma left by
     * the loop is removed by the ",$" regex.
     */
    public static String buildSelectQuery()
    {
        StringBuilder builder = new StringBuilder();
        for (String column : COLUMNS)
        {
            builder.append(column).append(",");
        }
        StringBuilder cleaned = new StringBuilder(builder.toString().replaceAll(",$", ""));
        return String.format("SELECT %s FROM %s", cleaned.toString(), "publications");
    }

    public static void insertPublication(Publication pub)
    {
        ContentValues values = toContentValues(pub);
        // An existing row is left untouched, not overwritten. No change notification is sent on
        // insert.
        getHelper().insertOrIgnore("publications", values);
        ContentValues dataVersionValues = new ContentValues();
        // Creates the matching data-version row with version 3. It is also insert-or-ignore, so an
        // existing version is kept.
        dataVersionValues.put("publication_code", pub.code);
        dataVersionValues.put("data_version", 3);
        getHelper().insertOrIgnore
                ("publication_data_version", dataVersionValues);
    }

    /**
     * Writes all fields from toContentValues to the row with the same code, then notifies the
     * helper and the per-code listeners in that order. A code with no row updates nothing, but the
     * notifications still fire.
     */
    public static void updatePublication(Publication pub)
    {
        String whereClause = String.format("%s = ?", "code");
        ContentValues values = toContentValues(pub);
        DatabaseWriter helper = getHelper();
        SQLiteDatabase db = DatabaseHolder.getInstance().getWritableDatabase();
        db.update("publications", values, whereClause,
                new String[]{ pub.code });
        helper.notifyChanged();
        PublicationChangeNotifier.notifyChanged(pub.code);
    }

    /**
     * Takes the database as a parameter so it can run inside a caller's transaction, as
     * deletePublication does.
     */
    public static void deleteByCode(SQLiteDatabase db, String code)
    {
        db.delete("publications",
                String.format("%s = ?", "code"),
                new String[]{ code });
    }

    public static void deletePublication(final String code)
    {
        DatabaseWriter helper = getHelper();
        boolean success = helper.runTransaction(
                new DatabaseHolder.DatabaseTransaction()
                {
                    @Override
                    public boolean apply(SQLiteDatabase db)
                    {
                        deleteByCode(db, code);
                        return true;
                    }
                });
        // Listeners are told only when runTransaction reports success.
        if (success)
        {
            PublicationChangeNotifier.notifyChanged(code);
        }
    }

    /**
     * Maps each field to its column. It leaves out _id, progress_sync_num, performance_sync_num
     * and self_evaluation_sync_num, so updatePublication leaves those columns as stored. Boolean
     * fields are put as booleans and nullable wrappers as possible nulls.
     */
    public static ContentValues toContentValues(Publication pub)
    {
        ContentValues values = new ContentValues();
        values.put("code", pub.code);
        values.put("title", pub.title);
        values.put("subtitle", pub.subtitle);
        values.put("description", pub.description);
        values.put("version", pub.version);
        values.put("server_version", pub.serverVersion);
        values.put("download_id", pub.downloadId);
        values.put("download_status", pub.downloadStatus);
        values.put("progress_metric", pub.progressMetric);
        values.put("performance_metric", pub.performanceMetric);
        values.put("purchase_id", pub.purchaseId);
        values.put("price", pub.price);
        values.put("purchase_status", pub.purchaseStatus);
        values.put("long_description", pub.longDescription);
        values.put("sort_title", pub.sortTitle);
        values.put("text_sync_num", pub.textSyncNum);
        values.put("has_converted_stored_text",
                pub.hasConvertedStoredText);
        values.put("note_sync_num", pub.noteSyncNum);
        values.put("status_message", pub.statusMessage);
        values.put("completeness", pub.completeness);
        values.put("is_favourite", pub.isFavourite);
        values.put("favourite_needs_sync_reason",
                pub.favouriteNeedsSyncReason);
        values.put("main_test_score", pub.mainTestScore);
        values.put("download_size", pub.downloadSize);
        values.put("installed_size", pub.installedSize);
        values.put("server_last_active", pub.serverLastActive);
        values.put("local_last_active", pub.localLastActive);
        values.put("completed_timestamp", pub.completedTimestamp);
        values.put("tags", pub.tags);
        values.put("local_cover_version", pub.localCoverVersion);
        values.put("cpd_points", pub.cpdPoints);
        values.put("reset_count", pub.resetCount);
        return values;
    }

    /**
     * Creates the shared DatabaseWriter on first call and returns the same one afterwards.
     */
    public static DatabaseWriter getHelper()
    {
        if (helper == null)
        {
            helper = new DatabaseWriter();
        }
        return helper;
    }

    /**
     * Reads the current cursor row by position in the order of COLUMNS, so the cursor must have
     * exactly that column layout. Returns null instead of throwing when a NullPointerException or
     * IllegalStateException occurs while reading.
     */
    public static Publication readPublication(Cursor cursor)
    {
        Publication pub = null;
        try
        {
            int col = 0;
            // Skips _id, which Publication does not keep.
            cursor.getLong(col++);
            String code = cursor.getString(col++);
            String title = cursor.getString(col++);
            String subtitle = cursor.getString(col++);
            String description = cursor.getString(col++);
            int version = cursor.getInt(col++);
            int serverVersion = cursor.getInt(col++);
            long downloadId = cursor.getLong(col++);
            int downloadStatus = cursor.getInt(col++);
            int progressMetric = cursor.getInt(col++);
            int performanceMetric = cursor.getInt(col++);
            String purchaseId = cursor.getString(col++);
            String price = cursor.getString(col++);
            int purchaseStatus = cursor.getInt(col++);
            String longDescription = cursor.getString(col++);
            int progressSyncNum = cursor.getInt(col++);
            int performanceSyncNum = cursor.getInt(col++);
            int selfEvaluationSyncNum = cursor.getInt(col++);
            String sortTitle = cursor.getString(col++);
            int textSyncNum = cursor.getInt(col++);
            // Booleans are stored as integers; any nonzero value reads as true.
            boolean hasConvertedStoredText = cursor.getInt(col++) != 0;
            int noteSyncNum = cursor.getInt(col++);
            String statusMessage = cursor.getString(col++);
            int completeness = cursor.getInt(col++);
            boolean isFavourite = cursor.getInt(col++) != 0;
            int favouriteNeedsSyncReason = cursor.getInt(col++);
            // Nullable columns are checked with isNull first, because getInt would turn SQL NULL
            // into 0. Each one bumps col separately so the index stays in step.
            Integer mainTestScore = cursor.isNull(col) ? null : cursor.getInt(col);
            col++;
            Long downloadSize = cursor.isNull(col) ? null : cursor.getLong(col);
            col++;
            Long installedSize = cursor.isNull(col) ? null : cursor.getLong(col);
            col++;
            Integer serverLastActive = cursor.isNull(col) ? null : cursor.getInt(col);
            col++;
            Integer localLastActive = cursor.isNull(col) ? null : cursor.getInt(col);
            col++;
            Integer completedTimestamp = cursor.isNull(col) ? null : cursor.getInt(col);
            col++;
            String tags = cursor.getString(col++);
            int localCoverVersion = cursor.getInt(col++);
            Integer cpdPoints = cursor.isNull(col) ? null : cursor.getInt(col);
            col++;
            int resetCount = cursor.getInt(col++);
            pub = new Publication(code, title, subtitle, description,
                    version, serverVersion, downloadId,
                    downloadStatus, progressMetric,
                    performanceMetric, purchaseId, price,
                    purchaseStatus, longDescription,
                    progressSyncNum, performanceSyncNum,
                    selfEvaluationSyncNum, sortTitle,
                    textSyncNum, hasConvertedStoredText,
                    noteSyncNum, statusMessage,
                    completeness, isFavourite,
                    favouriteNeedsSyncReason, mainTestScore,
                    downloadSize, installedSize,
                    serverLastActive, localLastActive,
                    completedTimestamp, tags,
                    localCoverVersion, cpdPoints,
                    resetCount);
        }
        catch (NullPointerException|IllegalStateException ignored)
        {
        }
        return pub;
    }

    /**
     * Returns a loader over all columns, filtered by an optional raw selection whose placeholders
     * are bound from selectionArgs. With a null selection it covers every row. Results are sorted
     * ascending by two TableColumns columns.
     */
    public static loader.DatabaseCursorLoader queryPublications(String selection,
                                               String[] selectionArgs)
    {
        String sql = buildSelectQuery();
        if (selection != null)
        {
            sql += " WHERE " + selection;
        }
        sql += " ORDER BY " + TableColumns.publicationColumn(19) + " ASC, "
                + TableColumns.publicationColumn(2) + " ASC";
        return getHelper().query(sql, selectionArgs);
    }

    /**
     * Reads only the first row and always closes the cursor, including on a throw. Gives null for
     * an empty result or an unreadable row.
     */
    public static Publication readFirst(Cursor cursor)
    {
        try
        {
            if (cursor.moveToFirst())
            {
                return readPublication(cursor);
            }
            return null;
        }
        finally
        {
            cursor.close();
        }
    }

    public static boolean hasUncompletedFavourites()
    {
        // Counts rows where one column is not 103 and another equals 1. Those column names come
        // from TableColumns.
        String sql = new StringBuilder("SELECT count(*) FROM publications WHERE ")
                .append(TableColumns.publicationColumn(24)).append(" != ")
                .append(103)
                .append(" and ").append(TableColumns.publicationColumn(25)).append(" = 1").toString();
        Cursor cursor = getHelper().rawQuery(sql, null);
        try
        {
            // A count query normally returns one row; this guard returns false if it does not.
            if (!cursor.moveToFirst())
            {
                return false;
            }
            return cursor.getInt(0) > 0;
        }
        finally
        {
            cursor.close();
        }
    }

    public static Publication getByDownloadId
            (long downloadId)
    {
        // The id is a long, so it is appended straight into the SQL rather than bound.
        String sql = new StringBuilder("SELECT * FROM publications WHERE ")
                .append(TableColumns.publicationColumn(8)).append(" = ").append(downloadId).toString();
        Cursor cursor = getHelper().rawQuery(sql, null);
        return readFirst(cursor);
    }

    /**
     * Takes the database so callers can update the data version inside their own transaction; a
     * code with no version row changes nothing.
     */
    public static void updateDataVersion(SQLiteDatabase db,
                                         String publicationCode,
                                         int dataVersion)
    {
        ContentValues values = new ContentValues();
        values.put("data_version", dataVersion);
        db.update("publication_data_version", values,
                "publication_code = ?",
                new String[]{ publicationCode });
    }

    /**
     * Stamps the publication as active now, in whole seconds: 5,500 ms becomes 5. The publication
     * must exist, since the result of getByCode is used without a null check. Then it marks the
     * publication as a favourite with sync reason 202, unless it is already a favourite with
     * reason 203. That existing state is kept, and only the timestamp change is saved.
     */
    public static void updateLocalLastActive(String code)
    {
        Publication pub = getByCode(code);
        long now = System.currentTimeMillis();
        Integer newLocalLastActive = (int) (now / 1000);
        if (newLocalLastActive != null || pub.localLastActive != null)
        {
            if (newLocalLastActive == null)
            {
                pub.localLastActive = null;
                pub.needsSave = true;
            }
            else if (pub.localLastActive == null
                    || !pub.localLastActive.equals(newLocalLastActive))
            {
                pub.localLastActive = newLocalLastActive;
                pub.needsSave = true;
            }
        }
        if (pub.isFavourite
                && pub.favouriteNeedsSyncReason == 203)
        {
            // Saves only if the new timestamp differed from the stored one.
            pub.saveIfDirty();
        }
        else
        {
            pub.setFavourite(true);
            pub.setFavouriteNeedsSyncReason(202);
            pub.saveIfDirty();
        }
    }
}
