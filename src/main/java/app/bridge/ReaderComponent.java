package app.bridge;

import app.reader.BookStorage;

/**
 * What views and helpers reach through their context (AppSupport.getComponent): the open
 * publication and its book files.
 */
public interface ReaderComponent {
	PublicationManifest getManifest();

	/**
	 * Book files of the same publication that getManifest returns.
	 */
	BookStorage getBookAssets();
}
