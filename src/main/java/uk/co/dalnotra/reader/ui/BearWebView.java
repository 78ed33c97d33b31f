package uk.co.dalnotra.reader.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.File;

import app.reader.AppSupport;
import app.reader.ReaderPrefs;

/**
 * WebView for publication pages and blobs: JavaScript and book file access on, and links are
 * not loaded but reported to the OnBearLinkFollowedListener as an id; text is zoomed by the reader's
 * text-size setting. A "bear:" link gives the
 * text after the colon ("bear:ch1-quiz" -> "ch1-quiz"); a link to a file of the open book gives
 * its book-relative path ("../ch2/p1.html" from ch1/p1.html -> "ch2/p1.html"), which is the page
 * id. Web links open in another app.
 */
public class BearWebView extends WebView {

	public interface OnBearLinkFollowedListener {
		void onBearLinkFollowed(String id);
	}

	public OnBearLinkFollowedListener linkListener = null;

	/**
	 * The text zoom is read once here, so a new text size shows only in a newly created view (the
	 * settings dialog recreates the activity for that).
	 */
	public BearWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// Each grade of the reader's text-size setting is 10% of text zoom.
		settings.setTextZoom(100 + 10 * ReaderPrefs.getGradeOffset(context));
		setWebViewClient(new LinkClient());
	}

	public void setOnBearLinkFollowedListener(OnBearLinkFollowedListener listener) {
		linkListener = listener;
	}

	/** Fires a DOM event of the given name on the page's document. */
	public void sendEvent(String name) {
		// JSONObject.quote turns the name into a JavaScript string literal, so quotes in it cannot
		// break the script; the result is ignored.
		evaluateJavascript("document.dispatchEvent(new Event(" + JSONObject.quote(name) + "));", null);
	}

	/** Returns true when the URL was handled here instead of being loaded. */
	public final boolean followLink(Uri uri) {
		String scheme = uri.getScheme();
		if ("bear".equals(scheme)) {
			String id = uri.getSchemeSpecificPart();
			while (id.startsWith("/")) {
				id = id.substring(1);
			}
			reportLink(id);
			return true;
		}
		if ("file".equals(scheme)) {
			File bookDir = AppSupport.getComponent(getContext()).getBookAssets().getBookDir();
			// The trailing slash keeps a sibling directory whose name starts with the book dir's
			// name from matching.
			String prefix = bookDir.getAbsolutePath() + "/";
			String path = uri.getPath();
			if (path != null && path.startsWith(prefix)) {
				reportLink(path.substring(prefix.length()));
				return true;
			}
			// Other file URLs, outside the book, are loaded by the WebView itself.
			return false;
		}
		// A web link with no app to open it is dropped silently. It still counts as handled, so
		// the WebView never loads it.
		try {
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
		}
		return true;
	}

	/**
	 * With no listener set, the link is consumed and nothing happens.
	 */
	private void reportLink(String id) {
		if (linkListener != null) {
			linkListener.onBearLinkFollowed(id);
		}
	}

	public final class LinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return followLink(request.getUrl());
		}

		/**
		 * Older platforms call only this String overload, so both route to followLink.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return followLink(Uri.parse(url));
		}
	}
}
