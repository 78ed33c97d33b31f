/*
 * Measures each publication's installed directory on a background AsyncTask, then records a
 * changed size on the publication and saves it. A shared set of codes keeps one measurement per
 * code running at a time.
 */
package app.reader;

import android.os.AsyncTask;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.sync.PublicationStore;

import uk.co.dalnotra.reader.core.BearApplication;

public final class SizeLoader {
    public static Set<String> inProgress = Collections.synchronizedSet(new HashSet<String>());

    public static void startSizeTask(String code) {
        // Skips codes already being measured. The code is removed when the task finishes.
        if (inProgress.contains(code)) return;
        inProgress.add(code);
        DirSizeTask task = new DirSizeTask(code);
        task.execute();
    }

    public static final class DirSizeTask extends AsyncTask<Void, Void, Long> {

        public String code;

        public DirSizeTask(String code) {
            this.code = code;
        }

        @Override
        public final Long doInBackground(Void... unused) {
            File dir = new File(BookStorage.getStorageRoot(BearApplication.instance), code);
            // A missing directory yields null, meaning "not installed".
            return dir.isDirectory() ? AppUtils.getDirectorySize(dir) : null;
        }

        @Override
        public final void onPostExecute(Long size) {
            PublicationStore.Publication pub = PublicationStore.getByCode(code);
            // When both values are null, nothing changes. Otherwise needsSave is set only on a
            // real change, e.g. stored 100 and measured 120.
            if (size != null || pub.installedSize != null) {
                if (size == null) {
                    pub.installedSize = null;
                    pub.needsSave = true;
                } else if (pub.installedSize == null || !pub.installedSize.equals(size)) {
                    pub.installedSize = size;
                    pub.needsSave = true;
                }
            }
            pub.saveIfDirty();
            inProgress.remove(code);
        }
    }
}
