/*
 * Keeps a wanted label list and, when loaded labels differ from it, writes it to the database and
 * publishes it.
 */
package app.sync;

import java.util.List;

public final class TagSyncListener implements TagStore.TagListener
{
    public final List labels;

    public TagSyncListener(List labels)
    {
        this.labels = labels;
    }

    @Override
    public void onTagLabelsChanged(List<TagStore.TagLabel> newLabels)
    {
        // The list comparison uses TagLabel.equals element by element, in order, so a reordering
        // also counts as a change.
        if (!newLabels.equals(labels))
        {
            // Store first, then publish, so observers see a list that is already saved.
            TagStore.replaceTagLabels(labels);
            TagStore.setTagLabels(labels);
        }
    }
}
