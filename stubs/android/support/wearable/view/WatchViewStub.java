// Stand-in for the Wearable support library's WatchViewStub: a FrameLayout that, once attached,
// inflates the layout named by its "roundLayout" or "rectLayout" attribute (by the screen's shape)
// and then tells the listener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private int mRectLayout;
    private int mRoundLayout;
    private boolean mInflated;
    private OnLayoutInflatedListener mListener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("rectLayout".equals(name)) {
                    mRectLayout = attrs.getAttributeResourceValue(i, 0);
                } else if ("roundLayout".equals(name)) {
                    mRoundLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        mListener = listener;
        if (mInflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mInflated) {
            return;
        }
        // The screen shape comes from the configuration in this stub; the library's WatchViewStub
        // chooses the layout from the window insets it receives (WindowInsets.isRound).
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = round && mRoundLayout != 0 ? mRoundLayout : mRectLayout != 0 ? mRectLayout : mRoundLayout;
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, this, true);
        }
        mInflated = true;
        if (mListener != null) {
            mListener.onLayoutInflated(this);
        }
    }
}
