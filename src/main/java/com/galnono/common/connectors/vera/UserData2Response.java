/*
 * Holds a Vera user-data response, with its device, room and scene lists and its unit settings.
 */
package com.galnono.common.connectors.vera;

import java.util.List;

public class UserData2Response {
  public List<VeraDevice> devices;
  public List<VeraRoom> rooms;
  public List<VeraScene> scenes;
  public String TemperatureFormat;  // F or C
  public String timezone;
  public int DataVersion;
  public int ir;
  public VeraWeatherSettings weatherSettings;
  /**
   * A missing format counts as Fahrenheit, and "f" also matches because the check is
   * case-insensitive.
   */
  public boolean isFahrenheit() {
    return this.TemperatureFormat == null || this.TemperatureFormat.toUpperCase().equals("F");
  }
}
