/*
 * Runnable that stops the current recording on the owning activity's audioManager.
 */
package uk.co.dalnotra.reader.ui.blob;

public final class FinishTask implements Runnable
{
	public final BlobHtmlActivity.BridgeState owner;

	public FinishTask(BlobHtmlActivity.BridgeState owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.activity.audioManager.stopRecording();
	}
}
