/*
 * Holds a mutable list of page ID strings, starting empty.
 */
package reader.notification;

import java.util.ArrayList;

public final class NoteBuffer
{

    public ArrayList<String> pageIds = new ArrayList<>();
}
