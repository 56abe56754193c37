/*
 * Stand-in for the Siemens phone's SMS service (com.siemens.mp.gsm.SMS), which no registry
 * serves. There is no network here, so sending prints the number and the text it would send.
 */
package com.siemens.mp.gsm;

import java.io.IOException;

public class SMS
{
  /** @return the number of characters sent */
  public static int send(String number, String text)
    throws IOException
  {
    System.out.println("SMS " + number + ": " + text);
    return text.length();
  }
}
