/*
 * Publishes loaded tag labels through TagStore.setTagLabels so its observers are told.
 */
package app.sync;

import java.util.List;

public final class TagBroadcaster implements TagStore.TagListener
{
    @Override
    public void onTagLabelsChanged(List<TagStore.TagLabel> tagLabels)
    {
        TagStore.setTagLabels(tagLabels);
    }
}
