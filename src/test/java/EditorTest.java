/*
 * The page editor, SMS and calls, driven as the phone drives them, and the rules of saving an
 * edit, cutting an SMS and finding numbers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the page editor, SMS sending and calls through Phone commands, sharing one Book, its
 * reader and the static Book.editBox across tests. open() writes a file in a given charset under
 * the phone folder, opens it, drops bookmarks left by other tests and shows its start, so each
 * test begins from known text. Sends and calls show up as "SMS ..." and "Call ..." lines on
 * System.out, which printed() captures. caret() sets the edit box's cursor by reflection, and the
 * copy and cut steps need mark and caret set in that order. The rules of applyEdit, splitSms and
 * findPhoneNumbers are checked by calling them directly.
 */
public class EditorTest
{
  static Book book;
  static ReaderCanvas reader;
  static TextBox editor;

  @BeforeClass
  public static void start()
    throws Exception
  {
    book = Phone.start("Book.jad");
    reader = book.reader;
    editor = Book.editBox;
  }

  /** Opens the book at its start after writing text into it */
  static void open(String path, String text, String charset)
    throws Exception
  {
    // "a:\Text\e.txt" loses its first three characters and takes forward slashes, giving
    // "a/Text/e.txt" under the phone folder.
    Phone.write("a/" + path.substring(3).replace('\\', '/'), text.getBytes(charset));
    book.openBook(path);
    // Bookmarks left in the file by other tests would change the bookmark file checked in the
    // applyEdit test.
    reader.removeBookmark(-1, false);
    reader.goTo(0);
  }

  /** Runs the job and returns what the phone's stand-ins printed meanwhile */
  static String printed(Runnable job)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      job.run();
    } finally {
      System.setOut(out);
    }
    // The backlight lines come and go with screen changes, so dropping them leaves only the SMS
    // and call lines to compare.
    return bytes.toString().replace("Light on\n", "").replace("Light off\n", "");
  }

  static void command(final String label, final javax.microedition.lcdui.Displayable screen)
  {
    try {
      Phone.command(label, screen);
    } catch (Exception ex) {
      // Runnable.run cannot throw checked exceptions, so they are wrapped to let command run
      // inside printed().
      throw new RuntimeException(ex);
    }
  }

  /** Moves the editor's cursor as the phone's keys would */
  static void caret(int pos)
    throws Exception
  {
    // The emulator's TextBox declares setCaretPosition, and setAccessible lets the test call it as
    // a key press would.
    java.lang.reflect.Method move = TextBox.class.getDeclaredMethod("setCaretPosition", int.class);
    move.setAccessible(true);
    move.invoke(editor, pos);
  }

  @Test
  public void editorCopiesCutsPastesAndSavesIntoTheFile()
    throws Exception
  {
    open("a:\\Text\\e.txt", "Первая строка\r\nвторая\r\nконец", "windows-1251");
    assertSame(editor, Phone.command("Изменить...", reader));
    assertEquals("Изменить [e]", editor.getTitle());
    assertTrue(Phone.typing());
    assertEquals("Первая строка\r\nвторая\r\nконец", editor.getString());
    // Mark at 6, then caret at 0, makes the span 0 to 6, so copying gives the six characters
    // "Первая".
    caret(6);
    Phone.command("Отметить", editor);
    caret(0);
    Phone.command("Копировать", editor);
    assertEquals("Первая", book.clipboard);
    caret(editor.size());
    Phone.command("Вставить", editor);
    assertTrue(editor.getString().endsWith("конецПервая"));
    // Mark at 5, caret at 0, then "Удалить" cuts the first five characters into the clipboard and
    // out of the text.
    caret(5);
    Phone.command("Отметить", editor);
    caret(0);
    Phone.command("Удалить", editor);
    assertEquals("Перва", book.clipboard);
    // Saving writes the text back in windows-1251 and returns to the reader, which shows the new
    // start.
    assertSame(reader, Phone.command("Сохранить", editor));
    assertEquals("я строка\r\nвторая\r\nконецПервая", new String(Phone.read("a/Text/e.txt"), "windows-1251"));
    assertEquals("я строка", reader.textAt(0, 8));

    // A UTF-16LE file with a byte order mark; saving must keep both.
    open("a:\\Text\\u.txt", "\uFEFFабв где", "UTF-16LE");
    Phone.command("Изменить...", reader);
    editor.setString("абв");
    // Cancel on a changed box asks whether to save; "Да" saves and returns to the reader.
    assertSame(Book.saveForm, Phone.command("Отмена", editor));
    assertSame(reader, Phone.command("Да", Book.saveForm));
    assertArrayEquals("\uFEFFабв".getBytes("UTF-16LE"), Phone.read("a/Text/u.txt"));
    Phone.command("Изменить...", reader);
    editor.setString("x");
    Phone.command("Отмена", editor);
    Phone.command("Нет", Book.saveForm);
    Phone.command("Изменить...", reader);
    // The box now matches the file, so cancel goes straight back to the reader without asking.
    assertSame(reader, Phone.command("Отмена", editor));
    assertArrayEquals("\uFEFFабв".getBytes("UTF-16LE"), Phone.read("a/Text/u.txt"));

    book.openBook(Book.defaultBookPath);
    // On the default book "Изменить..." keeps the reader on screen instead of opening the editor.
    assertSame(reader, Phone.command("Изменить...", reader));
  }

  @Test
  public void smsFromTheMenuGoesToANewNumber()
    throws Exception
  {
    open("a:\\Text\\s.txt", "Привет", "windows-1251");
    assertSame(editor, Phone.command("Отправить СМС...", reader));
    // The title counts the six characters of "Привет".
    assertEquals("СМС (6)", editor.getTitle());
    assertTrue(Phone.typing());
    // In SMS mode "Сохранить" opens the recipient list, whose first entry starts a new number.
    final List recipients = (List) Phone.command("Сохранить", editor);
    assertEquals("Получатель", recipients.getTitle());
    assertEquals("<Новый номер>", recipients.getString(0));
    recipients.setSelectedIndex(0, true);
    TextBox number = (TextBox) Phone.command("", recipients);
    // OK with an empty number keeps the number box open.
    assertSame(number, Phone.command("OK", number));
    number.setString("+79001234567");
    final List saved = (List) Phone.command("OK", number);
    // The typed number joins the list after the "<Новый номер>" entry, at index 1.
    assertEquals("+79001234567", saved.getString(1));
    saved.setSelectedIndex(1, true);
    assertEquals("SMS +79001234567: Привет\n", printed(new Runnable() {
      public void run()
      {
        command("", saved);
      }
    }));
    assertEquals("Отправлено.", saved.getTitle());
    // The number used is stored as the first entry of contacts.cfg.
    assertEquals("+79001234567", Book.readList("contacts.cfg", true).elementAt(0));
  }

  @Test
  public void numbersOnThePageAreDialledOrTexted()
    throws Exception
  {
    // The page holds "12-34-5" and "+7 (900) 111-22-33"; key 1 calls the first found, which is the
    // long number with separators dropped.
    open("a:\\Text\\n.txt", "Звоните 12-34-5 или +7 (900) 111-22-33.", "windows-1251");
    assertEquals("Call +79001112233\n", printed(new Runnable() {
      public void run()
      {
        reader.keyPressed(Canvas.KEY_NUM1);
      }
    }));
    final List calls = (List) Phone.settled();
    assertEquals("Звонок", calls.getTitle());
    // In the call list, the short number, read as "12345", sits at index 2.
    assertEquals("12345", calls.getString(2));
    calls.setSelectedIndex(2, true);
    assertEquals("Call 12345\n", printed(new Runnable() {
      public void run()
      {
        command("Звонок", calls);
      }
    }));
    // "СМС" from the call list opens an empty editor whose save sends straight to the chosen
    // number.
    assertSame(editor, Phone.command("СМС", calls));
    assertEquals("", editor.getString());
    assertTrue(Phone.typing());
    editor.setString("hi");
    assertEquals("SMS 12345: hi\n", printed(new Runnable() {
      public void run()
      {
        command("Сохранить", editor);
      }
    }));
  }

  @Test
  public void applyEditMovesLaterBookmarksAndRefusesWithoutSpace()
    throws Exception
  {
    // Bookmarks end up at 0 and 10, the start of "cccc".
    open("a:\\Text\\g.txt", "aaaa bbbb cccc", "windows-1251");
    reader.addBookmark(false);
    reader.bookmarks.addElement(new Integer(10));
    EditState state = new EditState(5, 4, "bbbb");
    // Replacing the 4 bytes at 5 with 6 bytes grows the text by 2, so the bookmark at 10 moves to
    // 12 and the one at 0 stays; null means success.
    assertNull(reader.applyEdit(state, "BBBBBB".getBytes()));
    assertEquals("aaaa BBBBBB cccc", new String(Phone.read("a/Text/g.txt")));
    assertEquals("0|0|12|\0", new String(Phone.read("a/Text/g.bmk")));
    // Replacing those 6 bytes with 1 shrinks the text by 5, moving the bookmark from 12 to 7.
    assertNull(reader.applyEdit(new EditState(5, 6, "BBBBBB"), "b".getBytes()));
    assertEquals("aaaa b cccc", new String(Phone.read("a/Text/g.txt")));
    assertEquals(7, reader.bookmarkAt(1));
    // With 5 bytes free even a same-length edit is refused with the message, and the file is
    // unchanged.
    System.setProperty("phone.fs.free", "5");
    assertEquals("Мало места !", reader.applyEdit(new EditState(0, 1, "a"), "A".getBytes()));
    System.clearProperty("phone.fs.free");
    assertEquals("aaaa b cccc", new String(Phone.read("a/Text/g.txt")));

    /* after a refused save the next one writes what the box holds */
    Phone.command("Изменить...", reader);
    editor.setString("X" + editor.getString());
    System.setProperty("phone.fs.free", "5");
    // The refused save keeps the editor open for typing with the message as its title, and the "X"
    // stays in the box.
    assertSame(editor, Phone.command("Сохранить", editor));
    assertEquals("Мало места !", editor.getTitle());
    assertTrue(Phone.typing());
    System.clearProperty("phone.fs.free");
    editor.setString("Y" + editor.getString());
    assertSame(reader, Phone.command("Сохранить", editor));
    // The next save writes the box with both added letters.
    assertEquals("YXaaaa b cccc", new String(Phone.read("a/Text/g.txt")));
  }

  @Test
  public void smsIsCutIntoPartsOfItsAlphabet()
  {
    // The array's length, eight, caps how many parts are made.
    String[] parts = new String[8];
    assertEquals(0, reader.splitSms("", parts));
    // Latin text goes in parts of 160 characters, so 161 need two.
    assertEquals(2, reader.splitSms(new String(new char[161]).replace('\0', 'a'), parts));
    assertEquals(160, parts[0].length());
    // Cyrillic text goes in parts of 70, so 71 need two.
    assertEquals(2, reader.splitSms(new String(new char[71]).replace('\0', 'ж'), parts));
    assertEquals(70, parts[0].length());
    // 2000 characters would need more than eight parts of 160, so the count stops at eight.
    assertEquals(8, reader.splitSms(new String(new char[2000]).replace('\0', 'a'), parts));
  }

  @Test
  public void longNumbersComeBeforeShortOnesInTextOrder()
    throws Exception
  {
    // "+7 900 000-00-01" gives the 12-character "+79000000001" and "3333333333" has ten digits;
    // both come before the five-digit 11111 and 22222, each group in text order.
    open("a:\\Text\\p.txt", "Звоните 11111, или +7 900 000-00-01, а 22222 и 3333333333.", "windows-1251");
    assertEquals("[+79000000001, 3333333333, 11111, 22222]", book.findPhoneNumbers().toString());
  }
}
