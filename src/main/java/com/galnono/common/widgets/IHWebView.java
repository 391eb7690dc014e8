package com.galnono.common.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells a callback when its content is scrolled.
 */
public class IHWebView extends WebView {

    /**
     * Told of each scroll of the page.
     */
    public interface OnScrollChangedCallback {
        /**
         * @param l new horizontal scroll position
         * @param t new vertical scroll position
         */
        void onScroll(int l, int t);
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public IHWebView(Context context) {
        super(context);
    }

    public IHWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IHWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mOnScrollChangedCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScroll(l, t);
        }
    }
}
