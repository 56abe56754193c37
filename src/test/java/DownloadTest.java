/*
 * Downloads, driven as the phone drives them, against an HTTP server on this machine that serves
 * files from memory and answers ranges with 206.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Drives Book's download flow through Phone commands against an HTTP server started once in
 * start(). The server answers from the static files map: a 404 with a short body for unknown
 * names, and a one-second pause plus setting slowAsked for names starting with "slow". For a Range
 * header it answers 206 with the bytes from the asked offset to the end, or only shortReply bytes
 * when that is above zero. The phone gets a copy of Book.jad with a URL-1 entry for saved.txt on
 * this server. Every test shares the one book and the map, and each waits for its download with
 * finished().
 */
public class DownloadTest
{
  static Book book;
  static String site;
  /**
   * Keyed by the request path without its leading slash; tests fill it on their own thread and the
   * handler reads it on the server's thread.
   */
  static Map<String, byte[]> files = new HashMap<String, byte[]>();
  /** When set, the server answers a range with only this many bytes */
  static int shortReply = 0;
  /**
   * Set on the server's thread and polled by the test thread, so volatile makes the write seen
   * without locking.
   */
  static volatile boolean slowAsked = false;

  @BeforeClass
  public static void start()
    throws Exception
  {
    // Port 0 lets the system pick a free port; the real one is read back after start to build
    // site.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange)
        throws java.io.IOException
      {
        // "/book.txt" gives "book.txt", the key used in files.
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body = files.get(name);
        // Checked before the range is read, so a slow download pauses for a second before any byte
        // is sent, which leaves the cancel test time to act.
        if (name.startsWith("slow")) {
          slowAsked = true;
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
          }
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = body == null ? 404 : 200;
        if (body == null) {
          body = "no such file".getBytes();
        } else if (range != null) {
          // Expects the open form "bytes=N-": substring(6) skips "bytes=" and the last character,
          // the dash, is dropped, so "bytes=256-" gives 256.
          int from = Integer.parseInt(range.substring(6, range.length() - 1));
          // With a 1000-byte body, from 256 and shortReply 100, the reply is bytes 256 to 355;
          // with shortReply 0 it is bytes 256 to 999.
          body = java.util.Arrays.copyOfRange(body, from, shortReply > 0 ? from + shortReply : body.length);
          code = 206;
        }
        // For the empty file body.length is 0, which this server sends as a chunked reply with no
        // data.
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // The copy keeps every line of Book.jad and adds one URL-1 entry, so the phone offers a saved
    // URL named "saved".
    java.io.File jad = Files.createTempFile("book", ".jad").toFile();
    Files.write(jad.toPath(), (new String(Files.readAllBytes(new java.io.File("Book.jad").toPath()), "UTF-8") +
      "URL-1: saved=" + site + "saved.txt\n").getBytes("UTF-8"));
    book = Phone.start(jad.getPath());
  }

  /** Waits for the running download to end */
  static Displayable finished()
    throws Exception
  {
    // At most 1000 waits of 10 ms, about ten seconds, ending as soon as book.downloading turns
    // false; settled() then lets queued screen changes finish.
    for (int tries = 0; tries < 1000 && book.downloading; tries++) {
      Thread.sleep(10);
    }
    return Phone.settled();
  }

  /** Opens a book holding text and the download form for it in the file list of a:\Text */
  static Displayable downloadFrom(String text)
    throws Exception
  {
    // The link must be found in the open page, so the page is written in windows-1251 to read back
    // as written.
    Phone.write("a/Text/page.txt", text.getBytes("windows-1251"));
    book.openBook("a:\\Text\\page.txt");
    book.reader.goTo(0);
    return Phone.command("Загрузить...", Phone.list("a:\\Text"));
  }

  static TextField field(Displayable form, int index)
  {
    // Index 0 holds the URL, 1 the file name, and 2 and 3 the numbers the tests use as first page
    // and page count.
    return (TextField) ((Form) form).get(index);
  }

  @Test
  public void downloadsTheWholeFileAndOpensIt()
    throws Exception
  {
    files.put("book.txt", "Текст книги".getBytes("windows-1251"));
    // The text around the link, "Книга: " before and " Page 1" after, must not reach the URL
    // field.
    Displayable form = downloadFrom("Книга: " + site + "book.txt Page 1\r\n");
    assertEquals("Загрузить", form.getTitle());
    assertEquals(site + "book.txt", field(form, 0).getString());
    assertEquals("book.txt", field(form, 1).getString());
    assertEquals("1", field(form, 2).getString());
    assertEquals("0", field(form, 3).getString());
    // With the page field emptied, the whole file is fetched without page headers, as the textAt
    // check below shows.
    field(form, 2).setString("");
    Phone.command("OK", form);
    assertSame(book.reader, finished());
    // The file lands in the folder of the list it was started from and becomes the first recent
    // file.
    assertEquals("a:\\Text\\book.txt", book.recentFiles.elementAt(0));
    assertEquals("Текст книги", book.reader.textAt(0, 20));

    // An empty reply leaves no file and goes back to the book it came from
    files.put("empty.txt", new byte[0]);
    // The zero-length reply leaves the reader on page.txt and opens nothing.
    Phone.command("OK", downloadFrom(site + "empty.txt"));
    assertSame(book.reader, finished());
    assertEquals("a:\\Text\\page.txt", book.currentBook);
  }

  static String content(String path)
    throws Exception
  {
    return new String(Phone.read(path), "windows-1251");
  }

  @Test
  public void pagesComeAsARangeBetweenHeaderAndTrailer()
    throws Exception
  {
    // Every byte is 'x', so the check proves the header, 256 bytes of body and the "<<more>>"
    // trailer for page 3 and the next page's header, but not which offset the range started from.
    byte[] text = new byte[1000];
    java.util.Arrays.fill(text, (byte) 'x');
    files.put("pages.txt", text);
    Displayable form = downloadFrom(site + "pages.txt");
    field(form, 2).setString("3");
    field(form, 3).setString("2");
    Phone.command("OK", form);
    finished();
    String url = site + "pages.txt";
    assertEquals(url + "\r\nPage 3 of 7\r\n\r\n" + new String(text, 0, 256) + "\r\n<<more>>\r\n" +
      url + "\r\nPage 4 of 7\r\n\r\n", content("a/Text/pages.txt"));
  }

  @Test
  public void aShortReplyCompletesTheRange()
    throws Exception
  {
    files.put("short.txt", new byte[1000]);
    Displayable form = downloadFrom(site + "short.txt");
    field(form, 2).setString("2");
    field(form, 3).setString("4");
    // Each range reply now carries 100 bytes, and the file must still end with those bytes after
    // the page header.
    shortReply = 100;
    Phone.command("OK", form);
    finished();
    // Reset before the assertion so a failed check cannot leave later ranges cut short.
    shortReply = 0;
    assertTrue(content("a/Text/short.txt").endsWith("\r\n\r\n" + new String(new byte[100])));
  }

  @Test
  public void indexEntriesAreListedAndFillTheForm()
    throws Exception
  {
    // The first line is the index URL, then entries of the form "T: title F: [name]"; with such
    // entries the download command shows a list of titles instead of the form.
    List index = (List) downloadFrom(site + "index.txt\r\nT: Глава 1 F: [ch1] T: Глава 2 F: [ch2]");
    assertEquals("Глава 1 ", index.getString(0));
    index.setSelectedIndex(1, true);
    Displayable form = Phone.command("", index);
    // The chosen entry's bracketed name plus ".txt" is appended to the index URL as it stands,
    // giving ".../index.txtch2.txt".
    assertEquals(site + "index.txtch2.txt", field(form, 0).getString());
  }

  @Test
  public void savedUrlsFillTheFormAndTheNewFileBox()
    throws Exception
  {
    // The command label "saved" is the name given before "=" in the URL-1 entry of the JAD.
    Displayable form = Phone.command("saved", downloadFrom("no links"));
    assertEquals(site + "saved.txt", field(form, 0).getString());
    assertEquals("saved.txt", field(form, 1).getString());
    Phone.command("Отмена", form);
    // The new-file box offers the same saved URL, which fills the box with it.
    TextBox box = (TextBox) Phone.command("Новый...", Phone.list("a:\\Text"));
    Phone.command("saved", box);
    assertEquals(site + "saved.txt", box.getString());
  }

  @Test
  public void anUrlTypedAsNewFileIsDownloadedUnderItsName()
    throws Exception
  {
    files.put("typed.txt", "typed".getBytes());
    TextBox box = (TextBox) Phone.command("Новый...", Phone.list("a:\\Text"));
    box.setString(site + "typed.txt");
    Phone.command("OK", box);
    assertSame(book.reader, finished());
    assertEquals("typed", content("a/Text/typed.txt"));
    assertEquals("a:\\Text\\typed.txt", book.currentBook);
  }

  @Test
  public void notFoundCancelAndShortSpaceReopenTheUrlBox()
    throws Exception
  {
    // missing.txt is absent from files, so the server answers 404; the URL box comes back titled
    // with the code, the open book stays, and no file is left.
    Displayable form = downloadFrom(site + "missing.txt");
    Phone.command("OK", form);
    assertEquals("Not found (404)", finished().getTitle());
    assertTrue(Phone.typing());
    assertEquals("a:\\Text\\page.txt", book.currentBook);
    assertFalse(Phone.file("a/Text/missing.txt").exists());

    files.put("slow.txt", "slow".getBytes());
    Phone.command("OK", downloadFrom(site + "slow.txt"));
    // Waits until the server is inside its one-second pause, so the cancel arrives during the
    // download.
    while (!slowAsked) {
      Thread.sleep(10);
    }
    // Type 3 is Command.CANCEL; the command goes to the download page's own listener, not through
    // Phone.command.
    book.downloadPage.commandAction(new javax.microedition.lcdui.Command("Отмена", 3, 1), book.downloadPage);
    assertEquals("сброшена!", finished().getTitle());

    // phone.fs.free makes the phone report 4000 bytes free; it is cleared afterwards so later
    // tests see the normal figure.
    System.setProperty("phone.fs.free", "4000");
    Phone.command("OK", downloadFrom(site + "book.txt"));
    assertEquals("Мало места !", finished().getTitle());
    System.clearProperty("phone.fs.free");
  }
}
