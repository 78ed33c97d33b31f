package reader.notification;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
* Holds a ReaderActivity together with a flag marking whether it was shown.
*/
public class ActivityHolder
{
    public ReaderActivity activity;
    /**
     * Always false after construction. Only code outside this class changes it.
     */
    public boolean requestPending = false;

    public ActivityHolder (ReaderActivity activity) { this.activity = activity; }
}
