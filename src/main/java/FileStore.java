/*
 * The application's access to the phone's file system. Every member passes to the Siemens file
 * API; only fileType holds logic of its own. A negative result or an exception is a failure.
 */
import com.siemens.mp.io.File;

import java.io.IOException;

public class FileStore
{
  private File file = new File();

  /** Opens the file, creating it when missing; the position starts at 0 */
  public int open(String path)
    throws IOException
  {
    return file.open(path);
  }

  /** @return the count read, -1 at the end */
  public int read(int fd, byte[] buf, int off, int len)
    throws IOException
  {
    return file.read(fd, buf, off, len);
  }

  public int write(int fd, byte[] buf, int off, int len)
    throws IOException
  {
    return file.write(fd, buf, off, len);
  }

  public void seek(int fd, int pos)
    throws IOException
  {
    file.seek(fd, pos);
  }

  public int size(int fd)
    throws IOException
  {
    return file.length(fd);
  }

  public void close(int fd)
    throws IOException
  {
    file.close(fd);
  }

  public static int delete(String path)
    throws IOException
  {
    return File.delete(path);
  }

  public static int rename(String from, String to)
    throws IOException
  {
    return File.rename(from, to);
  }

  public static int copy(String from, String to)
    throws IOException
  {
    return File.copy(from, to);
  }

  /** @return folders first, then files, each group in name order; a missing folder throws */
  public static String[] list(String path)
    throws IOException
  {
    return File.list(path);
  }

  public static boolean isDirectory(String path)
    throws IOException
  {
    return File.isDirectory(path);
  }

  /** @return the file's size, or -1 when it does not exist */
  public static int fileLength(String path)
    throws IOException
  {
    return File.exists(path);
  }

  /** @return free bytes on the phone */
  public static int freeSpace()
    throws IOException
  {
    return File.spaceAvailable();
  }

  /** @return 0 for a text book (".txt" in any case), -1 for a name the reader does not know */
  public static int fileType(String path)
  {
    return path.toLowerCase().endsWith(".txt") ? 0 : -1;
  }
}
