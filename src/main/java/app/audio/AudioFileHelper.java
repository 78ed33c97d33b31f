/*
 * Records microphone audio through one MediaRecorder into a temporary file and, on a good stop,
 * renames it to the final file. The recorder field doubles as the recording flag: it is non-null
 * only between setup and release. A user stop, a recorder error and a reached duration or size
 * limit all end in either stopAndSave or discardRecording, and both go through releaseRecorder.
 * AudioRecorder.startRecording creates the recorder and sets both file fields before recording
 * starts.
 */
package app.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public final class AudioFileHelper implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
   public AudioRecorder controller;
   public MediaRecorder recorder;
   public Context context;
   public File tempFile;
   public File finalFile;

   public AudioFileHelper(Context context, AudioRecorder controller) {
      this.controller = controller;
      // Toasts go through the application context, not the context passed in.
      this.context = context.getApplicationContext();
   }

   public static File buildFile(File directory, String name, String extension) {
      return new File(directory, name + extension);
   }

   public final void discardRecording() {
      if (this.isRecording()) {
         // Read before releaseRecorder, because that call sets tempFile to null.
         File file = this.tempFile;
         this.releaseRecorder();
         if (file.exists()) {
            file.delete();
         }

      }
   }

   public final void releaseRecorder() {
      // Reset comes before release. After this, isRecording returns false.
      this.recorder.reset();
      this.recorder.release();
      this.recorder = null;
      this.tempFile = null;
      this.finalFile = null;
      // The controller's callback is told once and then cleared, so a second release does not
      // notify it again.
      if (this.controller.stopCallback != null) {
         ((BlobHtmlActivity.AudioCallbacks) this.controller.stopCallback).onRecordingFinished();
         this.controller.stopCallback = null;
      }

   }

   public final boolean isRecording() {
      return this.recorder != null;
   }

   public final void showToast(String message) {
      Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
   }

   public final void stopAndSave() {
      if (this.isRecording()) {
         String message;
         try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured. In
            // that case the partial file is deleted instead of saved.
            this.recorder.stop();
         } catch (RuntimeException e) {
            message = "Nothing was recorded";
            this.showToast(message);
            this.discardRecording();
            return;
         }

         // Both files are copied to locals before releaseRecorder sets the fields to null.
         File recorded = this.tempFile;
         File target = this.finalFile;
         this.releaseRecorder();
         if (!recorded.exists()) {
            this.showToast("Recorded file has been lost");
            return;
         }

         // If the rename fails, the temporary ".new" file stays in the recordings directory under
         // its own name.
         if (!recorded.renameTo(target)) {
            this.showToast("Finalising the recording failed");
            return;
         }

      }
   }

   @Override
   public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
      this.showToast("Error from recorder: " + what + " / " + extra);
      this.discardRecording();
   }

   @Override
   public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
      // Reaching either limit stops the recording, and what
      // was recorded is saved.
      if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
         this.stopAndSave();
      }

   }
}
