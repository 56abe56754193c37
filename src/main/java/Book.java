/*
 * A text reader for Siemens phones built on one MIDlet that opens books in a ReaderCanvas and
 * drives every other screen around it: file browser, search, bookmarks, go-to menu, settings,
 * downloads, a text editor, and SMS and call lists. commandAction is the listener for all screens.
 * It picks a handler by comparing the source screen with the fields that hold each screen, and
 * shows whatever Displayable the handler returns; null keeps the current screen. Fields hold the
 * shared state: current folder, open book, recent files, option bytes, charset and color scheme.
 * savePrefs writes them to prefs.cfg and loadPrefs reads them back. startApp must run before any
 * handler, because it creates the commands, the editor, the reader and the storage list that the
 * handlers use. A second thread runs run(), which either switches the backlight off after idle
 * time or polls the settings list.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.gsm.Call;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet is its own CommandListener and its own Runnable. keepLightOn and showSettings each
 * start a thread on this object, and run() decides what that thread does by whether it is the
 * settings watcher that showSettings started last.
 */
public class Book extends MIDlet
  implements CommandListener, Runnable
{
  /** Editor sends an SMS instead of saving the book */
  public static boolean smsMode = false;
  /** Recipient chosen before the message was written */
  public String smsTarget = null;
  /** Message parts to send */
  public static String[] smsParts;
  /**
   * Number of filled entries in smsParts as returned by reader.splitSms; sendSms sends entries 0
   * to smsCount-1 in order.
   */
  public static int smsCount = 0;
  /**
   * Parts sent successfully since handleContacts last reset it; a value above zero changes the
   * recipient list title to "Отправлено.".
   */
  public int smsSent = 0;
  /** No phone numbers were taken from the text: the message is written first */
  public static boolean recipientMode = false;
  /** New number input field until OK/Cancel */
  public TextBox newNumberBox = null;
  /** Phone numbers found in the text */
  public Vector foundNumbers;
  /**
   * Name of the bundled resource; defaultPath unpacks it and its bookmark file to defaultBookPath
   * when it is needed.
   */
  public static String defaultFile = "Readme.1.4r.txt";
  public static String defaultBookPath = Book.defaultFile;
  /** Charset-map application property */
  public static String charsetMap;
  /**
   * Non-null only while the charset list opened from the settings is alive; handleSettings reads
   * its selection on OK, and animateSettings applies a change at once.
   */
  public List charsetList = null;
  /**
   * "Automatic" makes detectCharset look up the phone locale in charsetMap; loadPrefs resets this
   * to "Cyrillic" before reading a saved name.
   */
  public static String charset = "Automatic";
  /**
   * Its four TextFields are read back by index (0 URL, 1 file name, 2 first page, 3 page count),
   * so the append order in showDownloadForm must not change.
   */
  public static Form downloadForm = null;
  /**
   * Warning screen shown after a SecurityException; commandAction sends its "Выход" to exitApp and
   * any other command to the file list.
   */
  public Displayable errorDisplayable = null;
  /** File selected for Copy/Move */
  public String pendingFile = null;
  /**
   * Set by the "Переместить" or "Копировать" command and read when pasting: true deletes the
   * source file and its bookmarks after the copy.
   */
  public boolean moveMode = false;
  /**
   * Save confirmation shown when the editor is cancelled with changed text; its "Да" and "Нет"
   * commands go through handleEditor like the editor's own.
   */
  public static Form saveForm = null;
  /**
   * The single editor box, created once in initEditor with capacity maxEditLength and reused both
   * for editing a page and for writing SMS text.
   */
  public static TextBox editBox = null;
  /**
   * Snapshot taken from the reader when the editor opens; saving compares the edited text with it
   * to decide whether anything must be written.
   */
  public EditState editState;
  /**
   * addCommands gives these commands priorities 1 to 5 in this order; the editor handler matches
   * them by these exact literals.
   */
  public static final String[] editCommandLabels =
    { "Сохранить", "Отмена", "Отметить", "Удалить", "Копировать" };
  /**
   * Text last copied or cut in the editor; the paste command is offered only while this fits into
   * the box.
   */
  public String clipboard = null;
  /**
   * Editor text kept when cancel asks whether to save, so that a following "Да" saves this text;
   * handleEditor clears it afterwards.
   */
  public String editText = null;
  public Command pasteCommand;
  /**
   * Mirrors whether pasteCommand is on editBox, so updatePasteCommand adds or removes it only
   * once.
   */
  public boolean pasteAdded = false;
  public int maxEditLength = 512;
  /**
   * Drive root whose listing shows the storage folders; startApp moves it to "4:\\" when the last
   * book lies on the card, and openDir updates it when a drive root is opened.
   */
  public static String rootPath = "a:\\";
  /**
   * True once the card folders have been added to storageList; openDir then lists a drive switch
   * as the first item of a root listing.
   */
  public boolean hasMmc = false;
  /**
   * Marks the card probe as done, so the first "Далее>>" probes "4:\\" only once.
   */
  public boolean mmcProbed = false;
  /**
   * Folder for the application's own files; startApp falls back to "." and openDir may change it
   * when listing "." fails.
   */
  public static String storageRoot;
  /**
   * openDir copies this into previousDir before switching; error paths restore it from there, and
   * the listing preselects the folder just left.
   */
  public String currentDir;
  public String previousDir;
  public Form deleteForm = null;
  public TextBox renameBox = null;
  /**
   * renameOld holds the old file name, renameBase that name without a known extension, and
   * renameExt the remainder, such as ".txt".
   */
  public String renameBase = null;
  public String renameOld = null;
  public String renameExt = null;
  /**
   * Shared 4096-byte copy buffer used by loadFile when unpacking bundled resources.
   */
  public static byte[] readBuffer;
  /** Reader options toggled in settingsList */
  public byte[] settings =
    { 0,0,0,0,1,1,0,0,0,0 };
  /**
   * Order matches the indexes of settings; the list built from these labels is read back by index.
   */
  public static final String[] settingsLabels =
    { "Жирный шрифт", "Большой шрифт", "Разлиновка", "Построчно", "Скрол бар",
      "Умный формат", "Книжный формат", "Автопрокрутка", "Отступ" };
  /** Color scheme index */
  public static int colorScheme;
  /**
   * Toggled by the "Отмечать"/"Пропускать" command and set by the name search; shown in the search
   * title and in the toggle command's label.
   */
  public static boolean searchSkipMode = false;
  /** Input constraints of the file name text boxes */
  public int nameConstraints = TextField.URL;
  /**
   * Commands on the reader canvas; commandAction matches them in the final else-if chain after all
   * screen checks have failed.
   */
  public static final String[] mainMenuLabels =
    { "Файл...", "Добавить закладку", "Поиск...", "Перейти на", "Изменить...",
      "Отправить СМС...", "Помощь", "Выход", "Настройки..." };
  /**
   * OK at priority 0 and cancel as BACK at priority 1 are shared by many screens, so the handlers
   * tell them apart by the source screen, not by the command object.
   */
  public Command okCommand;
  public Command cancelCommand;
  /**
   * Set in the constructor so that static methods such as getColorProp can call getAppProperty.
   */
  public static Book instance;
  public Display display;
  public ReaderCanvas reader = null;
  public TextBox searchBox = null;
  public TextBox pageBox = null;
  public List contactsMenu = null;
  public TextBox urlBox = null;
  /** Currently opened book path */
  public String currentBook = null;
  /** Recently opened files */
  public Vector recentFiles = new Vector();
  public Vector searchHistory = null;
  public List bookmarkList = null;
  public List fileList = null;
  public List indexList = null;
  public List settingsList = null;
  public List goList = null;
  /**
   * True while a search runs; searchFinished and every command clear it.
   */
  public volatile boolean busy = false;
  public SearchTask searchTask;
  public volatile boolean downloading = false;
  public DownloadForm downloadPage;
  /**
   * URLs parallel to the items of indexList; handleIndexList maps the selected index to the URL at
   * the same position.
   */
  public Vector indexUrls;
  /**
   * Shown in the download form; parseIndex and handleNewFile replace it with a URL found in the
   * text or typed in.
   */
  public String downloadUrl = "http://";
  /**
   * First http URL in the first 200 characters of the document; it prefixes the relative links
   * picked from the index list.
   */
  public String indexBase;
  public Image folderIcon;
  public Image fileIcon;
  /**
   * True when the canvas is taller than 128 pixels. It selects UTF-16 preferences with a byte
   * order mark, card support, paging of the drive root and the color property names.
   */
  public static boolean largeScreen = false;
  /**
   * In a drive root listing, true shows only the storage folders and skips the real directory
   * listing; "Далее>>" and "<<Ранее" toggle it.
   */
  public static boolean pageMode = true;
  /**
   * Folder paths from the "path" property, plus the entry "a:\\<storage>" that openDir maps to
   * storageRoot and, on large screens, the card folders.
   */
  public static Vector storageList = new Vector();
  public boolean storageAdded = false;
  /**
   * Longest length of the recent list; addRecent trims the oldest entry above it.
   */
  public int maxRecent = 8;
  /**
   * Refreshed by keepLightOn; run keeps the light on until 20 seconds have passed since this time.
   */
  public long lastActivity = 0L;
  /**
   * True while the light thread is waiting, so keepLightOn starts only one such thread;
   * showSettings clears it before starting its own thread.
   */
  public boolean lightOn = false;
  /**
   * Thread that showSettings started last to watch the settings list; every other thread on this
   * object is a light thread.
   */
  public Thread settingsWatcher = null;
  /** Information form shown by showMessage */
  public Form infoForm = null;
  public static boolean searchForward = true;
  /**
   * Items of the go-to menu; handleGoMenu compares the selected item string with these same
   * literals by reference.
   */
  public static final String[] goMenuLabels =
    { "Первая страница", "Закладка", "Номер страницы...", "Читать с конца",
      "Последняя страница", "Случайная страница", "Автопрокрутка" };
  /**
   * Ruling mode being edited in the settings list, cycled 0 to 3 by animateSettings and copied
   * into settings[2] on OK.
   */
  public byte rulingMode;
  /** Characters that end a URL in the text */
  public static final char[] delimiters = { '"', '\t', ' ', '\r', '\n', '\'', '\0' };
  /**
   * Set by extractUrl when "Page n" follows a URL and used as the first-page value of the download
   * form; startDownload resets it to "1".
   */
  public static String pageNumber;
  /**
   * Full file menu, used when the listing contains at least one non-folder entry.
   */
  public static final String[] fileMenuLabels =
    { "Новый...", "Переместить", "Копировать", "Вставить", "Удалить",
      "Переименовать", "Отмена", "Емкость", "Помощь", "Выход", "Загрузить..." };
  /**
   * Menu without move, copy, delete and rename, used when openDir found no file entry in the
   * listing.
   */
  public static final String[] newFileMenuLabels =
    { "Новый...", "Вставить", "Отмена", "Емкость", "Помощь", "Выход", "Загрузить..." };
  /**
   * Menu for a drive root listed in page mode, where only storage folders are shown.
   */
  public static final String[] cancelMenuLabels =
    { "Отмена", "Емкость", "Помощь", "Выход" };
  /** Cached listing of the current directory */
  public String[] currentFileNames = null;
  /**
   * Editor mark set by "Отметить"; copy and cut take the text between it and the caret, and other
   * edits reset it to the end of the text.
   */
  public int caretPos;

  /**
   * Runs the start-up sequence in a fixed order: storage root, commands, editor, icons, reader and
   * screen size, saved preferences, storage list, then the last book. Any file access denial is
   * turned into a warning screen.
   */
  public final void startApp() {
    System.gc();
    storageRoot = getAppProperty("storage");

    // Phones with OS version 11 or higher, a missing "storage" property, or a platform name not
    // starting with "S5" all use the current directory "." as the storage root.
    int osVersion = Integer.parseInt(System.getProperty("com.siemens.OSVersion"));
    String platform = System.getProperty("microedition.platform");
    if (osVersion >= 11 ||
      storageRoot == null || !platform.startsWith("S5"))
    {
      storageRoot = ".";
    }

    okCommand = new Command("OK", Command.OK, 0);
    cancelCommand = new Command("Отмена", Command.BACK, 1);

    // The editor must exist before any handler runs, because updatePasteCommand and
    // updateSaveProgress use editBox and saveForm directly.
    initEditor();

    // If an image fails to load, the icon stays null; openDir then skips the folder and file
    // split, since that split runs only while its icon is non-null.
    try {
      folderIcon = Image.createImage("/res/folder.png");
      fileIcon = Image.createImage("/res/shcut.png");
    } catch (Exception ex) {
    }

    readBuffer = new byte[4096];

    display = Display.getDisplay(this);

    Displayable newDisplayable;

    try {
      previousDir = currentDir = storageRoot;
      newDisplayable = reader = new ReaderCanvas();
      largeScreen = reader.getHeight() > 128;
      if (largeScreen) {
        // These large-screen defaults are set before loadPrefs, so saved option digits override
        // them.
        settings[2] = 2;
        settings[7] = 1;
      }
      loadPrefs();
      reader.applySettings(settings);
      addCommands(mainMenuLabels, mainMenuLabels.length, reader);
      searchTask = new SearchTask();
      // Builds goList now so the go-to menu exists before the first command; the returned screen
      // is not shown here.
      showGoMenu();
      String pathProp = getAppProperty("path");
      if (pathProp == null) {
        // The default list splits on ';' into the two folders "a:\\Misc" and "a:\\Text".
        pathProp = "a:\\Misc;a:\\Text";
      }
      storageList = splitList(pathProp, ';', 0);
      // Large screens start at the drive root with a fixed storage folder and unrestricted file
      // name input. Small screens add the storage entry, use page mode and skip the card probe.
      if (largeScreen) {
        currentDir = rootPath;
        storageRoot = "a:\\System\\java\\46479";
        nameConstraints = TextField.ANY;
      } else {
        storageAdded = true;
        pageMode = true;
        mmcProbed = true;
      }

      keepLightOn();
      // The first recent file is the book to reopen. On large screens a book under "4:\\" enables
      // the card, and the book's top folder moves to the front of the storage list; for
      // "a:\\Text\\Sub\\b.txt" that folder is "a:\\Text".
      if (recentFiles.size() > 0) {
        currentBook = (String) recentFiles.firstElement();
        String openDir = parentPath(currentBook);
        if (openDir != null) {
          if (largeScreen) {
            if (openDir.startsWith("4:\\")) {
              enableMmc();
              rootPath = "4:\\";
            }
            if (!openDir.equals(rootPath)) {
              moveToFront(storageList, topFolderOf(currentBook));
            }
          }
        } else {
          // A bare file name has no parent on large screens, so the listing starts at the drive
          // root there, and at the storage folder otherwise.
          if (largeScreen) {
            openDir = rootPath;
          } else {
            openDir = storageRoot;
          }
        }
        currentDir = openDir;
        previousDir = openDir;
        // Opening in the storage folder requires the "a:\\<storage>" entry, which lets the user
        // get back to it from the root listing.
        if (currentDir.equals(storageRoot)) {
          storageAdded = true;
        }
      } else {
        /* First start: unpack the bundled Readme */
        addRecent(defaultPath());
      }
      // The storage entry always goes first in the storage list.
      if (storageAdded) {
        storageList.insertElementAt("a:\\<storage>", 0);
      }
      reader.openDocument(currentBook);
    } catch (SecurityException ex) {
      // Access was refused; the warning replaces the reader, and commandAction recognises it
      // through errorDisplayable.
      newDisplayable = errorDisplayable = noAccessWarning();
    }
    newDisplayable.setCommandListener (this);
    display.setCurrent (newDisplayable);
  }

  /**
   * Adds the memory card folders to the storage list
   */

  public final void enableMmc() {
    // Adds the two card folders to the end of the storage list and marks the card probe as done.
    hasMmc = true;
    storageList.addElement("4:\\Misc");
    storageList.addElement("4:\\Text");
    mmcProbed = true;
  }

  public Book()
  {
    instance = this;
  }

  public final void destroyApp(boolean unconditional)
  {
      notifyDestroyed();
  }

  public final void pauseApp()
  {
      notifyPaused();
  }

  /**
   * IO
   */

  /** Return file bytes by name */
  public static byte[] readFileBytes(String path)
  {
    // Any failure leaves an empty array instead of null, so readList and the callers that split
    // the text simply get an empty list.
    byte[] buffer = new byte[0];
    FileStore store = new FileStore();
    try {
      int file = store.open(path);
      int size = store.size(file);
      buffer = new byte[size];
      store.read(file, buffer, 0, size);
      store.close(file);
    } catch (Exception ex) {
    }

    return buffer;
  }

  /**
   * removeFirst deletes the old file before writing, and insertPos above 0 seeks before the write.
   * Returns false when open, seek, write or close fails; a failed delete is ignored.
   */
  public static boolean writeFile(String path, byte[] bytes, int size,
    boolean removeFirst, int insertPos)
  {
    FileStore store = new FileStore();
    if (removeFirst) {
      try {
        FileStore.delete(path);
      } catch (Exception ex) {
      }
    }
    try {
      int file = store.open(path);
      if (insertPos > 0) {
        store.seek(file, insertPos);
      }
      store.write(file, bytes, 0, size);
      store.close(file);
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /** Copy a bundled resource file to the storage */
  public final boolean loadFile(String src)
    throws SecurityException
  {
    // Stores the reader position before files are written, because unpacking may replace the open
    // book.
    saveReaderPosition();
    InputStream inStream;
    try {
      // The resource is looked up by file name only: "a:\\Misc\\x.txt" reads "/x.txt". A path
      // whose only backslash is at index 0 keeps that backslash.
      inStream = getClass().getResourceAsStream("/" + fileNameOf(src));
      if (inStream != null) {
        FileStore store = new FileStore();
        int file = store.open(src);
        int count;
        // Every read is written, a short one too, until the stream ends.
        while ((count = inStream.read(readBuffer)) > 0) {
          store.write(file, readBuffer, 0, count);
        }
        inStream.close();
        store.close(file);
        inStream = null;
        return true;
      }
    } catch (SecurityException ex) {
      // A SecurityException is rethrown so startApp can show the access warning; an I/O error or a
      // missing resource only returns false.
      throw ex;
    } catch (IOException ex) {
    }
    return false;
  }

  public static boolean fileExists(String path)
  {
    try {
      // A negative length or any exception from FileStore counts as a missing file.
      return FileStore.fileLength(path) >= 0;
    } catch (Exception ex) {
      return false;
    }
  }

  public final void keepLightOn()
  {
    // Starts the light thread only while no light thread is waiting; every call moves the idle
    // deadline forward, before the thread can test it.
    lastActivity = System.currentTimeMillis();
    if (!lightOn) {
      Light.setLightOn();
      new Thread(this).start();
    }
  }

  /** Switches the light off after 20 s idle, or watches the settings list while it is open */
  public final void run()
  {
    // A light thread polls every 2 seconds and turns the light off once 20 seconds have passed
    // since lastActivity, so the switch-off happens 20 to 22 seconds after the last command.
    if (Thread.currentThread() != settingsWatcher) {
      lightOn = true;
      while (System.currentTimeMillis() - lastActivity < 20000L) {
        try {
          Thread.sleep(2000L);
        } catch (Exception ex) {
        }
      }
      Light.setLightOff();
      lightOn = false;

    } else {
      animateSettings();
    }
  }

  public final void cycleColor()
  {
    // Pre-increments the scheme index; for example, from 2, when getColorProp(3) finds no
    // property, the index wraps to 0. It then saves only the charset, options and scheme.
    if (getColorProp(++colorScheme) == null) {
      colorScheme = 0;
    }
    reader.applySettings(settings);
    savePrefs(false);
  }

  /** @return the existing path with or without the ".txt" suffix, or null */
  public static String findTextFile(String baseName)
  {
    String path;
    // For "a:\\Text\\book", "a:\\Text\\book.txt" is tried before "a:\\Text\\book"; a name already
    // ending in ".txt" is tried only as given.
    if (!baseName.endsWith(".txt")) {
      path = baseName + ".txt";
      if (fileExists(path)) {
        return path;
      }
    }
    if (fileExists(baseName)) {
      return baseName;
    }
    return null;
  }

  public static String bookmarkName(String path)
  {
    // Keeps the folder, since baseName splits only on '/': "a:\\Text\\b.txt" gives
    // "a:\\Text\\b.bmk" when FileStore.fileType accepts the name.
    return baseName(path) + ".bmk";
  }

  private final String fileNameOf(String path)
  {
    // A backslash at index 0 is not treated as a separator, so the whole path is returned.
    int slash = path.lastIndexOf('\\');
    if (slash > 0) {
      return path.substring(slash + 1);
    }
    return path;
  }

  /** Name after the last '/' without a known 3 char extension */
  public static String baseName(String path)
  {
    int slash = path.lastIndexOf('/');
    if (slash < 0) {
      slash = 0;
    } else {
      slash++;
    }
    String base = path.substring(slash);

    int dot = base.lastIndexOf('.');
    // Strips only a dot exactly four characters from the end, and only when FileStore.fileType
    // returns a non-negative type: in "notes.txt" the dot is at index 5 and the length is 9, so
    // the extension goes.
    if (dot == base.length() - 4 && FileStore.fileType(base) >= 0) {
      base = base.substring(0, dot);
    }

    return base;
  }

  public final void moveToFront(Vector vect, Object element)
  {
    // An element not yet present is inserted at the front, an element already first is left alone,
    // and any other element is moved to the front.
    int at = vect.indexOf(element);
    if (at == 0) {
      return;
    }
    if (at > 0) {
      vect.removeElementAt(at);
    }
    vect.insertElementAt(element, 0);
  }

  /** @return the drive and its first folder of the path */
  private final String topFolderOf(String path)
  {
    // Searching from index 3 skips the drive prefix "a:\\"; a path with no further backslash is
    // returned whole.
    int slash = path.indexOf('\\', 3);
    if (slash > 0) {
      path = path.substring(0, slash);
    }
    return path;
  }

  /** @return "Label [FileName]" */
  public final String withFileSuffix(String baseString)
  {
    // With currentBook "a:\\Text\\b.txt" and a recognised extension, this gives "Label [b]".
    String fileName = baseName(currentBook);
    return baseString + " [" + fileNameOf(fileName) + "]";
  }

  public final void saveReaderPosition()
  {
    // Passes the reader's current position back to goTo. Most screen changes, searches, downloads
    // and file writes call this first.
    if (reader != null) {
      reader.goTo(reader.getPosition());
    }
  }

  public final void saveList(Vector items, String path)
  {
    // Writes every item followed by '|' and ends with a NUL, so ["x", "y"] becomes "x|y|\0" before
    // Unicode encoding. readList with unicode true reads it back.
    StringBuffer textBuffer = new StringBuffer();
    for (int index = 0; index < items.size(); index++) {
      textBuffer.append((String) items.elementAt(index));
      textBuffer.append('|');
    }
    textBuffer.append('\0');

    byte[] bytes = ReaderCanvas.encodeUnicode(textBuffer.toString());
    writeFile(path, bytes, bytes.length, false, 0);
  }

  /**
   * Splits from pos and stops at the first NUL character. "a|b|\0" gives "a" and "b"; an empty
   * piece between two separators is kept as "".
   */
  public static Vector splitList(String text,
    char separator, int pos)
  {
    Vector list = new Vector();
    int length = text.length();
    while (pos < length) {
      if (text.charAt(pos) == '\0') {
        break;
      }
      int end = text.indexOf(separator, pos);
      if (end < 0) {
        end = length;
      }
      list.addElement(text.substring(pos, end));
      pos = end + 1;
    }
    return list;
  }

  public static Vector readList(String listName, boolean unicode)
  {
    byte[] bytes = readFileBytes(listName);

    boolean marked = bytes.length > 1 && (bytes[0] & 0xff) == 255 && (bytes[1] & 0xff) == 254;
    // The non-short-circuit '|' decodes as Unicode when the caller asks for it or when the bytes
    // start with FF FE.
    String text = unicode | marked ? ReaderCanvas.decodeUnicode(bytes) : new String(bytes);
    /* skip the byte order mark */
    int index = marked ? 1 : 0;
    return splitList(text, '|', index);
  }

  /**
   * prefs.cfg holds '|'-separated items: an optional charset name, one item of option digits
   * followed by the color digit, then recent file paths up to a NUL. Missing or short items leave
   * the current values in place.
   */
  private final void loadPrefs()
  {
    charsetMap = getAppProperty("Charset-map");
    if (charsetMap == null) {
      charsetMap = "";
    }
    charset = "Cyrillic";

    String line;
    Vector list = readList("prefs.cfg", false);
    if (list.size() > 0) {
      /* optional charset name */
      line = (String) list.elementAt(0);
      // An item that starts with a digit is already the option item, so no charset name was saved.
      if (!Character.isDigit(line.charAt(0))) {
        charset = line;
        list.removeElementAt(0);
      }
    }
    if (list.size() > 0) {
      /* one digit per option, then the color scheme */
      line = (String) list.elementAt(0);

      int length = settings.length;
      // A shorter digit item fills only the first options. With "00001100002", the ten options
      // become 0,0,0,0,1,1,0,0,0,0 and the scheme digit after them becomes 2.
      if (line.length() < length) {
        length = line.length();
      }
      for (int index = 0; index < length; index++) {
        settings[index] = (byte) (line.charAt(index) - '0');
      }
      if (length < line.length()) {
        colorScheme = line.charAt(length) - '0';
      }
      list.removeElementAt(0);
    }
    boolean dropped = false;
    // Only missing files at the head of the recent list are dropped; the first existing one stops
    // the scan. If anything was dropped, the shortened list is saved at once.
    while (list.size() > 0) {
      /* drop missing files from the top of the recent list */
      line = (String) list.elementAt(0);
      if (!fileExists(line)) {
        list.removeElementAt(0);
        dropped = true;
      } else {
        break;
      }
    }
    recentFiles = list;
    if (dropped) {
      savePrefs(true);
    }
  }

  /**
   * Returns the text between the first '=' at or after pos and the next ';': for "x=abc;" and pos
   * 0, that is "abc". With no '=' or no ';' after it, the result is null.
   */
  public static String parseCharsetValue(String props, int pos)
  {
    String value = null;
    int to = props.indexOf('=', pos);
    if (to >= 0) {
      int from = props.indexOf(';', to);
      if (from > to) {
        value = props.substring(to + 1, from);
      }
    }
    return value;
  }

  public static String detectCharset()
  {
    String detected = null;
    String locale = charset;
    // In automatic mode the key is "%" followed by the locale. With charsetMap "%xx=Name;" and
    // locale "xx", the key is found at 0 and parsing from -1 returns "Name".
    if (locale.equals("Automatic")) {
      locale = System.getProperty("microedition.locale");
      locale = "%" + locale;
    }
    int pos = charsetMap.indexOf(locale);
    if (pos >= 0) {
      // For a stored name, the match starts just after its '=' and parsing starts on that '=', so
      // the same name comes back when it is followed by ';'.
      detected = parseCharsetValue(charsetMap, pos - 1);
    }
    return detected;
  }

  /** Saves charset, settings, color scheme and optionally the recent files */
  public final synchronized void savePrefs(boolean recentFilesIncluded)
  {
    // Everything is built in one fixed 2048-byte buffer and written over prefs.cfg.
    byte[] buffer = new byte[2048];
    int length = 0;

    byte[] byteVal = charset.getBytes();
    // Large screens write UTF-16 with an FF FE mark; each digit and separator is followed by a
    // zero byte to match the two-byte characters from encodeUnicode.
    if (largeScreen) {
      buffer[length++] = (byte) 0xff;
      buffer[length++] = (byte) 0xfe;
      byteVal = ReaderCanvas.encodeUnicode(charset);
    }
    System.arraycopy(byteVal, 0, buffer, length, byteVal.length);
    length += byteVal.length;
    // '|' is the item separator that splitList expects.
    buffer[length++] = '|';
    if (largeScreen) {
      buffer[length++] = '\0';
    }
    for (int index = 0; index < settings.length; index++) {
      buffer[length++] = (byte) ('0' + settings[index]);
      if (largeScreen) {
        buffer[length++] = '\0';
      }
    }
    // The scheme digit joins the option item, which is why loadPrefs reads it from just past the
    // option digits.
    buffer[length++] = (byte) ('0' + colorScheme);
    if (largeScreen) {
      buffer[length++] = '\0';
    }
    buffer[length++] = '|';
    if (largeScreen) {
      buffer[length++] = '\0';
    }

    if (recentFilesIncluded) {
    for (int index = 0; index < recentFiles.size(); index++) {
      String path = (String) recentFiles.elementAt(index);
      if (largeScreen) {
        byteVal = ReaderCanvas.encodeUnicode(path);
      } else {
        byteVal = path.getBytes();
      }
      char first = path.charAt(0);
      // On small screens, recent paths starting with '/', '\\' or "a:" are not saved, so only
      // relative names survive a restart there.
      if (!largeScreen && (first == '/' || first == '\\' || path.startsWith("a:")))
      {
        continue;
      }
      System.arraycopy(byteVal, 0, buffer, length, byteVal.length);
      length += byteVal.length;
      buffer[length++] = '|';
      if (largeScreen) {
        buffer[length++] = '\0';
      }
    }
    // The NUL ends the list for splitList; without recent files, no terminator is written either.
    buffer[length++] = '\0';
    if (largeScreen) {
      buffer[length++] = '\0';
    }
    }
    writeFile("prefs.cfg", buffer, length, false, 0);
    buffer = null;
  }

  /** @return pairs of name and URL from the URL-1..URL-8 properties */
  public final Vector readUrlProps()
  {
    Vector urlProps = new Vector();
    for (int id = 1; id < 9; id++) {
      String prop = getAppProperty("URL-" + id);
      if (prop != null) {
        int assign = prop.indexOf('=');
        if (assign > 0) {
          urlProps.addElement(prop.substring(0, assign));
          urlProps.addElement(prop.substring(assign + 1));
        }
      }
    }
    return urlProps;
  }

  public final Displayable showMessage(String title, String text)
  {
    // A new form each time; commandAction sends its OK back to the file list for currentDir.
    infoForm = new Form(title);
    infoForm.append(text);
    infoForm.addCommand(okCommand);
    return infoForm;
  }

  private final Displayable openTextInput(String title, String value)
  {
    // The box is built once with 100 characters and the saved URL commands. Its cancel is a
    // separate command labelled "Отмена", which handleNewFile recognises by label.
    if (urlBox == null) {
      urlBox = new TextBox("", null, 100, nameConstraints);
      urlBox.addCommand(okCommand);
      urlBox.addCommand(new Command("Отмена", Command.BACK, 1));
      addSavedCommands(urlBox);
    }
    urlBox.setTitle(title);
    // A null value keeps the text from the last use of the box.
    if (value != null) {
      urlBox.setString(value);
    }
    urlBox.setCommandListener(this);
    return urlBox;
  }

  public final void addRecent(String path)
  {
    // currentBook changes even when the path is already first. In that case the early return also
    // skips saving the preferences.
    currentBook = path;
    synchronized (recentFiles) {
      int index = recentFiles.indexOf(path);
      if (index == 0) {
        return;
      }
      if (index > 0) {
        recentFiles.removeElementAt(index);
      }
      recentFiles.insertElementAt(path, 0);

      int count = recentFiles.size();
      // Only one entry is trimmed, which is enough since each call adds at most one.
      if (count > maxRecent) {
        recentFiles.removeElementAt(count - 1);
      }
      savePrefs(true);
    }
  }

  public final void removeRecent(String path)
  {
    int index = recentFiles.indexOf(path);
    // Index 0 is never removed here, so the entry for the book being read stays at the head of the
    // list.
    if (index > 0) {
      recentFiles.removeElementAt(index);
      savePrefs(true);
    }
  }

  /** @path must exist */
  public final void openBook(String path)
  {
    // Saves the state of the old document before the reader switches to the new path.
    reader.saveState();
    addRecent(path);
    reader.openDocument(path);
  }

  public final synchronized void searchFinished(SearchTask task,
    String value, int pos, boolean forward)
  {
    // A found position is shown in the reader. A failed forward search just returns to the reader,
    // while a failed backward search reopens the search box titled "Не найден".
    if (pos >= 0) {
      reader.goTo(pos);
      display.setCurrent(reader);
    } else if (forward) {
      display.setCurrent(reader);
    } else {
      searchBox.setTitle("Не найден");
      display.setCurrent(searchBox);
    }
    keepLightOn();
    busy = false;
  }

  public final Displayable doSearch(int direction)
  {
    // Direction 0 keeps the last direction; otherwise a positive value searches forward.
    if (direction != 0) {
      searchForward = direction > 0;
    }
    if (searchBox != null) {
      String value = searchBox.getString();
      if (value.length() > 0) {
        int startPos = reader.getPosition();
        // With position 1000 and page end 1500, a forward search starts at 1500 and a backward one
        // at 999, so the current match is not found again.
        if (searchForward) {
          if (reader.page.end > startPos) {
            startPos = reader.page.end;
          }
        } else if (startPos > 0) {
          startPos--;
        }
        saveReaderPosition();
        // The search runs in searchTask, which is shown while it works; null tells commandAction
        // not to change the screen.
        searchTask.start(value,
          currentBook, startPos, searchForward);
        busy = true;
        display.setCurrent(searchTask);
        return null;
      }
    }
    return showSearch();
  }

  public final void updateSearchTitle()
  {
    String title = "Поиск " +
      (searchSkipMode ? "(Отмечать)" : "");
    searchBox.setTitle(title);
  }

  public final Displayable showSearch()
  {
    // History is loaded from srch.cfg once and then kept in memory.
    if (searchHistory == null) {
      searchHistory = readList("srch.cfg", true);
    }
    int historySize = searchHistory.size();
    searchBox = new TextBox("", null, 80, TextField.ANY);
    // Priorities: "Искать" 0, name search 1, mode toggle 2, history items 3 and up; the repeat
    // command comes after them at historySize + 3.
    searchBox.addCommand(new Command("Искать", Command.OK, 0));
    searchBox.addCommand(new Command("Поиск по имени", Command.OK, 1));
    String skipLabel = searchSkipMode ? "Пропускать" : "Отмечать";
    searchBox.addCommand(new Command(skipLabel, Command.OK, 2));
    searchBox.addCommand(new Command("Повторный поиск", Command.OK, historySize + 3));
    searchBox.addCommand(cancelCommand);
    // The newest history entry fills the box; older entries become commands whose labels are the
    // text in double quotes.
    if (historySize > 0) {
      searchBox.setString((String) searchHistory.elementAt(0));
      for (int histPos = 1; histPos < historySize; histPos++) {
        searchBox.addCommand(new Command("\"" + searchHistory.elementAt(histPos) + "\"",
          Command.OK, histPos + 2));
      }
    }
    updateSearchTitle();
    display.setCurrent(searchBox);
    searchBox.setCommandListener(this);
    return null;
  }

  private final void saveSearchHistory()
  {
    String lastString = searchBox.getString();
    // Moves the current text to the front without duplicating it; only index 6 is dropped, which
    // keeps six entries because at most one is added per call.
    searchHistory.removeElement(lastString);
    searchHistory.insertElementAt(lastString, 0);
    if (searchHistory.size() > 6) {
      searchHistory.removeElementAt(6);
    }
  }

  private final Displayable handleSearchCommand(String selected)
  {
    // Labels are compared by reference, so they match only because each command was built from
    // these same string literals.
    if (selected != "Искать" && selected != "Повторный поиск") {
      if (selected == "Отмена") {
        return reader;
      }
      if (selected == "Поиск по имени") {
        /* capitalize every word */
        Vector words = splitList(searchBox.getString().toLowerCase(), ' ', 0);
        String name = "";
        for (int index = 0; index < words.size(); index++) {
          String word = (String) words.elementAt(index);
          if (word.length() > 0) {
            name = name + " " + Character.toUpperCase(word.charAt(0)) + word.substring(1);
          }
        }
        searchBox.setString(name.length() > 0 ? name.substring(1) : name);
        searchSkipMode = true;
        return handleSearchCommand("Искать");
      }
      if (selected != "Отмечать" && selected != "Пропускать") {
        /* history command: the label is the quoted search text */
        searchBox.setString(selected.substring(1, selected.length() - 1));
        saveSearchHistory();
        return showSearch();
      }
      searchSkipMode = !searchSkipMode;
      saveSearchHistory();
      return showSearch();
    }
    saveSearchHistory();
    saveList(searchHistory, "srch.cfg");
    // "Искать" searches forward; the other label reaching here, "Повторный поиск", searches
    // backward.
    return doSearch(selected == "Искать" ? 1 : -1);
  }

  private final Displayable showGoMenu()
  {
    if (goList == null) {
      goList = new List("", Choice.IMPLICIT, goMenuLabels, null);
      goList.addCommand(cancelCommand);
    }
    goList.setTitle("Перейти на");
    // Item 1, the bookmark entry, is preselected each time the menu opens.
    goList.setSelectedIndex(1, true);
    return goList;
  }

  private final Displayable handleGoMenu(String selected)
  {
    if (selected != "Отмена") {
      showWaiting(goList);
      // The select action may carry a different label, so the chosen item is read from the list
      // itself.
      selected = goList.getString(goList.getSelectedIndex());
      if (selected == "Номер страницы...") {
        return showPageInput();
      }
      if (selected == "Закладка") {
        return showBookmarks(-1);
      }
      if (selected == "Читать с конца") {
        reader.readFromEnd();
      } else if (selected == "Последняя страница") {
        // Goes to textLength - 64 with a highlight value of 63.
        reader.scrollTo(ReaderCanvas.textLength - 128 / 2, (char) (128 / 2 - 1));
      } else if (selected == "Случайная страница") {
        int rand = new Random().nextInt();
        // Picks a random position: Math.abs(rand) % textLength lies between 0 and textLength - 1.
        reader.scrollTo(Math.abs(rand) % ReaderCanvas.textLength, (char) 128);
      } else if (selected == "Первая страница") {
        reader.goTo(0);
      } else if (selected == "Автопрокрутка") {
        reader.autoScrollStart = System.currentTimeMillis();
        reader.startAutoScroll();
      }
      // Every choice that did not return early saves the reader state.
      reader.saveState();
    }
    return reader;
  }

  /** @param selected item to select, -1 for the current page, -2 for the help list */
  private final Displayable showBookmarks(int selected)
  {
    // With -1 the bookmark at the reader's top position is preselected. With -2 the list becomes
    // the help index: it shows only the first line of each mark and offers no add or clear
    // commands.
    int bookmarkCount = reader.bookmarks.size();
    String listTitle = "Закладки" + " (" + bookmarkCount + ")";
    if (selected == -2) {
      listTitle = "Помощь";
    }
    bookmarkList = new List(listTitle,
      Choice.IMPLICIT);
    for (int index = 0; index < bookmarkCount; index++) {
      int pos = reader.bookmarkAt(index);
      if (selected == -1 && pos == reader.topPosition) {
        selected = index;
      }
      // Each item shows 32 characters from the mark; in the normal list the first newline becomes
      // a space.
      String mark = reader.textAt(pos, 32);
      int newline = mark.indexOf('\n');
      if (newline > 0) {
        if (selected == -2) {
          mark = mark.substring(0, newline);
        } else {
          mark = mark.substring(0, newline) + " " + mark.substring(newline + 1);
        }
      }
      bookmarkList.append(mark, null);
    }
    if (selected != -2) {
      bookmarkList.addCommand(new Command("Добавить", Command.OK, 0));
      if (bookmarkCount > 0) {
        bookmarkList.addCommand(new Command("Очистить", Command.OK, 0));
        bookmarkList.addCommand(new Command("Очистить все", Command.OK, 0));
      }
    }
    bookmarkList.addCommand(cancelCommand);
    if (selected >= 0) {
      bookmarkList.setSelectedIndex(selected, true);
    }
    return bookmarkList;
  }

  private final Displayable handleBookmarks(String selected)
  {
    if (selected != "Отмена") {
      if (selected == "Добавить") {
        // addBookmark returns the index of the new mark, which the rebuilt list selects.
        return showBookmarks(reader.addBookmark(false));
      }
      int mark = bookmarkList.getSelectedIndex();
      int pos = reader.bookmarkAt(mark);
      // Clearing all marks is passed to removeBookmark as position -1.
      if (selected == "Очистить все") {
        pos = -1;
        selected = "Очистить";
      }
      if (selected == "Очистить") {
        reader.removeBookmark(pos, true);
        return showBookmarks(-1);
      }
      reader.goTo(pos);
    }
    // Dropping the list stops commandAction from routing to this handler.
    bookmarkList = null;
    return reader;
  }

  private final Displayable showSettings()
  {
    // Only the first nine options get check boxes; item 2 also shows the current ruling mode
    // number.
    settingsList = new List("Настройки", Choice.MULTIPLE, settingsLabels, null);
    for (int option = 0; option < settings.length - 1; option++) {
      settingsList.setSelectedIndex(option, settings[option] != 0);
    }
    settingsList.set(2, "Разлиновка: " + settings[2], null);
    settingsList.addCommand(new Command("OK", Command.BACK, 0));
    settingsList.addCommand(new Command("Кодировка...", Command.OK, 0));
    // Clearing lightOn lets keepLightOn start a fresh light thread later. The thread started here
    // is the settings watcher and runs animateSettings instead.
    lightOn = false;
    /* the thread watches the list while it is open */
    settingsWatcher = new Thread(this);
    settingsWatcher.start();
    return settingsList;
  }

  /** @return the color list of the scheme from the application properties, or null */
  public static Vector getColorProp(int scheme)
  {
    // Large screens read "color" + n. Small screens try "color-" + n, then "col" + n; for n = 1
    // that is "color-1", then "col1". The value is split on commas.
    String jadKey = "color";
    if (!largeScreen) {
      jadKey += "-";
    }
    String value = instance.getAppProperty(jadKey + scheme);
    if (value == null) {
      if (!largeScreen) {
        value = instance.getAppProperty("col" + scheme);
      }
      if (value == null) {
        return null;
      }
    }
    return splitList(value, ',', 0);
  }

  private final synchronized Displayable handleSettings(String selected)
  {
    if (selected == "OK") {
      showWaiting(settingsList);
      // Copies the check boxes into the options; index 2 then takes rulingMode because that box
      // only marks a non-zero ruling mode.
      for (int option = 0; option < settings.length - 1; option++) {
        settings[option] = settingsList.isSelected(option) ? (byte) 1 : (byte) 0;
      }
      settings[2] = rulingMode;
      if (charsetList != null) {
        int sel = charsetList.getSelectedIndex();
        charset = charsetList.getString(sel);
        showWaiting(charsetList);
      }
      // Saves, applies the options and goes to the current position again so the page is laid out
      // anew.
      savePrefs(true);
      reader.applySettings(settings);
      reader.goTo(reader.getPosition());

    } else if (selected == "Кодировка...") {
      List charsetList = new List("Набор символов", Choice.EXCLUSIVE);
      charsetList.addCommand(cancelCommand);
      charsetList.append("Automatic", null);
      int pos = 0;
      // Each '=' after index 0 in charsetMap yields a name. The current charset is inserted at the
      // top so that selecting index 0 keeps it; otherwise index 0 is "Automatic".
      while ((pos = charsetMap.indexOf('=', pos + 1)) > 0) {
        String name = parseCharsetValue(charsetMap, pos);
        if (name != null) {
          if (charset.equals(name)) {
            charsetList.insert(0, name, null);
          } else {
            charsetList.append(name, null);
          }
        }
      }
      charsetList.setSelectedIndex(0, true);
      this.charsetList = charsetList;
      return charsetList;
    }
    // Both OK and cancel drop the lists, which also ends the animateSettings loop.
    settingsList = null;
    charsetList = null;
    return reader;
  }

  /**
   * Cycles the ruling mode on the settings list and applies a charset choice at once
   */
  public final void animateSettings()
  {
    // Polls every 40 ms while the settings list exists and no newer watcher has started. A changed
    // charset selection is applied at once through handleSettings("OK").
    int oldCharset = -1;
    boolean rulingChecked = settingsList.isSelected(2);
    rulingMode = settings[2];
    while (settingsList != null && Thread.currentThread() == settingsWatcher) {
      if (charsetList != null) {
        int charset = charsetList.getSelectedIndex();
        if (oldCharset == -1) {
          oldCharset = charset;
        }
        if (charset != oldCharset) {
          display.setCurrent(handleSettings("OK"));
          return;
        }
      } else if (settingsList.isSelected(2) != rulingChecked) {
        rulingMode++;
        if (rulingMode > 3) {
          rulingMode = 0;
        }
        settingsList.set(2, "Разлиновка: " + rulingMode, null);
        rulingChecked = rulingMode > 0;
        settingsList.setSelectedIndex(2, rulingChecked);
        settings[2] = rulingMode;
      }
      try {
        Thread.sleep(40L);
      } catch (Exception ex) {
      }
    }
  }

  private final Displayable openDownload
    (String source, String dest, int startOffset, int endOffset)
  {
    saveReaderPosition();
    // The document is closed before the download starts; onDownloadDone reopens a book when it
    // finishes.
    reader.closeDocument();
    downloadPage = new DownloadForm(source, dest,
      startOffset, endOffset);
    downloading = true;
    display.setCurrent(downloadPage);
    return null;
  }

  /** Collects "T: title F: [link]" entries of the current page into indexList */
  private final boolean parseIndex()
  {
    saveReaderPosition();
    indexUrls = new Vector();
    indexList = new List("Загрузить", Choice.IMPLICIT);
    // Scans 300 characters from the current position with newlines turned into spaces. "T: Ch1 F:
    // [c1]" gives the title "Ch1 " and the link "c1".
    String pageText = reader.textAt(reader.getPosition(), 300).replace('\n', ' ');
    int end = 0;
    indexBase = extractUrl(reader.textAt(0, 200));
    int titleAt;
    int start;
    // Each search starts past the previous "F: [", and the loop stops at the first entry without
    // "F: [" or without a closing ']'.
    for (; (titleAt = pageText.indexOf("T: ", end)) >= end; end = start) {
      start = pageText.indexOf("F: [", titleAt);
      if (start < titleAt) {
        break;
      }
      int to = pageText.indexOf(']', start);
      if (to < start) {
        break;
      }
      String title = pageText.substring(titleAt + 3, start);
      indexList.append(title, null);
      String url = pageText.substring(start + 4, to);
      indexUrls.addElement(url);
    }
    indexList.addCommand(cancelCommand);
    // With no index entries, a URL found on the page becomes the download default, and the caller
    // shows the plain form.
    if (indexUrls.size() == 0) {
      String url = extractUrl(pageText);
      if (url != null) {
        downloadUrl = url;
      }
      return false;
    }
    return true;
  }

  /** @return the first http URL in the text; a following "Page n" sets pageNumber */
  public final String extractUrl(String text)
  {
    int start = text.indexOf("http://");
    int end = text.length();
    if (start >= 0) {
      for (int index = 0; index < delimiters.length; index += 1) {
        int delim = text.indexOf(delimiters[index], start);
        if (delim > start && delim < end) {
          end = delim;
        }
      }
      if (text.charAt(end - 1) == '.') {
        end -= 1;
      }
      int pnPos = text.indexOf("Page ");
      if (pnPos == end + 1) {
        pnPos += 5;
        int to = text.indexOf(' ', pnPos);
        if (to < 0) {
          to = text.indexOf('\n', pnPos);
        }
        try {
          int page = Integer.parseInt(text.substring(pnPos, to));
          pageNumber = "" + page;
        } catch (Exception ex) {
        }
      }
      return text.substring(start, end);
    }
    return null;
  }

  public final void addSavedCommands(Screen screen)
  {
    Vector urlProps = readUrlProps();
    // Adds one command per saved name at priorities 5, 7, 9 and so on; handlers find the URL right
    // after the name in the property vector.
    for (int index = 0; index < urlProps.size(); index += 2) {
      screen.addCommand(new Command(
        (String) urlProps.elementAt(index),
        Command.OK, index + 5));
    }
  }

  private final Displayable showDownloadForm()
  {
    Form form = new Form("Загрузить");
    form.append(new TextField("URL", downloadUrl,
      256, TextField.URL));
    form.append(new TextField("Сохранить как", DownloadForm.fileNameFromUrl(downloadUrl),
      32, nameConstraints));
    form.append(new TextField("Первая страница", pageNumber,
      7, TextField.NUMERIC));

    form.append(new TextField("#страниц (0=все)", "0",
      7, TextField.NUMERIC));
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    addSavedCommands(form);
    downloadForm = form;
    return form;
  }

  private final Displayable startDownload()
  {
    // Every download starts from page 1 unless extractUrl finds a page number while parseIndex
    // runs.
    pageNumber = "1";
    if (parseIndex()) {
      return indexList;
    } else {
      return showDownloadForm();
    }
  }

  private final Displayable handleDownloadForm(String selected)
  {
    Displayable responder = reader;
    TextField linkField = (TextField) downloadForm.get(0);
    TextField destField = (TextField) downloadForm.get(1);
    if (selected == "OK") {
      String source = linkField.getString();
      if (!source.startsWith("http://")) {
        source = "http://" + source;
      }
      int minPrefix = "http://".length() + 5;
      if (source.length() < minPrefix) {
        return null;
      }

      TextField startField = (TextField) downloadForm.get(2);
      TextField countField = (TextField) downloadForm.get(3);
      // An empty first page field counts as page 1, as an empty count counts as 0.
      int startPage = 1;
      if (startField.getString().length() > 0) {
        startPage = Integer.parseInt(startField.getString());
      }
      int pageCount = 0;
      String pageCountString = countField.getString();
      if (pageCountString.length() > 0) {
        pageCount = Integer.parseInt(pageCountString);
      }
      // Pages are 128-unit blocks: start page 3 with count 2 gives offsets 256 to 511. Count 0
      // leaves the end at 0, meaning the whole source.
      int startOffset = (startPage - 1) * 128;
      int endOffset = 0;
      if (pageCount > 0) {
        endOffset = startOffset + pageCount * 128 - 1;
      }
      responder = openDownload(source,
        destField.getString(),
        startOffset, endOffset);

    } else if (selected != "Отмена") {
      // A saved URL command fills the URL and file name fields and keeps the form open.
      Vector urlProps = readUrlProps();
      int propertyId = urlProps.indexOf(selected);
      if (propertyId >= 0) {
        selected = (String) urlProps.elementAt(propertyId + 1);
        linkField.setString(selected);
        destField.setString(DownloadForm.fileNameFromUrl(selected));
        return null;
      }
    }
    downloadForm = null;
    return responder;
  }

  private final Displayable handleIndexList(String selected)
  {
    Displayable responder = reader;
    if (selected != "Отмена") {
      int selectedPos = indexList.getSelectedIndex();
      selected = (String) indexUrls.elementAt(selectedPos);
      if (selected.indexOf("http://") != 0 && indexBase != null) {
        if (selected.lastIndexOf('.') < 0) {
          selected += ".txt";
        }
        selected = indexBase + selected;
      }
      downloadUrl = selected;
      responder = showDownloadForm();
    }
    indexUrls = null;
    indexList = null;
    return responder;
  }

  /** @return numbers of 8+ digits first, then shorter ones of 5+ digits */
  public final Vector findPhoneNumbers()
  {
    // Scans the editable text of the page. Spaces, brackets, dashes and dots inside a number are
    // skipped, and digits are collected.
    String text = new String(reader.getEditState(false).getText());

    Vector numbers = new Vector();
    Stack shortNumbers = new Stack();
    for (int index = 0, count = text.length(); index < count; index++) {
      char prev = 0;
      char next = text.charAt(index);
      if (next == '+' || Character.isDigit(next)) {
        StringBuffer number = new StringBuffer();
        number.append(next);
        while (++index < count) {
          prev = next;
          next = text.charAt(index);
          if (" ()-.".indexOf(next) >= 0) {
            continue;
          }
          if (Character.isDigit(next)) {
            number.append(next);
            continue;
          }
          break;
        }
        // A number counts when it reaches the end of the text or ends at a space, dot, comma, tab
        // or line break. "+7 (123) 456-78-90." gives "+71234567890", eleven characters, which is
        // long enough for the main list.
        if (index == count || prev == ' ' || " .,\t\r\n".indexOf(next) >= 0) {
          if (number.length() >= 8) {
            numbers.addElement(number.toString());
          } else if (number.length() >= 5) {
            // Five to seven characters are collected separately; inserting at 0 and popping from
            // the top appends them after the long numbers in text order.
            shortNumbers.insertElementAt(number.toString(), 0);
          }
        }
      }
    }
    while (shortNumbers.size() > 0) {
      numbers.addElement(shortNumbers.pop());
    }
    return numbers;
  }

  /** Moves the number to the front of the saved contacts */
  public final void addContact(String number)
  {
    Vector contactsList = readList("contacts.cfg", true);
    contactsList.removeElement(number);
    contactsList.insertElementAt(number, 0);
    // Keeps the ten most recent numbers; only one is dropped because at most one is added.
    if (contactsList.size() > 10) {
      contactsList.removeElementAt(10);
    }
    saveList(contactsList, "contacts.cfg");
  }

  public final Displayable showSms()
  {
    reader.stopActivity();

    saveReaderPosition();
    smsParts = new String[8];
    // From the menu the message is written first and the recipient is picked afterwards. From the
    // text, found numbers are offered first, falling back to writing first when none are found.
    if (reader.smsFromMenu) {
      recipientMode = true;
    } else {
      foundNumbers = findPhoneNumbers();
      recipientMode = foundNumbers.size() <= 0;
    }

    Displayable responder;
    if (recipientMode) {
      smsTarget = null;
      smsParts = null;
      responder = openEditor(true);
    } else {
      responder = showContacts();
    }
    responder.setCommandListener(this);
    display.setCurrent(responder);
    if (responder == contactsMenu) {
      handleContacts("Звонок");
    }
    return responder;
  }

  public final Displayable showContacts()
  {
    Vector savedContacts = readList("contacts.cfg", true);
    int fileContacts = savedContacts.size();
    int numberCount = foundNumbers == null ? 0 : foundNumbers.size();
    contactsMenu = new List(recipientMode ?
      "Получатель" : "Звонок", Choice.IMPLICIT);

    contactsMenu.addCommand(new Command("СМС", Command.OK, 0));
    contactsMenu.addCommand(new Command("Звонок", Command.OK, 0));
    contactsMenu.addCommand(cancelCommand);
    // Index 0 is always the new-number entry; found numbers follow, then saved contacts that are
    // not already listed.
    contactsMenu.append("<Новый номер>", null);
    for (int index = 0; index < numberCount; index++) {
      contactsMenu.append((String) foundNumbers.elementAt(index), null);
    }
    for (int index = 0; index < fileContacts; index++) {
      String name = (String) savedContacts.elementAt(index);
      if (foundNumbers == null || !foundNumbers.contains(name)) {
        contactsMenu.append(name, null);
      }
    }
    // The first real number is preselected when there is one.
    if (contactsMenu.size() > 1) {
      contactsMenu.setSelectedIndex(1, true);
    }
    contactsMenu.setCommandListener(this);
    display.setCurrent(contactsMenu);
    foundNumbers = null;
    saveReaderPosition();

    return contactsMenu;
  }

  private final Displayable handleContacts(String selected)
  {
    String number = null;
    // Resets the sent counter shown in the title for this round.
    smsSent = 0;
    int selIndex = contactsMenu.getSelectedIndex();
    if (selIndex >= 0) {
      number = contactsMenu.getString(selIndex);
    }
    if (selected != "Отмена") {
      try {
        if (number != null) {
          showWaiting(contactsMenu);
          // The first item opens a phone-number box; commandAction saves its number and rebuilds
          // this list.
          if (selIndex == 0) {
            newNumberBox = new TextBox("Новый номер", "", 30, TextField.PHONENUMBER);
            newNumberBox.addCommand(okCommand);
            newNumberBox.addCommand(cancelCommand);
            contactsMenu = null;
            saveReaderPosition();
            return newNumberBox;
          }
          addContact(number);
          // The list's select action carries another label, so it counts as "СМС" when the text is
          // already written and as "Звонок" otherwise.
          if (selected != "Звонок" && selected != "СМС") {
            selected = recipientMode ? "СМС" : "Звонок";
          }
          if (selected == "Звонок") {
            Call.start(number);
          } else if (recipientMode) {
            sendSms(number);
            smsTarget = null;
          } else if (smsTarget == null) {
            smsTarget = number;
            smsMode = true;
            contactsMenu = null;
            return openEditor(true);
          }
        }
      } catch (Exception ex) {
        smsTarget = null;
      }
      contactsMenu.setTitle(recipientMode ?
        (smsSent > 0 ? "Отправлено." : "Получатель") : "Звонок");
      return contactsMenu;

    } else {
      smsParts = null;
      smsTarget = null;
      contactsMenu = null;
      saveReaderPosition();
      return reader;
    }
  }

  public final void sendSms(String number)
  {
    try {
      // Sends the parts in order and stops at the first failure; smsSent counts only the parts
      // sent before it.
      for (int index = 0; index < smsCount; index++) {
        SMS.send(number, smsParts[index]);
        smsSent++;
      }
    } catch (Exception ex) {
    }
    smsTarget = null;
  }

  /**
   * Called when a download has finished; statusText is set on failure
   */

  public final synchronized void onDownloadDone
    (DownloadForm form, String downloaded, boolean cancelled, String statusText)
  {
    // On failure, the URL box shows the status with the destination path. The previous book is
    // reopened only when no file was created, because the document was closed when the download
    // began; an empty download, which leaves no file, also goes back to it in the reader.
    if (statusText != null) {
      display.setCurrent(openTextInput(statusText, downloaded));

      if (!fileExists(downloaded)) {
        openBookFile(currentBook);
      }
    } else {
      if (fileExists(downloaded)) {
        openBookFile(downloaded);
      } else {
        openBookFile(currentBook);
      }
      display.setCurrent(reader);
    }
    downloadPage = null;
    downloading = false;
    keepLightOn();
  }

  /** Unpacks the bundled Readme and its bookmarks */
  private final String defaultPath()
    throws SecurityException
  {
    // Unpacks both the text and its bookmark file, since the help list is built from that file's
    // bookmarks.
    loadFile(defaultBookPath);
    loadFile(bookmarkName(defaultBookPath));
    return defaultBookPath;
  }

  private final Displayable showHelp()
  {
    reader.stopActivity();
    if (!fileExists(defaultBookPath)) {
      defaultPath();
    }
    // Opens the Readme and shows its bookmarks as a help index (mode -2).
    openBookFile(defaultBookPath);
    return showBookmarks(-2);
  }

  private final void showWaiting(Screen screen)
  {
    screen.setTitle("Подождите...");
  }

  public final void addCommands(String[] labels, int count, Displayable on)
  {
    // Priorities run from 1 in label order, and "Отмена" becomes a BACK command so the phone puts
    // it on the back key.
    for (int commandId = 0; commandId < count; commandId++) {
      String label = labels[commandId];
      on.addCommand(new Command(label,
        label != "Отмена" ? Command.OK : Command.BACK,
        commandId + 1));
    }
  }

  /** @return names of up to maxCount existing recent files in the directory */
  public final Vector collectBookFiles(String dir, int maxCount)
  {
    Vector paths = new Vector();
    int count = 0;
    // Returns at most maxCount names. Missing files are removed from the recent list as they are
    // met, and index-- keeps the loop on the entry that moved down.
    for (int index = 0; count < maxCount && index < recentFiles.size(); index++) {
      String path = (String) recentFiles.elementAt(index);
      String parent = parentPath(path);
      // Bare names have no parent and belong to the storage folder.
      boolean bare = parent == null && dir.equals(storageRoot);
      if (bare || dir.equals(parent)) {
        if (fileExists(path)) {
          paths.addElement(fileNameOf(path));
          count++;
        } else {
          recentFiles.removeElementAt(index--);
        }
      }
    }
    return paths;
  }

  public final String[] listDir(String path)
    throws Exception
  {
    // FileStore.list gets a trailing backslash except for "."; a null result becomes an empty
    // array.
    if (!path.equals(".") && !path.endsWith("\\")) {
      path += "\\";
    }
    String[] results = FileStore.list(path);
    if (results == null) {
      results = new String[0];
    }
    return results;
  }

  public final Form showWarning(String msg)
  {
    Form errorBox = new Form("!Внимание!");
    errorBox.append(msg);
    errorBox.addCommand(okCommand);
    errorBox.addCommand(new Command("Выход", Command.OK, 1));
    // Every warning also returns currentDir to the folder before the failed change.
    currentDir = previousDir;
    return errorBox;
  }

  /** @return current directory with a trailing backslash, "" for the storage root */
  public final String currentDirPrefix()
  {
    // "a:\\Text" gives "a:\\Text\\". The storage folder gives "", so names there stay relative.
    String dirPrefix = "";
    if (!currentDir.equals(storageRoot)) {
      dirPrefix = currentDir;
      if (!dirPrefix.endsWith("\\")) {
        dirPrefix += "\\";
      }
    }
    return dirPrefix;
  }

  /** @return the parent directory, storageRoot for bare names on small screens, or null */
  public final String parentPath(String filePath)
  {
    // "a:\\Text\\b.txt" gives "a:\\Text" and "a:\\b.txt" gives "a:\\". A bare "b.txt" gives
    // storageRoot on small screens and null on large ones.
    int pos = filePath.lastIndexOf('\\');
    if (pos <= 2) {
      if (pos == 2) {
        return filePath.substring(0, 3);
      }
      if (largeScreen) {
        return null;
      }
      if (pos < 0 && filePath.length() > 0 && !filePath.equals(storageRoot)) {
        return storageRoot;
      }
      return null;
    }
    return filePath.substring(0, pos);
  }

  public final Displayable noAccessWarning()
  {
    return showWarning("Этой программе необходим доступ к файлам \n" +
      " для правильной работы когда вы \n" +
      " увидите запрос , пожалуйста разрешите \n" +
      " доступ к управлению !");
  }

  private final Displayable openDir(String dirPath)
  {
    // The cache survives only when the same String object as currentDir is passed, as
    // handleFileMenu and handleRename do.
    if (dirPath != currentDir) {
      currentFileNames = null;
    }
    reader.stopActivity();

    boolean driveRoot = false;
    // A drive root lists the storage folders first. The "a:\\<storage>" entry opens storageRoot,
    // and any other "x:\\" path becomes the new rootPath.
    if (dirPath.equals(rootPath)) {
      driveRoot = true;
    } else if (dirPath.equals("a:\\<storage>")) {
      dirPath = storageRoot;
    } else if (dirPath.length() == 3 &&
      dirPath.endsWith(":\\")) {
      /* drive root */
      driveRoot = true;
      rootPath = dirPath;
    }
    previousDir = currentDir;
    currentDir = dirPath;

    String name;
    int selected = -1;
    fileList = new List("", Choice.IMPLICIT);
    Image icon = folderIcon;
    try {
      // In page mode a root shows only storage folders, so the directory is not read at all.
      if (driveRoot && pageMode) {
        currentFileNames = new String[0];
      }
      String[] entries = currentFileNames != null ?
        currentFileNames : listDir(dirPath);
      currentFileNames = entries;
      if (driveRoot) {
        if (hasMmc) {
          fileList.append(currentDir.equals("4:\\") ? "Мои файлы" : "MMC",
            fileIcon);
        }
        // Storage folders on the current drive are shown without their three-character drive
        // prefix.
        for (int index = 0; index < storageList.size(); index++) {
          name = (String) storageList.elementAt(index);
          Image storageIcon = name.equals("a:\\<storage>") ?
            fileIcon : folderIcon;
          if (name.startsWith(rootPath)) {
            fileList.append(name.substring(3), storageIcon);
          }
        }
      }
      String dirPrefix = currentDirPrefix();
      Vector recentNames = collectBookFiles(dirPath, 4);
      // Assumes folders come first in the listing. Each entry is tested until the first
      // non-folder. At that point the icon is cleared, the recent books of this folder are added,
      // and the first one is selected. Every later entry is then appended without an icon and
      // without a test.
      for (int index = 0; index < entries.length; index++) {
        name = entries[index];
        if (name.endsWith(".bmk") || name.endsWith(".cfg")) {
          continue;
        }
        if (icon != null) {
          String path = dirPrefix + name;
          if (!isOpenable(path)) {
            /* folders are listed first; the recent books lead the files */
            icon = null;
            int recentCount = recentNames.size();
            for (int recentIndex = 0; recentIndex < recentCount; recentIndex++) {
              String item = (String) recentNames.elementAt(recentIndex);
              if (recentIndex == 0) {
                selected = fileList.size();
              }
              fileList.append(item, icon);
            }
          } else {
            // A folder already shown as a storage entry is not listed twice.
            if (storageList.contains(path)) {
              continue;
            }
            if (selected < 0 &&
              path.equals(previousDir)) {
              selected = fileList.size();
            }
          }
        }
        // Recent books were already added before the other files, so they are not repeated.
        if (recentNames.indexOf(name) < 0) {
          fileList.append(name, icon);
        }
      }
      if (selected >= 0) {
        fileList.setSelectedIndex(selected, true);
      }

    } catch (IllegalArgumentException ex) {
      currentDir = previousDir;
      return showWarning("!Ошибка доступа +'" +
        dirPath + "'!");
    } catch (SecurityException ex) {
      if (driveRoot) {
        pageMode = true;
      }
      currentDir = previousDir;
      return errorDisplayable = noAccessWarning();
    } catch (Exception ex) {
      // On large screens a storage folder that fails to list is tested with canWrite and listed
      // again when that test succeeds. A failing "." switches to the fixed or property storage
      // folder.
      if (largeScreen &&
        storageList.indexOf(dirPath) >= 0 && canWrite(dirPath)) {
        return openDir(dirPath);
      }
      if (dirPath.equals(".")) {
        if (largeScreen) {
          storageRoot = "a:\\System\\java\\46479";
          storageAdded = true;
          moveToFront(storageList, "a:\\<storage>");
        } else {
          storageRoot = getAppProperty("storage");
        }
        return openDir("a:\\<storage>");
      }
      currentDir = previousDir;
      return showWarning("Нет доступа к папке " + dirPath +
        "'. Вы можете использовать их из других программ.");
    }
    // The title names the storage folder "<storage>", the phone root "Мои файлы", and the card
    // "MMC..."; anything over 15 characters keeps its last 15. For example,
    // "\\Books\\Fantasy\\Series" becomes "..\\Fantasy\\Series".
    if (currentDir.equals(storageRoot)) {
      dirPath = "a:\\<storage>".substring(3);
    } else {
      dirPath = currentDir;
      if (dirPath.equals("a:\\")) {
        dirPath = "Мои файлы";
      } else if (dirPath.startsWith("a:")) {
        dirPath = dirPath.substring(2);
      } else if (dirPath.startsWith("4:\\")) {
        dirPath = "MMC" + dirPath.substring(2);
      }
      int dirTitleLength = dirPath.length();
      if (dirTitleLength > 15) {
        dirPath = ".." + dirPath.substring(dirTitleLength - 15);
      }
    }
    // A paged root shows only the cancel menu. A non-null icon means no file entry was found, so
    // the short menu is used; otherwise the full menu appears.
    String[] menuLabels = pageMode && driveRoot ? cancelMenuLabels :
      icon != null ? newFileMenuLabels : fileMenuLabels;
    addCommands(menuLabels, menuLabels.length, fileList);
    // Only large screens can page the root, through "Далее>>" and "<<Ранее" at priority 0.
    if (driveRoot &&
      largeScreen) {
      String labelPageMode = pageMode ? "Далее>>" : "<<Ранее";
      fileList.addCommand(new Command(labelPageMode, Command.OK, 0));
    }

    fileList.setTitle(dirPath);
    return fileList;
  }

  private final Displayable handleFileMenu(String selected)
  {
    // The listing is cleared so that most actions read the folder again. Move, copy and opening a
    // file put it back, because they stay in the same folder.
    String[] entries = currentFileNames;
    currentFileNames = null;
    if (selected != "Отмена") {
      boolean driveSelected = false;
      String baseName = "";
      int selectedId = fileList.getSelectedIndex();
      if (selectedId >= 0) {
        baseName = fileList.getString(selectedId);
      }
      String path = currentDirPrefix() + baseName;
      boolean isFolder = false;
      // In a drive root with the card enabled, item 0 switches drives: "MMC" opens "4:\\", the
      // other label opens "a:\\".
      if (hasMmc && selectedId == 0 &&
        currentDir.endsWith(":\\")) {
        /* first item switches between the phone memory and the card */
        isFolder = true;
        path = baseName == "MMC" ?
          "4:\\" : "a:\\";
        driveSelected = true;
      } else {
        try {
          isFolder = isOpenable(path);
        } catch (Exception ex) {
        }
      }
      if (selected == "Загрузить...") {
        return startDownload();
      }
      if (selected == "Новый...") {
        return openTextInput("Имя файла:", "");
      }
      if (selected == "Выход") {
        return exitApp();
      }
      if (selected == "Далее>>" ||
        selected == "<<Ранее") {
        pageMode = ! pageMode;
        // The first "Далее>>" on a large screen probes "4:\\" once; when the card lists, its
        // folders are added and a "MMC" item is inserted and selected.
        Displayable responder = openDir(currentDir);
        if (largeScreen &&
          responder == fileList &&
          selected == "Далее>>" &&
          !mmcProbed)
        {
          try {
            hasMmc = FileStore.list("4:\\") != null;
          } catch (Exception ex) {
            hasMmc = false;
          }
          mmcProbed = true;
          if (hasMmc) {
            enableMmc();
            fileList.insert(0, "MMC", fileIcon);
            fileList.setSelectedIndex(0, true);
          }
        }
        return responder;
      }
      if (selected == "Помощь") {
        return showHelp();
      }
      // Shows free space in whole kilobytes. If FileStore fails, the exception is swallowed and
      // the reader is shown.
      if (selected == "Емкость") {
        try {
          return showMessage(selected,
            "Свободная пвмять :" + FileStore.freeSpace() / 1024 + "k");
        } catch (Exception ex) {
        }
      } else {
        if (selected == "Вставить") {
          int ioResult = 0;
          boolean opened = false;
          if (pendingFile == null) {
            return showMessage("", "!Нечего добавить !");
          }
          try {
            String sourcePath = pendingFile;
            // An open source book is closed so it can be copied or renamed, and it is reopened on
            // every exit path that follows.
            opened = sourcePath.equals(currentBook);
            if (opened) {
              reader.closeDocument();
            }
            String name = fileNameOf(sourcePath);
            FileStore store = new FileStore();
            int file = store.open(sourcePath);
            int fileSize = store.size(file);
            store.close(file);
            String destPath = currentDirPrefix() + name;
            if (fileExists(destPath)) {
              if (opened) {
                reader.openDocument(currentBook);
              }
              return showMessage("", "!" + destPath +
                " Нечего добавить !");
            }
            showWaiting(fileList);
            // A move on a large screen first tries a rename; only a failed or unconfirmed rename
            // falls back to a copy. The copy needs the file size plus 2048 bytes of free space.
            boolean movedOnSuccess = moveMode && largeScreen;
            if (movedOnSuccess) {
              try {
                ioResult = FileStore.rename(sourcePath, destPath);
              } catch (Exception ex) {
                ioResult = -1;
              }
              movedOnSuccess = ioResult >= 0 && fileExists(destPath);
            }
            if (!movedOnSuccess) {
              if (FileStore.freeSpace() < fileSize + 2048) {
                if (opened) {
                  reader.openDocument(currentBook);
                }
                return showMessage("", "!Мало места !");
              }
              ioResult = FileStore.copy(sourcePath, destPath);
            }
            // Bookmark files follow the book. A move deletes the source and its bookmarks and
            // renames the recent entry; a copy appends the new path to the recent list, which drops
            // the entry before it when the list grows past maxRecent.
            if (ioResult >= 0) {
              try {
                FileStore.copy(bookmarkName(sourcePath), bookmarkName(destPath));
              } catch (Exception ex) {
              }

              if (moveMode) {
                if (!movedOnSuccess) {
                  ioResult = FileStore.delete(sourcePath);
                }
                try {
                  FileStore.delete(bookmarkName(sourcePath));
                } catch (Exception ex) {
                }
                int recentPos = recentFiles.indexOf(sourcePath);
                if (recentPos >= 0) {
                  recentFiles.setElementAt(destPath, recentPos);
                }
              } else {
                recentFiles.addElement(destPath);
                if (recentFiles.size() > maxRecent) {
                  recentFiles.removeElementAt(maxRecent - 1);
                }
              }
              if (opened) {
                if (moveMode) {
                  currentBook = destPath;
                }
                reader.openDocument(currentBook);
              }
              // Lists the folder again, selects the pasted name and saves the recent list.
              pendingFile = null;
              openDir(currentDir);
              for (int index = 0; index < fileList.size(); index++) {
                if (fileList.getString(index).equals(name)) {
                  fileList.setSelectedIndex(index, true);
                  break;
                }
              }
              savePrefs(true);
            }

          } catch (Exception ex) {
            ioResult = -1;
          }
          if (ioResult < 0) {
            // A failure before the book was reopened, while the pasted name is still pending,
            // reopens it here.
            if (opened && pendingFile != null) {
              reader.openDocument(currentBook);
            }
            return showMessage("!Ошибка!", "Не могу создать файл !");
          }
          return fileList;
        }
        // The actions below need a selected item; with an empty list nothing happens.
        if (selectedId < 0) {
          return null;
        }
        if (selected == "Удалить") {
          if (isFolder) {
            path = currentBook;
          }
          return showDelete(path);
        }
        if (selected == "Переименовать") {
          if (isFolder) {
            path = currentBook;
          }
          return showRename(path);
        }
        if (selected == "Переместить" || selected == "Копировать") {
          currentFileNames = entries;
          if (isFolder) {
            return showMessage("", "Cannot " + selected + " a folder");
          }
          moveMode = selected == "Переместить";
          pendingFile = path;
          return showMessage(selected, "Включить " +
            fileNameOf(path) + "  временный файл \"Добавить\"");
        }
        // A folder opens as a listing, and a storage folder chosen at the root moves to the front
        // of the storage list. A file opens in the reader unless it is already the current book.
        showWaiting(fileList);
        if (isFolder) {
          if (!driveSelected &&
            currentDir.equals(rootPath)) {
            moveToFront(storageList, path);
          }
          return openDir(path);
        }
        currentFileNames = entries;
        if (!path.equals(currentBook)) {
          openBookFile
            (path);
        }
      }

    } else {
      /* go up one level */
      if (currentDir == storageRoot) {
        return openDir(rootPath);
      }
      String dirPath = parentPath(currentDir);
      if (dirPath != null && !dirPath.equals(currentDir)) {
        return openDir(dirPath);
      }
      String bookDir = parentPath(currentBook);
      if (bookDir != null) {
        currentDir = bookDir;
      }
    }
    return reader;
  }

  /** Rejects file names with reserved characters; a drive prefix is allowed */
  public final boolean isValidName(String path)
  {
    // Any of the listed characters rejects the name, except a backslash at index 2 as in
    // "a:\\name".
    for (int charIndex = path.length() - 1; charIndex >= 0; charIndex--) {
      char symb = path.charAt(charIndex);
      if ("*<>\"?|/\\\n\r".indexOf(symb) >= 0 &&
        (symb != ':' || charIndex != 1) &&
        (symb != '\\' || charIndex != 2)) {
        return false;
      }
    }
    return true;
  }

  /** New folder/file name or URL for download */
  private final Displayable handleNewFile(String selected)
  {
    if (selected == "OK") {
      String baseName = urlBox.getString();
      // An empty name keeps the box open with its title reset.
      if (baseName.length() == 0) {
        urlBox.setTitle("Имя файла:");
        return null;
      }
      if (baseName.indexOf("http://") == 0) {
        reader.saveState();
        int minPrefix = "http://".length() + 5;
        if (baseName.length() < minPrefix) {
          return null;
        }
        downloadUrl = baseName;
        return openDownload(baseName, "", 0, 0);
      }
      if (!isValidName(baseName)) {
        return null;
      }
      try {
        if (isOpenable(baseName)) {
          return openDir(baseName);
        }
      } catch (Exception ex) {
      }

      // An existing folder opens as a listing and an existing file opens in the reader. Otherwise
      // a new ".txt" file is created holding the typed name, and the editor opens on it: "notes"
      // in "a:\\Text" becomes "a:\\Text\\notes.txt".
      reader.stopActivity();
      String path = currentDirPrefix() + baseName;
      if (!openBookFile(path)) {
        /* create a new text file holding the name */
        String txtPath = baseName(path) + ".txt";
        boolean oldUnicode = ReaderCanvas.unicodeText;
        // When unicodeDefault is set, the file is written as Unicode with a leading U+FEFF mark.
        // The previous unicodeText value is restored only when the new file cannot be opened.
        if (ReaderCanvas.unicodeDefault) {
          ReaderCanvas.unicodeText = true;
          baseName = "\uFEFF" + baseName;
        } else {
          ReaderCanvas.unicodeText = false;
        }
        byte[] bytes = ReaderCanvas.encode(baseName);
        writeFile(txtPath, bytes, bytes.length, false, 0);
        if (fileExists(txtPath) &&
          openBookFile(txtPath)) {
          return openEditor(false);
        }
        ReaderCanvas.unicodeText = oldUnicode;
        urlBox.setTitle("Не могу открыть !");
        return null;
      }
    } else if (selected != "Отмена") {
      // A saved URL command puts its URL into the box; any other label returns to the file list.
      Vector urlProps = readUrlProps();
      int propertyId = urlProps.indexOf(selected);
      if (propertyId >= 0) {
        urlBox.setString((String) urlProps.elementAt(propertyId + 1));
        return null;
      }
      return fileList;
    }
    return reader;
  }

  private final boolean openBookFile(String path)
  {
    // Accepts the path with or without ".txt" and opens whichever exists; it returns false when
    // neither does.
    path = findTextFile(path);
    if (path != null) {
      openBook(path);
      return true;
    } else {
      return false;
    }
  }

  /** @return true for storage list folders, "." and directories */
  public static boolean isOpenable(String path)
    throws IOException
  {
    // Storage folders and "." count as openable without asking FileStore; FileStore.isDirectory
    // decides for anything else.
    if (storageList.indexOf(path) >= 0) {
      return true;
    }
    if (path.equals(".")) {
      return true;
    }
    return FileStore.isDirectory(path);
  }

  private final Displayable handleDelete(String selected)
  {
    if (selected != "Отмена") {
      try {
        showWaiting(deleteForm);
        // The path to delete is read back from the form's first item.
        String text = ((StringItem) deleteForm.get(0)).getText();
        boolean opened = text.equals(currentBook);
        // Deleting the open book first switches to the second recent file. Only if that fails is
        // the document closed; after the delete the Readme is unpacked and opened.
        if (opened) {
          /* switch to the previous book before deleting the open one */
          try {
            openBookFile((String) recentFiles.elementAt(1));
            opened = false;
          } catch (Exception ex) {
          }
          if (opened) {
            reader.closeDocument();
          }
        }
        deleteFile(text,
          false);
        if (opened) {
          openBookFile(defaultPath());
        }
      } catch (Exception ex) {
      }
    }
    deleteForm = null;
    return openDir(currentDir);
  }

  public final void deleteFile(String path, boolean keepBookmark)
  {
    try {
      // A failed delete is ignored; the recent entry and, unless keepBookmark is set, the bookmark
      // file are removed anyway.
      FileStore.delete(path);
    } catch (Exception ex) {
    }
    removeRecent(path);
    if (!keepBookmark) {
      try {
        FileStore.delete(bookmarkName(path));
      } catch (Exception ex) {
      }
    }
  }

  private final Displayable showDelete(String path)
  {
    deleteForm = new Form("Удалить");
    deleteForm.append(new StringItem("Файл:", path));
    deleteForm.addCommand(cancelCommand);
    deleteForm.addCommand(okCommand);
    return deleteForm;
  }

  private final Displayable showPageInput()
  {
    if (pageBox == null) {
      pageBox = new TextBox("Номер страницы:", null, 10, TextField.NUMERIC);
      pageBox.addCommand(new Command("Перейти на", Command.OK, 0));
      pageBox.addCommand(cancelCommand);
    }
    return pageBox;
  }

  private final Displayable handlePageInput(String selected)
  {
    if (selected == "Перейти на") {
      String value = pageBox.getString();
      try {
        // Page n maps to offset (n - 1) * 128, so page 5 goes to 512 with highlight 32. A number
        // that does not parse keeps the box open.
        int page = Integer.parseInt(value);
        // The waiting title appears only for file types above 3 on large screens and above 0 on
        // small ones.
        if (FileStore.fileType(currentBook) > (largeScreen ? 3 : 0)) {
          showWaiting(pageBox);
        }
        reader.scrollTo
          ((page - 1) * 128, (char)
          (128 / 4));
      } catch (Exception ex) {
        return pageBox;
      }
    }
    return reader;
  }

  public final void showGo()
  {
    Displayable responder = showGoMenu();
    responder.setCommandListener(this);
    display.setCurrent(responder);
    System.gc();
  }

  public final Displayable showRename(String path)
  {
    // For "b.txt", the base is "b" and the extension ".txt"; only the base is offered for editing.
    renameOld = fileNameOf(path);
    renameBase = baseName(renameOld);
    renameExt = renameOld.substring(renameBase.length());
    renameBox = new TextBox("Переименовать", "", 60, nameConstraints);
    try {
      renameBox.setString(
        renameBase);
    } catch (Exception ex) {
    }
    renameBox.addCommand(okCommand);
    renameBox.addCommand(cancelCommand);
    return renameBox;
  }

  public final Displayable handleRename(String selected)
  {
    int selectedId = fileList.getSelectedIndex();

    if (selected != "Отмена") {
      String newBase = renameBox.getString();
      if (!isValidName(newBase)) {
        return null;
      }
      String path = currentDirPrefix() + newBase;
      // The old extension is added back when the old name had one and the new name does not: "new"
      // becomes "new.txt".
      if (!renameOld.equals(renameBase) && !path.endsWith(renameExt)) {
        path += renameExt;
      }
      renameOld = currentDirPrefix() + renameOld;
      String newPathBase = baseName(path);
      if (!path.equals(renameOld)) {
        String bmk = bookmarkName(newPathBase);
        // An existing target keeps the box open with a message in its title; the old name goes
        // back to its bare form for the next try.
        if (fileExists(path)) {
          renameBox.setTitle("Файл не существует");
          renameOld = fileNameOf(renameOld);
          return null;
        }
        try {
          showWaiting(renameBox);
          // The open book is closed before the rename and reopened under the new path. The
          // bookmark file is renamed first, and a failure there is ignored; a failed rename of the
          // book takes the bookmark file back and reopens the book under its old name.
          boolean opened = renameOld.equals(currentBook);
          if (opened) {
            reader.closeDocument();
          }
          try {
            FileStore.rename(bookmarkName(renameOld), bmk);
          } catch (Exception ex) {
          }
          if (FileStore.rename(renameOld, path) < 0) {
            throw new IOException();
          }
          int recentPos = recentFiles.indexOf(renameOld);
          if (recentPos >= 0) {
            recentFiles.setElementAt(path, recentPos);
          }
          savePrefs(true);
          if (opened) {
            reader.openDocument(currentBook = path);
          }

        } catch (Exception ex) {
          try {
            FileStore.rename(bmk, bookmarkName(renameOld));
          } catch (Exception ex2) {
          }
          if (renameOld.equals(currentBook)) {
            reader.openDocument(currentBook);
          }
        }
      }
    }
    renameBox = null;
    renameOld = null;
    fileList = (List) openDir(currentDir);
    // The listing is rebuilt and the previously selected position is selected again.
    fileList.setSelectedIndex(selectedId, true);
    return fileList;
  }

  /** Shows the paste command only while the clipboard fits into the editor */
  public final boolean updatePasteCommand()
  {
    // The paste command is kept only while clipboard plus current text stays under maxEditLength:
    // 100 characters into 420 of 512 would exceed it, so the command is removed.
    if (clipboard != null && clipboard.length() > 0 &&
      clipboard.length() + editBox.size() < maxEditLength) {
      if (!pasteAdded) {
        editBox.addCommand(pasteCommand);
        pasteAdded = true;
      }
    } else {
      if (pasteAdded) {
        editBox.removeCommand(pasteCommand);
        pasteAdded = false;
      }
    }
    return pasteAdded;
  }

  public final void initEditor()
  {
    editBox = new TextBox("", "", maxEditLength, TextField.ANY);
    addCommands(editCommandLabels, editCommandLabels.length, editBox);
    pasteCommand = new Command("Вставить", Command.OK, 6);
    saveForm = new Form("");
    saveForm.append(new StringItem("", "Сохранить ?"));
    // "Нет" gets priority 0 and "Да" gets 1.
    Command yesCommand = new Command("Да", Command.OK, 1);
    Command noCommand = new Command("Нет", Command.OK, 0);
    saveForm.addCommand(yesCommand);
    saveForm.addCommand(noCommand);
  }

  /** Opens the editor on the current page, or empty for a new SMS */
  public final Displayable openEditor(boolean toNumber)
  {
    smsMode = toNumber;
    saveReaderPosition();
    editState = reader.getEditState(toNumber);

    // An SMS to an already chosen number starts empty; an SMS written before choosing the
    // recipient starts from the page text.
    if (toNumber && !recipientMode) {
      editState.setText("");
    } else {
      if (!toNumber) {
        // Page editing is refused for the Readme on large screens and for any file type above 0;
        // null keeps the current screen.
        if (largeScreen && currentBook.equals(defaultBookPath)) {
          return null;
        }
        if (FileStore.fileType(currentBook) > 0) {
          return null;
        }
      }
      editBox.setTitle(withFileSuffix("Изменить"));
      editBox.setString(editState.getText());
    }
    updatePasteCommand();
    editBox.setCommandListener(this);
    // The mark starts at the end of the text, and SMS titles show the character count.
    caretPos = editBox.size();
    if (toNumber) {
      editBox.setTitle("СМС (" + caretPos + ")");
    }

    return editBox;
  }

  public static void updateSaveProgress(int position, int fileSize)
  {
    // The percentage is position * 100 / fileSize, so 512 of 2048 shows "25% сохранено" on both
    // the editor and the save form.
    String title = "" + (position * 100 / fileSize) + "% сохранено";
    editBox.setTitle(title);
    saveForm.setTitle(title);
  }

  public final Displayable handleEditor(String selected)
  {
    Displayable responder = reader;
    int caret = editBox.getCaretPosition();
    // "Да" on the save form saves the text kept in editText.
    if (selected == "Да") {
      reader.stopActivity();
      selected = "Сохранить";
    }
    if (selected == "Сохранить") {
      if (editText == null) {
        editText = editBox.getString();
      }
      String input = editText;
      // An SMS is split into at most eight parts; a page edit is written only when the text
      // changed.
      if (smsMode) {
        smsParts = new String[8];
        smsCount = reader.splitSms(input, smsParts);
      } else if (!input.equals(editState.getText())) {
        reader.stopActivity();
        byte[] bytes = ReaderCanvas.encode(input);
        // A non-null result is an error message; it is shown in the title and the editor stays
        // open.
        String errinfo = reader.applyEdit(editState, bytes);
        if (errinfo != null) {
          editBox.setTitle(errinfo);
          editText = null;
          return editBox;
        }
        char[] oldChars = editState.getChars();
        int offset = editState.offset;
        int length = input.length();
        int oldLength = editState.getLength();
        int grown = bytes.length - editState.byteLength;
        char highlight = '\0';
        // When the text grew and the new text fills at least a screen, the old and new texts are
        // compared from their ends. If they differ, the view moves past the added bytes and
        // highlights grown + 16 characters, capped at the text length.
        if (grown > 0) {
          int lines = reader.layout(bytes, 0, '\0', (char) bytes.length).lineCount();
          if (lines >= reader.screenLines) {
            /* move on past the added text unless it only repeats the old tail */
            int oldIndex = oldLength;
            int newIndex = length;
            boolean differs = false;
            while (--oldIndex >= 0 && --newIndex >= oldLength) {
              if (oldChars[oldIndex] != input.charAt(newIndex)) {
                differs = true;
                break;
              }
            }
            if (differs) {
              offset += grown;
              highlight = (char) Math.min(grown + 16, length);
            }
          }
        }
        reader.scrollTo(offset, highlight);
      }

    } else if (selected == "Отмена") {
      // Cancel with changed text asks whether to save; with no change it simply returns to the
      // reader.
      editText = editBox.getString();
      if (!editText.equals(editState.getText())) {
        saveForm.setTitle("Текст изменен");
        return saveForm;
      }

    } else if (selected != "Нет") {
      if (selected == "Копировать" ||
        selected == "Удалить") {
        String text = editBox.getString();
        int textSize = text.length();
        caretPos = Math.min(caretPos, textSize);
        /* the text between the mark and the caret, or all of it */
        int copyFrom = caret;
        int copyTo = caretPos;
        if (copyFrom == copyTo) {
          copyFrom = 0;
          if (copyTo == 0) {
            copyTo = textSize;
          }
        }
        if (copyFrom > copyTo) {
          int swap = copyFrom;
          copyFrom = copyTo;
          copyTo = swap;
        }
        clipboard = text.substring(copyFrom, copyTo);
        if (selected == "Удалить") {
          editBox.delete(copyFrom, copyTo - copyFrom);
          caretPos = editBox.size();
        }
      } else if (selected == "Отметить") {
        caretPos = caret;
      } else if (selected == "Вставить" && updatePasteCommand()) {
        editBox.insert(clipboard, caret);
        caretPos = editBox.size();
      }

      updatePasteCommand();
      if (smsMode) {
        editBox.setTitle("СМС (" + editBox.size() + ")");
      }
      return null;
    }

    // Save, cancel and "Нет" all clear the editor. A saved SMS is then sent to the chosen target,
    // or the recipient list opens.
    editText = null;
    editBox.setString("");
    editState = null;
    if (smsMode && selected == "Сохранить") {
      saveReaderPosition();
      if (smsTarget != null) {
        sendSms(smsTarget);
      } else {
        responder = showContacts();
      }
      smsMode = false;
    }
    return responder;
  }

  public final void commandAction(Command cmdObj, Displayable screen)
  {
    // Every command clears busy, notifies the reader, refreshes the light timer and stores the
    // reader position before the handler runs.
    busy = false;
    String selected = cmdObj.getLabel();
    reader.onCommand();

    Displayable newDisplayable = reader;
    keepLightOn();
    saveReaderPosition();

    // The source screen chooses the handler. Only when no screen matches is the label checked
    // against the reader's main menu.
    if (screen == fileList) {
      newDisplayable = handleFileMenu(selected);

    } else if (screen == settingsList ||
      screen == charsetList) {
      newDisplayable = handleSettings(selected);

    } else if (screen == indexList) {
      newDisplayable = handleIndexList(selected);

    } else if (screen == downloadForm) {
      newDisplayable = handleDownloadForm(selected);

    } else if (screen == pageBox) {
      newDisplayable = handlePageInput(selected);
    } else if (screen == urlBox) {
      newDisplayable = handleNewFile(selected);
    } else if (screen == infoForm) {
      infoForm = null;
      newDisplayable = openDir(currentDir);
    } else if (screen == searchBox) {
      newDisplayable = handleSearchCommand(selected);
    } else if (screen == goList) {
      newDisplayable = handleGoMenu(selected);

    } else if (screen == deleteForm) {
      newDisplayable = handleDelete(selected);

    } else if (screen == contactsMenu) {
      newDisplayable = handleContacts(selected);

    } else if (screen == newNumberBox) {
      // An empty new number keeps its box open; OK with a number saves it, and both OK and cancel
      // return to the contact list.
      boolean accepted = true;
      newDisplayable = null;
      if (selected == "OK") {
        String number = newNumberBox.getString();
        if (number.length() <= 0) {
          accepted = false;
        } else {
          addContact(number);
        }
      }
      if (accepted) {
        newNumberBox = null;
        newDisplayable = showContacts();
      }

    } else if (screen == editBox) {
      newDisplayable = handleEditor(selected);
    } else if (screen == saveForm) {
      newDisplayable = handleEditor(selected);
    } else if (screen == renameBox) {
      newDisplayable = handleRename(selected);
    } else if (screen == bookmarkList) {
      newDisplayable = handleBookmarks(selected);
    } else if (screen == errorDisplayable) {
      if (selected == "Выход") {
        newDisplayable = exitApp();
      } else {
        newDisplayable = openDir(currentDir);
      }

    } else if (selected == "Добавить закладку") {
      newDisplayable = showBookmarks(reader.addBookmark(false));
    } else if (selected == "Поиск...") {
      newDisplayable = showSearch();
    } else if (selected == "Перейти на") {
      newDisplayable = showGoMenu();
    } else if (selected == "Изменить...") {
      newDisplayable = openEditor(false);
    } else if (selected == "Отправить СМС...") {
      reader.smsFromMenu = true;
      showSms();
      newDisplayable = null;
    } else if (selected == "Файл...") {
      newDisplayable = openDir(currentDir);
    } else if (selected == "Настройки...") {
      newDisplayable = showSettings();
    } else if (selected == "Помощь") {
      newDisplayable = showHelp();
    } else if (selected == "Выход") {
      newDisplayable = exitApp();
    }
    // A null result keeps the current screen, which the handler may already have set itself; so
    // does the text box the command came from, which setting it again would cut off from typing.
    if (newDisplayable != null && !(newDisplayable == screen && screen instanceof TextBox)) {
      newDisplayable.setCommandListener(this);
      display.setCurrent(newDisplayable);
    }
  }

  /** Checks write access to the folder with a temporary file */
  public final boolean canWrite(String path)
  {
    // Tests write access by opening "delete.me" in the folder and deleting it; any exception means
    // no access.
    FileStore store = new FileStore();
    String sentinel = path + "\\" + "delete.me";
    try {
      int file = store.open(sentinel);
      if (file >= 0) {
        store.close(file);
        FileStore.delete(sentinel);
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public final Displayable exitApp()
  {
    // Stops the reader and saves its state before the MIDlet ends; null leaves the display as it
    // is.
    reader.stopActivity();
    reader.saveState();
    destroyApp(false);
    return null;
  }

  public final void showIndexProgress(int percent)
  {
    // Reports indexing progress in the file list title while a listing exists.
    if (fileList != null) {
      fileList.setTitle("" + percent + "% Индексирование");
    }
  }
}
