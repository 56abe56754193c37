/*
 * The reading screen. The open book is held in memory as the bytes of its file, and every position
 * is a byte offset in that file. A file starting with FF FE is UTF-16LE; any other file has one
 * byte per character, in Windows-1251 when the charset is "Cyrillic" and ISO-8859-1 otherwise.
 * Text is laid out in screen lines that always start from the beginning of a paragraph, so that
 * paging forward and back meet the same line starts. The bookmark file next to the book holds the
 * position and the bookmarks as decimal numbers, each followed by '|', ended by a NUL.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ReaderCanvas extends Canvas
  implements Runnable
{
  /** Length of the open document in bytes */
  public static int textLength = 0;
  /** The open document is UTF-16LE */
  public static boolean unicodeText = false;
  /** New files are created as UTF-16 */
  public static boolean unicodeDefault = false;
  /** One-byte text is Windows-1251 rather than ISO-8859-1 */
  public static boolean cyrillic = true;
  /** Windows-1251 characters 0x80 to 0xBF; 0xC0 to 0xFF are U+0410 to U+044F */
  public static final String cp1251 =
    "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F" +
    "\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F" +
    "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407" +
    "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
  /** Bytes read from the file at a time */
  public static final int readBlock = 4096;
  /** A paragraph start is looked for this many bytes back at most */
  public static final int maxParagraph = 16384;
  /** Milliseconds per line while scrolling automatically */
  public static final long autoScrollPace = 1500L;

  /** Offset of the first character on the screen */
  public int topPosition = 0;
  /** The lines on the screen */
  public Page page = new Page();
  /** Text lines that fit on the screen */
  public int screenLines = 1;
  /** Bookmark positions as Integers, in order */
  public Vector bookmarks = new Vector();
  public long autoScrollStart;
  /** Set by the SMS menu command, cleared by the '1' key */
  public boolean smsFromMenu = false;

  private String path = null;
  private byte[] data = new byte[0];
  private byte[] settings = new byte[10];
  private Font font;
  private int lineHeight;
  private int background = 0xffffff;
  private int textColor = 0x000000;
  private int highlightColor = 0xffff80;
  private int ruleColor = 0xa0a0a0;
  private int highlightFrom = 0;
  private int highlightEnd = 0;
  private volatile boolean autoScroll = false;
  private int autoScrollRun = 0;

  public ReaderCanvas()
  {
    textLength = 0;
    unicodeText = false;
    font = Font.getDefaultFont();
    lineHeight = font.getHeight();
  }

  /**
   * Text
   */

  /** @return UTF-16LE bytes of the text, without a byte order mark */
  public static byte[] encodeUnicode(String text)
  {
    byte[] bytes = new byte[text.length() * 2];
    for (int index = 0; index < text.length(); index++) {
      char symb = text.charAt(index);
      bytes[index * 2] = (byte) symb;
      bytes[index * 2 + 1] = (byte) (symb >> 8);
    }
    return bytes;
  }

  /** @return the text of UTF-16LE bytes; a leading U+FEFF stays a character */
  public static String decodeUnicode(byte[] bytes)
  {
    StringBuffer text = new StringBuffer(bytes.length / 2);
    for (int index = 0; index + 1 < bytes.length; index += 2) {
      text.append((char) ((bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8)));
    }
    return text.toString();
  }

  /** @return the bytes of the text in the open document's encoding */
  public static byte[] encode(String text)
  {
    if (unicodeText) {
      return encodeUnicode(text);
    }
    byte[] bytes = new byte[text.length()];
    for (int index = 0; index < bytes.length; index++) {
      int symb = text.charAt(index);
      if (symb >= 0x80 && cyrillic) {
        if (symb >= 0x410 && symb <= 0x44f) {
          symb -= 0x350;
        } else {
          int at = cp1251.indexOf(symb);
          symb = at >= 0 ? 0x80 + at : '?';
        }
      } else if (symb > 0xff) {
        symb = '?';
      }
      bytes[index] = (byte) symb;
    }
    return bytes;
  }

  /** @return the character at byte index in the open document's encoding */
  public static char charAt(byte[] bytes, int index)
  {
    if (unicodeText) {
      return (char) ((bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8));
    }
    int symb = bytes[index] & 0xff;
    if (symb < 0x80 || !cyrillic) {
      return (char) symb;
    }
    if (symb >= 0xc0) {
      return (char) (symb + 0x350);
    }
    return cp1251.charAt(symb - 0x80);
  }

  public static String decode(byte[] bytes, int from, int length)
  {
    int step = unicodeText ? 2 : 1;
    StringBuffer text = new StringBuffer(length / step);
    for (int index = from; index + step <= from + length; index += step) {
      text.append(charAt(bytes, index));
    }
    return text.toString();
  }

  /**
   * Document
   */

  public final void openDocument(String path)
  {
    this.path = path;
    data = new byte[0];
    textLength = 0;
    unicodeText = false;
    bookmarks = new Vector();
    int position = 0;
    try {
      if (FileStore.fileLength(path) >= 0) {
        load();
      }
      String bmk = Book.bookmarkName(path);
      if (Book.fileExists(bmk)) {
        Vector marks = Book.readList(bmk, false);
        for (int index = 0; index < marks.size(); index++) {
          int mark = Integer.parseInt((String) marks.elementAt(index));
          if (index == 0) {
            position = mark;
          } else {
            bookmarks.addElement(new Integer(mark));
          }
        }
      }
    } catch (IOException ex) {
    }
    topPosition = -1;
    highlightEnd = 0;
    goTo(position);
  }

  /** Reads the whole file, reporting the percent read for files over one block */
  private final void load()
    throws IOException
  {
    FileStore store = new FileStore();
    int file = store.open(path);
    try {
      int size = store.size(file);
      byte[] bytes = new byte[size];
      int done = 0;
      while (done < size) {
        int count = store.read(file, bytes, done, Math.min(readBlock, size - done));
        if (count <= 0) {
          break;
        }
        done += count;
        if (size > readBlock) {
          Book.instance.showIndexProgress((int) ((long) done * 100 / size));
        }
      }
      unicodeText = size >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe;
      data = bytes;
      textLength = size;
    } finally {
      store.close(file);
    }
  }

  /** Writes the position and the bookmarks to the bookmark file */
  public final void saveState()
  {
    if (path == null) {
      return;
    }
    StringBuffer text = new StringBuffer();
    text.append(topPosition).append('|');
    for (int index = 0; index < bookmarks.size(); index++) {
      text.append(bookmarkAt(index)).append('|');
    }
    text.append('\0');
    byte[] bytes = text.toString().getBytes();
    Book.writeFile(Book.bookmarkName(path), bytes, bytes.length, true, 0);
  }

  public final void closeDocument()
  {
    stopActivity();
    saveState();
    path = null;
  }

  /** Lets the document go without saving its state */
  public final void clear()
  {
    stopActivity();
    path = null;
    data = new byte[0];
    textLength = 0;
    topPosition = 0;
    page = new Page();
  }

  /**
   * Layout
   */

  private final int step()
  {
    return unicodeText ? 2 : 1;
  }

  /** Offset of the first character: past the byte order mark of a UTF-16 file */
  private final int firstPosition()
  {
    return unicodeText ? 2 : 0;
  }

  /** True when the line break at index ends a paragraph rather than only a line */
  private final boolean isHardBreak(byte[] bytes, int index)
  {
    if (settings[5] == 0) {
      return true;
    }
    int step = step();
    int next = index + step;
    if (next + step > bytes.length) {
      return true;
    }
    char symb = charAt(bytes, next);
    if (symb == '\n' || symb == '\r' || symb == ' ' || symb == '\t') {
      return true;
    }
    int prev = index - step;
    if (prev >= 0 && charAt(bytes, prev) == '\r') {
      prev -= step;
    }
    return prev >= 0 && charAt(bytes, prev) == '\n';
  }

  private final int textWidth()
  {
    return getWidth() - 4 - (settings[4] != 0 ? 4 : 0);
  }

  /**
   * Lays the bytes data[from..to), with data[from] at file offset position, into screen lines.
   */
  public final Page layout(byte[] data, int position, char from, char to)
  {
    return layout(data, position - from, from, to, -1);
  }

  /** Lays out data[from..to) where data[i] stands at offset base + i, stopping after maxLines */
  private final Page layout(byte[] bytes, int base, int from, int to, int maxLines)
  {
    Page result = new Page();
    int step = step();
    int width = textWidth();
    int indent = settings[8] != 0 ? font.charWidth('m') * 2 : 0;
    int index = from;
    char before = index - step < 0 ? '\uFEFF' : charAt(bytes, index - step);
    boolean paragraph = before == '\uFEFF' ||
      before == '\n' && isHardBreak(bytes, index - step);
    while (index < to && (maxLines < 0 || result.lineCount() < maxLines)) {
      int start = index;
      StringBuffer line = new StringBuffer();
      int[] offsets = new int[64];
      int lineWidth = paragraph ? indent : 0;
      int breakIndex = -1;
      int breakLength = 0;
      boolean hardEnd = false;
      boolean full = false;
      while (index + step <= to) {
        char symb = charAt(bytes, index);
        if (symb == '\r') {
          index += step;
          continue;
        }
        if (symb == '\n') {
          if (isHardBreak(bytes, index)) {
            index += step;
            hardEnd = true;
            break;
          }
          symb = ' ';
        }
        if (symb == '\t') {
          symb = ' ';
        }
        int charWidth = font.charWidth(symb);
        if (lineWidth + charWidth > width && line.length() > 0) {
          if (breakIndex > 0) {
            line.setLength(breakLength);
            index = breakIndex;
          }
          full = true;
          break;
        }
        if (line.length() == offsets.length) {
          int[] grown = new int[offsets.length * 2];
          System.arraycopy(offsets, 0, grown, 0, offsets.length);
          offsets = grown;
        }
        offsets[line.length()] = base + index;
        line.append(symb);
        lineWidth += charWidth;
        index += step;
        if (symb == ' ') {
          breakIndex = index;
          breakLength = line.length();
        }
      }
      if (index == start) {
        /* an unaligned trailing byte */
        break;
      }
      result.addLine(base + start, line.toString(), offsets, paragraph, full);
      paragraph = hardEnd;
    }
    result.end = base + index;
    return result;
  }

  /** @return the start of the paragraph holding the character at pos */
  private final int paragraphStart(int pos)
  {
    int step = step();
    int first = firstPosition();
    for (int index = pos - step; index >= first; index -= step) {
      if (pos - index > maxParagraph) {
        return index + step;
      }
      if (charAt(data, index) == '\n' && isHardBreak(data, index)) {
        return index + step;
      }
    }
    return first;
  }

  /** @return the start of the screen line holding the character at pos */
  private final int lineStartOf(int pos)
  {
    /* the layout runs well past pos, so that the line holding it is not cut short */
    Page lines = layout(data, 0, paragraphStart(pos), Math.min(pos + readBlock, textLength), -1);
    int start = pos;
    for (int line = 0; line < lines.lineCount() && lines.lineStart(line) <= pos; line++) {
      start = lines.lineStart(line);
    }
    return start;
  }

  /** @return the line start count lines before pos, or the first position */
  private final int linesBack(int pos, int count)
  {
    int first = firstPosition();
    while (pos > first && count > 0) {
      int start = paragraphStart(pos - step());
      Page lines = layout(data, 0, start, pos, -1);
      int lineCount = lines.lineCount();
      if (lineCount >= count) {
        return lines.lineStart(lineCount - count);
      }
      count -= lineCount;
      pos = start;
    }
    return Math.max(pos, first);
  }

  private final int clamp(int pos)
  {
    int step = step();
    pos = Math.min(pos, textLength - step);
    pos = Math.max(pos, firstPosition());
    return pos & ~(step - 1);
  }

  /**
   * Positions
   */

  public final int getPosition()
  {
    return topPosition;
  }

  /** Shows the line holding pos at the top; the current top stays where it is */
  public final synchronized void goTo(int pos)
  {
    pos = clamp(pos);
    if (pos != topPosition) {
      topPosition = lineStartOf(pos);
    }
    showTop(topPosition);
  }

  private final synchronized void showTop(int pos)
  {
    topPosition = pos;
    page = layout(data, 0, pos, textLength, screenLines);
    repaint();
  }

  /** Goes to pos and highlights count characters from it */
  public final void scrollTo(int pos, char count)
  {
    goTo(pos);
    highlightFrom = clamp(pos);
    highlightEnd = highlightFrom + count * step();
    repaint();
  }

  /** Shows the last full screen, the text's end at the bottom */
  public final void readFromEnd()
  {
    showTop(linesBack(textLength, screenLines));
  }

  /** Moves count lines forward, or back when count is negative */
  private final synchronized void moveLines(int count)
  {
    if (count < 0) {
      showTop(linesBack(topPosition, -count));
    } else if (page.end < textLength) {
      Page lines = layout(data, 0, topPosition, textLength, count + 1);
      int next = lines.lineCount() > count ? lines.lineStart(count) : lines.end;
      if (next > topPosition) {
        showTop(next);
      }
    }
  }

  /**
   * Bookmarks
   */

  public final int bookmarkAt(int index)
  {
    return ((Integer) bookmarks.elementAt(index)).intValue();
  }

  /** Adds the top position once, in order; @return its index */
  public final int addBookmark(boolean save)
  {
    int index = 0;
    while (index < bookmarks.size() && bookmarkAt(index) < topPosition) {
      index++;
    }
    if (index == bookmarks.size() || bookmarkAt(index) != topPosition) {
      bookmarks.insertElementAt(new Integer(topPosition), index);
    }
    if (save) {
      saveState();
    }
    return index;
  }

  /** Removes the mark at pos, or all marks when pos is -1 */
  public final void removeBookmark(int pos, boolean save)
  {
    if (pos == -1) {
      bookmarks.removeAllElements();
    } else {
      bookmarks.removeElement(new Integer(pos));
    }
    if (save) {
      saveState();
    }
  }

  /** @return up to count characters from pos, line breaks as '\n' */
  public final String textAt(int pos, int count)
  {
    StringBuffer text = new StringBuffer();
    int step = step();
    for (int index = clamp(pos); index + step <= textLength && text.length() < count;
      index += step) {
      char symb = charAt(data, index);
      if (symb != '\r') {
        text.append(symb);
      }
    }
    return text.toString();
  }

  /**
   * Editing
   */

  /** @return the text of the screen from the top, at most maxEditLength characters */
  public final EditState getEditState(boolean toNumber)
  {
    int from = clamp(topPosition);
    int to = Math.min(page.end, from + Book.instance.maxEditLength * step());
    if (to < from) {
      to = from;
    }
    return new EditState(from, to - from, decode(data, from, to - from));
  }

  /**
   * Replaces state.byteLength bytes at state.offset with bytes, rewriting the file block by
   * block; @return null, or the message to show on failure
   */
  public final String applyEdit(EditState state, byte[] bytes)
  {
    int tail = state.offset + state.byteLength;
    int size = textLength - state.byteLength + bytes.length;
    byte[] text = new byte[size];
    System.arraycopy(data, 0, text, 0, state.offset);
    System.arraycopy(bytes, 0, text, state.offset, bytes.length);
    System.arraycopy(data, tail, text, state.offset + bytes.length, textLength - tail);
    try {
      if (FileStore.freeSpace() < size) {
        return "Мало места !";
      }
      FileStore.delete(path);
      FileStore store = new FileStore();
      int file = store.open(path);
      for (int done = 0; done < size;) {
        int count = Math.min(readBlock, size - done);
        if (store.write(file, text, done, count) < 0) {
          throw new IOException();
        }
        done += count;
        Book.updateSaveProgress(done, size);
      }
      store.close(file);
      load();
    } catch (IOException ex) {
      return "!IO Ошибка !";
    }
    int grown = bytes.length - state.byteLength;
    for (int index = 0; index < bookmarks.size(); index++) {
      if (bookmarkAt(index) >= tail) {
        bookmarks.setElementAt(new Integer(bookmarkAt(index) + grown), index);
      }
    }
    saveState();
    showTop(topPosition);
    return null;
  }

  /**
   * Cuts the text into SMS parts of 160 characters, or 70 when a character is not 7-bit ASCII;
   * @return how many parts were filled, no more than parts.length
   */
  public final int splitSms(String text, String[] parts)
  {
    int size = 160;
    for (int index = 0; index < text.length(); index++) {
      if (text.charAt(index) > 0x7f) {
        size = 70;
      }
    }
    int count = 0;
    for (int pos = 0; pos < text.length() && count < parts.length; pos += size) {
      parts[count++] = text.substring(pos, Math.min(text.length(), pos + size));
    }
    return count;
  }

  /**
   * Display
   */

  /** Applies the options of Book.settingsLabels and the current colour scheme */
  public final synchronized void applySettings(byte[] settings)
  {
    this.settings = settings;
    unicodeDefault = Book.largeScreen;
    cyrillic = "Cyrillic".equals(Book.detectCharset());
    font = Font.getFont(Font.FACE_SYSTEM,
      settings[0] != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
      settings[1] != 0 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    lineHeight = font.getHeight() + (settings[2] != 0 ? 1 : 0);
    screenLines = Math.max(1, getHeight() / lineHeight);
    int[] colors = { 0xffffff, 0x000000, 0xffff80, 0xa0a0a0 };
    Vector scheme = Book.getColorProp(Book.colorScheme);
    for (int index = 0; scheme != null && index < scheme.size() && index < 4; index++) {
      colors[index] = Integer.parseInt(((String) scheme.elementAt(index)).trim(), 16);
    }
    background = colors[0];
    textColor = colors[1];
    highlightColor = colors[2];
    ruleColor = colors[3];
    repaint();
  }

  protected void paint(Graphics g)
  {
    Page shown = page;
    int width = getWidth();
    g.setColor(background);
    g.fillRect(0, 0, width, getHeight());
    g.setFont(font);
    int textWidth = textWidth();
    for (int line = 0; line < shown.lineCount(); line++) {
      int y = line * lineHeight;
      String text = (String) shown.lines.elementAt(line);
      int[] offsets = (int[]) shown.offsets.elementAt(line);
      int x = 2;
      if (((Boolean) shown.paragraphStarts.elementAt(line)).booleanValue() && settings[8] != 0) {
        x += font.charWidth('m') * 2;
      }
      /* book format spreads the spare width over the spaces of a full line */
      String trimmed = text.trim();
      int spaces = 0;
      int spare = 0;
      if (settings[6] != 0 && ((Boolean) shown.fullLines.elementAt(line)).booleanValue()) {
        for (int index = 0; index < trimmed.length(); index++) {
          if (trimmed.charAt(index) == ' ') {
            spaces++;
          }
        }
        spare = textWidth - (x - 2) - font.stringWidth(trimmed);
      }
      int spaceIndex = 0;
      for (int index = 0; index < text.length(); index++) {
        char symb = text.charAt(index);
        int charWidth = font.charWidth(symb);
        if (offsets[index] >= highlightFrom && offsets[index] < highlightEnd) {
          g.setColor(highlightColor);
          g.fillRect(x, y, charWidth, font.getHeight());
        }
        g.setColor(textColor);
        g.drawChar(symb, x, y, Graphics.TOP | Graphics.LEFT);
        x += charWidth;
        if (symb == ' ' && spaces > 0 && index < trimmed.length()) {
          spaceIndex++;
          x += spare * spaceIndex / spaces - spare * (spaceIndex - 1) / spaces;
        }
      }
      int rule = settings[2];
      if (rule == 1 || rule == 2 || rule == 3 && line % 2 == 1) {
        g.setColor(ruleColor);
        g.setStrokeStyle(rule == 2 ? Graphics.DOTTED : Graphics.SOLID);
        g.drawLine(0, y + lineHeight - 1, textWidth, y + lineHeight - 1);
        g.setStrokeStyle(Graphics.SOLID);
      }
    }
    if (settings[4] != 0 && textLength > 0) {
      int height = getHeight();
      g.setColor(ruleColor);
      g.drawLine(width - 2, 0, width - 2, height);
      int thumb = (int) ((long) height * topPosition / textLength);
      int length = (int) ((long) height * (shown.end - topPosition) / textLength);
      g.setColor(textColor);
      g.fillRect(width - 3, thumb, 3, Math.max(2, length));
    }
  }

  /**
   * Keys
   */

  protected void keyPressed(int keyCode)
  {
    Book book = Book.instance;
    book.keepLightOn();
    onCommand();
    if (keyCode == KEY_NUM0) {
      book.showGo();
    } else if (keyCode == KEY_POUND) {
      book.cycleColor();
    } else if (keyCode == KEY_STAR) {
      book.doSearch(0);
    } else if (keyCode == KEY_NUM1) {
      smsFromMenu = false;
      book.showSms();
    } else {
      scroll(keyCode);
    }
  }

  /** With autoscroll set, holding a scroll key keeps scrolling */
  protected void keyRepeated(int keyCode)
  {
    if (settings[7] != 0) {
      Book.instance.keepLightOn();
      scroll(keyCode);
    }
  }

  private final void scroll(int keyCode)
  {
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (IllegalArgumentException ex) {
    }
    int lines = settings[3] != 0 ? 1 : screenLines;
    if (keyCode == KEY_NUM8 || keyCode != KEY_NUM2 && action == DOWN) {
      moveLines(lines);
    } else if (keyCode == KEY_NUM2 || action == UP) {
      moveLines(-lines);
    } else if (keyCode == KEY_NUM6 || keyCode != KEY_NUM4 && action == RIGHT) {
      moveLines(screenLines);
    } else if (keyCode == KEY_NUM4 || action == LEFT) {
      moveLines(-screenLines);
    }
  }

  /** Ends autoscroll */
  public final void stopActivity()
  {
    autoScroll = false;
  }

  /** Runs before every command: ends autoscroll and clears the highlight */
  public final void onCommand()
  {
    stopActivity();
    if (highlightEnd != 0) {
      highlightEnd = 0;
      repaint();
    }
  }

  /** Moves one line at a steady pace from autoScrollStart until the end, a key or a command */
  public final void startAutoScroll()
  {
    autoScroll = true;
    autoScrollRun++;
    new Thread(this).start();
  }

  public void run()
  {
    int run = autoScrollRun;
    for (long line = 1; autoScroll && run == autoScrollRun && page.end < textLength; line++) {
      long wait = autoScrollStart + line * autoScrollPace - System.currentTimeMillis();
      try {
        if (wait > 0) {
          Thread.sleep(wait);
        }
      } catch (InterruptedException ex) {
      }
      if (autoScroll && run == autoScrollRun) {
        moveLines(1);
      }
    }
  }
}
