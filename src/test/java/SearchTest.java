/*
 * Search, driven as the phone drives it, and the rules of the search through the file.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the reader's search through the emulator's commands and checks where the page lands. The
 * setup writes one text twice, in windows-1251 and in UTF-16LE with a byte-order mark, so each
 * match has a known byte offset. search opens a book, types a query, gives a command and waits for
 * the book to go idle. shows then checks the page. Book.searchSkipMode is static and shared, so
 * each test sets it first.
 */
public class SearchTest
{
  static Book book;
  static ReaderCanvas reader;
  static String text;

  @BeforeClass
  public static void start()
    throws Exception
  {
    book = Phone.start("Book.jad");
    reader = book.reader;
    StringBuffer filler = new StringBuffer();
    while (filler.length() < 4090) {
      filler.append("строка текста\r\n");
    }
    // Cuts the last repeat so each filler is exactly 4090 characters.
    filler.setLength(4090);
    // In the one-byte file this puts "иван" at byte 4090, "петров" at 4095, "Иван" at 8192 and
    // "Петров" at 8197.
    text = filler + "иван петров " + filler + "Иван Петров " + filler;
    Phone.write("a/Text/s.txt", text.getBytes("windows-1251"));
    Phone.write("a/Text/u.txt", ("\uFEFF" + text).getBytes("UTF-16LE"));
  }

  /** Opens the book at pos and gives the command to the search box */
  static TextBox search(String path, int pos, String value, String label)
    throws Exception
  {
    book.openBook(path);
    reader.goTo(pos);
    TextBox box = (TextBox) Phone.command("Поиск...", reader);
    box.setString(value);
    Phone.command(label, box);
    // Polls book.busy for at most 500 × 10 ms, about five seconds.
    for (int tries = 0; tries < 500 && book.busy; tries++) {
      Thread.sleep(10);
    }
    Phone.settled();
    return box;
  }

  /** Asserts the screen shows the byte offset */
  static void shows(int pos)
  {
    // Passes when the offset lies from the page's first byte up to, but not including, page.end.
    assertTrue(reader.getPosition() + " " + pos, reader.getPosition() <= pos && pos < reader.page.end);
  }

  static void waitForSearch()
    throws Exception
  {
    for (int tries = 0; tries < 500 && book.busy; tries++) {
      Thread.sleep(10);
    }
    Phone.settled();
  }

  @Test
  public void searchGoesToTheNextMatchOrStaysWhereItWas()
    throws Exception
  {
    Book.searchSkipMode = false;
    search("a:\\Text\\s.txt", 0, "ИВАН", "Искать");
    // Upper-case "ИВАН" lands on lower-case "иван" at 4090, so this mode ignores case.
    shows(4090);
    search("a:\\Text\\s.txt", 5000, "нет такого", "Искать");
    // A miss leaves the reader on screen at its old place.
    assertSame(reader, Phone.current());
    shows(5000);
  }

  @Test
  public void repeatSearchGoesBackOrSaysNotFound()
    throws Exception
  {
    Book.searchSkipMode = false;
    search("a:\\Text\\s.txt", text.length() - 10, "иван", "Повторный поиск");
    // Repeat search runs backwards from near the end to the nearest earlier match, "Иван" at 8192.
    shows(8192);
    TextBox box = search("a:\\Text\\s.txt", 100, "иван", "Повторный поиск");
    // Nothing matches before offset 100, so the box stays up.
    assertSame(box, Phone.current());
    assertEquals("Не найден", box.getTitle());
  }

  @Test
  public void nameSearchCapitalisesAndMatchesTheCaseExactly()
    throws Exception
  {
    TextBox box = search("a:\\Text\\s.txt", 0, "иван  петров", "Поиск по имени");
    assertEquals("Иван Петров", box.getString());
    assertTrue(Book.searchSkipMode);
    // Skip mode matches case exactly, so it passes "иван петров" at 4090 for 8192.
    shows(8192);
    // Reset, since the flag is static and the other tests expect it off.
    Book.searchSkipMode = false;
  }

  @Test
  public void historyOffersEarlierSearchesAndTheStarKeyRepeats()
    throws Exception
  {
    Book.searchSkipMode = false;
    for (String word : new String[] { "a", "b", "c", "d", "e", "f", "петров" }) {
      search("a:\\Text\\s.txt", 0, word, "Искать");
    }
    // Seven searches leave six entries in srch.cfg.
    assertEquals(6, Book.readList("srch.cfg", true).size());
    // Each kept query is a command on the box, labelled with it in quotes; choosing one fills the
    // box.
    TextBox box = (TextBox) Phone.command("\"f\"", Phone.command("Поиск...", reader));
    assertEquals("f", box.getString());
    box = (TextBox) Phone.command("\"петров\"", box);
    assertEquals("петров", box.getString());
    reader.goTo(0);
    Phone.command("Искать", box);
    waitForSearch();
    shows(4095);
    // The star key repeats the search forward from 4095 to "Петров" at 8197.
    reader.keyPressed(Canvas.KEY_STAR);
    waitForSearch();
    shows(8197);
  }

  @Test
  public void cancelEndsARunningSearch()
    throws Exception
  {
    byte[] big = new byte[16 << 20];
    java.util.Arrays.fill(big, (byte) 'a');
    Phone.write("a/Text/big.txt", big);
    book.openBook("a:\\Text\\big.txt");
    TextBox box = (TextBox) Phone.command("Поиск...", reader);
    box.setString("нет");
    // Searching backwards from the end must scan all 16 MiB, so the task is still running when
    // checked.
    reader.goTo(ReaderCanvas.textLength);
    Phone.command("Повторный поиск", box);
    assertSame(book.searchTask, Phone.current());
    assertSame(reader, Phone.command("Отмена", book.searchTask));
    Thread.sleep(1000);
    assertSame(reader, Phone.current());
  }

  @Test
  public void matchesAcrossReadBlocksAndInUtf16()
    throws Exception
  {
    Book.searchSkipMode = false;
    book.openBook("a:\\Text\\s.txt");
    book.searchTask.start("иван петров", "a:\\Text\\s.txt", 0, true);
    // waitForSearch polls book.busy, which is set here so that the wait covers this direct start.
    book.busy = true;
    waitForSearch();
    // The 11-byte phrase at 4090 runs past byte 4096.
    shows(4090);
    book.openBook("a:\\Text\\u.txt");
    book.searchTask.start("петров", "a:\\Text\\u.txt", 0, true);
    book.busy = true;
    waitForSearch();
    // The two-byte mark and two bytes per character put "петров" at byte 8192.
    shows(2 + 2 * 4095);
  }
}
