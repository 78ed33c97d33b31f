/*
 * Reads subtitle events from a UTF-8 stream and turns them into PageInfo cues for karaoke pages.
 * parseSubtitles takes column positions from a "format:" line, and passes each "dialogue:" or
 * "comment:" line's text to parseLineText, with times from parseTimestamp. parseLineText turns
 * dialogue into plain text with timing steps and links, and comments into page directives.
 * mergeCues joins a list of cues into one PageInfo, shifting each cue's offsets by the text before
 * it.
 */
package app.karaoke;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public final class BlobParser {
	
	/**
	 * Joins cues in order into one page. Text cues are separated by a space, and each cue's
	 * timings and links are shifted by pos, the length of the merged text before it. Only the
	 * first image is kept; the cue that supplies it, and any page-break cue, adds no text, timings
	 * or links.
	 */
	static public PageInfo mergeCues(List<PageInfo> list)
	{
		
		PageInfo merged = new PageInfo();
		StringBuffer text = new StringBuffer();
		
		int pos = 0;
		for (PageInfo t : list)
		{
			if (t.text != null)
			{
				if (merged.startTime == -1) merged.startTime = t.startTime;
				merged.endTime = t.endTime;
			}
			if (t.keepTogether) merged.keepTogether = true;
			if (t.fontStyle != null) merged.fontStyle = t.fontStyle;
			if (merged.imagePath == null && t.imagePath != null)
			{
				merged.imagePath = t.imagePath;
				merged.imagePosition = t.imagePosition;
			} else
			if (!t.pageBreak)
			{
				
				if (t.timings.size() > 0)
				{
					for (int i = 0; i < t.timings.size(); ++i)
					{
						PageInfo.Timing q = new PageInfo.Timing(-1, -1);
						// Each step now pairs its start time with the offset where its text ends.
						// That end is the next step's offset, or the end of the cue's text for the
						// last step. E.g. "Hello" starting at 1000, with steps 1500 at 0 and 1800
						// at 3, becomes 1000 at 3 and 1500 at 5.
						q.offset = ((i < (t.timings.size() - 1)) ? (t.timings.get(i+1).offset + pos) : (pos + t.text.length()));
						q.timeMillis = ((i > 0) ? t.timings.get(i - 1).timeMillis : t.startTime);
						merged.timings.add(q);
					}
				} else
				{
					// A cue without steps becomes one step from its start time to the end of its
					// text.
					merged.timings.add(new PageInfo.Timing(t.startTime, pos + (t.text != null ? t.text.length() : 0)));
				}
				
				if (t.links.size() > 0)
				{
					for (int i = 0; i < t.links.size(); ++i)
					{
						PageInfo.Link q = t.links.get(i);
						PageInfo.Link r = new PageInfo.Link(q.start + pos, q.length, q.url);
						merged.links.add(r);
					}
				}
				
				if (t.text != null)
				{
					text.append(t.text);
					// A paragraph break "\n\n" gets no separating space after it.
					if (!t.text.equals("\n\n")) text.append(' ');
				}
				pos = text.length();
			}
			
		}
		//remove trailing space, and end any step that came after it at the text's end
		if (text.toString().endsWith(" ")) {
			text.setLength(text.length() - 1);
			for (PageInfo.Timing q : merged.timings) q.offset = Math.min(q.offset, text.length());
		}
		//text to string
		merged.text = text.toString();
		
		return merged;
	}
	
	// parses timestamps of the form H:MM:SS.CC into milliseconds
	static public long parseTimestamp(String s)
	{
		long ms = 0;
		
		// Only one hour digit is read, then fixed positions are used; e.g. "0:01:02.50" gives
		// 60000 + 2000 + 500 = 62500 ms, the last field being hundredths.
		ms += Integer.parseInt(s.substring(0, 1)) * 1000 * 60 * 60; //hour
		ms += Integer.parseInt(s.substring(2, 4)) * 1000 * 60;
		ms += Integer.parseInt(s.substring(5, 7)) * 1000;
		ms += Integer.parseInt(s.substring(8, 10)) * 10;
		
		return ms;
	}
	
	/**
	 * Lines before "[events]" are ignored. After it, only lines starting with "format:",
	 * "dialogue:" or "comment:" in any case are used, and each dialogue or comment line adds one
	 * cue in file order.
	 */
	static public Vector<PageInfo> parseSubtitles(InputStream is) throws IOException
	{
		Vector<PageInfo> subs = new Vector<PageInfo>();
		boolean inside = false;
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			
			String line = null;
			// Default Start, End and Text columns, used until a format line replaces them.
			int startpos = 1, endpos = 2, textpos = 9;
			
			"Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text".split(",");
			
			while ((line = r.readLine()) != null)
			{
				if (line.trim().toLowerCase().equals("[events]"))
				{
					inside = true;
				} else if (inside)
				{
					if (line.trim().toLowerCase().startsWith("format:"))
					{
						if (line.length() > 10)
						{
							String[] p = line.toLowerCase().substring(8).split(",");
							for (int i = 0; i < p.length; ++i)
							{
								if (p[i].trim().toLowerCase().equals("start")) startpos = i;
								else if (p[i].trim().toLowerCase().equals("end")) endpos = i;
								else if (p[i].trim().toLowerCase().equals("text")) textpos = i;
								else if (p[i].trim().toLowerCase().equals("style")) continue;
							}
						}
					} else if (line.trim().toLowerCase().startsWith("dialogue:"))
					{
						// Skips "Dialogue: ". The text column and every field after it are joined
						// back with commas, because the text may itself contain commas.
						String[] p = line.substring(10).split(",");
						String text = "";
						String start = "", end = "";
						
						for (int i = 0; i < p.length; ++i)
						{
							if (i == startpos) start = p[i].trim();
							else if (i == endpos) end = p[i].trim();
							else if (i == textpos) text = p[i];
							else if (i > textpos) text += ("," + p[i]);
						}
						
						// split drops trailing empty strings, so a final comma of the text is put
						// back here.
						if (line.charAt(line.length() - 1) == ',') text += ",";
						
						PageInfo cue = new PageInfo();
						cue.startTime = parseTimestamp(start);
						cue.endTime = parseTimestamp(end);
						parseLineText(text, false, cue);
						subs.add(cue);
					} else
					if (line.trim().toLowerCase().startsWith("comment:"))
					{
						String[] p = line.substring(9).split(",");
						String text = "";
						String start = "", end = "";
						
						for (int i = 0; i < p.length; ++i)
						{
							if (i == startpos) start = p[i].trim();
							else if (i == endpos) end = p[i].trim();
							else if (i == textpos) text = p[i];
							else if (i > textpos) text += ("," + p[i]);
						}
						
						if (line.charAt(line.length() - 1) == ',') text += ",";
						
						PageInfo cue = new PageInfo();
						cue.startTime = parseTimestamp(start);
						cue.endTime = parseTimestamp(end);
						parseLineText(text, true, cue);
						subs.add(cue);
					}
				}
			}
		} finally
		{
			// Closing the reader also closes the given stream; an error while closing is ignored.
			if (r != null) try { r.close(); } catch (IOException e) { };
		}
		return subs;
	}
	
	/**
	 * Directive branches that return leave cue.text as it was; dialogue text and parabreak end up
	 * in cue.text.
	 */
	static public void parseLineText(String text, boolean comment, PageInfo cue)
	{
		StringBuffer parsed = new StringBuffer();
		// strip trailing {...} override blocks
		while (text.endsWith("}"))
		{
			int start = -1;
			for (int i = text.length() - 1; i >= 0; --i)
			{
				if (text.charAt(i) == '{')
				{
					start = i;
					break;
				}
			}
			// Cuts from the last '{', so each pass drops one block: "Hi {a}{b}" becomes "Hi {a}",
			// then "Hi". A '}' with no '{' ends the loop.
			if (start != -1) text = text.substring(0, start).trim();
			else break;
		}

		if (comment)
		{
			if (text.trim().toLowerCase().startsWith("image:"))
			{
				int colonIndex = text.indexOf(":");
				// The '|' search starts after "image:", so "image:pic.png|bottom" gives path
				// "pic.png" and position 3.
				int pipeIndex = text.indexOf("|", 6);
				
				if (colonIndex != -1)
				{
					try {
						cue.imagePath = text.substring(colonIndex + 1, ((pipeIndex != -1) ? pipeIndex : text.trim().length()));
						// Without '|', pipeIndex is -1 and the whole text, which begins "image:", is
						// tested, so the position is left unchanged.
						if (text.substring(pipeIndex + 1, text.length()).trim().toLowerCase().startsWith("bottom")) cue.imagePosition = 3;
					} catch (Exception e)
					{
						cue.imagePath = null;
					}
				}
				return;
			} else
			if (text.trim().toLowerCase().startsWith("break"))
			{
				cue.pageBreak = true;
				return;
			} else
			if (text.trim().toLowerCase().startsWith("parabreak"))
			{
				// Falls through and is stored as the cue's text.
				text = "\n\n";
			} else
			if (text.trim().toLowerCase().startsWith("start_read_it_yourself"))
			{
				cue.keepTogether = true;
				return;
			} else
			if (text.trim().toLowerCase().startsWith("page_style:"))
			{
				cue.fontStyle = text.substring("page_style:".length(), text.length()).trim();
				return;
			} else
			{
				return;
			}
		} else
		{
			// Each {\kNN} advances the time by NN hundredths of a second and records that time at
			// the current plain-text offset. E.g. start 1000 and "{\k50}Hel{\k30}lo" give "Hello",
			// with steps 1500 at 0 and 1800 at 3. Other {...} tags are copied as is.
			long currentTime = cue.startTime;
			for (int i = 0; i < text.length(); ++i)
			{
				if (text.substring(i).startsWith("{\\k"))
				{
					int start = i + 3;
					int end = text.indexOf('}', start);
					int durationMs = Integer.parseInt(text.substring(start, end)) * 10;
					currentTime += durationMs;
					cue.timings.add(new PageInfo.Timing(currentTime, parsed.length()));
					// Puts i on the '}' so ++i continues after the tag. A missing '}' or a
					// non-numeric duration throws.
					i += (end - i);
				} else
				if (text.substring(i).startsWith("\\N"))
				{
					parsed.append('\n');
					i += 1;
				} else 
				if (text.substring(i).startsWith("[["))
				{
					// In [[display:url]] only the display text is kept. The link records that
					// text's offset and length in the plain text.
					int start = i + 2, colon = text.indexOf(':', start), end = text.indexOf("]]", colon);
					
					String display = text.substring(start, colon);
					String url = text.substring(colon + 1, end);
					
					cue.links.add(new PageInfo.Link(parsed.length(), display.length(), url));
					parsed.append(display);
					
					i += (end + 1 - i);
				}
				else 
				parsed.append(text.charAt(i));
			}
			text = parsed.toString();
		}
		cue.text = text;
	}
}
