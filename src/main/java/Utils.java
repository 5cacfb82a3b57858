/*
 * Loads the glyph table and the text table from resources, turns strings and text ids into glyph
 * bytes, breaks those bytes into lines that fit a width, and draws them in one bold proportional
 * font. loadFont and loadTexts must run before anything encodes or draws. layoutPage keeps its
 * page for the shorter drawText, and drawText also reads the up and down keys to scroll.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// texts are glyph bytes: an index into the /f table, -1 a space, -2 a line break
public class Utils {
	public static int language = 0;
	private static String glyphs = "";
	private static String[] texts = new String[0];
	private static byte[] page;
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private static String readText(String name) {
		try {
			InputStream is = Mid.ins.getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int b = is.read(); b != -1; b = is.read()) {
				data.write(b);
			}
			is.close();
			return new String(data.toByteArray(), "UTF-8");
		} catch (Exception ex) {
			// A missing or unreadable resource gives an empty string, which leaves loadTexts with
			// a single empty line.
			ex.printStackTrace();
			return "";
		}
	}

	// the character table
	public static void loadFont(String name) {
		glyphs = readText(name).trim();
	}

	// the texts: one id per line, the languages side by side after '|', '\' a line break
	public static void loadTexts(String name) {
		String all = readText(name);
		// Without this newline the loop below would drop the last line.
		if (!all.endsWith("\n")) {
			all += "\n";
		}
		Vector lines = new Vector();
		for (int from = 0, to; (to = all.indexOf('\n', from)) != -1; from = to + 1) {
			lines.addElement(all.substring(from, to).replace('\\', '\n'));
		}
		texts = new String[lines.size()];
		lines.copyInto(texts);
	}

	public static int countLanguages() {
		int count = 1;
		// There is one language more than there are '|' marks on the first line: two marks give
		// three.
		for (int i = texts[0].indexOf('|'); i != -1; i = texts[0].indexOf('|', i + 1)) {
			count++;
		}
		return count;
	}

	public static byte[] encodeText(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = text.charAt(i);
			// A character not in the table encodes as -1 and so draws as a space; the & 0xFF in
			// width and draw reads indices above 127 back from their negative bytes.
			bytes[i] = (byte) (c == '\n' ? -2 : glyphs.indexOf(c));
		}
		return bytes;
	}

	public static byte[] textBlock(int id, int language) {
		String line = texts[id];
		int from = 0;
		// Skips one '|' per language: for language 1 of "a|b", from is 2 and to is -1, so the text
		// runs to the end of the line.
		for (int n = 0; n < language; n++) {
			from = line.indexOf('|', from) + 1;
		}
		int to = line.indexOf('|', from);
		return encodeText(line.substring(from, to == -1 ? line.length() : to));
	}

	public static byte[] joinBytes(byte[] a, byte[] b, byte sep) {
		byte[] bytes = new byte[a.length + 1 + b.length];
		System.arraycopy(a, 0, bytes, 0, a.length);
		bytes[a.length] = sep;
		System.arraycopy(b, 0, bytes, a.length + 1, b.length);
		return bytes;
	}

	private static int width(byte[] text, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++) {
			if (text[i] == -1) {
				w += font.charWidth(' ');
			} else if (text[i] != -2) {
				w += font.charWidth(glyphs.charAt(text[i] & 0xFF));
			}
		}
		return w;
	}

	// lines as pairs of start and end, broken at line breaks and at the last space that fits
	public static short[] layoutText(byte[] text, int from, int to, int width) {
		GameCanvas.textPos = 0;
		short[] lines = new short[2 * (to - from + 1)];
		int count = 0;
		int start = from;
		int cut = -1;
		for (int i = from; i < to; i++) {
			int end = -1;
			if (text[i] == -2) {
				end = i;
			} else if (text[i] == -1) {
				cut = i;
			}
			// A line always takes at least one glyph, so a glyph wider than width fills a line by
			// itself: "ab cd" at width 1 gives 0-1, 1-2, 3-4, 4-5.
			if ((end == -1) && (i > start) && (width(text, start, i + 1) > width)) {
				end = cut > start ? cut : i;
			}
			if (end != -1) {
				lines[count++] = (short) start;
				lines[count++] = (short) end;
				// A break at a space or a line break leaves that byte out of the next line; a
				// break inside a word starts the next line with the glyph that overflowed.
				start = (text[end] == -1) || (text[end] == -2) ? end + 1 : end;
			}
		}
		lines[count++] = (short) start;
		lines[count++] = (short) to;
		short[] layout = new short[count];
		System.arraycopy(lines, 0, layout, 0, count);
		return layout;
	}

	public static short[] layoutPage(int id, int width) {
		page = textBlock(id, language);
		return layoutText(page, 0, page.length, width);
	}

	public static int drawText(Graphics g, short[] layout, int pos, int[] clip, int anchor) {
		return drawText(g, page, layout, pos, clip, anchor);
	}

	// the up and down keys scroll the page a line a press
	public static int drawText(Graphics g, byte[] text, short[] layout, int pos,
			int[] clip, int anchor) {
		int rows = clip[3] / rowSpacing();
		int lines = layout.length / 2;
		if (GameCanvas.keyStates[GameCanvas.keyUp]) {
			GameCanvas.keyStates[GameCanvas.keyUp] = false;
			pos--;
		}
		if (GameCanvas.keyStates[GameCanvas.keyDown]) {
			GameCanvas.keyStates[GameCanvas.keyDown] = false;
			pos++;
		}
		// Clamped after the key step to between 0 and the last start that still fills the box;
		// with fewer lines than rows, lines - rows is negative and max gives 0.
		pos = Math.max(0, Math.min(pos, lines - rows));
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		int x = clip[0] + ((anchor & 1) != 0 ? clip[2] / 2 : (anchor & 2) != 0 ? clip[2] : 0);
		int y = clip[1];
		// Anchor bit 4 centres a short text by moving it down half the unused rows.
		if (((anchor & 4) != 0) && (lines < rows)) {
			y += (rows - lines) * rowSpacing() / 2;
		}
		for (int i = pos; (i < lines) && (i < pos + rows); i++) {
			draw(g, text, layout[2 * i], layout[2 * i + 1], x, y + (i - pos) * rowSpacing(), anchor & 3);
		}
		return pos;
	}

	// -2 the sound setting, -3 vibration's, -10 - n the name of language n
	public static void drawValue(Graphics g, int id, int x, int y, int anchor) {
		byte[] text;
		if (id <= -10) {
			text = textBlock(0, -10 - id);
		} else if (id < 0) {
			// -2 and -3 pick texts 10 and 11 through 8 - id, followed by text 13 when on or 14
			// when off.
			boolean on = id == -2 ? Config.soundOn : Config.vibrateOn;
			text = joinBytes(textBlock(8 - id, language), textBlock(on ? 13 : 14, language), (byte) -1);
		} else {
			text = textBlock(id, language);
		}
		drawBytes(g, text, x, y, anchor);
	}

	public static void drawBytes(Graphics g, byte[] text, int x, int y, int anchor) {
		draw(g, text, 0, text.length, x, y, anchor);
	}

	// anchor: 1 centred, 2 right-aligned, 4 centred vertically
	private static void draw(Graphics g, byte[] text, int from, int to, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= width(text, from, to) / 2;
		} else if ((anchor & 2) != 0) {
			x -= width(text, from, to);
		}
		if ((anchor & 4) != 0) {
			y -= rowSpacing() / 2;
		}
		g.setFont(font);
		g.setColor(0);
		for (int i = from; i < to; i++) {
			if ((text[i] != -1) && (text[i] != -2)) {
				g.drawChar(glyphs.charAt(text[i] & 0xFF), x, y, Graphics.LEFT | Graphics.TOP);
			}
			// Spaces move x on by a space's width; line breaks add nothing.
			x += width(text, i, i + 1);
		}
	}

	public static int rowSpacing() {
		return font.getHeight();
	}
}
