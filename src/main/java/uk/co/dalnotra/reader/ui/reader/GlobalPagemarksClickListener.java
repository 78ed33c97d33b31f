/*
 * Switches the reader's sidebar to the global pagemarks pane when clicked, reaching the reader
 * through the adapter's host, which must be a ReaderActivity.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.view.View;

public final class GlobalPagemarksClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;
	
	public GlobalPagemarksClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.host;
		activity.sidebarView.showPane(SidebarView.SidebarPane.SHOWING_GLOBAL_PAGEMARKS);
	}
}
