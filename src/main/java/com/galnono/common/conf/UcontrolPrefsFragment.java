/*
 * Preferences screen for a Ucontrol connector, built from the prefs_ucontrol XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class UcontrolPrefsFragment extends BoxPrefsFragment {
  @Override
  public int getResource() {
    return ResourceIds.XmlRes.prefs_ucontrol;
  }
}
