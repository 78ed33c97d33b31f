/*
 * Switches the reader's sidebar to the global notes pane when clicked, reaching the reader through
 * the adapter's host, which must be a ReaderActivity.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.view.View;

public final class GlobalNotesClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;
	
	public GlobalNotesClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.host;
		activity.sidebarView.showPane(SidebarView.SidebarPane.SHOWING_GLOBAL_NOTES);
	}
}
