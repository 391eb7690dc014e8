/*
 * Stand-in for FakeSearchView: a LinearLayout holding an EditText (the one in its inflated layout,
 * or its own). Each text change calls the listener's onSearchHint; the keyboard's search/done
 * action calls onSearch.
 */
package com.github.leonardoxh.fakesearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FakeSearchView extends LinearLayout {

    public interface OnSearchListener {
        void onSearch(FakeSearchView fakeSearchView, CharSequence text);

        void onSearchHint(FakeSearchView fakeSearchView, CharSequence text);
    }

    private EditText editText;
    private OnSearchListener listener;

    public FakeSearchView(Context context) {
        super(context);
        attach(null);
    }

    public FakeSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FakeSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attach(findEditText(this));
    }

    public void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void attach(EditText fromLayout) {
        if (fromLayout != null) {
            editText = fromLayout;
        } else {
            editText = new EditText(getContext());
            editText.setSingleLine(true);
            addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.onSearchHint(FakeSearchView.this, s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onSearch(FakeSearchView.this, v.getText());
                    return true;
                }
                return false;
            }
        });
    }
}
