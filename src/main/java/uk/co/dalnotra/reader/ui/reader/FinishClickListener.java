/*
 * Finishes the reader activity hosting the chapter list adapter when the footer's My library row
 * is tapped.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.view.View;

public final class FinishClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;
	
	public FinishClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v)
	{
		((ReaderActivity) adapter.host).finish();
	}
}
