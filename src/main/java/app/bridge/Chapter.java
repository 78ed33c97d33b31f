/*
 * Models one chapter as a tree: chunks hold pages, and each page and chunk keeps a reference back
 * to its chapter, while tasks and blobs sit in separate lists. addChunk and addPage create
 * children and append them in call order. BlobState finds its layout resource by reflection when
 * built and joins file paths onto a directory set later. The small value types hold parsed
 * attributes, and the validate methods throw ManifestException when a required one is missing.
 */
package app.bridge;

import java.util.ArrayList;

import uk.nimbl.hackneyvs.R;

/**
 * One chapter of a publication manifest, with its chunks and pages, blobs and tasks, as filled
 * by PublicationManifest.ManifestParser.
 */
public final class Chapter {
	public final int index;
	public final String id;
	public final String title;
	public final String directory;
	/**
	 * The three lists are final but their contents are not; tasks and blobs have no add method
	 * here, so they are appended to directly.
	 */
	public final ArrayList<ChapterChunk> chunks = new ArrayList<ChapterChunk>();
	public final ArrayList<TaskPage> tasks = new ArrayList<TaskPage>();
	public final ArrayList<BlobState> blobs = new ArrayList<BlobState>();
	// Quiz id of the chapter's assessment quiz; null when the chapter has none.
	public String assessmentQuizId = null;

	public Chapter(int index, String id, String title, String directory) {
		this.index = index;
		this.id = id;
		this.title = title;
		this.directory = directory;
	}

	/**
	 * The index is stored as given rather than taken from chunks.size(), so the caller must pass
	 * the publication-wide counter; chunks are listed in call order.
	 */
	public final ChapterChunk addChunk(String id, String title, String code, int index) {
		ChapterChunk chunk = new ChapterChunk(this, id, title, code, index);
		chunks.add(chunk);
		return chunk;
	}

	/** Id of the chapter's first page. */
	public final String getPageId() {
		// Throws IndexOutOfBoundsException if the chapter has no chunk or its first chunk has no
		// page, so call it only after parsing has added a page.
		return chunks.get(0).pages.get(0).id;
	}

	public static final class ManifestException extends Exception {
		public ManifestException(String message) {
			super(message);
		}

		public ManifestException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static final class ChapterChunk {
		public final Chapter chapter;
		public final String id;
		public final String title;
		public final String code;
		// Position in the whole publication (one counter across all chapters).
		public final int index;
		public final ArrayList<Page> pages = new ArrayList<Page>();

		public ChapterChunk(Chapter chapter, String id, String title, String code, int index) {
			this.chapter = chapter;
			this.id = id;
			this.title = title;
			this.code = code;
			this.index = index;
		}

		/**
		 * Appends in call order, so pages.get(0) is the first page added, which getPageId relies
		 * on.
		 */
		public final Page addPage(String id, String title, String folder, String filename) {
			Page page = new Page(this, id, title, folder, filename);
			pages.add(page);
			return page;
		}
	}

	public static final class Page {
		public final Chapter chapter;
		public final ChapterChunk chunk;
		public final String id;
		public final String title;
		// Chapter directory and file name; the page file is folder/filename in the book.
		public final String folder;
		public final String filename;
		// Position in the publication's flat page list, set by PublicationManifest.addChapter.
		public int index = -1;

		public Page(ChapterChunk chunk, String id, String title, String folder, String filename) {
			// The chapter is taken from the chunk, so a page always names the same chapter as its
			// chunk; a null chunk throws NullPointerException here.
			this.chapter = chunk.chapter;
			this.chunk = chunk;
			this.id = id;
			this.title = title;
			this.folder = folder;
			this.filename = filename;
		}
	}

	public static final class TaskPage {
		public final String taskId;
		public final Chapter chapter;

		public TaskPage(String taskId, Chapter chapter) {
			this.taskId = taskId;
			this.chapter = chapter;
		}

		public final void validate() throws ManifestException {
			// Only taskId is checked; chapter.id goes into the message to point at the faulty
			// chapter.
			if (taskId == null) {
				throw new ManifestException("No task-id for task in chapter " + chapter.id);
			}
		}
	}

	public static final class BlobState {
		public final String id;
		public final String filename;
		public final String layout;
		public final String layoutVariant;
		public final String taskId;
		// Layout resource blob_layout_<layout>[_<variant>]_activity; 0 when there is none.
		public final int layoutRes;
		public TaskPage task = null;
		public Chapter chapter = null;
		public String directory = null;
		public Image image = null;
		public AnswerImage answerImage = null;
		public Karaoke karaoke = null;
		public Video video = null;
		public Quiz quiz = null;
		public Animation animation = null;
		public ReaderMenu readerMenu = null;

		public BlobState(String id, String filename, String layout, String layoutVariant, String taskId) {
			this.id = id;
			this.filename = filename;
			this.layout = layout;
			this.layoutVariant = layoutVariant;
			this.taskId = taskId;
			// Worked example: layout "two-col" with variant "wide" first tries
			// blob_layout_two_col_wide_activity and, if that is missing,
			// blob_layout_two_col_activity. Hyphens become underscores because R field names
			// cannot contain them. With a null layout the variant is ignored and layoutRes stays
			// 0.
			int res = 0;
			if (layout != null) {
				String name = "blob_layout_" + layout.replace('-', '_');
				if (layoutVariant != null) {
					res = findLayout(name + "_" + layoutVariant.replace('-', '_') + "_activity");
				}
				if (res == 0) {
					res = findLayout(name + "_activity");
				}
			}
			this.layoutRes = res;
		}

		private static int findLayout(String name) {
			try {
				// Looks up the static int field of the generated R.layout class by name through
				// reflection; any failure, such as no field of that name, gives 0, which Android
				// never uses as a resource id.
				return R.layout.class.getField(name).getInt(null);
			} catch (Exception e) {
				return 0;
			}
		}

		/** Book-relative path of the blob's own file. */
		public final String getPath() {
			return resolvePath(filename);
		}

		/** Book-relative path of a file given relative to the blob's chapter directory. */
		public final String resolvePath(String relativePath) {
			// A plain join with "/": directory "ch1" and "img/a.png" give "ch1/img/a.png"; nothing
			// is normalised, and directory must be set before this is called.
			return directory + "/" + relativePath;
		}
	}

	public static final class Image {
		public final String path;
		public final String caption;

		public Image(String path, String caption) {
			this.path = path;
			this.caption = caption;
		}
	}

	public static final class AnswerImage {
		public final String questionImage;
		public final String answerImage;

		public AnswerImage(String questionImage, String answerImage) {
			this.questionImage = questionImage;
			this.answerImage = answerImage;
		}
	}

	public static final class Karaoke {
		public final String audioPath;
		public final String subtitlePath;
		public final String imageDir;
		// "large" or anything else (medium).
		public final String textSize;

		public Karaoke(String audioPath, String subtitlePath, String imageDir, String textSize) {
			this.audioPath = audioPath;
			this.subtitlePath = subtitlePath;
			this.imageDir = imageDir;
			this.textSize = textSize;
		}

		public final void validate() throws ManifestException {
			// audioPath is checked first, so when both are missing only audioPath is reported;
			// imageDir and textSize are optional.
			if (audioPath == null) {
				throw new ManifestException("No audioPath for blob/karaoke");
			} else if (subtitlePath == null) {
				throw new ManifestException("No subtitlePath for blob/karaoke");
			}
		}
	}

	public static final class Video {
		public final String path;

		public Video(String path) {
			this.path = path;
		}
	}

	public static final class Quiz {
		public final String id;
		public final boolean isAssessment;
		public final boolean isTracked;
		public final boolean isMain;

		public Quiz(String id, String isAssessment, String isTracked, String isMain) {
			this.id = id;
			// Only the exact string "true" sets a flag; null, "TRUE" or "1" all give false.
			this.isAssessment = "true".equals(isAssessment);
			this.isTracked = "true".equals(isTracked);
			this.isMain = "true".equals(isMain);
		}
	}

	public static final class Animation {
		// -1 when the attribute is missing or not a number.
		public final int width;
		public final int height;

		public Animation(String width, String height) {
			this.width = toInt(width);
			this.height = toInt(height);
		}

		private static int toInt(String value) {
			// parseInt also throws NumberFormatException for null, so a missing attribute falls
			// into the same -1 case.
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	public static final class ReaderMenu {
		public final String text;
		public final String overflowIcon;
		public final String platform;
		// Shown only when no platform is given or it is "android".
		public final boolean enabled;

		public ReaderMenu(String text, String overflowIcon, String platform) {
			this.text = text;
			this.overflowIcon = overflowIcon;
			this.platform = platform;
			// The comparison is case-sensitive, so "Android" leaves the menu disabled.
			this.enabled = platform == null || "android".equals(platform);
		}
	}
}
