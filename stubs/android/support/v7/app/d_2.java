// Stand-in for appcompat-v7's shortened dialog type android.support.v7.app.d_2: a dialog whose
// views can be looked up. AlertDialog implements it.
package android.support.v7.app;

import android.content.DialogInterface;
import android.view.View;

public interface d_2 extends DialogInterface {
    <T extends View> T findViewById(int id);
}
