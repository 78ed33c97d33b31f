/*
 * Shows the settings dialog when clicked, using the support fragment manager of the activity
 * hosting the chapter list adapter, under the tag "settings".
 */
package uk.co.dalnotra.reader.ui.reader;

import android.view.View;

import ui.SettingsDialogFragment;

public final class SettingsClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;
	
	public SettingsClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.host;
		new SettingsDialogFragment().show(activity.getSupportFragmentManager(), "settings");
	}
}
