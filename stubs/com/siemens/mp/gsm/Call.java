/*
 * Stand-in for the Siemens phone's dialer (com.siemens.mp.gsm.Call), which no registry serves.
 * There is no phone line here, so a call prints the number it would dial.
 */
package com.siemens.mp.gsm;

public class Call
{
  public static void start(String number)
  {
    System.out.println("Call " + number);
  }
}
