/*
 * Runnable that starts an audio recording under the given file name, checking the microphone
 * permission at runtime only on API 23 and later. Without the permission, it may show a rationale
 * snackbar, requests the permission and returns without recording. On earlier versions, recording
 * starts at once.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.material.snackbar.Snackbar;

import uk.nimbl.hackneyvs.R;

public final class RecordStartTask implements Runnable
{
	public final BlobHtmlActivity.BridgeState owner;
	public final String fileName;

	public RecordStartTask(BlobHtmlActivity.BridgeState owner, String fileName)
	{
		this.owner = owner;
		this.fileName = fileName;
	}

	@Override
	public final void run()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (owner.activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (owner.activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
					Snackbar.make(owner.activity.findViewById(android.R.id.content),
						owner.activity.getString(R.string.runtime_permission_rationale_record_audio),
						Snackbar.LENGTH_LONG).show();
				}
				// The name is stored on the activity because this task returns without recording.
				// 201 is the request code that the permission result will carry.
				owner.activity.pendingAudioId = fileName;
				owner.activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 201);
				return;
			}
		}
		owner.activity.audioManager.startRecording(owner.activity.bookStorage, fileName, owner.activity.audioListener);
	}
}
