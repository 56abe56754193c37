/*
 * Downloads an HTTP resource into a FileStore entry on a background thread and shows status text,
 * a gauge and a size line on this form. The constructor opens the store entry, builds the items
 * and starts run. run waits until Book.instance.downloading is true, calls download, and then
 * always reports to onDownloadDone with the name, cancel flag and error message. download reads
 * 512-byte blocks and calls updateProgress after each. writeHeader adds page header or trailer
 * text when the file holds only part of the resource.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

/**
 * Downloads a URL into the file store, showing progress.
 */

public class DownloadForm extends Form implements Runnable,CommandListener
{
	public Gauge progressGauge = null;
	public StringItem statusItem;
	public StringItem sizeItem;
	public FileStore store;
	public int file = -1;
	public String url;
	public String name;
	public String errorMessage;
	public long totalBytes;
	public long startTime;
	public long lastUpdate;
	public boolean cancelled;
	public boolean sizeKnown;
	public boolean resumable;
	public int startOffset, endOffset;
	public int progressMax = 100;
	public Book book;

	public static String fileNameFromUrl(String url)
	{
		int start = 0;
		int len = url.length();
		int q = url.indexOf('?');
		if (q > 0) len = q;
		int slash = url.lastIndexOf('/', len);
		if (slash == len - 1) {
			len = slash;
			slash = url.lastIndexOf('/', len - 1);
		}
		start = slash + 1;
		return url.substring(start, len);
	}

	/**
	 * An empty filename means the name comes from the URL; the local filename still labels the
	 * status item. If the store entry cannot be opened, cancelled is set, so run skips the
	 * download but still reports. totalBytes starts as the existing entry's size, which download
	 * counts as reusable space.
	 */
	public DownloadForm(String url, String filename, int startOffset, int endOffset)
	{
		super("");
		book = Book.instance;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.url = url;
		if (filename.length() == 0) filename = this.name = fileNameFromUrl(url);
		else this.name = filename;
		this.name = book.currentDirPrefix() + this.name;
		errorMessage = null;
		store = new FileStore();
		cancelled = false;
		bytesDone = 0;
		try {
			file = store.open(name);
			totalBytes = store.size(file);
			resumable = (totalBytes > 0);
		} catch (Exception ex) {
			cancelled = true;
		}
		setTitle("Загрузка...");
		statusItem = new StringItem(filename, "   Соединение...");
		sizeItem = new StringItem("", " ");
		progressGauge = new Gauge("", false, 100, 0);
		append(statusItem);
		append(progressGauge);
		append(sizeItem);
		addCommand(new Command("Отмена", Command.CANCEL, 1));
		setCommandListener(this);
		lastUpdate = System.currentTimeMillis();
		// The thread starts last, after every field and item that run and updateProgress use has
		// been set.
		new Thread(this).start();
	}
	
	/**
	 * Any command only raises the flag. The read loop checks it before each read, so a read that
	 * is already blocked finishes first.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		cancelled = true;
	}
	
	public final void updateProgress(int bytesDone)
	{
		long t = System.currentTimeMillis();
		// The display is redrawn at most once per second, whatever the block rate.
		if (t - lastUpdate < 1000) return; // update only 1/sec
		lastUpdate = t;
		long bps = 900;
		long elapsed = (t - startTime);
		long bytesToGo = (totalBytes - bytesDone);
		// The rate defaults to 900 bytes/s until more than 4 s and 4000 bytes have passed, with a
		// floor of 100. For example, with 20000 of 100000 bytes after 10 s, the rate is 2000 and
		// "0:40" is shown.
		if (elapsed > 4000 && bytesDone > 4000) {
			long dsec = elapsed/1000;
			bps = bytesDone/dsec;
			if (bps < 100) bps = 100;
		}
		int secs = (int)(bytesToGo/bps);
		int mins = secs/60;
		secs %= 60;
		String timeLeft = "?";
		if (sizeKnown) {
			timeLeft = "" + mins + ":" + TextUtil.twoDigits(secs);
		}
		statusItem.setText(" Осталось: " + timeLeft);
		this.progressGauge.setValue(bytesDone*100/progressMax);
		sizeItem.setText("      " + bytesDone/1024 + "/" + totalBytes/1024 + " k");
	}

	public final void run()
	{
		if (cancelled == false) {
			while (book.downloading == false) Thread.yield();
			download(url);
		}
		
		book.onDownloadDone(this, this.name, this.cancelled, this.errorMessage);
	}

	public long contentLength;
	public long bytesDone;

	private final long download(String urlString)
	{
		HttpConnection connection = null;
		InputStream input = null;
		byte[] data = new byte[512];
		int blocks = 0;
		boolean fullForm = true;

		sizeKnown = true;
		try {
			// Counts free space plus the old entry, which will be replaced, minus a 4096-byte
			// reserve. For example, 50000 free and 10000 old gives 55904.
			int spaceAvailable = FileStore.freeSpace() + (int)totalBytes - 4096;
			if (spaceAvailable <= 0) {
				errorMessage = "Мало места !";
			} else {
   				connection = (HttpConnection) Connector.open(urlString);
				int amtToDownload = 0;
				// endOffset is inclusive, so 1000..1999 gives 1000 bytes. The header sent is
				// always open-ended, and the limit is kept by reading no more than amtToDownload.
				if (startOffset + endOffset != 0) {
					if (endOffset != 0) {
						amtToDownload = (endOffset - startOffset) + 1;
						fullForm = false;
					}
	         		// Set range header
					String range = "bytes=" + startOffset + "-";
					connection.setRequestProperty("Range", range);
				}
				if (connection == null) {
					errorMessage = "Ошибка соединения!";
				} else {
	      			// The code is read before the stream, which an error reply may not have.
	      			int code = connection.getResponseCode();
	      			input = code >= 400 ? null : connection.openInputStream();
	      			if (input == null && code < 400) {
	        			errorMessage = "No inputstream" ;
	      			} else {
	        			// Check the response code
			      		if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL) {
		        			if (code == HttpConnection.HTTP_NOT_FOUND) {
		          				errorMessage = "Not found (404)";
							} else {
		          				errorMessage = "Http err " + code;
							}
			      		} else {
	        				contentLength = connection.getLength();
	        				long spaceNeeded = contentLength;
	        				if (amtToDownload != 0) {
	        					// The result counts as complete when the server sends less than
	        					// was asked for, meaning the range reached the end; with no
	        					// length given, only an early end of the stream shows that.
	        					fullForm = (contentLength >= 0 && contentLength < amtToDownload);
	        					spaceNeeded = Math.min(spaceNeeded, amtToDownload);
	        				}
	        				totalBytes = spaceNeeded;
	        				// When space is short, the download is cut to the available space (at
	        				// least 1024) and marked incomplete.
	        				if (totalBytes > spaceAvailable) {
	          					setTitle("Необходимо " + spaceNeeded/1024 + "k кб!");
	          					totalBytes = Math.max(1024, spaceAvailable);
	          					spaceNeeded = totalBytes;
	          					fullForm = false;
	        				} else if (totalBytes <= 0) {
	          					// no known contentlength - default to spaceAvail
	          					totalBytes = spaceAvailable;
	          					if (amtToDownload != 0) {
	        						totalBytes = Math.min(totalBytes, amtToDownload);
	        					}
	          					spaceNeeded = totalBytes;
	          					sizeKnown = false;
	        				}
	        				startTime = System.currentTimeMillis();
	        				progressMax = (int)totalBytes;
	        				// Read the data
	        				while (bytesDone < spaceNeeded) {
	          					if (cancelled == true) {
	            					if (bytesDone == 0) {
	              						errorMessage = "сброшена!";
	            					}	
	            					break;
	          					}
	          					int amt = (int)(spaceNeeded - bytesDone);
	          					if (amt > data.length) amt = data.length;
	          					amt = input.read(data, 0, amt);
	          					if (amt > 0) {
	              						bytesDone += amt;
	              						// On the first data block of a 206 reply at a nonzero
	              						// offset, an existing file is closed, cleared from the
	              						// reader, deleted and reopened empty. A page header is
	              						// then written before the data. Failures during the wipe
	              						// are ignored.
	              						if (blocks++ == 0) {
	              							// First block - add it to recent list
	              							// Partial content: start the file with a page header.
	              							if (startOffset > 0 && code == HttpConnection.HTTP_PARTIAL) {
	              								if (resumable) {
	          										// free up the old file first
		              								try {
		              									store.close(file);
		              									book.reader.clear();
		              									// just wipe the old file
		              									book.deleteFile(name, false);
		              									file = store.open(name);
		              								} catch (Exception e) {
		              								}
								   				}
								   				writeHeader("",0);
	              							}
	              							book.addRecent(name);
	            					}
	            					store.write(file, data, 0, amt);
	          					}
	          					// A negative read means end of stream.
	          					if (amt < 0) {
	          						// end of stream: if the content length was not
	          						// known, what arrived so far is the total.
	        						if (sizeKnown == false) {
		            					totalBytes = bytesDone;
		            					fullForm = true;
		        					}
	            					break;
	          					}
	          					updateProgress((int)bytesDone);
	        				}
	      				}
	    			}
	  			}
			}
		} catch (IOException ioe) {
	  		errorMessage = "!IO Ошибка !";
		} catch (SecurityException se) {
	  		errorMessage = "!Не разрешено !";
		} catch (IllegalArgumentException ae) {
	  		errorMessage = "Не могу открыть !";
		} catch (Exception e) {
	  		errorMessage = "!Неопознанная ошибка !";
		}
		try {
			int fileSize = store.size(file);
			// An empty result is removed from the store instead of being kept.
			if (fileSize == 0) {
				store.close(file);
				FileStore.delete(this.name);
			} else {
				if (fileSize < totalBytes || fullForm == false) {
					// incomplete! cheap trailer
					String trailer = "\r\n<<more>>\r\n";
					// The hint bytesDone-128 makes the trailer's page number equal to
					// (startOffset+bytesDone)/128. For example, 1280 bytes from offset 0 gives
					// Page 10.
					writeHeader(trailer, (bytesDone-128));
				}
				store.close(file);
			}
 		} catch (Exception e) {
			// A failed trailer still closes the entry.
			try {
				store.close(file);
			} catch (Exception e2) {
			}
 		} finally {
			// cheap disconnect, each on its own and after any failure above
			try {
				connection.close();
			} catch (Exception e) {
			}
			try {
				input.close();
			} catch (Exception e) {
			}
 		}
  		return bytesDone;
	}

	public final void writeHeader(String separator,long hint) throws IOException
	{
		// Pages are 128-byte units. With startOffset 2560 and hint 0 this gives Page 21, and a
		// contentLength of 12800 adds "of 120".
		String header = separator + url +"\r\nPage " + ((hint + startOffset)/128 + 1);
		if (sizeKnown == true) {
			header += " of " + ((startOffset + contentLength)/128);
		}
		header += "\r\n\r\n";
		byte[] bytes = header.getBytes();
		store.write(file,bytes,0,bytes.length);
  	}
}
