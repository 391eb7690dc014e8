/*
 * A list-row widget for a Karotz device: it shows the name and icon and has a say button that
 * opens a phrase dialog. The dialog works like the dashboard version, with an optional free-text
 * field, a spinner of predefined phrases and OK sending the text through sayFromUI. Here, though,
 * it opens with no confirmation step and no demo-mode check, and it is built on IHMain's
 * mDetailedHAActivity. updateWidget only refreshes the common UI elements.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevKarotz;

public class WidgetKarotzList extends IHWidget {

    /**
     * The constructor's context, kept for the layout inflater and the spinner adapter in the say
     * dialog.
     */
    private Context context;

	public WidgetKarotzList(final Context context) {
        super(context);
		this.context = context;
    }

    public WidgetKarotzList(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

	@Override
	public void changeIcons(final int resource) {
		final ImageView imageViewDevice = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
		imageViewDevice.setImageResource(IHMain.listIcon(resource, 0));
	}

	@Override
	public void changeIcons(final Bitmap resource, final int position) {
		// Only position 0 changes the icon; other positions are ignored.
		if (position == 0) {
			final ImageView imageViewDevice = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
			imageViewDevice.setImageBitmap(resource);
		}
	}

	@Override
	public void changeIcons(final String url) {
		final ImageView imageViewDevice = (ImageView)findViewById(ResourceIds.ViewIds.device_icon);
		// A width of 0 keeps the aspect ratio while Picasso scales to computeHeight().
		Picasso.with(getContext()).load(url).resize(0, computeHeight()).into(imageViewDevice);
	}

	@Override
	protected int getDefaultIconIdx() {
		return mIHm.mCurIcons.DEV_KAROTZ.list;
	}

    @Override
    public void setupWidget() {
        ((TextView)findViewById(ResourceIds.ViewIds.device_name)).setText(mDevice.getName());
        // The common UI is refreshed before the say button's listener is attached.
        updateWidget();

        ((Button)findViewById(ResourceIds.ViewIds.sayButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final DevKarotz karotz = (DevKarotz)mDevice;
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The dialog is attached to the mDetailedHAActivity field held by IHMain.
                AlertDialog.Builder builder = new AlertDialog.Builder(mDevice.getConnector().getIHMain().mDetailedHAActivity);
                builder.setTitle(ResourceIds.StringIds.karotz_saydialog_title).setMessage(ResourceIds.StringIds.karotz_saydialog_message);
                View customDialogView = inflater.inflate(ResourceIds.LayoutIds.karotz_say_dialogcontent, null);
                final EditText inputt = (EditText)customDialogView.findViewById(ResourceIds.ViewIds.karotz_edittext);
                Spinner spinner = (Spinner)customDialogView.findViewById(ResourceIds.ViewIds.karotz_spinner);

                // Without free text, the field accepts no key input and is hidden, but the spinner
                // still fills it, so OK sends the chosen phrase.
                if (!karotz.canSayFreeText()) {
                    inputt.setKeyListener(new NumberKeyListener() {
                        @Override
                        protected char[] getAcceptedChars() {
                            return new char[] {};
                        }

                        @Override
                        public int getInputType() {
                            return android.text.InputType.TYPE_NULL;
                        }
                    });
                    inputt.setVisibility(View.GONE);
                }

                // An empty phrase list hides the spinner; the adapter is still set.
                if (karotz.getPredefinedText().size()<=0) {
                    spinner.setVisibility(View.GONE);
                }
                ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, karotz.getPredefinedText());
                spinner.setAdapter(adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        try {
                            // Any exception from this lookup is logged and the field keeps its
                            // previous text.
                            inputt.setText(karotz.getPredefinedText().get(pos));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        inputt.setText("");
                    }
                });
                builder.setView(customDialogView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the field's current text, which may be empty, then shows a short
                        // toast.
                        karotz.sayFromUI(inputt.getText().toString());
                        Toast.makeText(getContext(), getContext().getString(ResourceIds.StringIds.toast_karotzsay), Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Any exception from show is logged and the dialog does not appear.
                try {
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    @Override
    public void updateWidget() {
        // Only the common elements are refreshed; the name is set once, in setupWidget.
        updateUIElements();
    }

}
