package uk.co.dalnotra.reader.ui.blob;

public final class FinishTask implements Runnable
{
	public final BlobHtmlActivity.HtmlTaskHost owner;

	public FinishTask(BlobHtmlActivity.HtmlTaskHost owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Stops the activity's current recording or playback through its recorder.
		owner.activity.audioManager.finish();
	}
}
