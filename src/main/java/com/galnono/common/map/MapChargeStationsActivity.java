/*
 * Turns the stations in the inherited jsonData into map markers and, when one is tapped, fills the
 * bottom sheet with its name, last update time and address. loadMarkers packs address and
 * lastUpdate into a JSON snippet on each marker, and onMarkerClick parses that snippet back, so
 * the key names in both must stay the same. Each tap stores the marker position, which the
 * Recenter button later zooms back to at level 15.
 */
package com.galnono.common.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galnono.common.ResourceIds;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONObject;

public class MapChargeStationsActivity extends BaseMapSheetActivity {

	/**
	 * Set by every marker tap and read by the Recenter button; null until the first tap.
	 */
	private LatLng position;
	
	// -------------------- formatLastUpdate --------------------
	public String formatLastUpdate(String dateSrc){
		// Returns "" when the text cannot be parsed. A null dateSrc throws a NullPointerException
		// that is not caught here; onMarkerClick catches it.
		String returnDate = "";
		
		try {
			// Text like <date>T<time>.<fraction> becomes <date> <time>: the T is swapped for a
			// space and everything from the first dot on is dropped.
			String dateStr = dateSrc.replace("T", " ").split("\\.")[0];
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date localizedDate = sdf.parse(dateStr); 
			// quantité de millisecondes à ajouter pour passer de l'UTC au timezone local 
			long dstOffset = TimeZone.getDefault().getOffset(localizedDate.getTime());
			// getOffset includes daylight saving for that instant, so in a zone one hour ahead
			// 3,600,000 ms are added to the parsed time.
			localizedDate.setTime( localizedDate.getTime() + dstOffset );
			DateFormat sdfOut = DateFormat.getDateTimeInstance();
			String localizedDateStr = sdfOut.format(localizedDate);
			returnDate = localizedDateStr;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		
		return returnDate;
	}
	
	// ---------- Implémentation des méthodes abstraites ----------
	@Override
	public void setupSheetButtons(Button btnSheetMain, Button btnSheetDirections,
			LinearLayout layoutSheetExtraButtons) {
		btnSheetDirections.setVisibility(View.GONE);
		btnSheetMain.setText("Recenter");
		btnSheetMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMap().animateCamera( CameraUpdateFactory.newLatLngZoom(position, 15f) );
			}
		});
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Stored before the try so the camera move below still has a target when the snippet
		// cannot be read.
		position = marker.getPosition();
		try {
			String snippet = marker.getSnippet();
			JSONObject extra_data = new JSONObject(snippet);

			String address = extra_data.getString("address");
			// getString returns a JSON null as the text "null", so it is handled like an empty
			// address and replaced by the coordinates.
			if(address==null || address.equals("") || address.equals("null")){
				address = "Latitude : " + position.latitude + "\nLongitude : " + position.longitude;
			}
			
			String lastUpdate = extra_data.getString("lastUpdate");

			// Get sheet elements
			TextView mainTitle = (TextView) findViewById(ResourceIds.ViewIds.sheet_title);
			TextView mainSpec = (TextView) findViewById(ResourceIds.ViewIds.sheet_spec);
			TextView mainInfo1 = (TextView) findViewById(ResourceIds.ViewIds.sheet_info1);
			TextView mainInfo2 = (TextView) findViewById(ResourceIds.ViewIds.sheet_info2);
			TextView subTitle = (TextView) findViewById(ResourceIds.ViewIds.sheet_sub_title);
			TextView subInfo = (TextView) findViewById(ResourceIds.ViewIds.sheet_sub_info);

			mainTitle.setText(marker.getTitle());
			mainSpec.setText("");
			// If formatLastUpdate fails, the label ends with " : " and no time.
			mainInfo1.setText(getResources().getString(ResourceIds.StringIds.map_charge_station_last_update) + " : " + formatLastUpdate(lastUpdate));
			mainInfo2.setVisibility(View.GONE);
			subTitle.setVisibility(View.GONE);
			subInfo.setText(address);

			collapseSheet();
		} catch (Throwable t) {
			//do nothing
		}
		// Returning true consumes the tap, so the map does not run its own default centering. The
		// camera is moved here instead, even when the sheet could not be filled.
		getMap().animateCamera( CameraUpdateFactory.newLatLngZoom(position, 15f) );
		return true;
	}
	 
	@Override
	public void loadMarkers(GoogleMap _map) {
		setMap(_map); 
		try{
			// Each key of jsonData is one station. A station with a missing field is skipped and
			// logged; the stations after it still get a marker.
			Iterator<String> iter = jsonData.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				try {
				JSONObject station = jsonData.getJSONObject(key);

				double latitude = station.getDouble("latitude");
				double longitude = station.getDouble("longitude");
				String name = station.getString("name");

				String address = station.getString("address");
				String lastUpdate = station.getString("lastUpdate");
				String isRecentlyVerified = station.getString("isRecentlyVerified");

		        Bitmap bmp = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.map_marker_96);
		        // getString also turns a JSON boolean into "true" or "false", so both a string and
		        // a boolean value select the second icon.
		        if(isRecentlyVerified.equals("true")){
			        bmp = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.map_marker_2_96);
		        }
		        int h = 100;
		        int w = 100;
		        bmp = Bitmap.createScaledBitmap(bmp, h, w, false);

				// The keys must match those read in onMarkerClick.
				String markerSnippet = new JSONObject().put("address", address).put("lastUpdate", lastUpdate).toString();
				_map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
						.title(name)
						.snippet(markerSnippet)
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}catch(Throwable t){

		}
	}

	// ---------------------------------------- onCreate ----------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().getExtras();
	}

	// ---------------------------------------- onResume ----------------------------------------
	@Override 
	public void onResume() {  
		super.onResume();  
	}


}
