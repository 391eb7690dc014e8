// Stand-in for appcompat-v7's AlertDialog and AlertDialog.Builder, over the framework
// android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog implements AppCompatDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    /** Collects the dialog's parts and builds a v7 AlertDialog from them. */
    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private int mIconId;
        private CharSequence mMessage;
        private View mView;
        private final CharSequence[] mButtonText = new CharSequence[3];
        private final DialogInterface.OnClickListener[] mButtonListener = new DialogInterface.OnClickListener[3];
        private boolean mCancelable = true;
        private ListAdapter mAdapter;
        private int mChoiceMode = ListView.CHOICE_MODE_NONE;
        private int mCheckedItem = -1;
        private boolean[] mCheckedItems;
        private DialogInterface.OnClickListener mItemListener;
        private DialogInterface.OnMultiChoiceClickListener mMultiChoiceListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setIcon(int iconId) {
            mIconId = iconId;
            return this;
        }

        public Builder setMessage(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        private Builder button(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            mButtonText[index] = text;
            mButtonListener[index] = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return button(0, mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return button(1, mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(2, mContext.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(2, text, listener);
        }

        private Builder list(int layout, CharSequence[] items, DialogInterface.OnClickListener listener) {
            return setAdapter(new ArrayAdapter<CharSequence>(mContext, layout, android.R.id.text1, items), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            return list(android.R.layout.select_dialog_item, items, listener);
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            mAdapter = adapter;
            mChoiceMode = ListView.CHOICE_MODE_NONE;
            mItemListener = listener;
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            list(android.R.layout.select_dialog_singlechoice, items, listener);
            mChoiceMode = ListView.CHOICE_MODE_SINGLE;
            mCheckedItem = checkedItem;
            return this;
        }

        public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            return setSingleChoiceItems(mContext.getResources().getTextArray(itemsId), checkedItem, listener);
        }

        public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener) {
            list(android.R.layout.select_dialog_multichoice, items, null);
            mChoiceMode = ListView.CHOICE_MODE_MULTIPLE;
            mCheckedItems = checkedItems;
            mMultiChoiceListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mIconId != 0) {
                dialog.setIcon(mIconId);
            }
            // The message and a list both appear here, as the list goes in as a plain view;
            // appcompat's AlertDialog shows the list only when no message is set.
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (mButtonText[i] != null) {
                    dialog.setButton(which[i], mButtonText[i], mButtonListener[i]);
                }
            }
            if (mAdapter != null) {
                // With an adapter set, this stub shows only the list and drops any view given to
                // setView, while appcompat's AlertDialog can show a custom view along with a list.
                dialog.setView(createList(dialog));
            } else if (mView != null) {
                dialog.setView(mView);
            }
            dialog.setCancelable(mCancelable);
            if (mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }

        /** The list of items: a tap on a plain list tells the listener and closes the dialog. */
        private ListView createList(final AlertDialog dialog) {
            final ListView list = new ListView(mContext);
            list.setAdapter(mAdapter);
            list.setChoiceMode(mChoiceMode);
            if (mChoiceMode == ListView.CHOICE_MODE_SINGLE && mCheckedItem >= 0) {
                list.setItemChecked(mCheckedItem, true);
                list.setSelection(mCheckedItem);
            } else if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE && mCheckedItems != null) {
                for (int i = 0; i < mCheckedItems.length; i++) {
                    list.setItemChecked(i, mCheckedItems[i]);
                }
            }
            final int choiceMode = mChoiceMode;
            final boolean[] checkedItems = mCheckedItems;
            final DialogInterface.OnClickListener itemListener = mItemListener;
            final DialogInterface.OnMultiChoiceClickListener multiChoiceListener = mMultiChoiceListener;
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                        boolean checked = list.isItemChecked(position);
                        if (checkedItems != null) {
                            checkedItems[position] = checked;
                        }
                        if (multiChoiceListener != null) {
                            multiChoiceListener.onClick(dialog, position, checked);
                        }
                        return;
                    }
                    if (itemListener != null) {
                        itemListener.onClick(dialog, position);
                    }
                    if (choiceMode == ListView.CHOICE_MODE_NONE) {
                        dialog.dismiss();
                    }
                }
            });
            return list;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
