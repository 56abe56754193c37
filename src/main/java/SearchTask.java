/*
 * Runs a search through the open book on its own thread and shows its progress. start hands the
 * search to a new thread, which waits until Book sets busy, then reads the file block by block,
 * forward from the start position or backward towards its beginning, decoding as the reader does.
 * It stops at the first match, at the end of the file, or when busy is cleared (every command
 * clears it, so "Отмена" ends the search), and reports a finished search to Book.searchFinished.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SearchTask extends Form
  implements Runnable
{
  public Gauge progressGauge;
  public String value;
  public String path;
  public int startPos;
  public boolean forward;
  /** Counts the searches started, so that a thread left from an earlier one stops */
  private int searchId = 0;

  public SearchTask()
  {
    super("Поиск...");
    progressGauge = new Gauge("", false, 100, 0);
    append(progressGauge);
    addCommand(new Command("Отмена", Command.CANCEL, 1));
    setCommandListener(Book.instance);
  }

  public final void start(String value, String path, int startPos, boolean forward)
  {
    this.value = value;
    this.path = path;
    this.startPos = startPos;
    this.forward = forward;
    searchId++;
    progressGauge.setValue(0);
    new Thread(this).start();
  }

  public void run()
  {
    Book book = Book.instance;
    int id = searchId;
    while (!book.busy && id == searchId) {
      try {
        Thread.sleep(10L);
      } catch (InterruptedException ex) {
      }
    }
    int pos = -1;
    try {
      pos = search(book, id);
    } catch (IOException ex) {
    }
    if (book.busy && id == searchId) {
      book.searchFinished(this, value, pos, forward);
    }
  }

  /** @return the offset of the first character of the match, or -1 */
  private final int search(Book book, int id)
    throws IOException
  {
    int step = ReaderCanvas.unicodeText ? 2 : 1;
    int mask = step - 1;
    String pattern = Book.searchSkipMode ? value : value.toLowerCase();
    int overlap = pattern.length() * step;
    int block = ReaderCanvas.readBlock;
    FileStore store = new FileStore();
    int file = store.open(path);
    try {
      int size = store.size(file);
      if (forward) {
        for (int pos = Math.max(startPos, mask) & ~mask; pos < size; pos += block) {
          if (!book.busy || id != searchId) {
            return -1;
          }
          String text = read(store, file, pos, Math.min(block + overlap, size - pos));
          int at = text.indexOf(pattern);
          if (at >= 0) {
            return pos + at * step;
          }
          progressGauge.setValue((int) ((long) pos * 100 / size));
        }
      } else {
        for (int end = Math.min(startPos, size - step) & ~mask; end >= mask; ) {
          if (!book.busy || id != searchId) {
            return -1;
          }
          int from = Math.max(mask, end - block) & ~mask;
          String text = read(store, file, from, Math.min(end - from + overlap, size - from));
          int at = text.lastIndexOf(pattern, (end - from) / step);
          if (at >= 0) {
            return from + at * step;
          }
          progressGauge.setValue((int) ((long) (size - from) * 100 / size));
          end = from - step;
        }
      }
    } finally {
      store.close(file);
    }
    return -1;
  }

  /** @return the decoded text of length bytes at pos, lower case unless case is marked */
  private final String read(FileStore store, int file, int pos, int length)
    throws IOException
  {
    byte[] bytes = new byte[length];
    store.seek(file, pos);
    int done = 0;
    while (done < length) {
      int count = store.read(file, bytes, done, length - done);
      if (count <= 0) {
        break;
      }
      done += count;
    }
    String text = ReaderCanvas.decode(bytes, 0, done);
    return Book.searchSkipMode ? text : text.toLowerCase();
  }
}
