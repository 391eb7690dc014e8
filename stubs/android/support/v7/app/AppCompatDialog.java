// Stand-in for appcompat-v7's AppCompatDialog: a dialog whose views can be looked up. An
// interface here, as the AlertDialog stand-in extends the framework AlertDialog; it implements it.
package android.support.v7.app;

import android.content.DialogInterface;
import android.view.View;

public interface AppCompatDialog extends DialogInterface {
    <T extends View> T findViewById(int id);
}
