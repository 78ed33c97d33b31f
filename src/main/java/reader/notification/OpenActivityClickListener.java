package reader.notification;

import android.content.Context;
import android.view.View;

import app.blob.BaseReaderActivity;
import app.bridge.BaseActivity;
import app.bridge.Chapter;
import app.reader.AppUtils;

/**
* Opens the blob activity for a blob when clicked.
*/
public final class OpenActivityClickListener implements View.OnClickListener {
    public final Context context;
    public final Chapter.BlobState blob;

    public OpenActivityClickListener (Context context, Chapter.BlobState blob)
    {
        this.context = context;
        this.blob = blob;
    }

    @Override
    public void onClick (View v)
    {
        // The clicked view is ignored. The launch depends only on the context and blob given at
        // construction, and the context is passed through unwrapContext first.
        BaseReaderActivity.launchBlobActivity(AppUtils.unwrapContext(context, BaseActivity.class), blob);
    }
}
