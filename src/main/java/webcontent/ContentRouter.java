package webcontent;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.List;

/**
 * Serves app content to a WebView under https://appassets.androidplatform.net/: each Route maps a
 * path prefix (e.g. "/assets/") to a Handler that opens the rest of the path.
 */
public final class ContentRouter {
    public static final String DOMAIN = "appassets.androidplatform.net";

    public final List<Route> routes;

    public ContentRouter(List<Route> routes) {
        this.routes = routes;
    }

    /**
     * @return the response for an in-app URL, or null for any other URL (the WebView loads it).
     */
    public WebResourceResponse handle(Uri uri) {
        // Only https on exactly this host is served here; http or any other host goes to the
        // WebView as usual.
        if (!"https".equals(uri.getScheme()) || !DOMAIN.equals(uri.getAuthority())) {
            return null;
        }
        String path = uri.getPath();
        // Routes are tried in list order and the first prefix match wins, so "/assets/fonts/" must
        // come before "/assets/" for both to be reached.
        for (Route route : routes) {
            if (path != null && path.startsWith(route.path)) {
                // "/assets/css/a.css" under route "/assets/" gives "css/a.css".
                String rest = path.substring(route.path.length());
                InputStream stream;
                try {
                    stream = route.handler.open(rest);
                } catch (IOException | RuntimeException e) {
                    stream = null;
                }
                // A missing file still gets a (data-less) response, so the WebView makes no
                // network request for the made-up domain.
                return new WebResourceResponse(stream == null ? null : URLConnection.guessContentTypeFromName(rest), null, stream);
            }
        }
        // No route matched: the WebView handles the URL itself.
        return null;
    }

    public interface Handler {
        InputStream open(String path) throws IOException;
    }

    public static final class Route {
        public final String path;
        public final Handler handler;

        public Route(String path, Handler handler) {
            this.path = path;
            this.handler = handler;
        }
    }

    /** Opens files of the APK's assets folder. */
    public static final class AssetHandler implements Handler {
        public final Context context;

        public AssetHandler(Context context) {
            this.context = context;
        }

        @Override
        public InputStream open(String path) throws IOException {
            // AssetManager.open throws IOException for a missing asset; ACCESS_STREAMING suits
            // reading it once from start to end.
            return context.getAssets().open(path, AssetManager.ACCESS_STREAMING);
        }
    }

    /** Opens app resources by "type/name.ext", e.g. "drawable/logo.png". */
    public static final class ResourceHandler implements Handler {
        public final Context context;

        public ResourceHandler(Context context) {
            this.context = context;
        }

        @Override
        public InputStream open(String path) throws IOException {
            // "drawable/logo.png" gives type "drawable" and name "logo"; "raw/data", with no dot,
            // gives name "data".
            int slash = path.indexOf('/');
            int dot = path.lastIndexOf('.');
            if (slash < 0) {
                // Without a slash there is no resource type to look up.
                return null;
            }
            String type = path.substring(0, slash);
            // A dot before the slash, as in "a.b/c", is not an extension, so the name runs to the
            // end.
            String name = path.substring(slash + 1, dot > slash ? dot : path.length());
            int id = context.getResources().getIdentifier(name, type, context.getPackageName());
            // getIdentifier returns 0 when no such resource exists.
            return id == 0 ? null : context.getResources().openRawResource(id);
        }
    }
}
