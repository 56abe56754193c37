/*
 * Small text helpers shared by the screens.
 */
public class TextUtil
{
  /** @return the number with at least two digits: 5 gives "05" */
  public static String twoDigits(int value)
  {
    return value < 10 && value >= 0 ? "0" + value : "" + value;
  }
}
