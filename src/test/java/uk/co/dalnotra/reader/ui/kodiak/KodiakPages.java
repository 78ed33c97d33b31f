package uk.co.dalnotra.reader.ui.kodiak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the WebView of a Kodiak activity: fetches the pages the activity asks for over HTTP (cookies in the
 * WebView's CookieManager), runs the page's form-id script through the activity's bridge, submits its form,
 * follows the kodiak: link a result page moves on to, and hands links to the activity's own WebViewClient.
 */
public final class KodiakPages {
    /** Robolectric's WebView ignores postUrl; this records it as the WebView's request. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null when no post is waiting to be loaded.
         */
        String postUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postUrl = url;
            postData = data;
        }
    }

    public final KodiakActivity activity;
    public String url;
    public String html;

    public KodiakPages(KodiakActivity activity) {
        this.activity = activity;
    }

    /** Loads what the activity last asked its WebView for: a postUrl (with PostingWebView) or a loadUrl. */
    public KodiakPages open() {
        Object shadow = Shadow.extract(activity.webView);
        // A waiting post is taken before the last loadUrl.
        if (shadow instanceof PostingWebView && ((PostingWebView) shadow).postUrl != null) {
            load(((PostingWebView) shadow).postUrl, ((PostingWebView) shadow).postData);
        } else {
            load(shadowOf(activity.webView).getLastLoadedUrl(), null);
        }
        return this;
    }

    /** Submits the page's form (method post, no action: the page's own URL) with name/value pairs. */
    public KodiakPages submit(String... fields) {
        StringBuilder body = new StringBuilder();
        // Fields alternate name, value; an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            // URL-encoded as a form would send it: submit("code", "OPEN-EXTRA") gives
            // "code=OPEN-EXTRA", and a space becomes '+'.
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        load(url, body.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Taps the link with this text. */
    public void tap(String text) {
        // The link text must match exactly; the first such link is taken.
        Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(html);
        if (!m.find()) throw new AssertionError("no link " + text + " in " + html);
        // The href comes from HTML, so &amp; is turned back into '&' before it is followed.
        follow(m.group(1).replace("&amp;", "&"));
    }

    /** A navigation: the activity's WebViewClient may take it over, else the WebView loads it. */
    public void follow(String link) {
        // When the client returns true it has handled the link itself, and nothing is fetched.
        if (!client().shouldOverrideUrlLoading(activity.webView, link)) load(link, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's window.mobileFormId. */
    public String formId() {
        Matcher m = Pattern.compile("window\\.mobileFormId = '([^']*)'").matcher(html);
        // "undefined" is what the page's script would pass when mobileFormId is not set.
        return m.find() ? m.group(1) : "undefined";
    }

    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    private void load(String address, byte[] post) {
        CookieManager cookies = CookieManager.getInstance();
        try {
            // Redirects are followed by hand, one hop per pass.
            while (true) {
                HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                // With automatic redirects, the Set-Cookie headers of the redirect replies would
                // be lost.
                c.setInstanceFollowRedirects(false);
                // Cookies the earlier hops stored are sent with each request.
                if (cookies.getCookie(address) != null) c.setRequestProperty("Cookie", cookies.getCookie(address));
                if (post != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(post);
                    }
                }
                // Header key 0 is the status line's and is null, so keys start at 1; the loop
                // stops at the first missing key.
                for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                    if ("set-cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) cookies.setCookie(address, c.getHeaderField(i));
                }
                String location = c.getHeaderField("Location");
                if (location == null) {
                    html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                    url = address;
                    break;
                }
                // A relative Location is resolved against the current address.
                address = new URL(new URL(address), location).toString(); // a 303 is followed with a GET
                post = null;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        Object shadow = Shadow.extract(activity.webView);
        // The post has been sent; cleared so the next open() falls back to the last loadUrl.
        if (shadow instanceof PostingWebView) ((PostingWebView) shadow).postUrl = null;
        client().onPageFinished(activity.webView, url);
        // The client asks the page for its form id; the page's script answers through the bridge, and the
        // activity takes the page as one of its forms (else it would load its form again).
        String script = "javascript:window.formIdentifier.didLoadForm(window.mobileFormId)";
        assertEquals(script, shadowOf(activity.webView).getLastLoadedUrl());
        ((KodiakActivity.FormIdentifierBridge) shadowOf(activity.webView).getJavascriptInterface("formIdentifier"))
                .didLoadForm(formId());
        // Still the form-id script: the activity loaded nothing more once the page was identified
        // as a form.
        assertEquals(script, shadowOf(activity.webView).getLastLoadedUrl());
        // No new post was issued either.
        if (shadow instanceof PostingWebView) assertNull(((PostingWebView) shadow).postUrl);
        // A result page's script moves on to its link at once.
        Matcher next = Pattern.compile("<a id=\"next\" href=\"([^\"]*)\"").matcher(html);
        // The link followed here is itself loaded through load, so a chain of result pages is
        // followed to its end.
        if (next.find()) follow(next.group(1).replace("&amp;", "&"));
    }
}
