/*
 * Stand-in for the Siemens phone's backlight (com.siemens.mp.game.Light), which no registry
 * serves. There is no backlight here, so each switch prints one line on standard output.
 */
package com.siemens.mp.game;

public class Light
{
  public static void setLightOn()
  {
    System.out.println("Light on");
  }

  public static void setLightOff()
  {
    System.out.println("Light off");
  }
}
