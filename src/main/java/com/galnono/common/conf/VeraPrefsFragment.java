/*
 * Preferences screen for a Vera connector, built from the prefs_vera XML resource.
 */
package com.galnono.common.conf;

import com.galnono.common.ResourceIds;

public class VeraPrefsFragment extends BoxPrefsFragment {
  @Override
  public int getResource() {
    return ResourceIds.XmlRes.prefs_vera;
  }
}
