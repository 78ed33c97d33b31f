package uk.co.dalnotra.reader.ui.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

import api.BadgeFetchTask;
import api.SyncHelper;
import app.library.tabs.LibraryTabsAdapter;
import app.library.tabs.PagerState;
import app.library.tabs.WelcomeVideoDialog;
import app.reader.AppReset;
import app.reader.AppSupport;
import app.reader.ContentLink;
import app.reader.CoverCache;
import app.reader.ReaderPrefs;
import app.sync.PublicationStore;
import bridge.BridgeActivity;
import concurrency.ExecutorHolder;
import dialog.ConfirmDialog;
import sync.LibraryRefresh;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.kodiak.AuthenticatedKodiakActivity;
import uk.nimbl.hackneyvs.R;

/**
 * The library home: three tabs (My courses, Available, Completed) in a pager, a refresh of the
 * publication list from the server on every start (which also offers the server's welcome video
 * once), and a menu with the account forms, badges, feedback, the server's links, help, credits
 * and log out. Launch extras (acted on at first creation only):
 * "new-login" syncs every installed publication with the new login, "auto-menu" = "use_code" opens
 * the activation-code form, with "auto-menu-error" shown over it.
 */
public class LibraryActivity extends BridgeActivity {
    /**
     * The request code under which onActivityResult recognises results of the Kodiak forms.
     */
    public static final int REQUEST_KODIAK = 1;
    /** Result of the activation-code form when publications were assigned. */
    public static final int RESULT_ASSIGNED = 1;

    public PagerState pagerState;
    public ExtractPublicationService.DownloadWatcher downloadWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.library_activity, null, false);
        setContentView(root);
        ViewPager2 pager = root.findViewById(R.id.library_view_pager);
        pager.setAdapter(new LibraryTabsAdapter(this));
        pagerState = new PagerState(root, pager);
        // Installs the packages of downloads started from the library tabs.
        downloadWatcher = new ExtractPublicationService.DownloadWatcher(this);
        // Only on first creation: a recreated activity (e.g. after rotation) does not sync again
        // or reopen the form.
        if (savedInstanceState == null) {
            // With nothing in My courses the library opens on Available, the tab PublicationSync
            // leaves for My courses once a new login's refresh has brought courses.
            if (!PublicationStore.hasUncompletedFavourites()) {
                // False jumps straight to the tab without a scroll animation.
                pager.setCurrentItem(pagerState.availableIndex, false);
            }
            Intent intent = getIntent();
            if (intent.getBooleanExtra("new-login", false)) {
                // The new login's data for every installed publication is fetched, not just the
                // open one.
                SyncHelper.syncAll(true);
            }
            if ("use_code".equals(intent.getStringExtra("auto-menu"))) {
                startKodiakActivity(AuthenticatedKodiakActivity.KodiakForm.ACTIVATION_CODE, null);
                String error = intent.getStringExtra("auto-menu-error");
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // In onStart, so every return to the library refreshes, not only its creation.
        refreshLibrary();
    }

    @Override
    public void onResume() {
        super.onResume();
        downloadWatcher.resumePendingDownloads();
        // Also offered here, for a video URL stored by an earlier refresh.
        offerWelcomeVideo();
    }

    /**
     * After a successful refresh: the server answers again, so covers that failed for want of a
     * network are tried anew; the menu shows the feedback and links it stored, and the welcome
     * video it may have named is offered.
     */
    public final void onLibraryRefreshed() {
        CoverCache.retryAfterNetworkFailure();
        invalidateOptionsMenu();
        // Showing a dialog after the state is saved throws IllegalStateException, so a refresh
        // that ends then offers nothing; onResume offers it later.
        if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            offerWelcomeVideo();
        }
    }

    /**
     * The welcome video is offered once, as soon as the server has named one.
     */
    public final void offerWelcomeVideo() {
        String videoUrl = ReaderPrefs.getWelcomeVideoUrl(this);
        // The tag check keeps a second dialog from opening when both onResume and a refresh offer
        // the video.
        if (videoUrl != null && !ReaderPrefs.getPrefs(this).getBoolean("have-offered-welcome-video", false)
                && getSupportFragmentManager().findFragmentByTag("welcomevideo") == null) {
            WelcomeVideoDialog dialog = new WelcomeVideoDialog();
            Bundle args = new Bundle();
            args.putString("initial-url", videoUrl);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "welcomevideo");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so completionReceiver must be registered again before each pause.
        unregisterReceiver(downloadWatcher.completionReceiver);
    }

    /**
     * Asks the server for the publication list; without a login there is nothing to ask for.
     */
    public final void refreshLibrary() {
        // Without a token no request is made and no failure snackbar is shown.
        if (AppSupport.hasAuthToken(this)) {
            LibraryRefresh.start(new SyncCallback(this));
        }
    }

    public final void openPublicationDetails(String publicationCode) {
        startActivity(new Intent(this, PublicationDetailsActivity.class).putExtra("pubcode", publicationCode));
    }

    /**
     * Opens a Kodiak web form; extraPath, if any, is appended to the form's path.
     */
    public final void startKodiakActivity(AuthenticatedKodiakActivity.KodiakForm form, String extraPath) {
        Intent intent = new Intent(this, AuthenticatedKodiakActivity.class);
        intent.putExtra("uk.co.dalnotra.reader.kodiakform", form);
        if (extraPath != null) {
            intent.putExtra("uk.co.dalnotra.reader.kodiakextrapath", extraPath);
        }
        // Results come back to onActivityResult under REQUEST_KODIAK.
        startActivityForResult(intent, REQUEST_KODIAK);
    }

    /**
     * Newly assigned publications are listed under Available; the refresh on start loads them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_KODIAK && resultCode == RESULT_ASSIGNED) {
            // Unlike the jump in onCreate, this one scrolls with animation.
            pagerState.viewPager.setCurrentItem(pagerState.availableIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.library_menu, menu);
        return true;
    }

    /**
     * Items that depend on server settings are shown only when set; the server's custom links are
     * added after the fixed items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.library_menu_use_code).setVisible(getResources().getBoolean(R.bool.allow_activation_codes));
        menu.findItem(R.id.library_menu_feedback).setVisible(ReaderPrefs.getFeedbackUrl(this) != null);
        // onPrepareOptionsMenu runs again after every invalidateOptionsMenu, so the old links are
        // removed first; otherwise they would be added twice.
        menu.removeGroup(R.id.library_menu_links);
        List<ContentLink> links = getCustomLinks();
        for (int i = 0; i < links.size(); i++) {
            menu.add(R.id.library_menu_links, Menu.NONE, Menu.NONE, links.get(i).label)
                    .setIntent(new Intent(Intent.ACTION_VIEW, links.get(i).uri));
        }
        return true;
    }

    public final List<ContentLink> getCustomLinks() {
        // No stored links ("[]") and unreadable JSON both give an empty list.
        String stored = ReaderPrefs.getPrefs(this).getString("custom-library-menu-links", "[]");
        try {
            return ContentLink.parseLinks(new JSONArray(stored));
        } catch (JSONException e) {
            return ContentLink.parseLinks(new JSONArray());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.library_menu_use_code) {
            startKodiakActivity(AuthenticatedKodiakActivity.KodiakForm.ACTIVATION_CODE, null);
        } else if (id == R.id.library_menu_account_details) {
            startKodiakActivity(AuthenticatedKodiakActivity.KodiakForm.ACCOUNT_DETAILS, null);
        } else if (id == R.id.library_menu_change_password) {
            startKodiakActivity(AuthenticatedKodiakActivity.KodiakForm.CHANGE_PASSWORD, null);
        } else if (id == R.id.library_menu_badges) {
            // The badge lookup runs in the background on the shared executor.
            new BadgeFetchTask(new BadgeListener(this)).executeOnExecutor(ExecutorHolder.getExecutor());
        } else if (id == R.id.library_menu_feedback) {
            // The item is visible only when the feedback URL is non-null, so a non-null string
            // reaches Uri.parse.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ReaderPrefs.getFeedbackUrl(this))));
        } else if (id == R.id.library_menu_help) {
            showHelpPage(HelpReaderActivity.HelpPage.LIBRARY);
        } else if (id == R.id.library_menu_credits) {
            showHelpPage(HelpReaderActivity.HelpPage.CREDITS);
        } else if (id == R.id.library_menu_log_out) {
            LogOutDialog dialog = new LogOutDialog();
            Bundle args = new Bundle();
            args.putInt("title", R.string.library_log_out);
            args.putInt("message", R.string.library_log_out_message);
            args.putInt("action", R.string.library_log_out);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "confirmdialog");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public final void showHelpPage(HelpReaderActivity.HelpPage page) {
        startActivity(new Intent(this, HelpReaderActivity.class).putExtra("uk.co.dalnotra.reader.helppage", page));
    }

    /**
     * Log out wipes the local data of this login (database, settings, books) and returns to the
     * login screen.
     */
    public static class LogOutDialog extends ConfirmDialog {
        @Override
        public final void onConfirm() {
            Activity activity = requireActivity();
            // The data is wiped before the login screen opens, so it starts with nothing from the
            // old login.
            AppReset.resetAppData(activity, true);
            AppSupport.openLogin(activity);
        }
    }

    /**
     * Receives the badge page address; BadgeFetchTask opens it from this activity.
     */
    public static final class BadgeListener implements BadgeFetchTask.BadgeCallback {
        public LibraryActivity activity;

        public BadgeListener(LibraryActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Told by the library refresh; on success PublicationSync itself moves the pager on and calls
     * onLibraryRefreshed.
     */
    public static final class SyncCallback implements LibraryRefresh.Callback {
        public LibraryActivity activity;

        public SyncCallback(LibraryActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onSyncFailed(String error) {
            // No snackbar on an activity that is going away.
            if (!activity.isFinishing()) {
                AppSupport.showSnackbar(activity, error);
            }
        }
    }
}
