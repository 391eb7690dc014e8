// Stand-in for the Locale/Tasker plug-in API constants (com.twofortyfouram.locale.Intent):
// the intent action and extra names a plug-in host uses to talk to a setting plug-in.
package com.twofortyfouram.locale;

public final class Intent {

    public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final String EXTRA_STRING_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    private Intent() {
    }
}
