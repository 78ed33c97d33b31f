/*
 * Holds one karaoke cue or a page merged from cues: its text with an optional style, timings that
 * pair a time in milliseconds with a text offset, links given as a start and length within the
 * text, and an optional image.
 */
package app.karaoke;

import java.util.Vector;

public final class PageInfo {
    public static final class Timing {
        public int offset;
        public long timeMillis;
        public Timing(final long timeMillis, final int offset) {
            this.timeMillis = timeMillis;
            this.offset = offset;
        }
    }

    public static final class Link {
        public int start;
        public int length;
        public String url;

        public Link(final int start, final int length, final String url) {
            this.start = start;
            this.length = length;
            this.url = url;
        }
    }

    public Vector<Timing> timings = new Vector<Timing>();
    public Vector<Link> links = new Vector<Link>();
    public String imagePath;
    /**
     * 1 places the image above the text and 3 places it below.
     */
    public int imagePosition = 1;
    public String text;
    public long startTime = -1L;
    public long endTime = -1L;
    public boolean pageBreak = false;
    public boolean keepTogether = false;
    public String fontStyle = null;
}
