/*
 * The file browser and file work, driven as the phone drives them, and FileStore's rules.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the file browser and file commands through Phone and checks FileStore's listing, copying
 * and renaming rules directly. start() fills a:\Text with books, a subfolder and .bmk and .cfg
 * files the browser must hide. select() picks an entry by name and sends the list's empty-label
 * command. items() joins a list's entries into one string, and message() reads the text of a
 * result or error form. All tests share one Book and phone folder, so each writes the files it
 * needs, and some reuse x.txt and w.txt made in start().
 */
public class FileTest
{
  static Book book;

  @BeforeClass
  public static void start()
    throws Exception
  {
    book = Phone.start("Book.jad");
    // The .bmk and .cfg entries are there to check that the file list leaves them out.
    for (String name : new String[] { "x.txt", "x.bmk", "z.cfg", "w.txt", "Sub/y.txt" }) {
      Phone.write("a/Text/" + name, "0|\0".getBytes());
    }
  }

  static Displayable select(List list, String item)
    throws Exception
  {
    // The empty label stands for the list's select action on the chosen entry.
    return Phone.command("", Phone.choose(list, item));
  }

  static String items(List list)
  {
    String text = "";
    for (int index = 0; index < list.size(); index++) {
      // A ";" follows every entry, so "y.txt;" means the list holds exactly that one entry.
      text += list.getString(index) + ";";
    }
    return text;
  }

  static String message(Displayable form)
  {
    return ((StringItem) ((Form) form).get(0)).getText();
  }

  @Test
  public void browsesFoldersAndOpensFiles()
    throws Exception
  {
    book.openBook("a:\\Text\\w.txt");
    List root = Phone.list("a:\\");
    assertEquals("Мои файлы", root.getTitle());
    // The drive's root shows its two folders and is titled by the root, not a path.
    assertEquals("Misc;Text;", items(root));
    List text = (List) select(root, "Text");
    assertEquals("\\Text", text.getTitle());
    // Folders are listed before files.
    assertTrue(items(text).startsWith("Sub;w.txt;"));
    assertTrue(items(text).contains(";x.txt;") && !items(text).matches(".*(bmk|cfg).*"));
    List sub = (List) select(text, "Sub");
    assertEquals("y.txt;", items(sub));
    // Cancel on a subfolder returns to a list with the same entries as its parent.
    assertEquals(items(text), items((List) Phone.command("Отмена", sub)));
    // Choosing a book opens it in the reader and makes it the current book.
    assertSame(book.reader, select((List) Phone.current(), "x.txt"));
    assertEquals("a:\\Text\\x.txt", book.currentBook);

    // The folder 4/Text adds a second root that "Далее>>" pages to and "<<Ранее" pages back from.
    Phone.file("4/Text").mkdirs();
    List real = (List) Phone.command("Далее>>", Phone.list("a:\\"));
    assertEquals("MMC", real.getString(0));
    assertEquals("MMC;Text;Misc;", items((List) Phone.command("<<Ранее", real)));
  }

  @Test
  public void newFileIsCreatedAndEditedOrOpensWhatExists()
    throws Exception
  {
    Displayable box = Phone.command("Новый...", Phone.list("a:\\Text"));
    assertSame(book.urlBox, box);
    assertTrue(Phone.typing());
    // An empty name keeps the box open and retitles it to ask for a file name.
    book.urlBox.setString("");
    assertSame(box, Phone.command("OK", box));
    assertEquals("Имя файла:", book.urlBox.getTitle());
    book.urlBox.setString("note");
    assertSame(Book.editBox, Phone.command("OK", box));
    assertTrue(Phone.typing());
    // A new name creates a .txt file as UTF-16LE with a byte order mark and opens it in the
    // editor.
    assertArrayEquals("\uFEFFnote".getBytes("UTF-16LE"), Phone.read("a/Text/note.txt"));
    assertEquals("note", Book.editBox.getString());
    Book.editBox.setString("note 2");
    assertSame(book.reader, Phone.command("Сохранить", Book.editBox));
    assertArrayEquals("\uFEFFnote 2".getBytes("UTF-16LE"), Phone.read("a/Text/note.txt"));
    Phone.command("Новый...", Phone.list("a:\\Text"));
    book.urlBox.setString("x");
    // A name that already exists opens that book instead of creating one.
    assertSame(book.reader, Phone.command("OK", box));
    assertEquals("a:\\Text\\x.txt", book.currentBook);
    Phone.command("Новый...", Phone.list("a:\\Text"));
    // A folder path opens that folder's list.
    book.urlBox.setString("a:\\Misc");
    assertEquals("\\Misc", ((List) Phone.command("OK", box)).getTitle());
  }

  @Test
  public void copyAndMoveTakeTheBookmarksAlong()
    throws Exception
  {
    Phone.write("a/Text/c.txt", "copy me".getBytes());
    Phone.write("a/Text/c.bmk", "0|\0".getBytes());
    Phone.file("a/Misc/Sub2").mkdirs();
    // Filling the recent list to maxRecent makes the pasted copy push an older entry out, so the
    // size stays maxRecent.
    for (int index = 0; index < book.maxRecent; index++) {
      Phone.write("a/Misc/R/r" + index + ".txt", new byte[1]);
      book.addRecent("a:\\Misc\\R\\r" + index + ".txt");
    }
    Phone.choose(Phone.list("a:\\Text"), "c.txt");
    // The confirm form's OK marks the file for pasting; the paste copies its bookmark file too.
    Phone.command("OK", Phone.command("Копировать"));
    Phone.command("Вставить", Phone.list("a:\\Misc"));
    assertEquals("copy me", new String(Phone.read("a/Misc/c.txt")));
    assertTrue(Phone.file("a/Misc/c.bmk").exists());
    assertTrue(book.recentFiles.contains("a:\\Misc\\c.txt"));
    assertEquals(book.maxRecent, book.recentFiles.size());
    // A second paste shows the nothing-to-paste message, so one copy pastes once.
    assertEquals("!Нечего добавить !", message(Phone.command("Вставить", Phone.list("a:\\Misc"))));

    Phone.choose(Phone.list("a:\\Misc"), "c.txt");
    Phone.command("Переместить");
    // a:\Text already holds c.txt, so the move is refused and the message names the clash.
    assertEquals("!a:\\Text\\c.txt Нечего добавить !",
      message(Phone.command("Вставить", Phone.list("a:\\Text"))));
    // The refused paste kept the move pending, so pasting into Sub2 moves both files and updates
    // the recent list.
    Phone.command("Вставить", Phone.list("a:\\Misc\\Sub2"));
    assertFalse(Phone.file("a/Misc/c.txt").exists());
    assertFalse(Phone.file("a/Misc/c.bmk").exists());
    assertEquals("copy me", new String(Phone.read("a/Misc/Sub2/c.txt")));
    assertTrue(Phone.file("a/Misc/Sub2/c.bmk").exists());
    assertTrue(book.recentFiles.contains("a:\\Misc\\Sub2\\c.txt"));
    assertFalse(book.recentFiles.contains("a:\\Misc\\c.txt"));

    // The open book pasted over a folder of its name fails and is open again
    book.openBook("a:\\Text\\w.txt");
    // A folder named w.txt in Misc blocks the copy of the open book.
    Phone.file("a/Misc/w.txt").mkdirs();
    Phone.choose(Phone.list("a:\\Text"), "w.txt");
    Phone.command("OK", Phone.command("Копировать"));
    assertEquals("Не могу создать файл !", message(Phone.command("Вставить", Phone.list("a:\\Misc"))));
    Phone.command("Добавить закладку", book.reader);
    book.openBook("a:\\Text\\x.txt");
    // Adding a bookmark and switching books writes w.bmk, which shows w.txt was open again after
    // the failed paste.
    assertEquals("0|0|\0", new String(Phone.read("a/Text/w.bmk")));
    Phone.file("a/Misc/w.txt").delete();
  }

  @Test
  public void deletingTheOpenBookGoesBackToThePreviousOne()
    throws Exception
  {
    Phone.write("a/Text/d.txt", "delete me".getBytes());
    Phone.write("a/Text/e.txt", "keep me".getBytes());
    // e.txt is opened before d.txt, so deleting d.txt brings e.txt back.
    book.openBook("a:\\Text\\e.txt");
    book.openBook("a:\\Text\\d.txt");
    Phone.choose(Phone.list("a:\\Text"), "d.txt");
    Form form = (Form) Phone.command("Удалить");
    assertEquals("a:\\Text\\d.txt", message(form));
    Phone.command("OK", form);
    assertFalse(Phone.file("a/Text/d.txt").exists());
    assertFalse(Phone.file("a/Text/d.bmk").exists());
    assertEquals("a:\\Text\\e.txt", book.currentBook);
  }

  @Test
  public void renameKeepsTheExtensionAndMovesTheBookmarks()
    throws Exception
  {
    Phone.write("a/Text/r.txt", "rename me".getBytes());
    book.openBook("a:\\Text\\r.txt");
    Phone.choose(Phone.list("a:\\Text"), "r.txt");
    javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.command("Переименовать");
    // The box shows the name without ".txt", and the extension is kept on rename.
    assertEquals("r", box.getString());
    box.setString("x");
    // x.txt already exists, so OK keeps the box open for another name.
    assertSame(box, Phone.command("OK", box));
    box.setString("q");
    // Renaming moves the bookmark file with the book, and the current book follows the new name.
    Phone.command("OK", box);
    assertFalse(Phone.file("a/Text/r.txt").exists());
    assertEquals("rename me", new String(Phone.read("a/Text/q.txt")));
    assertTrue(Phone.file("a/Text/q.bmk").exists());
    assertEquals("a:\\Text\\q.txt", book.currentBook);

    // A rename that fails leaves book and bookmarks under the old name, and the book open
    Phone.file("a/Text/f.txt").mkdirs();
    Phone.choose(Phone.list("a:\\Text"), "q.txt");
    box = (javax.microedition.lcdui.TextBox) Phone.command("Переименовать");
    box.setString("f");
    Phone.command("OK", box);
    assertEquals("a:\\Text\\q.txt", book.currentBook);
    assertTrue(Phone.file("a/Text/q.bmk").exists());
    assertEquals("rename me", book.reader.textAt(0, 9));
    Phone.file("a/Text/f.txt").delete();
  }

  @Test
  public void capacityShowsFreeSpaceInK()
    throws Exception
  {
    // 1048576 free bytes divided by 1024 give the 1024k shown.
    System.setProperty("phone.fs.free", "1048576");
    assertEquals("Свободная пвмять :1024k", message(Phone.command("Емкость", Phone.list("a:\\Text"))));
    System.clearProperty("phone.fs.free");
  }

  @Test
  public void storeListsFoldersFirstAndReportsFailures()
    throws Exception
  {
    Phone.write("a/Misc/L/b.txt", new byte[1]);
    Phone.write("a/Misc/L/a.txt", new byte[3]);
    Phone.file("a/Misc/L/z").mkdirs();
    Phone.file("a/Misc/L/c").mkdirs();
    // Folders come first, then files, each sorted by name; b.txt is written before a.txt, so the
    // order is not creation order.
    assertArrayEquals(new String[] { "c", "z", "a.txt", "b.txt" }, FileStore.list("a:\\Misc\\L\\"));
    assertEquals(3, FileStore.fileLength("a:\\Misc\\L\\a.txt"));
    assertEquals(-1, FileStore.fileLength("a:\\Misc\\none.txt"));
    // Copy and rename return a negative number when the source is missing or the target exists.
    assertTrue(FileStore.copy("a:\\Misc\\none.txt", "a:\\Misc\\n.txt") < 0);
    assertTrue(FileStore.copy("a:\\Misc\\L\\a.txt", "a:\\Misc\\L\\b.txt") < 0);
    assertTrue(FileStore.rename("a:\\Misc\\none.txt", "a:\\Misc\\n.txt") < 0);
    assertTrue(FileStore.rename("a:\\Misc\\L\\a.txt", "a:\\Misc\\L\\b.txt") < 0);
    assertEquals("a:\\Text\\b.bmk", Book.bookmarkName("a:\\Text\\b.txt"));
    // ".txt" is replaced by ".bmk", while any other extension keeps its place and ".bmk" is
    // appended.
    assertEquals("a:\\Text\\b.htm.bmk", Book.bookmarkName("a:\\Text\\b.htm"));
    // Listing a missing folder throws IOException instead of returning an empty array.
    try {
      FileStore.list("a:\\Misc\\none\\");
      fail();
    } catch (java.io.IOException ex) {
    }
  }
}
