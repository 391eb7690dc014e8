/*
 * A dashboard action widget whose button opens a "say" dialog for a DevKarotz device. setupWidget
 * attaches the click handler only outside demo mode. A click passes through
 * askConfirmationIfNeeded, and performAction builds an AlertDialog with an optional free-text
 * field and a spinner of predefined phrases, then sends the text with sayFromUI on OK. The button
 * label and the icon can be customized, with fallbacks in changeActionTextDefault and
 * changeIconDefault. The button is disabled in edit mode and in demo mode.
 */
package com.galnono.common.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.common.ResourceIds;
import com.galnono.common.common.IHMain;
import com.galnono.common.devices.DevKarotz;
import com.galnono.common.devices.IHDevice;
import com.galnono.common.IHUtils;

public class WidgetKarotzDash extends IHDashDeviceWidget implements ICustomizableActionText, ICustomizableIcon {

	public static int	WIDGET_LAYOUTRESOURCE	= ResourceIds.LayoutIds.widget_karotz_dash;

	public static int			WIDGET_DESCRIPTION = ResourceIds.StringIds.widget_karotz_dash_desc;

	/**
	 * Makes the demo-mode button disabling run once per attach, and is cleared again on detach.
	 */
	private boolean				mAttached	 = false;

	public WidgetKarotzDash(final Context context) {
		this(context, null);
	}

	public WidgetKarotzDash(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void changeActionText(final String text) {
		final TextView tvButton = (TextView) findViewById(ResourceIds.ViewIds.button);
		// A null text or a missing button leaves the current label unchanged.
		if (tvButton != null && text != null) {
			tvButton.setText(text);
		}

	}

	@Override
	public void changeActionTextDefault() {
		changeActionText(activity.getString(ResourceIds.StringIds.button_karotzsay));
	}

	@Override
	public void changeIconDefault() {
		// The default icon is chosen in order: a custom image name, then a custom URL, then the
		// theme's Karotz dash icon.
		if (customDefaultIconImage() != null) {
			changeIcons(IHUtils.iconUriForName(getContext(), customDefaultIconImage()), 0);
		} else if (customDefaultIconUrl() != null) {
			changeIcons(Uri.parse(customDefaultIconUrl()), 0);
		} else {
			changeIcons(mIHm.mCurIcons.DEV_KAROTZ.dash);
		}
	}

	@Override
	public void changeIcons(final int resource) {
		// Returns without reloading when iconUnChanged reports true for this resource.
		if (iconUnChanged(resource)) {
			return;
		}

		final ImageView ivIcon = (ImageView) findViewById(ResourceIds.ViewIds.icon);

		if (ivIcon != null) {
			mIHm.getDashIconsPicassoDownloader().load(IHMain.dashIcon(resource, 0)).noFade().into(ivIcon);
		}
	}

	@Override
	public void changeIcons(final Uri uri, final int position) {
		if (iconUnChanged(uri, position)) {
			return;
		}

		final ImageView ivIcon = (ImageView) findViewById(ResourceIds.ViewIds.icon);
		if (ivIcon != null) {
			// Only position 0 is loaded; other positions are ignored.
			if (position == 0) {
				mIHm.getDashIconsPicassoDownloader().load(uri).noFade().into(ivIcon);
			}
		}

	}

	@Override
	public void enterEditMode(final OnTouchListener listener) {
		// Forbid Click when in edit mode
		final TextView tvButton = (TextView) findViewById(ResourceIds.ViewIds.button);
		if (tvButton != null) {
			// Turns off click and long click on the button before the parent enters edit mode, so
			// the button cannot trigger a say while widgets are being arranged.
			tvButton.setClickable(false);
			tvButton.setLongClickable(false);
		}

		super.enterEditMode(listener);
	}

	@Override
	public boolean isActionWidget() {
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mAttached) {
			mAttached = true;

			// In demo mode the button is both non-clickable and disabled, so it also looks
			// inactive.
			if (isDemoMode()) {
				final TextView tvButton = (TextView) findViewById(ResourceIds.ViewIds.button);
				tvButton.setClickable(false);
				tvButton.setEnabled(false);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAttached) {
			mAttached = false;
		}
	}

	@Override
	public void setupWidget() {
		super.setupWidget();

		final TextView tvButton = (TextView) findViewById(ResourceIds.ViewIds.button);

		// No listener is attached in demo mode or when the layout has no button.
		if (!isDemoMode() && tvButton != null) {
			tvButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					askConfirmationIfNeeded(new IDashAction() {

						@Override
						public void cancelAction() {
						}

						@Override
						public void performAction() {
							// The action is tracked as soon as the confirmation passes, before the
							// dialog opens, so it is counted even if the user then cancels.
							trackWidgetAction();
							final DevKarotz karotz = (DevKarotz) mDevice;

							final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);

							// The dialog is built on the activity returned by IHMain's
							// getCurrentIHDevActivity, not on the widget's own context.
							final AlertDialog.Builder builder = new AlertDialog.Builder(mDevice.getConnector()
									.getIHMain().getCurrentIHDevActivity());
							builder.setTitle(ResourceIds.StringIds.karotz_saydialog_title).setMessage(
									ResourceIds.StringIds.karotz_saydialog_message);
							final View customDialogView = inflater.inflate(ResourceIds.LayoutIds.karotz_say_dialogcontent, null);
							final EditText inputt = (EditText) customDialogView.findViewById(ResourceIds.ViewIds.karotz_edittext);
							final Spinner spinner = (Spinner) customDialogView.findViewById(ResourceIds.ViewIds.karotz_spinner);

							// Without free text, the field gets a key listener that accepts no
							// characters and input type TYPE_NULL, and is hidden. It still
							// receives the spinner's choice, so OK sends the selected phrase.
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

							// An empty phrase list hides the spinner, though the adapter is still
							// set with that empty list.
							if (karotz.getPredefinedText().size() <= 0) {
								spinner.setVisibility(View.GONE);
							}
							final ArrayAdapter adapter = new ArrayAdapter<String>(getContext(),
									android.R.layout.simple_spinner_dropdown_item, karotz.getPredefinedText());
							spinner.setAdapter(adapter);
							spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
									try {
										// Any exception from this lookup, such as a position
										// outside the list, is logged and the field keeps its
										// previous text.
										inputt.setText(karotz.getPredefinedText().get(pos));
									} catch (final Exception e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onNothingSelected(final AdapterView<?> parent) {
									inputt.setText("");

								}
							});
							builder.setView(customDialogView);
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Sends whatever the field holds, which can be empty if
									// nothing was typed or selected.
									karotz.sayFromUI(inputt.getText().toString());
									Toast.makeText(getContext(),
											getContext().getString(ResourceIds.StringIds.toast_karotzsay),
											Toast.LENGTH_SHORT).show();
								}
							});
							builder.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											dialog.dismiss();
										}
									});

							// Any exception from show is logged and the dialog does not appear.
							try {
								builder.show();
							} catch (final Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void updateWidget() {
		super.updateWidget();

		// Update common UI elements
		updateUIElements();
	}

	@Override
	public boolean validateDevice(final IHDevice device) {
		return device instanceof DevKarotz;
	}

}
