/*
 * Snapshot of the page text taken when the editor opens: where the text lies in the file, how
 * many bytes it takes there, and its characters, which saving compares with the edited text.
 */
public class EditState
{
  /** Byte offset of the text in the file */
  public int offset;
  /** Length of the original text in the file, in bytes */
  public int byteLength;
  private String text;
  private char[] chars;

  public EditState(int offset, int byteLength, String text)
  {
    this.offset = offset;
    this.byteLength = byteLength;
    this.text = text;
    chars = text.toCharArray();
  }

  public final String getText()
  {
    return text;
  }

  public final void setText(String text)
  {
    this.text = text;
  }

  /** @return the characters of the original text */
  public final char[] getChars()
  {
    return chars;
  }

  public final int getLength()
  {
    return chars.length;
  }
}
