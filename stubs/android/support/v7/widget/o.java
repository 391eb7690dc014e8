// Stand-in for appcompat-v7's shortened image view android.support.v7.widget.o: the framework
// ImageView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class o extends ImageView {
    public o(Context context) {
        super(context);
    }

    public o(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
