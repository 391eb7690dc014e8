// Stand-in for the Sony SmartWatch extension utils (ControlListItem): one row of a list
// shown on the watch.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.os.Bundle;

public class ControlListItem {

    public int layoutReference;
    public int dataXmlLayout;
    public int listItemId;
    public int listItemPosition;
    public Bundle[] layoutData;
}
