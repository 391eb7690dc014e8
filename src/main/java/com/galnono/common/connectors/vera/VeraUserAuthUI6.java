/*
 * Holds a Vera UI6 authentication reply whose Identity field is a Base64 block, and getIdentity
 * turns it into an identity object.
 */
package com.galnono.common.connectors.vera;

import android.util.Base64;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;

public class VeraUserAuthUI6 {
  public String Server_Account;
  public String Identity;
  public String IdentitySignature;

  public VeraUserIdentityUI6 getIdentity() {
    // Null or empty Identity gives null before any decoding is tried.
    if(this.Identity == null || this.Identity.equals("")) return null;

    try {
      byte[] decoded = Base64.decode(this.Identity, Base64.DEFAULT);
      String decodedString = new String(decoded, "UTF-8");
      IHUtils.logDebug("VeraUserAuthUI6", "decoded : " + decodedString);
      // Unknown JSON fields are ignored, so extra keys in the identity do not fail the parse. Any
      // decode or parse error is logged and gives null.
      return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(decodedString, VeraUserIdentityUI6.class);
    } catch (Exception e) {
      IHUtils.logError("VeraUserAuthUI6", "Error decoding Identity", e);
      return null;
    }
  }
}
