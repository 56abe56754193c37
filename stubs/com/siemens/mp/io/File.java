/*
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.File), which no registry serves.
 * It does real file work on a folder of this machine: the system property "phone.fs" names the
 * phone's folder (default "phone" in the working directory), any "<drive>:\" maps to
 * "<phone>/<drive>/", and a name without a drive lies in the MIDlet's own folder
 * "<phone>/midlet/". Free space is the host folder's usable space, capped at 1 GiB, or the
 * "phone.fs.free" property in bytes when that is set. With "phone.fs.deny=true" every call throws
 * SecurityException, as when the phone's user refuses the MIDlet access to files.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class File
{
  /** Open files by descriptor; a closed descriptor holds null */
  private static final Vector openFiles = new Vector();

  private static java.io.File hostFile(String name)
  {
    if (Boolean.getBoolean("phone.fs.deny")) {
      throw new SecurityException("file access refused");
    }
    java.io.File root = new java.io.File(System.getProperty("phone.fs", "phone"));
    String path = name.replace('\\', '/');
    if (path.length() > 1 && path.charAt(1) == ':') {
      root = new java.io.File(root, path.substring(0, 1));
      path = path.substring(2);
    } else {
      /* the MIDlet's own folder always exists on a phone */
      root = new java.io.File(root, "midlet");
      root.mkdirs();
    }
    return path.length() == 0 || path.equals("/") || path.equals(".") ?
      root : new java.io.File(root, path);
  }

  private static RandomAccessFile opened(int fd)
    throws IOException
  {
    if (fd < 0 || fd >= openFiles.size() || openFiles.elementAt(fd) == null) {
      throw new IOException("bad descriptor " + fd);
    }
    return (RandomAccessFile) openFiles.elementAt(fd);
  }

  /** Opens the file, creating it and its folders when missing; @return the descriptor */
  public int open(String name)
    throws IOException
  {
    java.io.File file = hostFile(name);
    file.getParentFile().mkdirs();
    RandomAccessFile access = new RandomAccessFile(file, "rw");
    synchronized (openFiles) {
      int fd = openFiles.indexOf(null);
      if (fd < 0) {
        fd = openFiles.size();
        openFiles.addElement(access);
      } else {
        openFiles.setElementAt(access, fd);
      }
      return fd;
    }
  }

  public int read(int fd, byte[] buf, int off, int len)
    throws IOException
  {
    return opened(fd).read(buf, off, len);
  }

  public int write(int fd, byte[] buf, int off, int len)
    throws IOException
  {
    opened(fd).write(buf, off, len);
    return len;
  }

  public int seek(int fd, int pos)
    throws IOException
  {
    opened(fd).seek(pos);
    return pos;
  }

  public int length(int fd)
    throws IOException
  {
    return (int) opened(fd).length();
  }

  public int close(int fd)
    throws IOException
  {
    RandomAccessFile access = opened(fd);
    openFiles.setElementAt(null, fd);
    access.close();
    return 0;
  }

  /** @return 0, or -1 when the file does not exist or cannot be deleted */
  public static int delete(String name)
  {
    java.io.File file = hostFile(name);
    return file.isFile() && file.delete() ? 0 : -1;
  }

  /** @return 0, or -1 when the source is missing or the target exists */
  public static int rename(String from, String to)
  {
    java.io.File source = hostFile(from);
    java.io.File target = hostFile(to);
    if (!source.exists() || target.exists()) {
      return -1;
    }
    target.getParentFile().mkdirs();
    return source.renameTo(target) ? 0 : -1;
  }

  /** @return 0, or -1 when the source is no file or the target exists */
  public static int copy(String from, String to)
    throws IOException
  {
    java.io.File source = hostFile(from);
    java.io.File target = hostFile(to);
    if (!source.isFile() || target.exists()) {
      return -1;
    }
    target.getParentFile().mkdirs();
    java.nio.file.Files.copy(source.toPath(), target.toPath());
    return 0;
  }

  /** @return folder names, then file names, each group sorted; a missing folder throws */
  public static String[] list(String folder)
    throws IOException
  {
    java.io.File dir = hostFile(folder);
    String[] names = dir.list();
    if (names == null) {
      throw new IOException("no folder " + folder);
    }
    Arrays.sort(names);
    Vector sorted = new Vector();
    for (int pass = 0; pass < 2; pass++) {
      for (int index = 0; index < names.length; index++) {
        if (new java.io.File(dir, names[index]).isDirectory() == (pass == 0)) {
          sorted.addElement(names[index]);
        }
      }
    }
    String[] result = new String[sorted.size()];
    sorted.copyInto(result);
    return result;
  }

  public static boolean isDirectory(String name)
    throws IOException
  {
    return hostFile(name).isDirectory();
  }

  /** @return the file's size, or -1 when no such file exists */
  public static int exists(String name)
  {
    java.io.File file = hostFile(name);
    return file.isFile() ? (int) file.length() : -1;
  }

  public static int spaceAvailable()
  {
    java.io.File root = hostFile("");
    String free = System.getProperty("phone.fs.free");
    if (free != null) {
      return Integer.parseInt(free);
    }
    return (int) Math.min(root.getUsableSpace(), 1L << 30);
  }
}
