/*
 * Opens the help screen when clicked by starting HelpReaderActivity from the reader that hosts the
 * chapter list adapter. The READER help page is passed as an intent extra, and the host must be a
 * ReaderActivity.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Intent;
import android.view.View;

import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;

public final class HelpClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;
	
	public HelpClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.host;
		Intent intent = new Intent(activity, HelpReaderActivity.class);
		intent.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.READER);
		activity.startActivity(intent);
	}
}
