package uk.co.dalnotra.reader.ui.blob;

public final class CancelTask implements Runnable
{
	public final BlobHtmlActivity.HtmlTaskHost owner;

	public CancelTask(BlobHtmlActivity.HtmlTaskHost owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Cancels through the recorder's file helper rather than the recorder itself.
		owner.activity.audioManager.fileHelper.cancel();
	}
}
