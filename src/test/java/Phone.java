/*
 * Test helper: starts Book in the headless emulator on a fresh phone folder and drives it as the
 * phone does, through commands on the current screen and keys on the reader.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

public class Phone
{
  public static File dir;

  /** Starts the MIDlet with the given JAD on a new phone folder holding a/Misc and a/Text */
  public static Book start(String jad)
    throws Exception
  {
    dir = Files.createTempDirectory("phone").toFile();
    final File folder = dir;
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run()
      {
        try {
          Files.walk(folder.toPath()).sorted(java.util.Comparator.reverseOrder())
            .forEach(path -> path.toFile().delete());
        } catch (java.io.IOException ex) {
        }
      }
    });
    System.setProperty("phone.fs", dir.getPath());
    new File(dir, "a/Misc").mkdirs();
    new File(dir, "a/Text").mkdirs();
    return launch(jad);
  }

  /** Starts the MIDlet again on the same phone folder */
  public static Book launch(String jad)
    throws Exception
  {
    if (Book.instance != null && org.microemu.MIDletBridge.getMIDletContext(Book.instance) != null) {
      Book.instance.exitApp();
    }
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
      "Book", "--propertiesjad", jad });
    /* startApp ends showing the reader or, when access is refused, the warning */
    for (int tries = 0; tries < 500; tries++) {
      Book book = Book.instance;
      if (book.display != null && current() != null &&
        (current() == book.reader || current() == book.errorDisplayable)) {
        break;
      }
      Thread.sleep(10);
    }
    return Book.instance;
  }

  public static File file(String path)
  {
    return new File(dir, path);
  }

  public static void write(String path, byte[] bytes)
    throws Exception
  {
    File file = file(path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), bytes);
  }

  public static byte[] read(String path)
    throws Exception
  {
    return Files.readAllBytes(file(path).toPath());
  }

  public static Displayable current()
  {
    return Book.instance.display.getCurrent();
  }

  /** Waits until the screen is shown */
  public static Displayable waitFor(Displayable screen)
    throws Exception
  {
    for (int tries = 0; tries < 500 && current() != screen; tries++) {
      Thread.sleep(10);
    }
    assertTrue("screen " + screen + " not shown, showing " + current(), current() == screen);
    return screen;
  }

  /** Gives the command with this label to the current screen and waits for the screen shown */
  public static Displayable command(String label)
    throws Exception
  {
    return command(label, current());
  }

  public static Displayable command(String label, Displayable screen)
    throws Exception
  {
    Book.instance.commandAction(new Command(label.intern(), Command.OK, 0), screen);
    return settled();
  }

  /** Waits until the screen changes asked for so far are done; @return the current screen */
  public static Displayable settled()
    throws Exception
  {
    final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    Book.instance.display.callSerially(new Runnable() {
      public void run()
      {
        done.countDown();
      }
    });
    done.await(5, java.util.concurrent.TimeUnit.SECONDS);
    return current();
  }

  /** Whether the text box shown takes typing: it holds the emulator's input method */
  public static boolean typing()
    throws Exception
  {
    /* a screen change may queue one more step, which the second wait lets run */
    settled();
    settled();
    return org.microemu.device.DeviceFactory.getDevice().getInputMethod().getInputMode() !=
      org.microemu.device.InputMethod.INPUT_NONE;
  }

  /** Opens the file list of the folder, as "Файл..." does for the current folder */
  public static javax.microedition.lcdui.List list(String dir)
    throws Exception
  {
    Book.instance.currentDir = dir;
    Book.instance.currentFileNames = null;
    return (javax.microedition.lcdui.List) command("Файл...", Book.instance.reader);
  }

  public static javax.microedition.lcdui.List choose(javax.microedition.lcdui.List list, String item)
  {
    for (int index = 0; index < list.size(); index++) {
      if (list.getString(index).equals(item)) {
        list.setSelectedIndex(index, true);
      }
    }
    return list;
  }
}
