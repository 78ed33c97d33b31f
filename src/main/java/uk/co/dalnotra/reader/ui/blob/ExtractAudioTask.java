/*
 * Runnable that loads a saved recording for playback. It resets any current playback and stops
 * recording, then opens the named .m4a file in the book's recordings directory through the content
 * resolver. It passes the descriptor and the activity's audio callbacks to the recorder's load.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

import app.audio.AudioFileHelper;
import app.audio.AudioRecorder;
import app.reader.BookStorage;

public final class ExtractAudioTask implements Runnable
{
	public final BlobHtmlActivity.BridgeState owner;
	public final String fileName;

	public ExtractAudioTask(BlobHtmlActivity.BridgeState owner, String fileName)
	{
		this.owner = owner;
		this.fileName = fileName;
	}

	@Override
	public final void run()
	{
		BlobHtmlActivity activity = owner.activity;
		AudioRecorder recorder = activity.audioManager;
		BookStorage storage = activity.bookStorage;
		BlobHtmlActivity.AudioCallbacks listener = activity.audioListener;
		recorder.resetPlayback(listener);
		recorder.stopRecording();
		// The recording is looked up by name with the .m4a extension in the book's
		// recordings directory.
		File audioFile = AudioFileHelper.buildFile(storage.getRecordingsDir(), fileName, ".m4a");
		AssetFileDescriptor descriptor;
		try {
			// If the file cannot be opened, onInterrupted is called on the listener when one is
			// set, and nothing is loaded.
			descriptor = recorder.context.getContentResolver().openAssetFileDescriptor(Uri.fromFile(audioFile), "r");
		} catch (FileNotFoundException e) {
			if (listener != null) {
				listener.onInterrupted();
			}
			return;
		}
		recorder.load(descriptor, listener);
	}
}
