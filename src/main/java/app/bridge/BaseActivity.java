package app.bridge;

import android.os.Bundle;

import app.reader.BookStorage;
import bridge.BridgeActivity;

/**
 * Base of the activities that show a publication (the reader and the blob activities). The
 * publication is loaded in onCreate, before subclasses inflate their views, from the code in the
 * intent extra "fs_publication_code"; without that extra nothing is loaded.
 */
public class BaseActivity extends BridgeActivity implements ReaderComponent {
	public static final String EXTRA_PUBLICATION_CODE = "fs_publication_code";

	/**
	 * All three stay null when the intent has no publication code, and getManifest and
	 * getBookAssets then return null.
	 */
	public String publicationCode = null;
	public BookStorage bookStorage = null;
	public PublicationManifest publication = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before subclasses inflate their views, so after super.onCreate they can use
		// publication.
		publicationCode = getIntent().getStringExtra(EXTRA_PUBLICATION_CODE);
		if (publicationCode != null) {
			bookStorage = new BookStorage(this, publicationCode);
			// Never throws: a missing or broken manifest gives the error manifest.
			publication = PublicationManifest.load(bookStorage);
		}
	}

	@Override
	public PublicationManifest getManifest() {
		return publication;
	}

	@Override
	public BookStorage getBookAssets() {
		return bookStorage;
	}
}
