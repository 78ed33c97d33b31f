/*
 * Toggles a pagemark when a row of the PagemarkDialog list is clicked. A mark already in the
 * adapter's selected list is deleted for the fragment's publication and page; otherwise a new row
 * is inserted asynchronously. It reads the fragment's adapter, publication and page, so all three
 * must be set before a click.
 */
package reader.notification;

import android.content.ContentValues;
import android.content.DialogInterface;

import app.sync.PagemarkStore;

public class PagemarkDialogClickListener implements DialogInterface.OnClickListener {
    public final PagemarkDialog fragment;

    public PagemarkDialogClickListener (PagemarkDialog fragment) { this.fragment = fragment; }

    @Override
    public void onClick (DialogInterface dialog, int which)
    {
        PagemarkStore.Pagemark item = fragment.adapter.getItem(which);
        // getItem returns null for positions past the last Pagemark, so those clicks do nothing.
        if (item == null) return;

        if (fragment.adapter.selectedMarks.contains(item)) {
            // If it's already set remove it
            PagemarkStore.deleteMark(fragment.publication.publicationCode, fragment.page.id, item.ordinal());
        } else {
            ContentValues values = new ContentValues();
            values.put("publication_code", fragment.publication.publicationCode);
            values.put("page_id", fragment.page.id);
            values.put("mark", item.ordinal());
            PagemarkStore.getHelper().insertAsync("pagemarks", values);
        }
    }

}
