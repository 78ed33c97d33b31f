/*
 * Runnable that discards the current recording through the recorder reached via
 * owner.activity.audioManager.
 */
package uk.co.dalnotra.reader.ui.blob;

public final class CancelTask implements Runnable
{
	public final BlobHtmlActivity.BridgeState owner;

	public CancelTask(BlobHtmlActivity.BridgeState owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.activity.audioManager.recorder.discardRecording();
	}
}
