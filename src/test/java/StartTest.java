/*
 * The MIDlet's start in the emulator: the Readme on the first start, what a restart keeps, and
 * the warning when the phone refuses file access.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Checks the MIDlet's first start in the emulator, what a relaunch restores, and the warning shown
 * when file access is refused. The first test changes the charset, a setting, the colour scheme,
 * the current book, the contacts and the last search, then relaunches and reads each back. The
 * second test sets phone.fs.deny, so every file call throws SecurityException.
 */
public class StartTest
{
  @Test
  public void startShowsTheReaderWithTheReadmeAndARestartKeepsPrefsAndLists()
    throws Exception
  {
    Book book = Phone.start("Book.jad");
    assertSame(book.reader, Phone.current());
    assertEquals("Readme.1.4r.txt", book.currentBook);
    // The Readme opens at its first line.
    assertEquals("Чтение: клавиши", book.reader.page.lines.elementAt(0));

    Phone.write("a/Text/b.txt", "book".getBytes());
    book.openBook("a:\\Text\\b.txt");
    Book.charset = "Latin-1";
    book.settings[6] = 1;
    Book.colorScheme = 2;
    book.savePrefs(true);
    book.addContact("+71234567890");
    Phone.command("Поиск...", book.reader);
    book.searchBox.setString("слово");
    Phone.command("Искать", book.searchBox);

    book = Phone.launch("Book.jad");
    assertEquals("Latin-1", Book.charset);
    assertEquals(1, book.settings[6]);
    assertEquals(2, Book.colorScheme);
    assertEquals("a:\\Text\\b.txt", book.currentBook);
    // The Readme was open before b.txt, so it is now second in the recent list.
    assertEquals("Readme.1.4r.txt", book.recentFiles.elementAt(1));
    assertEquals("+71234567890", Book.readList("contacts.cfg", true).elementAt(0));
    Phone.command("Поиск...", book.reader);
    // The search box comes back holding the last query.
    assertEquals("слово", book.searchBox.getString());
  }

  @Test
  public void refusedAccessShowsTheWarningWhoseExitEndsAndWhoseOkListsFiles()
    throws Exception
  {
    System.setProperty("phone.fs.deny", "true");
    Book book = Phone.start("Book.jad");
    Form warning = (Form) Phone.current();
    assertEquals("!Внимание!", warning.getTitle());
    book.commandAction(new javax.microedition.lcdui.Command("Выход", 1, 1), warning);
    // Exit ends the MIDlet, so the emulator holds no context for it.
    assertNull(org.microemu.MIDletBridge.getMIDletContext(book));
    book = Phone.launch("Book.jad");
    warning = (Form) Phone.current();
    // File access is allowed again before OK, which then shows a List.
    System.clearProperty("phone.fs.deny");
    assertTrue(Phone.command("OK", warning) instanceof List);
  }
}
