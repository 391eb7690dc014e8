/*
 * Fetches the user's saved configurations from the server in the background and shows them in a
 * selectable list. getlistConfOnServer is the entry point: its task downloads and parses a JSON
 * array of objects, and on the UI thread createLinkedList converts the maps into ConfigObject
 * items before createListConfig builds the dialog. Picking an entry opens an
 * ImportConfigOnServerDialog for that config. The progress dialog passed in is dismissed on both
 * the success and the error path.
 */
package com.galnono.common.conf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnono.common.IHUtils;
import com.galnono.common.R;
import com.galnono.common.common.IHAsyncTask;
import com.galnono.common.common.GalnoNoApplication;
import com.galnono.common.config2.ConfigObject;
import com.galnono.common.config2.HeimaApiClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class ImportConfigOnServer {
	private static final String TAG = "ImportConfigOnServer";
	
	/**
	 * Keeps only maps that contain all six keys and skips the others silently; each value is cast
	 * to String, so a non-String value throws ClassCastException. An empty input gives an empty
	 * list.
	 */
	public static LinkedList<ConfigObject> createLinkedList(ArrayList<Map<String, Object>> listMap){
		LinkedList<ConfigObject> configlst = new LinkedList<ConfigObject>();
		for( Map<String, Object> mapElements: listMap ){
			if(     mapElements.containsKey("_id")
					&& mapElements.containsKey("owned_by")
					&& mapElements.containsKey("name")
					&& mapElements.containsKey("data")
					&& mapElements.containsKey("created_at")
					&& mapElements.containsKey("updated_at")	 ) {
				ConfigObject config = new ConfigObject();
				config.id			= (String)		mapElements.get("_id");
				config.ownedBy		= (String)		mapElements.get("owned_by");
				config.name			= (String)		mapElements.get("name");
				config.data			= (String)		mapElements.get("data");
				config.createdAt	= (String)		mapElements.get("created_at");
				config.updatedAt	= (String)		mapElements.get("updated_at");
				configlst.add(config);
			}
		}
		return configlst;
	}
	
	public static void createListConfig(final Activity activity, final Context context, ProgressDialog dlg, LinkedList<ConfigObject> configlst){
		GalnoNoApplication ihApp = (GalnoNoApplication) context.getApplicationContext();
		// The return value is discarded; the call is only for its side effect.
		ihApp.getIhMain();
		final LinkedList<ConfigObject> configlst2 = configlst;
		
		boolean listEIsEmpty = configlst.isEmpty();
		
		// The array passed to the adapter holds the list in the same order, so position indexes
		// configlst2 directly.
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, R.layout.config_selectlist, android.R.id.text1, configlst2.toArray()){
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final ConfigObject config = configlst2.get(position);
				
				// The base view fills text1 with the item's toString, which is then overwritten
				// with the name.
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
				ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
				
				try {
					tv.setText(config.name);
					tv2.setText(config.formatDate());
					icon.setImageResource(R.drawable.ic_file_black);
				}
				catch (Exception e)
				{
					IHUtils.logError(TAG, "Error reading conn properties", e);
					// A row whose date cannot be formatted is shown disabled instead of failing
					// the whole list.
					view.setEnabled(false);
				}
				return view;
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_configlist_title)
				.setIcon(R.drawable.ic_archive_black)
				.setNegativeButton(R.string.menu_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}		});
		// Only a non-empty list gets rows; an empty one only changes the title and icon and keeps
		// the close button.
		if(!listEIsEmpty){builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the clicked row index and maps to the same element in configlst2.
					final ConfigObject config = configlst2.get(which);
							ImportConfigOnServerDialog dialogHist = new ImportConfigOnServerDialog(activity, config);
							dialogHist.setTitle(R.string.dialog_importconfig_title);
							dialogHist.setMessage(activity.getResources().getString(R.string.dialog_importconfig_desc));
							dialogHist.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									
								}
							});
							dialogHist.show();
			}});
		}
		else {
			builder.setTitle(R.string.dialog_configlist_empty_title).setIcon(R.drawable.ic_block_black_48dp);
		}
		
		// Don't show waiting anymore
		if ((dlg != null) && dlg.isShowing())
			dlg.dismiss();
	
		// Show list
		AlertDialog dialog = builder.create();
		
		// The wait dialog is dismissed first so the list is not hidden behind it.
		dialog.show();
	}
	
	/**
	 * Runs the request off the UI thread; activity and context are both needed because the client
	 * call and the dialogs use them.
	 */
	public static void getlistConfOnServer(final Activity activity, final Context context, final ProgressDialog waitDlg) {
		IHAsyncTask<Void, Void, ArrayList<Map<String, Object>>> importConfigTask = new IHAsyncTask<Void, Void, ArrayList<Map<String, Object>>>()
		{

			@Override
			protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
				try
				{
					HeimaApiClient.HeimaResponse res = HeimaApiClient.getAllConfigs(activity, context); 
					
					ObjectMapper mapper = IHUtils.createMapper();
					// The body must be a JSON array of objects; anything else throws and ends in
					// the catch below.
					return mapper.readValue(res.body, new TypeReference<ArrayList<Map<String, Object>>>() {});
				}
				catch (Exception e)
				{
					Log.e(TAG, "error", e);
					// Any failure, network or parsing, becomes null, which onPostExecute turns
					// into an error toast.
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(ArrayList<Map<String, Object>> result) {
				if (result != null)
				{
					LinkedList<ConfigObject> configs2 = createLinkedList(result);
					createListConfig(activity, context, waitDlg, configs2);
				}
				else
				{
					if ((waitDlg != null) && waitDlg.isShowing())
						waitDlg.dismiss();
					
					Toast.makeText(context, R.string.msg_importconfig_error,
							Toast.LENGTH_LONG).show();
				}
			}
		};
		importConfigTask.launch();
	}
	
}
