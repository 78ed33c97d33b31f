package reader.notification;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bridge.Chapter;
import app.bridge.PublicationManifest;
import app.sync.PagemarkStore;

import androidx.core.content.ContextCompat;

import androidx.fragment.app.DialogFragment;

import androidx.loader.app.LoaderManager;

import androidx.loader.content.Loader;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.hackneyvs.R;

/**
* Pagemark dialog, allowing the user to set or unset one or more pagemarks
* against a page.
* Loads any existing pagemarks for the page and marks them as selected in the
* adapter when the loader finishes.
*/
public class PagemarkDialog extends DialogFragment implements LoaderManager.LoaderCallbacks {
    public PublicationManifest publication;
    public Chapter.Page page;

    public PagemarkAdapter adapter;

    /**
     * Lists every Pagemark in declaration order, so a position equals the mark's ordinal.
     */
    public final class PagemarkAdapter extends ArrayAdapter<PagemarkStore.Pagemark> {

        public ArrayList<PagemarkStore.Pagemark> selectedMarks;

        public final Context context;
        public final LayoutInflater inflater;

        public PagemarkAdapter (Context context)
        {
            // The resource id is -1 because getView is overridden and inflates its own layout.
            super(context, -1, PagemarkStore.Pagemark.values());
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectedMarks = new ArrayList<>();
        }

        @Override
        public PagemarkStore.Pagemark getItem (int position)
        {
            // Out-of-range positions at the top end return null instead of throwing. Negative
            // positions still throw.
            if (PagemarkStore.Pagemark.values().length <= position) return null;

            return PagemarkStore.Pagemark.values()[position];

        }

        @Override
        public int getCount () { return PagemarkStore.Pagemark.values().length; }

        @Override
        public long getItemId (int position)
        {
            // The id is the ordinal, or -1 past the end of the enum.
            if (PagemarkStore.Pagemark.values().length <= position) return -1;

            return PagemarkStore.Pagemark.values()[position].ordinal();
        }

        /**
         * convertView is never reused. Each row is freshly inflated, so an unselected row cannot
         * keep a stale highlight background.
         */
        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {

            // Get mark for this position to inflate layout
            PagemarkStore.Pagemark mark = getItem(position);
            if (mark == null) return null;

            // Inflate using parent layout params
            View container = inflater.inflate(R.layout.pager_pagemark_item, parent, false);

            ImageView icon = (ImageView)container.findViewById(R.id.mark_list_item_icon);
            TextView text = (TextView)container.findViewById(R.id.mark_list_item_text);

            // Set views to match mark
            icon.setImageDrawable(ReaderActivity.markDrawable(context, mark, false));
            text.setText(mark.labelRes);

            // Highlight marks that are already set
            if (selectedMarks != null && selectedMarks.contains(mark)) {
                container.setBackgroundColor(ContextCompat.getColor(context, R.color.material_selected_item));
            }
            return container;
        }

    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState)
    {
        // Look up the publication and the page
        publication = PublicationManifest.forContext(getActivity());

        String pageId = getArguments().getString("page_id");
        try {
            // The loader starts only after the page is found, because onCreateLoader reads page.id.
            page = publication.getPageById(pageId);
            // Async! initialise loader to fetch existing marks
            LoaderManager.getInstance(this).initLoader(0, null, this);

        } catch (PublicationManifest.NotFoundException ex) {
            // Dismissal is requested, but a dialog is still built and returned below, with page
            // left as it was.
            dismiss(); // page not found: dismiss
        }

        // Configure adapter, dialog builder and listener
        adapter = new PagemarkAdapter(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BearDialogThemeNoMinSize);
        builder.setTitle(R.string.add_pagemark_dialog_title);

        // Pass the adapter and handlers to the dialog
        PagemarkDialogClickListener listener = new PagemarkDialogClickListener(this);
        // Set the adapter and click-listener
        builder.setAdapter(adapter, listener);
        builder.setPositiveButton(R.string.add_pagemark_dialog_cancel, new DismissClickListener());

        // Construct
        return builder.create();
    }

    @Override
    public void onResume ()
    {
        // Reach into the dialog and give its list a fixed width
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The list width is set only on Lollipop and later. Earlier levels keep the default
            // width.
            Dialog d = getDialog();
            if (d instanceof AlertDialog){
                AlertDialog dialog = (AlertDialog) d;
                View listView = dialog.getListView();
                ViewGroup.LayoutParams listParams = listView.getLayoutParams();
                // If the list has no layout params yet, its width is left unchanged.
                if (listParams != null) {
                    listParams.width = dialog.getContext().getResources().getDimensionPixelSize(R.dimen.reader_pagemark_dialog_listview_width);
                    listView.setLayoutParams(listParams);
                }
            }
        }
        super.onResume();
    }

    @Override
    public Loader onCreateLoader (int id, Bundle args)
    {
        // Expands to "publication_code = ? AND page_id = ?", with the arguments bound in that
        // order.
        String selection = String.format("%s = ? AND %s = ?", "publication_code", "page_id");
        String[] selectionArgs = new String[]{ publication.publicationCode, page.id };
        return PagemarkStore.queryMarks(selection, selectionArgs);
    }

    @Override
    public void onLoadFinished (Loader loader, Object c)
    {
        Cursor cursor = (Cursor)c;
        // Rewinds to before the first row, so the loop visits every row even if the cursor was
        // read before.
        cursor.moveToPosition(-1);

        ArrayList<PagemarkStore.Pagemark> marks = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Column 3 must hold the mark ordinal, which depends on the column order from
            // queryMarks.
            PagemarkStore.Pagemark mark = PagemarkStore.Pagemark.fromOrdinal(cursor.getInt(3));
            marks.add(mark);
        }

        // The selection is replaced, not appended, so marks deleted since the last load lose their
        // highlight. notifyDataSetChanged then redraws the rows.
        adapter.selectedMarks.clear();
        adapter.selectedMarks.addAll(marks);
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset (Loader loader) { }

}
