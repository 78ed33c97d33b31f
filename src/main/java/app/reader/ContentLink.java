/*
 * Turns a JSON array of link objects into immutable label, URI and embedded-tab values, skipping
 * each element that is not an object or lacks a valid field.
 */
package app.reader;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentLink {
    public final String label;
    public final Uri uri;
    public final boolean embedded;

    public ContentLink(String label, Uri uri, boolean embedded) {
        this.label = label;
        this.uri = uri;
        this.embedded = embedded;
    }

    public static List<ContentLink> parseLinks(JSONArray src) {
        ArrayList<ContentLink> r = new ArrayList<>();
        int limit = src.length();
        for(int ii = 0; ii < limit; ++ii) {
            // optJSONObject gives null for elements that are not objects, so a string or number in
            // the array is skipped instead of failing the whole parse.
            JSONObject jo = src.optJSONObject(ii);
            if(jo == null) {
                continue;
            }
            ContentLink link = null;
            // A missing or mistyped label, url or embedded_tab throws JSONException, which leaves
            // link null so only that element is dropped.
            try {
                String label = jo.getString("label");
                String url = jo.getString("url");
                boolean embedded = jo.getBoolean("embedded_tab");
                Uri uri = Uri.parse(url);
                link = new ContentLink(label, uri, embedded);
            } catch(JSONException ignored) {
            }
            if(link != null) {
                r.add(link);
            }
        }
        return r;
    }
}
