/*
 * The reading screen, driven as the phone drives it: start, paging, encodings, colours,
 * settings, the go-to menu, bookmarks, help and exit; then the rules they rest on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the reading screen through keys, commands and direct calls on one shared Book and reader.
 * start() writes the same 60 numbered lines as windows-1251 b.txt and as UTF-16LE u.txt with a
 * byte order mark, so both encodings must show the same text. Tests change entries of
 * book.settings, apply them with applySettings and set them back, because later tests read the
 * same reader. The last tests check the codecs and that paging forward and back meets the same
 * screen tops, which goTo keeps.
 */
public class ReaderTest
{
  static Book book;
  static ReaderCanvas reader;
  /**
   * Each line starts with its number and a space and ends with CRLF.
   */
  static final String text = "Глава: съешь же ещё этих мягких французских булок, да выпей чаю.\r\n";

  @BeforeClass
  public static void start()
    throws Exception
  {
    book = Phone.start("Book.jad");
    reader = book.reader;
    StringBuffer lines = new StringBuffer();
    for (int index = 0; index < 60; index++) {
      lines.append(index).append(' ').append(text);
    }
    Phone.write("a/Text/b.txt", lines.toString().getBytes("windows-1251"));
    Phone.write("a/Text/u.txt", ("\uFEFF" + lines).getBytes("UTF-16LE"));
  }

  static void open(String path)
  {
    book.openBook(path);
  }

  @Test
  public void firstStartShowsReadmeAndLaterStartReopensTheBookWhereItWas()
    throws Exception
  {
    // The first start leaves the Readme and its bookmarks in the phone's midlet folder.
    assertTrue(Phone.file("midlet/Readme.1.4r.txt").exists());
    assertTrue(Phone.file("midlet/Readme.1.4r.bmk").exists());
    open("a:\\Text\\b.txt");
    reader.goTo(700);
    int top = reader.getPosition();
    Book first = book;
    // Exit ends the MIDlet, which launch then starts again on the same phone folder.
    first.commandAction(new javax.microedition.lcdui.Command("Выход", 1, 1), reader);
    assertNull(org.microemu.MIDletBridge.getMIDletContext(first));
    book = Phone.launch("Book.jad");
    reader = book.reader;
    assertNotSame(first, book);
    assertEquals("a:\\Text\\b.txt", book.currentBook);
    // The new start reopens the last book at the same screen top.
    assertEquals(top, reader.getPosition());
  }

  @Test
  public void pagesByScreenOrLineAndDecodesBothEncodings()
    throws Exception
  {
    open("a:\\Text\\b.txt");
    // The encoding of the open book is kept in static fields, here false for windows-1251.
    assertFalse(ReaderCanvas.unicodeText);
    reader.goTo(0);
    assertEquals("0 " + text.substring(0, 20), reader.textAt(0, 22));
    reader.keyPressed(Canvas.KEY_NUM8);
    int next = reader.getPosition();
    // One screen forward moves the top to where the first page's lines, screenLines of them, end.
    assertEquals(reader.layout(Phone.read("a/Text/b.txt"), 0, '\0', (char) next).lineCount(),
      reader.screenLines);
    reader.keyPressed(Canvas.KEY_NUM2);
    assertEquals(0, reader.getPosition());
    // With settings[3] set, key 8 moves less than a screen and key 6 moves past where a screen
    // step went.
    book.settings[3] = 1;
    reader.applySettings(book.settings);
    reader.keyPressed(Canvas.KEY_NUM8);
    assertEquals(reader.page.lineCount() > 0, reader.getPosition() > 0);
    assertTrue(reader.getPosition() < next);
    reader.keyPressed(Canvas.KEY_NUM6);
    assertTrue(reader.getPosition() > next);
    book.settings[3] = 0;
    reader.applySettings(book.settings);

    open("a:\\Text\\u.txt");
    assertTrue(ReaderCanvas.unicodeText);
    reader.goTo(0);
    // Text starts at byte 2, after the byte order mark, and paging back never goes below it.
    assertEquals(2, reader.getPosition());
    assertEquals("0 " + text.substring(0, 20), reader.textAt(0, 22));
    reader.keyPressed(Canvas.KEY_NUM8);
    reader.keyPressed(Canvas.KEY_NUM4);
    assertEquals(2, reader.getPosition());
  }

  @Test
  public void drawsScrollBarAndRules()
    throws Exception
  {
    open("a:\\Text\\b.txt");
    book.settings[2] = 1;
    book.settings[4] = 1;
    reader.applySettings(book.settings);
    // Setting entries 2 and 4 and showing the last page should draw a black mark at the bottom
    // right and a grey rule under the first line.
    reader.readFromEnd();
    Image image = Image.createImage(reader.getWidth(), reader.getHeight());
    reader.paint(image.getGraphics());
    int[] pixel = new int[1];
    int height = reader.getHeight();
    image.getRGB(pixel, 0, 1, reader.getWidth() - 2, height - 2, 1, 1);
    assertEquals(0, pixel[0] & 0xffffff);
    // Line height is screen height divided by lines, so y = lineHeight - 1 is the last pixel row
    // of the first line.
    int lineHeight = height / reader.screenLines;
    image.getRGB(pixel, 0, 1, 1, lineHeight - 1, 1, 1);
    assertEquals(0xa0a0a0, pixel[0] & 0xffffff);
  }

  @Test
  public void smartFormatJoinsSingleLineBreaks()
  {
    // With smart format the single break between a and b is joined, giving "a b", "" and "c",
    // three lines; without it there are four.
    byte[] bytes = "a\nb\n\nc".getBytes();
    book.settings[5] = 1;
    reader.applySettings(book.settings);
    assertEquals(3, reader.layout(bytes, 0, '\0', (char) bytes.length).lineCount());
    book.settings[5] = 0;
    reader.applySettings(book.settings);
    assertEquals(4, reader.layout(bytes, 0, '\0', (char) bytes.length).lineCount());
  }

  @Test
  public void poundCyclesTheSchemesAndTheChoiceIsSaved()
    throws Exception
  {
    // Each press of # steps the scheme, 0 to 1 to 2 and back to 0.
    Book.colorScheme = 0;
    reader.keyPressed(Canvas.KEY_POUND);
    assertEquals(1, Book.colorScheme);
    reader.keyPressed(Canvas.KEY_POUND);
    assertEquals(2, Book.colorScheme);
    // The scheme is saved as the second entry of prefs.cfg.
    assertTrue(((String) Book.readList("prefs.cfg", false).elementAt(1)).endsWith("2"));
    reader.keyPressed(Canvas.KEY_POUND);
    assertEquals(0, Book.colorScheme);
  }

  @Test
  public void settingsApplyOptionsCycleRulingAndSwitchCharset()
    throws Exception
  {
    open("a:\\Text\\b.txt");
    int ruling = book.settings[2];
    /* one tick a visit steps the ruling by one on every visit */
    for (int visit = 1; visit <= 5; visit++) {
      List settings = (List) Phone.command("Настройки...", reader);
      settings.setSelectedIndex(0, true);
      // The pauses let the list's change handling run before the next change and the check.
      Thread.sleep(200);
      settings.setSelectedIndex(2, !settings.isSelected(2));
      Thread.sleep(200);
      assertEquals("Разлиновка: " + (ruling + visit) % 4, settings.getString(2));
      Phone.command("OK", settings);
      assertEquals(1, book.settings[0]);
      assertEquals((ruling + visit) % 4, book.settings[2]);
    }

    List charsets = (List) Phone.command("Кодировка...", Phone.command("Настройки...", reader));
    assertEquals("Cyrillic", charsets.getString(0));
    assertEquals("Automatic", charsets.getString(1));
    Thread.sleep(200);
    // Choosing a charset returns to the reader without a command, so the test waits for that
    // screen.
    Phone.choose(charsets, "Latin-1");
    Phone.waitFor(reader);
    assertEquals("Latin-1", Book.charset);
    // Read as Latin-1, the windows-1251 byte of "Г", 0xC3, shows as "Ã".
    assertEquals("0 \u00c3\u00eb", reader.textAt(0, 4));
    charsets = (List) Phone.command("Кодировка...", Phone.command("Настройки...", reader));
    Thread.sleep(200);
    Phone.choose(charsets, "Cyrillic");
    Phone.waitFor(reader);
    assertEquals("0 Гл", reader.textAt(0, 4));
  }

  static void go(String item)
    throws Exception
  {
    // Opens the go-to list, picks the entry by name and sends its select action.
    Phone.command("", Phone.choose((List) Phone.command("Перейти на", reader), item));
  }

  @Test
  public void goToMenuItems()
    throws Exception
  {
    open("a:\\Text\\b.txt");
    go("Последняя страница");
    assertEquals(ReaderCanvas.textLength, reader.page.end);
    go("Первая страница");
    assertEquals(0, reader.getPosition());
    go("Читать с конца");
    assertEquals(ReaderCanvas.textLength, reader.page.end);
    // Reading from the end shows a full screen of lines that ends at the text's end.
    assertEquals(reader.screenLines, reader.page.lineCount());
    go("Случайная страница");
    assertSame(reader, Phone.current());
    go("Номер страницы...");
    assertSame(book.pageBox, Phone.current());
    book.pageBox.setString("");
    // An empty page number keeps the box open for typing.
    assertSame(book.pageBox, Phone.command("Перейти на"));
    assertTrue(Phone.typing());
    book.pageBox.setString("5");
    Phone.command("Перейти на");
    // Page 5 lands on the screen that holds byte 512.
    assertTrue(reader.getPosition() <= 512 && reader.page.end > 512);
    go("Первая страница");
    go("Автопрокрутка");
    Thread.sleep(ReaderCanvas.autoScrollPace + 300);
    // After one scroll pace the top has moved to the start of the second line.
    assertEquals(reader.layout(Phone.read("a/Text/b.txt"), 0, '\0', (char) 200).lineStart(1),
      reader.getPosition());
    reader.keyPressed(Canvas.KEY_NUM5);
  }

  @Test
  public void bookmarksAreAddedListedClearedAndKept()
    throws Exception
  {
    open("a:\\Text\\b.txt");
    reader.removeBookmark(-1, false);
    reader.goTo(1000);
    int mark = reader.getPosition();
    List marks = (List) Phone.command("Добавить закладку", reader);
    // The list title counts the bookmarks.
    assertEquals("Закладки (1)", marks.getTitle());
    go("Первая страница");
    marks = (List) Phone.command("Добавить", Phone.command("Добавить закладку", reader));
    assertEquals("Закладки (2)", marks.getTitle());
    open("a:\\Text\\u.txt");
    open("a:\\Text\\b.txt");
    go("Закладка");
    marks = (List) Phone.current();
    assertEquals(2, marks.size());
    // An entry shows 32 characters of text at the mark, with line breaks turned into spaces.
    assertEquals(reader.textAt(mark, 32).replace('\n', ' '), marks.getString(1));
    marks.setSelectedIndex(1, true);
    Phone.command("", marks);
    assertEquals(mark, reader.getPosition());
    // "Очистить" removes one bookmark and "Очистить все" removes every one.
    marks = (List) Phone.command("Очистить", Phone.command("Добавить закладку", reader));
    assertEquals("Закладки (1)", marks.getTitle());
    marks = (List) Phone.command("Очистить все", marks);
    assertEquals("Закладки (0)", marks.getTitle());
  }

  @Test
  public void helpListsTheReadmeTopicsAndShowsOne()
    throws Exception
  {
    List help = (List) Phone.command("Помощь", reader);
    assertEquals("Помощь", help.getTitle());
    // Help lists eight topics, and choosing one moves the reader to that heading.
    assertEquals(8, help.size());
    assertEquals("Поиск", help.getString(2));
    help.setSelectedIndex(2, true);
    Phone.command("", help);
    assertEquals("Поиск", reader.textAt(reader.getPosition(), 5));
    help = (List) Phone.command("Помощь", reader);
    assertEquals("Поиск", help.getString(2));
    Phone.command("Отмена", help);
  }

  @Test
  public void windows1251AndUtf16DecodeAndEncodeBack()
    throws Exception
  {
    byte[] bytes = new byte[256];
    for (int index = 0; index < 256; index++) {
      // Windows-1251 leaves 0x98 undefined, so it becomes 0 to make the round trip exact.
      bytes[index] = (byte) (index == 0x98 ? 0 : index);
    }
    ReaderCanvas.unicodeText = false;
    ReaderCanvas.cyrillic = true;
    String text = ReaderCanvas.decode(bytes, 0, 256);
    assertEquals(new String(bytes, "windows-1251"), text);
    assertArrayEquals(bytes, ReaderCanvas.encode(text));
    // Unicode text round-trips as UTF-16LE with its byte order mark.
    byte[] unicode = ReaderCanvas.encodeUnicode("\uFEFF" + text);
    assertArrayEquals(("\uFEFF" + text).getBytes("UTF-16LE"), unicode);
    assertEquals("\uFEFF" + text, ReaderCanvas.decodeUnicode(unicode));
  }

  @Test
  public void pagingForthAndBackMeetsTheSameTopsAndGoToKeepsThem()
    throws Exception
  {
    open("a:\\Text\\b.txt");
    reader.removeBookmark(-1, false);
    reader.goTo(0);
    reader.addBookmark(true);
    // A single bookmark at 0 is written as "0|0|" plus a terminating zero character.
    assertEquals("0|0|\0", new String(Phone.read("a/Text/b.bmk")));
    // The walk runs once without and once with settings 5 and 8.
    for (int smart = 0; smart < 2; smart++) {
      book.settings[5] = (byte) smart;
      book.settings[8] = (byte) smart;
      reader.applySettings(book.settings);
      java.util.Vector tops = new java.util.Vector();
      reader.goTo(0);
      while (reader.page.end < ReaderCanvas.textLength) {
        tops.addElement(new Integer(reader.getPosition()));
        reader.goTo(reader.getPosition());
        // goTo on a recorded top must give that same top.
        assertEquals(tops.lastElement(), new Integer(reader.getPosition()));
        reader.keyPressed(Canvas.KEY_NUM8);
      }
      for (int index = tops.size() - 1; index >= 0; index--) {
        reader.keyPressed(Canvas.KEY_NUM2);
        // Paging back meets the recorded tops in reverse order.
        assertEquals(tops.elementAt(index), new Integer(reader.getPosition()));
      }
    }
    // A position past the end shows one line ending at the text's end.
    reader.goTo(ReaderCanvas.textLength + 1000);
    assertEquals(ReaderCanvas.textLength, reader.page.end);
    assertEquals(1, reader.page.lineCount());
  }
}
