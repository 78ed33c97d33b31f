/*
 * Fetches the user's publication list from the list-publications endpoint on a background thread,
 * then reconciles local library state with it on the main thread.
 * PublicationSyncTask.doInBackground posts the auth token and app version. It parses the
 * publications, tag labels, welcome video, feedback URL and custom menu links into a SyncResult,
 * or returns a failure result with a user-facing message. onPostExecute then creates, updates,
 * marks or removes stored entries for each publication and drops entries the server no longer
 * lists. It may also run a one-off cleanup of downloaded book folders, then stores tags and
 * preferences and notifies the library screen.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import concurrency.ExecutorHolder;

import app.bridge.PublicationManifest;
import app.library.tabs.PagerState;
import app.reader.AppSupport;
import app.reader.AppUtils;
import app.reader.BookStorage;
import app.reader.ContentLink;
import app.reader.ReaderPrefs;

import downloads.PublicationDownloadManager;
import sync.LibraryEntries;
import sync.LibraryRefresh;

import app.sync.PublicationStore;
import app.sync.TagStore;
import app.sync.TagSyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.hackneyvs.R;

public final class PublicationSync {
    /**
     * AsyncTask whose background step only talks to the server and parses JSON; every store and
     * preference write happens in onPostExecute, which AsyncTask runs on the main thread.
     */
    public static final class PublicationSyncTask extends AsyncTask {
        /**
         * Receives the outcome; onPostExecute casts it to LibraryRefresh.SyncHandler and does
         * nothing at all while it is null.
         */
        public SyncListener listener;
        /**
         * Passed to each parsed Publication; while false, no publication is purchasable and no
         * purchase_id is read.
         */
        public boolean pending = false;

        @Override
        public final Object doInBackground(Object[] params) {
            // The application instance is used as the context for preferences and string
            // resources, so the task holds no reference to an activity.
            Context context = BearApplication.instance;
            // Fails fast without any network call when no auth token is stored, returning the
            // missing-authentication message.
            if (!(AppSupport.hasAuthToken(context))) { 
                return SyncResult.failure(context.getString(R.string.error_mobapi_authentication_missing));
            }
            ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
            postData.add(new Pair("token", ReaderPrefs.getAuthToken(context)));
            // The app version comes from an integer resource and is sent as its decimal text.
            postData.add(new Pair("app_version", Integer.toString(context.getResources().getInteger(R.integer.app_version))));
			postData.add(new Pair("platform", "a"));
            ApiClient.ApiResponse resp;
            try {
                // Any IOException from the request becomes a failure result carrying its message,
                // or a fixed fallback text when the exception has none.
                resp = ApiClient.postForm("list-publications", postData);
            } catch (IOException ioe) {
                String errorMessage = ioe.getMessage();
                if (errorMessage == null) {
                    errorMessage = "An unidentified error occurred";
                }
                return SyncResult.failure(errorMessage);
            }
            // A non-JSON response counts as an error: a first line starting with ERROR selects the
            // server-error message, and any other body selects the invalid-response message.
            if (!"application/json".equals(resp.contentType)) {
                if (resp.firstLine.startsWith("ERROR")) {
                    return SyncResult.failure(context.getString(R.string.error_mobapi_server_error));
                } else {
                    return SyncResult.failure(context.getString(R.string.error_mobapi_server_invalid));
                }
            }
            // Any JSONException below, including one from a single malformed publication, fails
            // the whole sync with the invalid-publication-list message instead of returning a
            // partial list.
            try {
                List<Publication> publications = new ArrayList<Publication>();
                JSONObject json = new JSONObject(resp.body);
                JSONArray jsonArray = json.getJSONArray("publications");
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // Every publication is built with the task's current pending flag, which
                    // decides whether purchasable and purchase_id are read.
                    publications.add(new Publication(jsonArray.getJSONObject(i), pending));
                }
                // tag_list is optional; when the array is missing, parsePairs returns an empty
                // list.
                List<TagStore.TagLabel> tagList = parsePairs(json.optJSONArray("tag_list"));
                WelcomeVideo welcomeVideo = null;
                JSONObject welcomeVideoJson = json.optJSONObject("welcome_video");
                if (welcomeVideoJson != null) {
                    // A url that is empty or that the URL constructor rejects leaves welcomeVideo
                    // null, so no video is stored.
                    String urlString = welcomeVideoJson.optString("url");
                    if (urlString != null && !urlString.isEmpty()) {
                        try {
                            new java.net.URL(urlString); 
                        } catch (java.net.MalformedURLException mue) {
                            urlString = null;
                        }
                        if (urlString != null) {
                            String title = welcomeVideoJson.optString("title");
                            // An empty title is normalised to null, so later code only has to test
                            // one absent case.
                            if (title != null && title.isEmpty()) title = null;
                            welcomeVideo = new WelcomeVideo(urlString, title);
                        }
                    }
                }
                String feedbackUrl;
                // The URL constructor serves only as a validity check; any value it rejects leaves
                // feedbackUrl null.
                try {
                    feedbackUrl = json.optString("feedback_url"); 
                    new java.net.URL(feedbackUrl);
                } catch (java.net.MalformedURLException mue) {
                    feedbackUrl = null;
                }
                JSONArray menuLinksJson;
                // getJSONArray throws when the key is absent or is not an array; both cases give
                // an empty link list instead of failing the sync.
                try {
                    menuLinksJson = json.getJSONArray("custom_library_menu_links");
                } catch (JSONException je) {
                    menuLinksJson = null;
                }
                List<ContentLink> customLibraryMenuLinks;
                if (menuLinksJson == null) {
                    customLibraryMenuLinks = Collections.emptyList();
                } else {
                    customLibraryMenuLinks = ContentLink.parseLinks(menuLinksJson);
                }
                // error is null on success; the other fields are consumed by onPostExecute.
                return new SyncResult(true, publications, null, tagList, welcomeVideo, feedbackUrl, customLibraryMenuLinks);
            } catch (JSONException e) {
                e.getMessage();
                return SyncResult.failure(context.getString(R.string.error_mobapi_invalid_publication_list));
            }
        }

        @Override
        public final void onPostExecute(Object result) {
            // Every return path of doInBackground yields a SyncResult, so this cast holds.
            SyncResult syncResult = (SyncResult)result;
            if (listener != null) {
                if (syncResult.success) {
                    // The success path reconciles entries first, then the optional cleanup, tags,
                    // preferences and finally the UI callback, in that order.
                    List<Publication> publications = syncResult.publications;
                    List<TagStore.TagLabel> tagPairs = syncResult.tagPairs;
                    WelcomeVideo welcomeVideo = syncResult.welcomeVideo;
                    String feedbackUrl = syncResult.feedbackUrl;
                    List<ContentLink> menuLinks = syncResult.menuLinks;
                    // The listener must be a LibraryRefresh.SyncHandler; its callback field is
                    // used at the end to notify the library screen.
                    LibraryRefresh.SyncHandler handler = (LibraryRefresh.SyncHandler) listener;
                    // Snapshot of stored entries keyed by publication code, used both to find each
                    // entry and, afterwards, to find codes the server omitted.
                    Map<String, PublicationStore.Publication> entries = PublicationStore.getAllPublications();
                    // Collects every code the server lists, including entries deleted during
                    // reconciliation, so the removal loop below leaves them alone.
                    HashSet<String> seenCodes = new HashSet<String>();
                    // Reconcile each stored entry with the state the server reports
                    for (Publication publication : publications) {
                        // entry is null when the publication is not yet stored on this device.
                        PublicationStore.Publication entry = entries.get(publication.code);
                        // The checks below are not exclusive else-ifs: a branch that does not
                        // break falls through to the later ones and finally to the save-or-remove
                        // step. All four access flags come from one access_status string, so at
                        // most one of them is true. Among the branches, only the compatibility and
                        // purchasability tests vary.
                        apply: {
                            if (publication.assigned && publication.compatible) {
                                if (entry == null) {
                                    // A new assigned publication is created with download status 0
                                    // and purchase status 10; an existing one is switched to 10
                                    // with its status message cleared.
                                    LibraryEntries.create(publication, 0, 10);
                                    break apply;
                                }
                                entry.setPurchaseStatus(10);
                                entry.setStatusMessage(null);
                                LibraryEntries.update(entry, publication);
                                // This branch copies the server version onto the entry; the
                                // incompatible-locked and force-delete branches set it to 0
                                // instead.
                                entry.setServerVersion(publication.serverVersion);
                            }
                            if (publication.locked && publication.compatible) {
                                if (entry == null) {
                                    LibraryEntries.create(publication, 0, 18);
                                    break apply;
                                }
                                entry.setPurchaseStatus(18);
                                // A locked entry shows the server's lock_message, which the
                                // Publication constructor requires whenever the status is locked.
                                entry.setStatusMessage(publication.lockMessage);
                                LibraryEntries.update(entry, publication);
                            }
                            if (publication.locked && !publication.compatible) {
                                // Locked but incompatible: nothing is created, an entry with
                                // download status 0 is deleted outright, and any other entry is
                                // kept with purchase status 18 and server version 0.
                                if (entry == null) {
                                    break apply;
                                }
                                if (entry.downloadStatus == 0) {
                                    PublicationStore.deletePublication(entry.code);
                                    break apply;
                                }
                                entry.setPurchaseStatus(18);
                                entry.setStatusMessage(publication.lockMessage);
                                entry.setServerVersion(0);
                                LibraryEntries.update(entry, publication);
                            }
                            if (publication.unassigned && publication.purchasable && publication.compatible) {
                                if (entry == null) {
                                    LibraryEntries.create(publication, 0, 11);
                                    break apply;
                                }
                                // The purchase id is refreshed on every existing unassigned,
                                // purchasable, compatible entry, whatever its current status.
                                entry.setPurchaseId(publication.purchaseId);
                                int accessState = entry.purchaseStatus;
                                // Only purchase statuses 10, 17, 12 and 18 are reset to 11; any
                                // other status, such as one already 11, is left as it is.
                                if (accessState == 10 || accessState == 17 || accessState == 12 || accessState == 18) {
                                    entry.setPurchaseStatus(11);
                                    entry.setStatusMessage(null);
                                }
                                LibraryEntries.update(entry, publication);
                            }
                            // Force-delete of a purchasable, compatible publication: with download
                            // status 0 it is handled like the unassigned case above; otherwise the
                            // entry is set to purchase status 17 with server version 0.
                            if (publication.forceDelete && publication.purchasable && publication.compatible) {
                                if (entry == null) {
                                    LibraryEntries.create(publication, 0, 11);
                                    break apply;
                                }
                                int downloadState = entry.downloadStatus;
                                if (downloadState == 0) {
                                    entry.setPurchaseId(publication.purchaseId);
                                    int accessState = entry.purchaseStatus;
                                    if (accessState == 10 || accessState == 17 || accessState == 12 || accessState == 18) {
                                        entry.setPurchaseStatus(11);
                                        entry.setStatusMessage(null);
                                    }
                                    LibraryEntries.update(entry, publication);
                                } else {
                                    // For download status 3 or 5, the entry is saved before its
                                    // download is deleted, and the loop skips the save-or-remove
                                    // step.
                                    if (downloadState == 3 || downloadState == 5) {
                                        entry.setServerVersion(0);
                                        entry.setPurchaseStatus(17);
                                        entry.setStatusMessage(null);
                                        entry.saveIfDirty();
                                        PublicationDownloadManager.deletePublication(entry.code, false);
                                        break apply;
                                    }
                                    entry.setPurchaseStatus(17);
                                    entry.setStatusMessage(null);
                                    entry.setServerVersion(0);
                                }
                            }
                            // Force-delete of anything not purchasable or not compatible: a
                            // missing entry is ignored, an entry with download status 0 is
                            // deleted, and others become status 17 with server version 0.
                            if (publication.forceDelete && (!publication.purchasable || !publication.compatible)) {
                                if (entry == null) {
                                    break apply;
                                }
                                if (entry.downloadStatus == 0) {
                                    PublicationStore.deletePublication(entry.code);
                                    break apply;
                                }
                                entry.setPurchaseStatus(17);
                                entry.setStatusMessage(null);
                                entry.setServerVersion(0);
                                int downloadState = entry.downloadStatus;
                                // As above, download status 3 or 5 means save and delete the
                                // download; other download states fall through and are saved by
                                // the final step.
                                if (downloadState == 3 || downloadState == 5) {
                                    entry.saveIfDirty();
                                    PublicationDownloadManager.deletePublication(entry.code, false);
                                    break apply;
                                }
                            }
                            // Reached only when no branch broke out. Example: an assigned,
                            // compatible publication passes all three tests and is saved. An
                            // assigned but incompatible one fails them, as does an unassigned one
                            // that is not both purchasable and compatible, or one with an
                            // unrecognised access status; each has its entry removed. The true
                            // branch is only reached with a non-null entry, because every branch
                            // above that matches breaks when entry is null.
                            if (!publication.available && (!publication.assigned || publication.compatible) && (!publication.unassigned || publication.purchasable && publication.compatible)) {
                                entry.saveIfDirty();
                            } else if (entry != null) {
                                LibraryEntries.remove(entry);
                            }
                        }
                        // Recorded even when the entry was deleted or never created, so the
                        // removal loop ignores it.
                        seenCodes.add(publication.code);
                    }
                    // Drop stored entries the server no longer lists
                    for (String code : entries.keySet()) {
                        // Entries already deleted above stay in the snapshot but are in seenCodes,
                        // so they are not removed a second time.
                        if (!seenCodes.contains(code)) {
                            LibraryEntries.remove(entries.get(code));
                        }
                    }
                    // One-shot flag read from the reader preferences; while it is false, the
                    // folder scan is skipped and the pager switch near the end cannot happen.
                    boolean needsCleanup = BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE)
                            .getBoolean("needs-soft-reset-cleanup", false);
                    if (needsCleanup) {
                        // Keep downloaded books whose manifest still fits the stored entry, delete the rest
                        PublicationManifest.cache.clear();
                        BearApplication app = BearApplication.instance;
                        ArrayList<BookStorage> books = new ArrayList<BookStorage>();
                        // Only names under the storage root that isBookDir accepts are collected,
                        // so other files there are never deleted by this pass.
                        for (String name : BookStorage.getStorageRoot(app).list()) {
                            BookStorage book = new BookStorage(app, name);
                            if (BookStorage.isBookDir(app, book.getBookDir())) {
                                books.add(book);
                            }
                        }
                        // A folder is kept only if its stored entry has purchase status 10, its
                        // manifest's publication code is not "error", and its manifest version is
                        // at most the server version. Example: manifest 4 with server version 5 is
                        // kept, marked download status 3, recorded as version 4 and reported.
                        // Manifest 6 against server 5, a missing entry, or any other status
                        // deletes the folder.
                        for (BookStorage book : books) {
                            PublicationStore.Publication stored = PublicationStore.getByCode(book.bookId);
                            if (stored != null && stored.purchaseStatus == 10) {
                                PublicationManifest manifest = PublicationManifest.load(book);
                                if (!"error".equals(manifest.publicationCode) && manifest.version <= stored.serverVersion) {
                                    stored.setDownloadStatus(3);
                                    int version = manifest.version;
                                    if (stored.version != version) {
                                        stored.version = version;
                                        // The version field is assigned directly, so needsSave is
                                        // set here for saveIfDirty to write the change.
                                        stored.needsSave = true;
                                    }
                                    stored.updateDownloadState();
                                    stored.saveIfDirty();
                                    // Reports the kept version to the server on the shared
                                    // executor without waiting for a result.
                                    new VersionReporter.ReportTask(stored.code, stored.version).executeOnExecutor(ExecutorHolder.getExecutor(), new Void[0]);
                                    // continue skips the deleteTree call below, which removes
                                    // every folder that was not kept.
                                    continue;
                                }
                            }
                            AppUtils.deleteTree(book.getBookDir());
                        }
                        // The flag is cleared only after every folder has been checked, so the
                        // scan runs once per request.
                        ReaderPrefs.setNeedsSoftResetCleanup(BearApplication.instance, false);
                    }
                    // If tag labels are already loaded, they are replaced only when the new list
                    // differs by equals; otherwise loading starts with a listener that carries the
                    // new pairs.
                    List<TagStore.TagLabel> currentTags = TagStore.tagLabels;
                    if (currentTags != null) {
                        if (!currentTags.equals(tagPairs)) {
                            TagStore.setTagLabels(tagPairs);
                            TagStore.replaceTagLabels(tagPairs);
                        }
                    } else {
                        TagStore.loadTagLabels(new TagSyncListener(tagPairs));
                    }
                    // A null welcome video clears any stored one, so a video dropped by the server
                    // disappears locally.
                    if (welcomeVideo == null) {
                        ReaderPrefs.setWelcomeVideo(BearApplication.instance, null, null);
                    } else {
                        ReaderPrefs.setWelcomeVideo(BearApplication.instance, welcomeVideo.url, welcomeVideo.title);
                    }
                    // The feedback URL is written on every successful sync, null included.
                    BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("feedback-url", feedbackUrl).apply();
                    SharedPreferences prefs = BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE);
                    String storedLinks = prefs.getString("custom-library-menu-links", null);
                    // Menu links are only touched when something is stored or the server sent a
                    // non-empty list. The serialised form is compared with the stored string, so
                    // an unchanged list causes no write.
                    if (storedLinks != null || menuLinks != null && !menuLinks.isEmpty()) {
                        if (menuLinks == null || menuLinks.isEmpty()) {
                            prefs.edit().remove("custom-library-menu-links").apply();
                        }
                        JSONArray linksJson = new JSONArray();
                        for (ContentLink link : menuLinks) {
                            JSONObject linkJson = new JSONObject();
                            try {
                                // Each link is written back with label, url and embedded_tab keys;
                                // a link that fails to serialise is skipped.
                                linkJson.put("label", link.label);
                                linkJson.put("url", link.uri.toString());
                                linkJson.put("embedded_tab", link.embedded);
                            } catch (JSONException je) {
                                je.printStackTrace();
                                linkJson = null;
                            }
                            if (linkJson != null) {
                                linksJson.put(linkJson);
                            }
                        }
                        String serializedLinks = linksJson.toString();
                        if (!serializedLinks.equals(storedLinks)) {
                            prefs.edit().putString("custom-library-menu-links", serializedLinks).apply();
                        }
                    }
                    LibraryRefresh.Callback callback = handler.callback;
                    if (callback != null) {
                        LibraryActivity.SyncCallback libraryCallback = (LibraryActivity.SyncCallback) callback;
                        // After a cleanup, if incomplete favourites exist and the pager shows the
                        // available tab, it switches with animation to the my-courses tab.
                        if (needsCleanup && PublicationStore.hasUncompletedFavourites()) {
                            PagerState pagerState = libraryCallback.activity.pagerState;
                            if (pagerState.viewPager.getCurrentItem() == pagerState.availableIndex) {
                                pagerState.viewPager.setCurrentItem(pagerState.myCoursesIndex, true);
                            }
                        }
                        // onLibraryRefreshed runs whenever a callback is set, whether or not the
                        // cleanup happened.
                        libraryCallback.activity.onLibraryRefreshed();
                    }
                } else {
                    // On failure only the error text is forwarded; stored entries and preferences
                    // are left unchanged.
                    LibraryRefresh.Callback callback = ((LibraryRefresh.SyncHandler) listener).callback;
                    if (callback != null) {
                        callback.onSyncFailed(syncResult.error);
                    }
                }
            }
        }

        public PublicationSyncTask(SyncListener l) {
            listener = l;
        }
    }

    /**
     * Holds either a failed outcome with an error message or the full parsed sync payload;
     * failure() builds the former with every payload field null.
     */
    public static final class SyncResult {
        public boolean success;
        public List<Publication> publications;
        public String error; 
        public List<TagStore.TagLabel> tagPairs;
        public WelcomeVideo welcomeVideo;
		public String feedbackUrl;
        public List<ContentLink> menuLinks;

        public static SyncResult failure(String error) {
            return new SyncResult(false, null, error, null, null, null, null);
        }

        public SyncResult(boolean success, List<Publication> publications, String error, List<TagStore.TagLabel> tagPairs, WelcomeVideo welcomeVideo, String feedbackUrl, List<ContentLink> menuLinks) {
            this.success = success;
            this.publications = publications;
            this.error = error;
            this.tagPairs = tagPairs;
            this.welcomeVideo = welcomeVideo;
            this.feedbackUrl = feedbackUrl;
            this.menuLinks = menuLinks;
        }
    }

    /**
     * Marker type for sync listeners with no methods; the result path additionally requires the
     * concrete listener to be a LibraryRefresh.SyncHandler.
     */
    public interface SyncListener {}

    /**
     * One publication as parsed from the server's list, with access flags derived from
     * access_status and optional fields boxed so absence stays visible.
     */
    public static final class Publication {
        public String code;
        public String title;
        public String subtitle;
		public String sortTitle;
        public String description;
        public String longDescription;
        public int serverVersion;
        public boolean assigned;
        public boolean unassigned;
        public boolean locked;
        public String lockMessage;
        public boolean forceDelete;
        public boolean available;
        public boolean purchasable;
        public String purchaseId;
        public boolean compatible;
        public int completeness;
        public Boolean favourite;
        public Long downloadSize;
        public Integer progress;
        public Integer mainTestScore;
        public Integer lastActive;
        public Integer completedTimestamp;
        public ArrayList tags;
        public Integer cpdPoints;

        /**
         * publication_code, title, sort_title, server_version, access_status and compatible are
         * required: a missing one throws JSONException, which fails the whole sync in
         * doInBackground.
         */
        public Publication(JSONObject publicationJson, boolean pending) throws JSONException {
            code = publicationJson.getString("publication_code");
            title = publicationJson.getString("title");
            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // leaves the text field null.
            if (publicationJson.isNull("subtitle")) {
                subtitle = null;
            } else {
                subtitle = publicationJson.getString("subtitle");
            }
			sortTitle = publicationJson.getString("sort_title");
            if (publicationJson.isNull("description")) {
                description = null;
            } else {
                description = publicationJson.getString("description");
            }
            if (publicationJson.isNull("long_description")) {
                longDescription = null;
            } else {
                longDescription = publicationJson.getString("long_description");
            }
            serverVersion = publicationJson.getInt("server_version");
            String accessStatus = publicationJson.getString("access_status");
            // All four flags compare the same string, so at most one is true; available is true
            // only when none match, for example an access_status of "open".
            assigned = "assigned".equals(accessStatus);
            unassigned = "unassigned".equals(accessStatus);
            locked = "locked".equals(accessStatus);	
            forceDelete = "force-delete".equals(accessStatus);
            available = !assigned && !unassigned && !locked && !forceDelete;
            // Short-circuit: purchasable is read from the JSON only when pending is true, so a
            // missing purchasable key causes no error while pending is false.
            purchasable = pending && publicationJson.getBoolean("purchasable");
            compatible = publicationJson.getBoolean("compatible");
            // lock_message and purchase_id are required only in the state that uses them.
            if (locked) {
                lockMessage = publicationJson.getString("lock_message");
            }
            if (purchasable) {
                purchaseId = publicationJson.getString("purchase_id");
            }
			
			// "complete" maps to 103, "incomplete" to 102, and any other value or a missing key to
			// 101.
			String completeness_s = publicationJson.optString("completeness", "no-data");
			if ("complete".equals(completeness_s)) {
				completeness = 103;
			} else if ("incomplete".equals(completeness_s)) {
				completeness = 102;
			} else {
				completeness = 101;
			}
			
			// Optional fields stay null when the key is absent, so callers can tell "no data" from
			// a zero or false value.
			if (publicationJson.has("is_favourite")) {
				favourite = publicationJson.getBoolean("is_favourite") ;
			} else {
				favourite = null;
			}
			
			if (publicationJson.has("download_size")) {
				downloadSize = publicationJson.getLong("download_size");
			} else {
				downloadSize = null;
			}
			if (publicationJson.has("progress")) {
				progress = publicationJson.getInt("progress");
			} else {
				progress = null;
			}
			if (publicationJson.has("main_test_score")) {
				mainTestScore = publicationJson.getInt("main_test_score");
			} else {
				mainTestScore = null;
			}
			if (publicationJson.has("last_active")) {
				lastActive = publicationJson.getInt("last_active");
			} else {
				lastActive = null;
			}
			if (publicationJson.has("completed_timestamp")) {
				completedTimestamp = publicationJson.getInt("completed_timestamp");
			} else {
				completedTimestamp = null;
			}

			// tags stays null when the array is missing; entries containing a comma or semicolon
			// are skipped.
			JSONArray tagsJson = publicationJson.optJSONArray("tags");
			if (tagsJson != null) {
				tags = new ArrayList<String>();
				for (int i = 0; i < tagsJson.length(); ++i) {
					String tag = tagsJson.getString(i);
					if (tag == null || tag.contains(",") || tag.contains(";")) continue;
					tags.add(tag);
				}
			}
			// optInt gives 0 for a missing or non-numeric value; zero and negative counts are
			// stored as null.
			int cpdPointsValue = publicationJson.optInt("cpd_points");
			if (cpdPointsValue > 0) {
				cpdPoints = new Integer(cpdPointsValue);
			} else {
				cpdPoints = null;
			}
        }
    }
	
	/**
	 * Builds tag labels from an array of two-element [name, code] arrays. An element is skipped if
	 * it is not such a pair, has an empty name or code, or has a name containing a semicolon or
	 * comma. Example: [["Maths","m1"],["a,b","x"],["Solo"]] yields one label. A null source gives
	 * an empty list.
	 */
	public static List parsePairs(JSONArray source) {
		List list = new ArrayList<TagStore.TagLabel>();
		if (source != null) {
			for (int i = 0; i < source.length(); ++i) {
				JSONArray element = source.optJSONArray(i);
				if (element == null || element.length() != 2) continue;
				String name = element.optString(0);
				String code = element.optString(1);
				if (name == null || name.isEmpty()) continue;
				if (name.contains(";") || name.contains(",")) continue;
				if (code == null || code.isEmpty()) continue;
				list.add(new TagStore.TagLabel(name, code));
			}
		}
		return list;
	}
	
	/**
	 * Welcome video reference whose url passed URL parsing and whose title is null rather than
	 * empty.
	 */
	public static final class WelcomeVideo {
		public String url;
		public String title;
		public WelcomeVideo(String url, String title) {
			this.url = url;
			this.title = title;
		}
	}
}
