/*
 * One laid-out stretch of text: its screen lines, each with the file offset of every character,
 * and the offset just past the last character laid out.
 */
import java.util.Vector;

public class Page
{
  /** File offset just past the last character laid out */
  public int end;
  /** Line texts, with the file offsets of their characters and their starts */
  public Vector lines = new Vector();
  public Vector offsets = new Vector();
  public Vector starts = new Vector();
  /** Boolean per line: the line opens a paragraph, or fills the width and may be justified */
  public Vector paragraphStarts = new Vector();
  public Vector fullLines = new Vector();

  public final int lineCount()
  {
    return lines.size();
  }

  public final int lineStart(int line)
  {
    return ((Integer) starts.elementAt(line)).intValue();
  }

  public final void addLine(int start, String text, int[] charOffsets,
    boolean paragraphStart, boolean full)
  {
    starts.addElement(new Integer(start));
    lines.addElement(text);
    offsets.addElement(charOffsets);
    paragraphStarts.addElement(new Boolean(paragraphStart));
    fullLines.addElement(new Boolean(full));
  }
}
