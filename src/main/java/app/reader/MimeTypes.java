/*
 * Maps file extensions to MIME types in a read-only map built once at class load; only epub is
 * listed.
 */
package app.reader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MimeTypes {

    public final static Map<String, String> mimeTypes;

    static {
        Map<String, String> mm = new HashMap<>();
        mm.put("epub", "application/epub+zip");
        mimeTypes = Collections.unmodifiableMap(mm);
    }

}
