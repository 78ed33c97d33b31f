/*
 * Loads a publication's manifest.xml from book storage into one object graph of chapters, chunks,
 * pages, blobs and tasks, checks it, and caches it by publication code. load is the entry point:
 * on a cache miss, parseManifest runs a ManifestParser whose SAX listeners write straight into a
 * fresh manifest. When each chapter element ends, the chapter goes to addChapter, which fills the
 * flat page list and the lookup maps. Checks then run over the finished graph. load turns any
 * parse, I/O or check failure into an uncached one-page error manifest, and the id lookups throw
 * NotFoundException on a miss.
 */
package app.bridge;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.SparseArray;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import app.reader.AppSupport;
import app.reader.BookStorage;
import app.sync.DatabaseHolder;

public final class PublicationManifest {
	/**
	 * Thrown by the lookup methods below when an id or index has no entry, in place of returning
	 * null.
	 */
	public static final class NotFoundException extends Exception {
	}

	/**
	 * Static map from publication code to loaded manifest, shared by every caller; load reads and
	 * fills it and evict removes from it.
	 */
	public static HashMap cache = new HashMap();
	public ArrayList chapters;
	/**
	 * Set from the root contents-granularity attribute: 100 for "chapter", 101 for any other
	 * value, 0 when missing, and parsing rejects 0.
	 */
	public int contentsGranularity;
	/**
	 * Number of chunk elements seen during parsing, copied from the parser's running counter by
	 * parseManifest.
	 */
	public int itemCount;
	/**
	 * Set from the root progress-granularity attribute: 2 for "task", 3 for any other value, 0
	 * when missing.
	 */
	public int progressGranularity;
	public ArrayList pages;
	public String publicationCode;
	public String title;
	public String subtitle;
	public String description;
	/**
	 * Stays -1 until parsed; -3 means the attribute was missing, -4 that it was not an integer,
	 * and -2 marks an error manifest, while parsing only accepts values of 1 or more.
	 */
	public int version;
	public HashMap blobsById;
	public HashMap chaptersById;
	public HashMap pagesById;
	public String chapterCompletionText;
	public String publicationCompletionTextHeadline;
	public String publicationCompletionTextDetail;
	public String revisionInfo;
	public HashMap tasksById;
	public boolean showKeyboardPrompts;
	/**
	 * Blobs whose reader-menu is enabled, in document order.
	 */
	public ArrayList<Chapter.BlobState> readerMenuBlobs;
	/**
	 * Keyed by the quiz id of the blob's quiz, not by the blob id.
	 */
	public HashMap quizBlobsById;
	public String mainQuizId;
	public HashSet featureCodes;
	/**
	 * Keys are 1-based: the first self-evaluation element is stored under 1.
	 */
	public SparseArray<SelfEvaluation> selfEvaluations;
	/**
	 * Both stay null unless the manifest has a stored-texts element; historicPolarKeys maps a
	 * historic polar key to its stored text key.
	 */
	public List<StoredText> storedTexts;
	public Map<String, String> historicPolarKeys;

	/**
	 * Starts every collection empty and version at -1, so a manifest that fails partway still has
	 * usable empty maps; keyboard prompts default to shown.
	 */
	public PublicationManifest() {
		publicationCode = null;
		title = null;
		subtitle = null;
		description = null;
		version = -1;
		revisionInfo = null;
		showKeyboardPrompts = true;
		pages = new ArrayList();
		chapters = new ArrayList();
		pagesById = new HashMap();
		chaptersById = new HashMap();
		blobsById = new HashMap();
		tasksById = new HashMap();
		readerMenuBlobs = new ArrayList();
		quizBlobsById = new HashMap();
		mainQuizId = null;
		featureCodes = new HashSet();
		selfEvaluations = new SparseArray<SelfEvaluation>();
		storedTexts = null;
		historicPolarKeys = null;
	}

	/**
	 * Drops the cached manifest so the next load for this code parses the file again.
	 */
	public static void evict(String pubCode) {
		cache.remove(pubCode);
	}

	/**
	 * The cache is looked up by storage.bookId but filled under publicationCode; the match check
	 * below keeps the two keys equal. Error manifests are never cached, so a failing book is
	 * parsed again on each call.
	 */
	public static PublicationManifest load(BookStorage storage) {
		PublicationManifest manifest = (PublicationManifest)cache
				.get(storage.bookId);
		if (manifest != null) {
			return manifest;
		}

		try {
			manifest = parseManifest(storage);
			// For example, a book stored as "abc" whose manifest says publication-code "xyz" gets
			// an error manifest and is neither registered nor cached.
			if (!(storage.bookId.equals(manifest.publicationCode))) {
				return createErrorManifest("incorrect publication code");
			}

			// DatabaseHolder prepares and registers the manifest before it goes into the cache, so
			// a cached manifest has always passed through both calls.
			DatabaseHolder.prepareManifest(manifest);
			DatabaseHolder.registerManifest(manifest);
			cache.put(manifest.publicationCode, manifest);
		} catch (FileNotFoundException e) {
			return createErrorManifest("missing manifest");
		} catch (IOException e) {
			return createErrorManifest("error reading manifest");
		} catch (SAXException e) {
			return createErrorManifest("ill-formed manifest");
		} catch (Chapter.ManifestException e) {
			return createErrorManifest("invalid manifest");
		}

		return manifest;
	}

	/**
	 * Builds a stand-alone manifest with one chapter, one chunk and one page, so page 0 and the
	 * chapter list still resolve and the reader can show the message, which appears in the chapter
	 * title.
	 */
	public static PublicationManifest createErrorManifest(String msg) {
		PublicationManifest manifest = new PublicationManifest();
		manifest.publicationCode = "error";
		manifest.title = "[error]";
		manifest.revisionInfo = "[error]";
		manifest.version = -2;
		manifest.progressGranularity = 3;
		Chapter chapter = new Chapter(0, "error/error", "[error: " + msg + "]",
				"error");
		Chapter.ChapterChunk chunk = chapter.addChunk("error/error/error", "[error]",
				"error", 0);
		chunk.addPage("error/error/error.html", "[error]", "error", "error.html");
		manifest.addChapter(chapter);
		return manifest;
	}

	/**
	 * Asks the app component for its manifest instead of going through load and the cache here.
	 */
	public static PublicationManifest forContext(Context context) {
		ReaderComponent app = AppSupport.getComponent(context);
		return app.getManifest();
	}

	/**
	 * Opens manifest.xml from the book's storage; a FileNotFoundException from opening it reaches
	 * load as "missing manifest".
	 */
	public static PublicationManifest parseManifest(BookStorage storage)
			throws Chapter.ManifestException, IOException, SAXException {
		PublicationManifest pm = new PublicationManifest();
		BufferedInputStream in = new BufferedInputStream(
				storage.openStream("manifest.xml"));
		try {
			ManifestParser parser = pm.new ManifestParser();
			parser.parse(new BufferedInputStream(in));
			pm.itemCount = parser.nextIndex;
		} catch (Throwable e) {
			try {
				in.close();
			} catch (Throwable closeError) {
			}
			throw e;
		}
		in.close();
		return pm;
	}

	/**
	 * Appends the chapter and indexes its contents. Each page's index is its position in the flat
	 * pages list. For example, if the first chapter has 3 pages (indices 0 to 2), the next
	 * chapter's pages start at 3. A repeated id replaces the earlier map entry, but the pages list
	 * keeps both pages.
	 */
	public final void addChapter(Chapter chapter) {
		chapters.add(chapter);
		chaptersById.put(chapter.id, chapter);
		Iterator iterator = chapter.chunks.iterator();

		while (iterator.hasNext()) {
			Chapter.ChapterChunk chunk = (Chapter.ChapterChunk) iterator.next();
			Iterator pageIterator = chunk.pages.iterator();
			while (pageIterator.hasNext()) {
				Chapter.Page page = (Chapter.Page) pageIterator.next();
				page.index = pages.size();
				pages.add(page);
				pagesById.put(page.id, page);
			}
		}

		// Tasks are registered before blobs, so a blob's task-id can resolve to a task in this
		// chapter or an earlier one; a task from a later chapter is not linked here.
		iterator = chapter.tasks.iterator();
		while (iterator.hasNext()) {
			Chapter.TaskPage task = (Chapter.TaskPage) iterator.next();
			tasksById.put(task.taskId, task);
		}

		iterator = chapter.blobs.iterator();
		while (iterator.hasNext()) {
			Chapter.BlobState blob = (Chapter.BlobState) iterator.next();
			blobsById.put(blob.id, blob);
			if (blob.quiz != null) {
				// Only blobs with a quiz go into this map, keyed by the quiz's own id.
				quizBlobsById.put(blob.quiz.id, blob);
			}
			if (blob.taskId != null) {
				blob.task = (Chapter.TaskPage) tasksById.get(blob.taskId);
			}
		}
	}

	public final Chapter.BlobState getBlob(String blobId) throws NotFoundException {
		Chapter.BlobState blob = (Chapter.BlobState) blobsById.get(blobId);
		if (blob != null) {
			return blob;
		} else {
			throw new NotFoundException();
		}
	}

	/**
	 * Looks up by quiz id, the same key used when filling quizBlobsById in addChapter.
	 */
	public final Chapter.BlobState getQuizBlob(String taskId) throws NotFoundException {
		Chapter.BlobState blob = (Chapter.BlobState) quizBlobsById.get(taskId);
		if (blob != null) {
			return blob;
		} else {
			throw new NotFoundException();
		}
	}

	public final Chapter getChapter(String chapterId) throws NotFoundException {
		Chapter chapter = (Chapter) chaptersById.get(chapterId);
		if (chapter != null) {
			return chapter;
		} else {
			throw new NotFoundException();
		}
	}

	/**
	 * Returns a read-only view of the live list, so callers see chapters added later but cannot
	 * add or remove any themselves.
	 */
	public final List<Chapter> getChapters() {
		return Collections.unmodifiableList(chapters);
	}

	/**
	 * A negative index or one at or past getPageCount() becomes NotFoundException.
	 */
	public final Chapter.Page getPage(int index) throws NotFoundException {
		Chapter.Page pageFound = null;
		try {
			pageFound = (Chapter.Page) pages.get(index);
		} catch (IndexOutOfBoundsException e) {
			throw new NotFoundException();
		}

		return pageFound;
	}

	public final Chapter.Page getPageById(String pageId) throws NotFoundException {
		Chapter.Page page = (Chapter.Page) pagesById.get(pageId);
		if (page != null) {
			return page;
		} else {
			throw new NotFoundException();
		}
	}

	/**
	 * Takes the 1-based index given when the self-evaluation element was parsed.
	 */
	public final PublicationManifest.SelfEvaluation getSelfEvaluation(
			int evaluationIndex) throws NotFoundException {
		PublicationManifest.SelfEvaluation evaluation = (PublicationManifest.SelfEvaluation) selfEvaluations
				.get(evaluationIndex);
		if (evaluation != null) {
			return evaluation;
		} else {
			throw new NotFoundException();
		}
	}

	public final Chapter.TaskPage getTask(String taskId) throws NotFoundException {
		Chapter.TaskPage task = (Chapter.TaskPage) tasksById.get(taskId);
		if (task != null) {
			return task;
		} else {
			throw new NotFoundException();
		}
	}

	public final int getPageCount() {
		return pages.size();
	}

	public static final class SelfEvaluation {
	}

	/**
	 * One stored-text entry from the manifest; synced is true only when the attribute is exactly
	 * "true".
	 */
	public static final class StoredText {
		public String key;
		public boolean synced;
		public String historicPolarKey;

		public StoredText(String key, boolean synced, String historicPolarKey) {
			this.key = key;
			this.synced = synced;
			this.historicPolarKey = historicPolarKey;
		}
	}

	/**
	 * Inner class whose listeners write into the enclosing manifest. The current fields hold the
	 * element being built, and nested listeners depend on them: a chunk needs currentChapter, and
	 * a page needs both currentChunk and currentChapter. nextIndex numbers chunks across the whole
	 * document, not per chapter.
	 */
	public final class ManifestParser {
		public Chapter currentChapter;
		public Chapter.BlobState currentBlob;
		public Chapter.ChapterChunk currentChunk;
		public Chapter.TaskPage currentTask;
		public int nextIndex;

		public ManifestParser() {
			nextIndex = 0;
		}

		/**
		 * Declares the element tree first, because android.sax only calls listeners for elements
		 * reached through these getChild paths. Listeners are attached next, the document is
		 * parsed, and then the whole result is checked.
		 */
		public final void parse(InputStream in) throws Chapter.ManifestException, IOException, SAXException {
			RootElement root = new RootElement("module");
			Element usesFeatures = root.getChild("uses-features");
			Element feature = usesFeatures.getChild("feature");

			Element chaptersElement = root.getChild("chapters");
			Element chapter = chaptersElement.getChild("chapter");

			Element chunks = chapter.getChild("chunks");
			Element chunk = chunks.getChild("chunk");

			Element pages = chunk.getChild("pages");
			Element page = pages.getChild("page");

			Element blobs = chapter.getChild("blobs");
			Element blob = blobs.getChild("blob");

			Element image = blob.getChild("image");
			Element answerImage = blob.getChild("answer-image");
			Element karaoke = blob.getChild("karaoke");
			Element video = blob.getChild("video");
			Element quiz = blob.getChild("quiz");
			Element cloze = blob.getChild("cloze");
			Element animation = blob.getChild("animation");
			Element presentation = blob.getChild("presentation");
			Element readerMenu = blob.getChild("reader-menu");

			Element tasks = chapter.getChild("tasks");
			Element task = tasks.getChild("task");

			Element selfEvaluationElement = root.getChild("self-evaluation");
			Element storedTextsElement = root.getChild("stored-texts");
			Element storedText = storedTextsElement.getChild("stored-text");

			// Reads the root module attributes into the manifest's fields; the required ones are
			// checked only after the whole document has been parsed.
			root.setStartElementListener(new StartElementListener() {
				@Override
				public void start(Attributes attributes) {
					publicationCode = attributes.getValue("publication-code");
					String version = attributes.getValue("version");

					if (version == null) {
						PublicationManifest.this.version = -3;
					} else {
						try {
							PublicationManifest.this.version = Integer.parseInt(version);
						} catch (NumberFormatException e) {
							PublicationManifest.this.version = -4;
						}
					}

					title = attributes.getValue("title");
					subtitle = attributes.getValue("subtitle");
					description = attributes.getValue("description");
					revisionInfo = attributes.getValue("revision-info");
					// progress-granularity and contents-granularity are required: a missing
					// attribute leaves its granularity at 0, which the check after parsing
					// rejects.
					if (attributes.getValue("progress-granularity") == null) {
						progressGranularity = 0;
					} else if (attributes.getValue("progress-granularity").equals("task")) {
						progressGranularity = 2;
					} else {
						progressGranularity = 3;
					}

					if (attributes.getValue("contents-granularity") == null) {
						contentsGranularity = 0;
					} else if (attributes.getValue("contents-granularity").equals("chapter")) {
						contentsGranularity = 100;
					} else {
						contentsGranularity = 101;
					}

					String locale = attributes.getValue("lang");

					String customData = attributes.getValue("custom-data");
					if (customData != null) {
						try {
							// Parsed only so that malformed custom data gets reported
							new JSONObject(customData);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Only the exact value "false" turns prompts off; a missing attribute or any
					// other value leaves them on.
					if ("false".equals(attributes.getValue("show-keyboard-prompts"))) {
						PublicationManifest.this.showKeyboardPrompts = false;
					} else {
						PublicationManifest.this.showKeyboardPrompts = true;
					}

					chapterCompletionText = attributes.getValue("chapter-completion-text");
					publicationCompletionTextHeadline = attributes.getValue("publication-completion-text-headline");
					publicationCompletionTextDetail = attributes.getValue("publication-completion-text-detail");
				}
			});

			feature.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					featureCodes
							.add(attributes.getValue("code"));
				}
			});

			chapter.setElementListener(new ElementListener() {
				public void start(Attributes attributes) {
					// A chapter is added only when it ends, so its index is the number of chapters
					// already finished. For example, the third chapter gets index 2.
					currentChapter = new Chapter(outer().chapters.size(),
							attributes.getValue("id"),
							attributes.getValue("title"),
							attributes.getValue("directory"));
				}

				public void end() {
					// Waiting for the chapter's end means all its chunks, blobs and tasks are
					// collected before addChapter indexes them.
					outer().addChapter(currentChapter);
					currentChapter = null;
				}
			});
			chunk.setElementListener(new ElementListener() {
				public void start(Attributes attributes) {
					// The post-increment gives the first chunk in the document index 0, the next
					// 1, and so on across chapter boundaries.
					currentChunk = currentChapter.addChunk(
							attributes.getValue("id"),
							attributes.getValue("title"),
							attributes.getValue("code"),
							ManifestParser.this.nextIndex++);
				}

				public void end() {
					currentChunk = null;
				}
			});
			page.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// Pages take their directory from the enclosing chapter, not from their own
					// attributes.
					currentChunk.addPage(attributes.getValue("id"),
							attributes.getValue("title"),
							currentChapter.directory,
							attributes.getValue("filename"));
				}
			});
			blob.setElementListener(new ElementListener() {
				public void start(Attributes attributes) {
					currentBlob = new Chapter.BlobState(
							attributes.getValue("id"),
							attributes.getValue("filename"),
							attributes.getValue("layout"),
							attributes.getValue("layout-variant"),
							attributes.getValue("task-id"));
				}

				// Attached at the end so the blob's sub-element listeners have already filled in
				// its image, quiz, video and other parts.
				public void end() {
					currentBlob.chapter = currentChapter;
					currentBlob.directory = currentChapter.directory;
					currentChapter.blobs.add(currentBlob);
					currentBlob = null;
				}
			});
			image.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.image = new Chapter.Image(attributes.getValue("path"),
							attributes.getValue("caption"));
				}
			});
			answerImage.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.answerImage = new Chapter.AnswerImage(attributes.getValue("question-image"),
							attributes.getValue("answer-image"));
				}
			});
			karaoke.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.karaoke = new Chapter.Karaoke(attributes.getValue("audio-path"),
							attributes.getValue("subtitle-path"),
							attributes.getValue("image-dir"),
							attributes.getValue("text-size"));
				}
			});
			video.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.video = new Chapter.Video(attributes.getValue("path"));
				}
			});
			quiz.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.quiz = new Chapter.Quiz(attributes.getValue("id"),
							attributes.getValue("is-assessment"),
							attributes.getValue("is-tracked"),
							attributes.getValue("is-main"));
					// If several quizzes are marked this way, the last one in document order wins,
					// per chapter for assessment and for the whole publication for main.
					if (currentBlob.quiz.isAssessment) {
						currentChapter.assessmentQuizId = currentBlob.quiz.id;
					}

					if (currentBlob.quiz.isMain) {
						outer().mainQuizId = currentBlob.quiz.id;
					}
				}
			});
			animation.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.animation = new Chapter.Animation(attributes.getValue("width"),
							attributes.getValue("height"));
				}
			});
			readerMenu.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentBlob.readerMenu = new Chapter.ReaderMenu(attributes.getValue("text"),
							attributes.getValue("overflow-icon"),
							attributes.getValue("platform"));
					// Only enabled reader menus are collected, in the order the blobs appear.
					if (currentBlob.readerMenu.enabled) {
						outer().readerMenuBlobs.add(currentBlob);
					}
				}
			});
			task.setElementListener(new ElementListener() {
				public void start(Attributes attributes) {
					currentTask = new Chapter.TaskPage(
							attributes.getValue("task-id"), currentChapter);
				}

				public void end() {
					currentChapter.tasks.add(currentTask);
					currentTask = null;
				}
			});

			selfEvaluationElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// Numbering starts at 1: the first element gets key 1 and the second key 2.
					int index = 1 + selfEvaluations.size();
					selfEvaluations
							.append(index,
									new PublicationManifest.SelfEvaluation());
				}
			});

			storedTextsElement.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					// Both collections are created here, so stored-text entries depend on being
					// nested inside stored-texts.
					storedTexts = new ArrayList();
					historicPolarKeys = new HashMap();
				}
			});

			storedText.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					storedTexts.add(new PublicationManifest.StoredText(
							attributes.getValue("key"),
							"true".equals(attributes.getValue("synced")),
							attributes.getValue("historic-polar-key")));
					// Entries without a historic key are left out of the map, and a repeated
					// historic key keeps the last entry's key.
					if (attributes.getValue("historic-polar-key") != null) {
						historicPolarKeys.put(
								attributes.getValue("historic-polar-key"),
								attributes.getValue("key"));
					}
				}
			});

			// Parses as UTF-8 and fires the listeners set up above; any SAX error is thrown before
			// the checks below run.
			Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());

			// The checks stop at the first failure, and the message names the field or item that
			// failed; chapters are identified by their position index.
			if (publicationCode == null) {
				throw new Chapter.ManifestException("No publication code");
			} else if (version < 1) {
				throw new Chapter.ManifestException("Bad version number: null");
			} else if (title == null) {
				throw new Chapter.ManifestException("No title");
			} else if (revisionInfo == null) {
				throw new Chapter.ManifestException("No revision info");
			} else if (progressGranularity == 0 || contentsGranularity == 0) {
				throw new Chapter.ManifestException("No progress or contents granularity");
			} else if (chapters.isEmpty()) {
				throw new Chapter.ManifestException("No chapters");
			} else {
				// Walks each chapter in order, then its chunks and pages, then its blobs and
				// tasks.
				Iterator iterator = chapters.iterator();
				while (iterator.hasNext()) {
					Chapter chapterEntry = (Chapter) iterator.next();
					if (chapterEntry.id == null) {
						throw new Chapter.ManifestException("No id for chapter "
								+ chapterEntry.index);
					} else if (chapterEntry.title == null) {
						throw new Chapter.ManifestException("No title for chapter "
								+ chapterEntry.index);
					} else if (chapterEntry.directory == null) {
						throw new Chapter.ManifestException("No directory for chapter "
								+ chapterEntry.index);
					} else if (chapterEntry.chunks.isEmpty()) {
						throw new Chapter.ManifestException("No chunks in chapter "
								+ chapterEntry.index);
					}

					Iterator chunkIterator = chapterEntry.chunks.iterator();
					while (chunkIterator.hasNext()) {
						Chapter.ChapterChunk chunkEntry = (Chapter.ChapterChunk) chunkIterator.next();
						if (chunkEntry.id == null) {
							throw new Chapter.ManifestException(
									"Chunk with no id in chapter "
											+ chunkEntry.chapter.id);
						} else if (chunkEntry.title == null) {
							throw new Chapter.ManifestException(
									"No title for chunk " + chunkEntry.id);
						} else if (chunkEntry.pages.isEmpty()) {
							throw new Chapter.ManifestException("No pages in chunk "
									+ chunkEntry.id);
						}

						Iterator pageIterator = chunkEntry.pages.iterator();
						while (pageIterator.hasNext()) {
							Chapter.Page pageEntry = (Chapter.Page) pageIterator.next();
							if (pageEntry.id == null) {
								throw new Chapter.ManifestException(
										"Page with no id in chapter "
												+ pageEntry.chapter.directory);
							} else if (pageEntry.title == null) {
								throw new Chapter.ManifestException(
										"No title for page " + pageEntry.id);
							} else if (pageEntry.filename == null) {
								throw new Chapter.ManifestException(
										"No filename for [page " + pageEntry.id);
							}
						}
					}

					Iterator blobIterator = chapterEntry.blobs.iterator();
					while (blobIterator.hasNext()) {
						Chapter.BlobState blobEntry = (Chapter.BlobState) blobIterator.next();
						if (blobEntry.id == null) {
							throw new Chapter.ManifestException(
									"Blob with no id in chapter "
											+ blobEntry.chapter.directory);
						} else if (blobEntry.filename == null) {
							throw new Chapter.ManifestException(
									"No filename for blob " + blobEntry.id);
						} else if (blobEntry.layout == null) {
							throw new Chapter.ManifestException("No layout for blob "
									+ blobEntry.id);
						} else if (blobEntry.karaoke != null && !blobEntry.layout.equals("karaoke")) {
							throw new Chapter.ManifestException(
									"Incorrect layout (should be karaoke) for blob "
											+ blobEntry.id);
						} else if (blobEntry.karaoke == null
								&& blobEntry.layout.equals("karaoke")) {
							throw new Chapter.ManifestException(
									"Incorrect layout (should not be karaoke) for blob "
											+ blobEntry.id);
						} else if (blobEntry.video != null
								&& !blobEntry.layout.equals("video")) {
							throw new Chapter.ManifestException(
									"Incorrect layout (should be video) for blob "
											+ blobEntry.id);
						} else if (blobEntry.video == null
								&& blobEntry.layout.equals("video")) {
							throw new Chapter.ManifestException(
									"Incorrect layout (should not be video) for blob "
											+ blobEntry.id);
						}

						// Errors in a blob's sub-parts are rethrown wrapped, with the blob id in
						// the message and the original error as the cause.
						try {
							if (blobEntry.image != null) {
								if (blobEntry.image.path == null) {
									throw new Chapter.ManifestException(
											"No path for blob/image");
								}
							}

							if (blobEntry.answerImage != null) {
								if (blobEntry.answerImage.questionImage == null) {
									throw new Chapter.ManifestException(
											"No questionImage for blob/answer-image");
								} else if (blobEntry.answerImage.answerImage == null) {
									throw new Chapter.ManifestException(
											"No answerImage for blob/answer-image");
								}
							}

							if (blobEntry.karaoke != null) {
								blobEntry.karaoke.validate();
							}

							if (blobEntry.video != null) {
								if (blobEntry.video.path == null) {
									throw new Chapter.ManifestException(
											"No videoPath for blob/answer-image");
								}
							}

							if (blobEntry.quiz != null && blobEntry.quiz.isAssessment
									&& blobEntry.quiz.isTracked) {
								throw new Chapter.ManifestException(
										"Quiz blob with both is-assessment and is-tracked");
							}

							if (blobEntry.animation != null) {
								// An animation dimension of -1 counts as missing.
								if (blobEntry.animation.width == -1) {
									throw new Chapter.ManifestException(
											"No width for blob/animation");
								} else if (blobEntry.animation.height == -1) {
									throw new Chapter.ManifestException(
											"No height for blob/animation");
								}
							}

							if (blobEntry.readerMenu != null) {
								if (blobEntry.readerMenu.text == null) {
									throw new Chapter.ManifestException(
											"No text for blob/reader-menu");
								}
							}

							// blob.task was linked in addChapter, so this checks only tasks that
							// were resolved from the blob's task-id.
							if (blobEntry.task != null) {
								blobEntry.task.validate();
							}
						} catch (Chapter.ManifestException e) {
							throw new Chapter.ManifestException(
									"Invlid sub-type for blob" + blobEntry.id, e);
						}
					}

					// Every task in the chapter is checked, whether or not any blob refers to it.
					Iterator taskIterator = chapterEntry.tasks.iterator();
					while (taskIterator.hasNext()) {
						Chapter.TaskPage taskPage = (Chapter.TaskPage) taskIterator.next();
						taskPage.validate();
					}
				}
			}
		}

		/**
		 * Lets the anonymous listeners reach the enclosing manifest where a bare field name could
		 * be unclear.
		 */
		final PublicationManifest outer() {
			return PublicationManifest.this;
		}
	}
}
