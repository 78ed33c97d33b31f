/*
 * Carries out the reader's developer-menu actions for one ReaderActivity and publication: seeding
 * fake notes, pagemarks, progress and performance rows, clearing stored publication data, dumping
 * fragment-manager state, enabling WebView debugging, and showing build, page and display details
 * in dialogs or snackbars. onDevelMenuItemSelected switches on a menu item id and either acts
 * directly or calls the addFake helpers, which build ContentValues rows and hand them to the note,
 * pagemark and progress stores. The activity, publication and notifier are set at construction and
 * read by the actions.
 */
package reader.notification;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.reader.AppSupport;
import app.reader.ReaderPrefs;
import app.sync.DatabaseHolder;
import app.sync.NoteStore;
import app.sync.PagemarkStore;
import app.sync.PerformanceSeedTransaction;
import app.sync.PerformanceStore;
import app.sync.ProgressStore;
import app.sync.PublicationStore;

import api.SyncHelper;

import app.dialogs.DialogUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.ToolbarController;
import uk.nimbl.hackneyvs.R;

public final class DevelMenuHandler {

    public ReaderActivity activity;
    public PublicationManifest publication;
    /**
     * Used only by the chapter-complete and publication-complete cases, which ask it to show those
     * notifications.
     */
    public NotificationDisplayer notifier;

    public DevelMenuHandler (ReaderActivity activity, PublicationManifest publication, NotificationDisplayer notifier) {
        this.activity = activity;
        this.publication = publication;
        this.notifier = notifier;
    }

    /**
     * Runs the action for one menu item id. toolbarController is read only by the hide-self case,
     * and an id that matches no case falls through the switch with no effect.
     */
    public void onDevelMenuItemSelected (int itemId, ToolbarController toolbarController) {
        switch (itemId) {
            case R.id.reader_devel_menu_add_fake_notes: {
                addFakeNotes();
                break;
            }
            case R.id.reader_devel_menu_add_fake_pagemarks: {
                addFakePagemarks();
                break;
            }
            case R.id.reader_devel_menu_add_fake_performance: {
                // Performance data is seeded by running a PerformanceSeedTransaction for this
                // publication on the performance store's helper.
                PerformanceStore.getDbHelper().runTransaction(new PerformanceSeedTransaction(publication));
                break;
            }
            case R.id.reader_devel_menu_add_fake_progress: {
                addFakeProgress();
                break;
            }
            case R.id.reader_devel_menu_clean_publication_data: {
                // Cleanup runs as a DatabaseHolder transaction, and the snackbar naming the
                // publication code is shown as soon as this call returns.
                DatabaseHolder.getInstance().executeTransaction(new DatabaseHolder.CleanPublicationTask(publication));
                String msg = "Cleaned publication data for " + publication.publicationCode;
                activity.showMessage(msg, Snackbar.LENGTH_SHORT);
                break;
            }
            case R.id.reader_devel_menu_copy_db: {
                // This case only asks the activity for storage permission.
                AppSupport.requestStoragePermission(activity);
                break;
            }
            case R.id.reader_devel_menu_debug_add_all_fake_data: {
                // Runs the note, pagemark and progress seeders and then the performance seed, in
                // that order, with the same calls the four single-item cases make.
                addFakeNotes();
                addFakePagemarks();
                addFakeProgress();
                PerformanceStore.getDbHelper().runTransaction(new PerformanceSeedTransaction(publication));
                break;
            }
            case R.id.reader_devel_menu_dump_fragment_manager: {
                // The autoflushing writer on System.out sends each dump line out as it is printed,
                // and on Android that output lands in logcat, which the snackbar points to.
                PrintWriter writer = new PrintWriter(System.out, true);
                activity.getSupportFragmentManager().dump("", null, writer, null);
                activity.showMessage("See logcat for fragment-manager debug info", Snackbar.LENGTH_SHORT);
                break;
            }
            case R.id.reader_devel_menu_enable_webview_inspector: {
                String msg = "WebView inspector requires Android 4.4 or above";
                // setWebContentsDebuggingEnabled exists only from API 19 (KitKat), so older
                // devices keep the default message and nothing is enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    WebView.setWebContentsDebuggingEnabled(true);
                    msg = "WebView inspector enabled";
                }
                activity.showMessage(msg, Snackbar.LENGTH_LONG);
                break;
            }
            case R.id.reader_devel_menu_font_demo: {
                FontDemoDialogFragment demo = new FontDemoDialogFragment();
                demo.show(activity.getSupportFragmentManager(), "fontdemo");
                break;
            }
            case R.id.reader_devel_menu_hide_self: {
                // hideDevel is set before either branch. With an AppCompat Toolbar the item is
                // removed from that toolbar's menu directly; otherwise the options menu is
                // invalidated so that it is rebuilt.
                toolbarController.hideDevel = true;
                if (!(toolbarController.toolbar instanceof Toolbar)) {
                    toolbarController.activity.invalidateOptionsMenu();
                    break;
                }
                else {
                    Toolbar compat = (Toolbar) toolbarController.toolbar;
                    toolbarController.removeDevelMenuItem(compat.getMenu());
                    break;
                }
            }
            case R.id.reader_devel_menu_show_buildinfo: {
                // The text starts with AppSupport's debug info, then adds the publication code,
                // the version stored for that code in PublicationStore, and the manifest's
                // revision info.
                String info = AppSupport.buildDebugInfo(activity);
                String pubVersion = String.valueOf(PublicationStore.getByCode(publication.publicationCode).version);
                info+= "Publication code: " + publication.publicationCode;
                info+= "\nModule version: " + pubVersion;
                info+= "\n\nModule revision info: \n" + publication.revisionInfo;
                DialogUtils.showMessageFromFragment(activity, "Build info", info);
                break;
            }
            case R.id.reader_devel_menu_show_chapter_complete_notification: {
                // Uses the chapter of the activity's current page.
                notifier.requestChapterComplete(activity.currentPage.chapter);
                break;
            }
            case R.id.reader_devel_menu_show_current_page: {
                // Shows the current chapter id, chunk index and page index, one per line.
                String info =
                        "chapter: " + activity.currentPage.chapter.id + "\n" +
                                "chunk: " + activity.currentPage.chunk.index + "\n" +
                                "page: " + activity.currentPage.index;
                DialogUtils.showMessage(activity.getSupportFragmentManager(), "Current page", info);
                break;
            }
            case R.id.reader_devel_menu_show_display_stats: {
                Resources res = activity.getResources();
                int screenWidth = res.getDisplayMetrics().widthPixels;
                int screenHeight = res.getDisplayMetrics().heightPixels;
                int screenHeightDp = res.getConfiguration().screenHeightDp;
                int screenWidthDp = res.getConfiguration().screenWidthDp;
                float fontScale = res.getConfiguration().fontScale;
                int densityDpi = res.getDisplayMetrics().densityDpi;
                String densityName;
                // Only the six listed density constants get a label, so any other value, e.g. 640,
                // prints as (unknown).
                switch (densityDpi) {
                    case DisplayMetrics.DENSITY_LOW: densityName = "(low)"; break;
                    case DisplayMetrics.DENSITY_MEDIUM: densityName = "(medium)"; break;
                    case DisplayMetrics.DENSITY_TV: densityName = "(tv)"; break;
                    case DisplayMetrics.DENSITY_HIGH: densityName = "(high)"; break;
                    case DisplayMetrics.DENSITY_XHIGH: densityName = "(xhigh)"; break;
                    case DisplayMetrics.DENSITY_XXHIGH: densityName = "(xxhigh)"; break;
                    default: densityName = "(unknown)";
                }
                String screenSize;
                // Masks out the long-ness bits of screenLayout. A value matching neither constant
                // prints the raw masked number.
                switch ((res.getConfiguration().screenLayout) & Configuration.SCREENLAYOUT_LONG_MASK) {
                    case Configuration.SCREENLAYOUT_LONG_YES: screenSize = "long"; break;
                    case Configuration.SCREENLAYOUT_LONG_NO: screenSize = "notlong"; break;
                    default: screenSize = "longness unknown (" + (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) + ")";
                }
                // The size word is put in front of the long-ness text, so a large, long screen
                // reads "large long".
                switch ((res.getConfiguration().screenLayout) & Configuration.SCREENLAYOUT_SIZE_MASK) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL: screenSize = "small " + screenSize; break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL: screenSize = "normal " + screenSize; break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE: screenSize = "large " + screenSize; break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE: screenSize = "xlarge " + screenSize; break;
                    default: screenSize = "size unknown(" + (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + ") " + screenSize;
                }
                // Grade offset comes from the reader preferences for this activity.
                int gradeOffset = ReaderPrefs.getGradeOffset(activity);
                String info = "";
                info+= "Screen width: " + screenWidth;
                info+= "\nScreen Height: " + screenHeight;
                info+= "\nWidth (dp): " + screenWidthDp;
                info+= "\nHeight (dp): " + screenHeightDp;
                info+= "\nLayout: " + screenSize;
                info+= "\nFont scale: " + fontScale;
                info+= "\nDensity DPI: " + densityDpi + " " + densityName;
                info+= "\nGrade offset: " + gradeOffset;
                DialogUtils.showMessageFromFragment(activity, "Display stats", info);
                break;
            }
            case R.id.reader_devel_menu_show_publication_complete_notification: {
                notifier.requestPublicationComplete();
                break;
            }
            case R.id.reader_devel_menu_sync_tracking_data: {
                SyncHelper.startPublicationSync(publication, true);
                activity.showMessage("Requested tracking-data sync for " + publication.publicationCode, Snackbar.LENGTH_SHORT);
                break;
            }
        }
    }

    /**
     * Inserts random pagemarks for every chapter's page id. The loop bound nextInt(5) is drawn
     * again on each pass, so a chapter gets between zero and four rows, and the same mark can be
     * inserted more than once.
     */
    public void addFakePagemarks () {
        Random random = new Random();
        for (Chapter chapter : publication.getChapters()) {
            for (int n = 0; n < random.nextInt(5); n++) {
                ContentValues values = new ContentValues();

                values.put("publication_code", publication.publicationCode);
                values.put("page_id", chapter.getPageId());
                // nextInt(length) yields 0 to length - 1, which is always a valid Pagemark
                // ordinal; with three marks, for example, 0 to 2.
                values.put("mark", random.nextInt(PagemarkStore.Pagemark.values().length));

                // Inserts are asynchronous, so the rows may not be stored yet when this method
                // returns.
                PagemarkStore.getHelper().insertAsync("pagemarks", values);
            }
        }
    }

    /**
     * Two fixed publication codes get hard-coded notes on hard-coded page ids. Any other
     * publication gets random sample notes per chapter. Unlike the random branch, the fixed rows
     * carry only page_id and note.
     */
    public void addFakeNotes () {

        if ("sci_rg".equals(publication.publicationCode)) {

            // One ContentValues is reused, and each put replaces the previous page_id or note
            // before the next insertNote call.
            ContentValues values = new ContentValues();

            values.put("page_id", "sci_rg/humans_as_organisms/nervous_system.html");
            values.put("note", "Synapses - a synapse carries CHEMICAL signals between neurones");
            NoteStore.insertNote(values);
            values.put("note", "Reflex action - signal bypasses the brain and goes via the spinal cord so it is faster. The signal THEN goes to the brain.");
            NoteStore.insertNote(values);

            values.put("page_id", "sci_rg/humans_as_organisms/eye.html");
            values.put("note", "REMEMBER rods and cones. Cones are colour. Rods are dim.");
            NoteStore.insertNote(values);
            values.put("note", "Close objects - lense is fat. Far objects - lense is thin.");
            NoteStore.insertNote(values);
            values.put("note", "Radials make the pupil larger. Circulars make it smaller.");
            NoteStore.insertNote(values);

            values.put("page_id", "sci_rg/humans_as_organisms/hormones.html");
            values.put("note", "Diabetes means not having enough insulin so blood sugar is too high");
            NoteStore.insertNote(values);
            values.put("note", "I need to practice labelling endocrine organs");
            NoteStore.insertNote(values);

            values.put("page_id", "sci_rg/humans_as_organisms/menstrual_cycle.html");
            values.put("note", "I don't understand what the corpus luteum is - ask teacher");
            NoteStore.insertNote(values);
            values.put("note", "Oestrogen thickens the lining - replaced by progesterone which maintains the lining ");
            NoteStore.insertNote(values);
        }
        else if ("mytext".equals(publication.publicationCode)) {

            ContentValues values = new ContentValues();

            values.put("page_id", "mytext/man_couldnt_lose/man_couldnt_lose.html");
            values.put("note", "Ask teacher what 'eerie' means. Still don't understand.");
            NoteStore.insertNote(values);
        }
        else {

            // Random branch: each note is one of the five sample strings, chosen uniformly.
            Random random = new Random();

            ArrayList<String> strings = new ArrayList<>();
            strings.add("This is a sample note of a shortish length.");
            strings.add("I would like to find out more about this subject but who has the relevant resources?");
            strings.add("Well isn't this an uninteresting topic. Maybe I should give up and become a geologist instead.");
            strings.add("What should I have for tea? Burger and chips? Oooh perhaps I could get one of those yummy chocolate cakes from across the road.");
            strings.add("Gah. I'm just not getting this at all.");

            for (Chapter chapter : publication.getChapters()) {
                // nextInt(3) is drawn again on each pass, so each chapter gets zero to two notes.
                for (int n = 0; n < random.nextInt(3); n++) {

                    ContentValues values = new ContentValues();
                    values.put("publication_code", publication.publicationCode);
                    values.put("page_id", chapter.getPageId());
                    values.put("note", strings.get(random.nextInt(strings.size())));
                    values.put("needs_sync", 1);    // Flag the note for syncing
                    NoteStore.insertNote(values);

                }
            }
        }
    }

    /**
     * Runs only when progressGranularity is 2. For each chapter it inserts progress rows for the
     * first n tasks in list order, with n chosen at random.
     */
    public void addFakeProgress () {
        Random random = new Random();
        if (publication.progressGranularity == 2) {
            for (Chapter chapter : publication.getChapters()) {
                // With no tasks the loop stops at once. Otherwise the bound nextInt(size + 1)
                // never exceeds size, so tasks.get(n) stays in range; with three tasks, for
                // example, n only reaches 0 to 2.
                for (int n = 0; !chapter.tasks.isEmpty() && n < random.nextInt(chapter.tasks.size() + 1); n++) {
                    ContentValues values = new ContentValues();
                    values.put("publication_code", publication.publicationCode);
                    values.put("chapter_id", chapter.id);
                    values.put("task_id", chapter.tasks.get(n).taskId);
                    ProgressStore.getDbHelper().insertAsync("progress", values);
                }
            }
        }
    }

    /**
     * Dialog that shows the font demo layout under the title "Fonts". It is a static nested class,
     * so the fragment manager can recreate it without an outer instance.
     */
    public static class FontDemoDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog (Bundle savedInstanceState) {
            FragmentActivity parent = getActivity();
            // Inflated with no parent because the AlertDialog builder attaches the view itself.
            View layout = getActivity().getLayoutInflater().inflate(R.layout.reader_devel_font_demo, null);
            AlertDialog.Builder dialog = new AlertDialog.Builder(parent);
            dialog.setTitle("Fonts");
            dialog.setView(layout);
            return dialog.create();
        }
    }

}
