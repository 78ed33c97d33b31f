/*
 * Shows the list of available publications, filtered by a search query and an optional tag, with
 * multi-selection that opens an action mode to delete or re-download the selected items.
 * onCreateView binds the views and restores the selected keys and tag from saved state. It then
 * starts loader 0 over all publications and subscribes to tag-label and cover updates, which
 * onDestroyView removes again. Each loaded cursor reaches onCursorLoaded, which swaps it into the
 * adapter and uses the item count and the tag labels to decide whether the search view and tag
 * spinner show. searchQuery and selectedTag hold the filter state that the listeners update and
 * hand to the adapter's applyFilter.
 */
package app.library.tabs;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.binding.AvailableViews;
import app.dialogs.DialogUtils;
import app.publications.PublicationPreparer;
import app.sync.PublicationStore;
import app.sync.TagBroadcaster;
import app.sync.TagStore;
import dialog.ConfirmDialog;
import downloads.PublicationDownloadManager;
import downloads.DownloadRequest;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.kodiak.AuthenticatedKodiakActivity;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;

/**
 * Fields are public and are read directly by the inner listener classes, which share this
 * fragment's state.
 */
public class AvailableTabFragment extends LibraryTabFragment {

    public static final int defaultPosition = 0;

    /**
     * Added to TagStore.listeners in onCreateView and removed in onDestroyView; the same instance
     * is used both times so the removal finds it.
     */
    public PublicationsChangeListener tagLabelsListener = new PublicationsChangeListener();

    public AvailablePublicationsAdapter publicationAdapter;

    public TagFilterAdapter tagAdapter;

    /**
     * Null until TagStore has labels; a null or empty list hides the tag spinner and drops any tag
     * filter.
     */
    public List<TagStore.TagLabel> tagLabels;

    public AvailableViews views;

    /**
     * Set in onResume and cleared in onPause; tag-label changes rebuild the spinner only while
     * true, and onResume rebuilds it anyway.
     */
    public boolean resumed;

    /**
     * The running contextual action mode, or null; onDestroyActionMode clears it only if it is
     * still the same mode.
     */
    public ActionMode actionMode;

    /**
     * True only while onPause finishes the action mode, so onDestroyActionMode keeps the selection
     * and onResume can start the mode again from it.
     */
    public boolean actionModeFinishing;

    /**
     * Current search text, updated on each keystroke; reset to null when the list is too short to
     * offer search.
     */
    public String searchQuery = null;

    /**
     * Tag code to filter by, or null for all tags; saved under "selected-tag-code" and read back
     * here on recreation.
     */
    public String selectedTag = null;

    @Nullable
    @Override
    public final android.view.View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager attaches the returned root.
        View root = inflater.inflate(uk.nimbl.hackneyvs.R.layout.library_tab_available_fragment, container, false);
        // Bind the child views; the id of the first missing one is reported.
        AvailableViews bound = null;
        // Example: if the spinner holder is absent, missingId was already advanced to
        // library_spinner_holder before its lookup, so the exception names that view.
        int missingId = uk.nimbl.hackneyvs.R.id.library_searchview_available_pubs;
        SearchView searchView = root.findViewById(uk.nimbl.hackneyvs.R.id.library_searchview_available_pubs);
        if (searchView != null) {
            missingId = uk.nimbl.hackneyvs.R.id.library_spinner_filter_by_tag;
            Spinner tagSpinner = root.findViewById(uk.nimbl.hackneyvs.R.id.library_spinner_filter_by_tag);
            if (tagSpinner != null) {
                missingId = uk.nimbl.hackneyvs.R.id.library_spinner_holder;
                RelativeLayout spinnerHolder = root.findViewById(uk.nimbl.hackneyvs.R.id.library_spinner_holder);
                if (spinnerHolder != null) {
                    missingId = uk.nimbl.hackneyvs.R.id.library_tab_empty_list_text;
                    TextView emptyText = root.findViewById(uk.nimbl.hackneyvs.R.id.library_tab_empty_list_text);
                    if (emptyText != null) {
                        missingId = uk.nimbl.hackneyvs.R.id.library_use_code_button;
                        Button useCodeButton = root.findViewById(uk.nimbl.hackneyvs.R.id.library_use_code_button);
                        if (useCodeButton != null) {
                            missingId = uk.nimbl.hackneyvs.R.id.publication_list_recycler;
                            RecyclerView recycler = root.findViewById(uk.nimbl.hackneyvs.R.id.publication_list_recycler);
                            if (recycler != null) {
                                // The root is cast to ConstraintLayout, so the inflated layout's
                                // root must be one.
                                bound = new AvailableViews((ConstraintLayout) root, searchView, tagSpinner, spinnerHolder, emptyText, useCodeButton, recycler);
                            }
                        }
                    }
                }
            }
        }
        if (bound == null) {
            // bound stays null only when some lookup failed; getResourceName turns the id into its
            // resource name for the message.
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        ConstraintLayout layout = (ConstraintLayout) root;
        views = bound;
        // On a fresh start no keys are restored and the adapter receives null.
        ArrayList<String> selected = null;
        if (savedInstanceState != null) {
            selected = savedInstanceState.getStringArrayList("multi-selected-publications");
            CharSequence selectedTagCode = savedInstanceState.getCharSequence("selected-tag-code");
            if (selectedTagCode != null) {
                selectedTag = selectedTagCode.toString();
            } else {
                selectedTag = null;
            }
        }
        // The callbacks object is both the adapter's click listener, opening publication details,
        // and its selection listener, which refreshes the action mode title.
        publicationAdapter = new AvailablePublicationsAdapter(selected, new AvailableLoaderCallbacks());
        // The allow_activation_codes resource picks the empty-list text and whether the use-code
        // button gets a click handler; onCursorLoaded checks it again for the button's visibility.
        if (getResources().getBoolean(uk.nimbl.hackneyvs.R.bool.allow_activation_codes)) {
            views.emptyText.setText(uk.nimbl.hackneyvs.R.string.library_empty_tab_available_codes);
            views.useCodeButton.setOnClickListener(new ActivationCodeClickListener());
        } else {
            views.emptyText.setText(uk.nimbl.hackneyvs.R.string.library_empty_tab_available_no_codes);
        }
        views.recycler.setAdapter(publicationAdapter);
        views.searchView.setOnSearchClickListener(new SearchOpenClickListener());
        views.searchView.setOnCloseListener(new SearchCloseListener());
        views.searchView.setOnQueryTextListener(new SearchQueryListener());
        // Paired with the removal in onDestroyView; calling it twice without removing would leave
        // the first listener registered.
        registerCoverListener();
        // Start the loader that fills the publication list.
        LoaderManager.getInstance(this).initLoader(0, null, new AvailableLoaderFactory());
        TagStore.listeners.add(tagLabelsListener);
        tagAdapter = new TagFilterAdapter(layout.getContext());
        views.tagSpinner.setAdapter(tagAdapter);
        views.tagSpinner.setOnItemSelectedListener(new FilterSpinnerListener());
        // TagStore.tagLabels is shared static state; it may still be null if labels were never
        // loaded.
        List<TagStore.TagLabel> tagLabels = TagStore.tagLabels;
        if (tagLabels == null) {
            TagStore.loadTagLabels(new TagBroadcaster());
            // it'll get updated via the PublicationsChangeListener when the list loads.
            this.tagLabels = null;
        } else {
            // Wrapped so this fragment cannot modify the shared list; the wrapper still reflects
            // later changes to it.
            this.tagLabels = Collections.unmodifiableList(tagLabels);
        }
        // Runs before the list has loaded, so with no publications yet a restored tag is kept for
        // the first load.
        updateFilterSpinner();
        return layout;
    }

    @Override
    public final void onDestroyView() {
        // The base also removes the cover listener; the second removal does nothing.
        super.onDestroyView();
        // Detaching these listeners keeps the views and tag store from calling into this fragment
        // once its view is gone.
        removeCoverListener();
        views.searchView.setOnQueryTextListener(null);
        views.tagSpinner.setOnItemSelectedListener(null);
        TagStore.listeners.remove(tagLabelsListener);
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.resumed = false;
        // The flag brackets finish so onDestroyActionMode keeps the selection; onResume restarts
        // the mode from it.
        actionModeFinishing = true;
        if (actionMode != null) {
            actionMode.finish();
        }
        actionModeFinishing = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
        // Covers a selection restored from saved state or kept across a pause, so the action mode
        // reappears with it.
        if (publicationAdapter.hasSelection()) {
            startActionMode();
        }
        updateFilterSpinner();
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        // The selected keys are a set; the bundle needs an ArrayList, which onCreateView reads
        // back under the same key.
        ArrayList<String> selectedCodes = new ArrayList<>(publicationAdapter.selectedKeys);
        out.putStringArrayList("multi-selected-publications", selectedCodes);
        // Null when no tag is chosen; onCreateView then restores selectedTag as null.
        out.putCharSequence("selected-tag-code", this.selectedTag);
    }

    @Override
    public final void onCursorLoaded(Cursor data) {
        publicationAdapter.swapCursor(data);
        // Counted after the swap, so the visibility choices below match the new cursor.
        int publicationsCount = publicationAdapter.publications.size();
        if (publicationsCount > 0) {
            // if there are publications then we hide button and explanation text
            views.emptyText.setVisibility(View.GONE);
            views.useCodeButton.setVisibility(View.GONE);
        } else {
            // if there are no publications then we show button and explanation text
            views.emptyText.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(uk.nimbl.hackneyvs.R.bool.allow_activation_codes)) {
                views.useCodeButton.setVisibility(View.VISIBLE);
            } else {
                views.useCodeButton.setVisibility(View.GONE);
            }
        }
        // Search is offered only for 21 or more publications: 20 items hide it and clear both
        // filters, 21 show it.
        if (publicationsCount >= 21) {
            views.searchView.setVisibility(View.VISIBLE);
            // Without tag labels the spinner is hidden, set back to its first entry and the tag
            // filter dropped, while the search view no longer starts iconified and is stretched.
            if (tagLabels == null || tagLabels.isEmpty()) {
                views.spinnerHolder.setVisibility(View.GONE);
                views.tagSpinner.setSelection(0);
                selectedTag = null;
                publicationAdapter.applyFilter(searchQuery, null);
                views.searchView.setIconifiedByDefault(false);
                collapseSearchView();
            } else {
                // With tags, the spinner shows only while the search view is iconified, because an
                // open search view takes its place.
                if (views.searchView.isIconified()) {
                    views.spinnerHolder.setVisibility(View.VISIBLE);
                } else {
                    views.spinnerHolder.setVisibility(View.GONE);
                }
                updateSearchView();
            }
        } else {
            views.searchView.setVisibility(View.GONE);
            // The query is cleared without submitting it; searchQuery and selectedTag are then
            // reset and the unfiltered list applied.
            views.searchView.setQuery(null, false);
            views.spinnerHolder.setVisibility(View.GONE);
            views.tagSpinner.setSelection(0);
            searchQuery = null;
            selectedTag = null;
            publicationAdapter.applyFilter(searchQuery, selectedTag);
        }
    }

    @Override
    public final void onCoverLoaded(@NonNull String publicationCode) {
        // Rebinds only the row for that code so its cover image replaces the placeholder.
        publicationAdapter.notifyPublicationChanged(publicationCode);
    }

    /**
     * Rebuilds the spinner from tagLabels: a "*" entry for all tags, then each label, selecting
     * the one whose code equals selectedTag. For labels A and B with selectedTag B the entries are
     * *, A, B and position 2 is selected; an unknown or null tag gives position 0 and clears
     * selectedTag.
     */
    public final void updateFilterSpinner() {
        // Cleared first so repeated calls, from onResume and from tag-label changes, do not
        // duplicate entries.
        tagAdapter.clear();
        if (tagLabels == null || tagLabels.isEmpty()) {
            views.spinnerHolder.setVisibility(View.GONE);
            selectedTag = null;
            publicationAdapter.applyFilter(searchQuery, null);
            views.searchView.setIconifiedByDefault(false);
            collapseSearchView();
        } else {
            updateSearchView();
            // "*" marks the all-tags entry; FilterSpinnerListener turns it back into a null tag.
            TagStore.TagLabel tagAll = new TagStore.TagLabel("*", getString(uk.nimbl.hackneyvs.R.string.library_filter_tag_all));
            tagAdapter.add(tagAll);
            // count starts at 1 because position 0 is taken by the "*" entry.
            int defaultPosition = 0;
            int count = 1;
            for (TagStore.TagLabel tagLabel : tagLabels) {
                if (tagLabel.tagCode.equals(selectedTag)) {
                    defaultPosition = count;
                }
                tagAdapter.add(tagLabel);
                count++;
            }
            views.tagSpinner.setSelection(defaultPosition);
            if (defaultPosition == 0) {
                selectedTag = null;
            }
            // Search hidden means under 21 items, so the tag filter is dropped as well; until the
            // list has loaded, a restored tag is kept for it.
            if (views.searchView.getVisibility() == View.GONE) {
                views.spinnerHolder.setVisibility(View.GONE);
                if (!publicationAdapter.publications.isEmpty()) selectedTag = null;
                publicationAdapter.applyFilter(searchQuery, selectedTag);
            } else {
                // The spinner and an opened search view are not shown together; it returns when
                // the search view is iconified again.
                if (views.searchView.isIconified()) {
                    views.spinnerHolder.setVisibility(View.VISIBLE);
                } else {
                    views.spinnerHolder.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Makes the search view start iconified but opens it if it still holds text, e.g. after
     * recreation. An iconified view gets wrap-content width; an open one is given width 0 through
     * collapseSearchView.
     */
    public final void updateSearchView() {
        views.searchView.setIconifiedByDefault(true);
        CharSequence query = views.searchView.getQuery();
        if (query != null && query.length() > 0) {
            views.searchView.setIconified(false);
        }
        if (views.searchView.isIconified()) {
            android.view.ViewGroup.LayoutParams params = views.searchView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            views.searchView.setLayoutParams(params);
        } else {
            collapseSearchView();
        }
    }

    /**
     * Sets the layout width to 0; updateSearchView and SearchCloseListener put back wrap-content
     * width when the view is iconified.
     */
    public final void collapseSearchView() {
        android.view.ViewGroup.LayoutParams params = views.searchView.getLayoutParams();
        params.width = 0;
        views.searchView.setLayoutParams(params);
    }

    /**
     * Any running mode is finished first. The mode starts only when the host is an
     * AppCompatActivity, and actionMode holds whatever startSupportActionMode returns.
     */
    public final void startActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionMode.Callback callback = new ActionModeCallback();
            actionMode = appCompatActivity.getDelegate().startSupportActionMode(callback);
        }
    }

    /**
     * For each selected code whose purchase status is 10, removes any DownloadManager job, resets
     * downloadStatus, saves the publication, then prepares and fetches it again. Example: status 7
     * with downloadId 42 removes job 42, sets the id to -1 and the status to 5, saves, then
     * fetches. Status 9 is skipped entirely; unlisted statuses are fetched without a reset.
     */
    private void forceDownload(List<String> publicationCodes) {
        for (String publicationCode : publicationCodes) {
            PublicationStore.Publication pub = PublicationStore.getByCode(publicationCode);
            // Only publications of purchase status 10 (assigned) are re-downloaded; others in the
            // selection are skipped silently.
            if (pub == null || pub.purchaseStatus != 10) {
                continue;
            }
            // Reset the stored download state so the publication is fetched again.
            switch (pub.downloadStatus) {
                case 1:
                case 2:
                case 4:
                    // -1 marks a publication with no DownloadManager job, so only a real job id is
                    // removed.
                    if (pub.downloadId != -1L) {
                        ((DownloadManager) BearApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE)).remove(pub.downloadId);
                        pub.downloadId = -1L;
                    }
                    pub.downloadStatus = 0;
                    PublicationStore.updatePublication(pub);
                    break;
                case 6:
                case 7:
                case 8:
                    if (pub.downloadId != -1L) {
                        ((DownloadManager) BearApplication.instance.getSystemService(Context.DOWNLOAD_SERVICE)).remove(pub.downloadId);
                        pub.downloadId = -1L;
                    }
                    // fall through
                case 3:
                    pub.downloadStatus = 5;
                    PublicationStore.updatePublication(pub);
                    break;
                case 9:
                    // continue here applies to the for loop, so status 9 skips the prepare and
                    // fetch below.
                    continue;
                default:
                    break;
            }
            PublicationPreparer.prepare(pub.code);
            // Each publication gets its own callback, so each failed request can show its own
            // error dialog.
            DownloadRequest.fetch(publicationCode, new DownloadErrorCallback());
        }
    }

    /**
     * The codes travel in the "extra" bundle inside the dialog arguments; title, message and
     * action are string resource ids.
     */
    private void confirmDelete(ArrayList<String> publicationCodes) {
        Bundle extra = new Bundle();
        extra.putStringArrayList("pubcodes", publicationCodes);
        ConfirmDialog dialog = new DeleteConfirmDialog();
        Bundle args = new Bundle();
        args.putInt("title", uk.nimbl.hackneyvs.R.string.delete);
        args.putInt("message", uk.nimbl.hackneyvs.R.string.confirm_delete_message);
        args.putInt("action", uk.nimbl.hackneyvs.R.string.delete);
        args.putBundle("extra", extra);
        FragmentManager fragmentManager = getParentFragmentManager();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "confirmdialog");
    }

    /**
     * Delete confirmation of the action mode: removes every selected publication.
     */
    public static class DeleteConfirmDialog extends ConfirmDialog {
        @Override
        public final void onConfirm() {
            for (String publicationCode : getExtra().getStringArrayList("pubcodes")) {
                PublicationDownloadManager.deletePublication(publicationCode, true);
            }
        }
    }

    /**
     * Stores new labels at once but rebuilds the spinner only while resumed, posting it to the UI
     * thread; a paused fragment catches up in onResume.
     */
    public final class PublicationsChangeListener implements TagStore.TagChangeObserver  {

        @Override
        public final void onTagLabelsChanged(List<TagStore.TagLabel> publicationTagLabels) {
            AvailableTabFragment.this.tagLabels = publicationTagLabels;
            if (resumed) {
                Activity activity = AvailableTabFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            AvailableTabFragment.this.updateFilterSpinner();
                        }
                    });
                }
            }
        }
    }

    /**
     * Queries all publications with no selection; its onLoadFinished hands each cursor to
     * onCursorLoaded.
     */
    public final class AvailableLoaderFactory extends LibraryLoaderCallbacks {

        @NonNull
        @Override
        public final Loader onCreateLoader(int id, Bundle args) {
            return PublicationStore.queryPublications(null, null);
        }
    }

    /**
     * Handles item clicks through ActivityMessageListener and selection changes from the adapter.
     */
    public final class AvailableLoaderCallbacks extends ActivityMessageListener implements AvailablePublicationsAdapter.SelectionListener {

        public final AvailableTabFragment fragment = AvailableTabFragment.this;

        @Override
        public final void onSelectionChanged() {
            ActionMode mode = actionMode;
            if (mode != null) {
                // Invalidating reruns onPrepareActionMode, which retitles the mode with the new
                // selection count.
                mode.invalidate();
            }
        }
    }

    /**
     * Opening search hides the tag spinner and resets it to the all-tags entry, so only the query
     * filters the list.
     */
    public final class SearchOpenClickListener implements android.view.View.OnClickListener {

        @Override
        public final void onClick(View v) {
            views.spinnerHolder.setVisibility(View.GONE);
            views.tagSpinner.setSelection(0);
            selectedTag = null;
            publicationAdapter.applyFilter(searchQuery, null);
            collapseSearchView();
        }
    }

    public final class SearchCloseListener implements SearchView.OnCloseListener {

        @Override
        public final boolean onClose() {
            // API 29 added isIconifiedByDefault; earlier versions offer only the misspelt
            // isIconfiedByDefault.
            boolean startIconified;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startIconified = views.searchView.isIconifiedByDefault();
            } else {
                startIconified = views.searchView.isIconfiedByDefault();
            }
            // When the view starts iconified, closing it brings back the spinner and wrap-content
            // width, undoing the width set when search opened.
            if (startIconified) {
                views.spinnerHolder.setVisibility(View.VISIBLE);
                android.view.ViewGroup.LayoutParams params = AvailableTabFragment.this.views.searchView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                views.searchView.setLayoutParams(params);
            }
            // Returning false lets SearchView carry out its default close.
            return false;
        }
    }

    public final class SearchQueryListener implements SearchView.OnQueryTextListener {

        @Override
        public final boolean onQueryTextSubmit(String query) {
            // Returning false leaves submission to SearchView's default handling; filtering
            // already happens as the text changes.
            return false;
        }

        @Override
        public final boolean onQueryTextChange(String newText) {
            // Filters on every keystroke, keeping whatever tag is selected.
            searchQuery = newText;
            publicationAdapter.applyFilter(newText, selectedTag);
            return true;
        }
    }

    public final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(uk.nimbl.hackneyvs.R.menu.library_context_menu, menu);
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            int selected = publicationAdapter.selectedKeys.size();
            // The count serves as both plural quantity and format argument, e.g. 3 selects the
            // plural form and fills in 3.
            mode.setTitle(getResources().getQuantityString(uk.nimbl.hackneyvs.R.plurals.selected_publication_s, selected, selected));
            return true;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            int id = menuItem.getItemId();
            // Copied into a list, as confirmDelete and forceDownload take one, before finish
            // resets the selection.
            ArrayList<String> selectedCodes = new ArrayList<>(publicationAdapter.selectedKeys);
            if (id == uk.nimbl.hackneyvs.R.id.pub_list_context_delete) {
                AvailableTabFragment.this.confirmDelete(selectedCodes);
                mode.finish();
                return true;
            } else if (id == uk.nimbl.hackneyvs.R.id.pub_list_context_force_download) {
                AvailableTabFragment.this.forceDownload(selectedCodes);
                mode.finish();
                return true;
            }
            // Unknown item ids return false so the click is not consumed.
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Reached when the user closes the mode or after an action; a close from onPause keeps
            // the selection.
            if (!actionModeFinishing) {
                if (publicationAdapter.hasSelection()) {
                    // Clear the selection and refresh every previously selected item.
                    HashSet<String> previousSelection = publicationAdapter.selectedKeys;
                    publicationAdapter.selectedKeys = new HashSet<>();
                    for (String publicationCode : previousSelection) {
                        publicationAdapter.notifyPublicationChanged(publicationCode);
                    }
                }
            }
            // Checked so that a mode replaced in startActionMode does not clear the newer one.
            if (actionMode == mode) {
                actionMode = null;
            }
        }
    }

    public final class FilterSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public final void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
            Adapter adapter = parent.getAdapter();
            Object item = adapter.getItem(position);
            // Only TagLabel entries change the filter; the "*" entry means no tag.
            if (item instanceof TagStore.TagLabel) {
                TagStore.TagLabel spinnerTagLabel = (TagStore.TagLabel) item;
                String spinnerTag = spinnerTagLabel.tagCode;
                if ("*".equals(spinnerTag)) {
                    selectedTag = null;
                } else {
                    selectedTag = spinnerTag;
                }
                publicationAdapter.applyFilter(searchQuery, selectedTag);
            }
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
            // With nothing selected, the tag filter is dropped and only the query applies.
            selectedTag = null;
            publicationAdapter.applyFilter(searchQuery, null);
        }
    }

    public final class ActivationCodeClickListener implements android.view.View.OnClickListener {

        @Override
        public final void onClick(View v) {
            androidx.fragment.app.FragmentActivity activity = AvailableTabFragment.this.getActivity();
            // Starts the activation-code form only when hosted by LibraryActivity; elsewhere the
            // click does nothing.
            if (activity instanceof LibraryActivity) {
                ((LibraryActivity) activity).startKodiakActivity(AuthenticatedKodiakActivity.KodiakForm.ACTIVATION_CODE, null);
            }
        }
    }

    /**
     * Shows at most one error dialog per callback: done is set after the first error, even when
     * the fragment is not added and no dialog is shown.
     */
    public final class DownloadErrorCallback implements DownloadRequest.ErrorListener {

        public boolean done = false;

        @Override
        public final void onError(String errorMessage) {
            if (! done) {
                String errorTitle = AvailableTabFragment.this.getString(uk.nimbl.hackneyvs.R.string.error_title_download_url);
                if (AvailableTabFragment.this.isAdded()) {
                    FragmentManager fragmentManager;
                    try {
                        fragmentManager = AvailableTabFragment.this.getParentFragmentManager();
                    } catch (IllegalStateException ex) {
                        done = true;
                        return;
                    }
                    DialogUtils.showErrorDialog(fragmentManager, errorTitle, errorMessage);
                }
                done = true;
            }
        }
    }
}
