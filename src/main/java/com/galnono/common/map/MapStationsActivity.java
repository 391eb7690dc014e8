/*
 * Shows stations from the inherited jsonData as markers with the available count drawn on the
 * icon. On a tap it fills the bottom sheet with availability, the closed state and the address or
 * coordinates. Each marker's snippet carries address, available, total and isClosed for
 * onMarkerClick to parse back, so the keys must match in both methods. stationType, read from the
 * launching intent in onCreate, prefixes the availability line. The tapped position is shared with
 * the Recenter button at zoom level 15. An exception in loadMarkers ends the loop for all
 * remaining stations.
 */
package com.galnono.common.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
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

import java.util.Iterator;

import org.json.JSONObject;

public class MapStationsActivity extends BaseMapSheetActivity {

	private LatLng position;
	
	/**
	 * Stays null if the intent has no extras or no stationType, and the sheet line then starts
	 * with "null".
	 */
	private String stationType;
	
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
		position = marker.getPosition();
		try {
			String snippet = marker.getSnippet();
			JSONObject extra_data = new JSONObject(snippet);

			String address = extra_data.getString("address");
			// A JSON null read by getString is the text "null", so it gets the coordinate fallback
			// like an empty address.
			if(address==null || address.equals("") || address.equals("null")){
				address = "Latitude : " + position.latitude + "\nLongitude : " + position.longitude;
			}
			String available = extra_data.getString("available");
			String total = extra_data.getString("total");
			boolean isClosed = extra_data.getBoolean("isClosed");

			// Get sheet elements
			TextView mainTitle = (TextView) findViewById(ResourceIds.ViewIds.sheet_title);
			TextView mainSpec = (TextView) findViewById(ResourceIds.ViewIds.sheet_spec);
			TextView mainInfo1 = (TextView) findViewById(ResourceIds.ViewIds.sheet_info1);
			TextView mainInfo2 = (TextView) findViewById(ResourceIds.ViewIds.sheet_info2);
			TextView subTitle = (TextView) findViewById(ResourceIds.ViewIds.sheet_sub_title);
			TextView subInfo = (TextView) findViewById(ResourceIds.ViewIds.sheet_sub_info);

			mainTitle.setText(marker.getTitle());
			if(!isClosed){
				mainSpec.setText(available + "/" + total);
			} else {
				mainSpec.setText(getResources().getString(ResourceIds.StringIds.closed));
			}
			mainInfo1.setText(stationType + " " + getResources().getString(ResourceIds.StringIds.dev_map_stations_available) + " : " + available + "/" + total);
			// Only one availability figure exists here, so the second info line is cleared rather
			// than left with earlier text.
			mainInfo2.setText("");
			if(address.startsWith("Latitude : ")){
				subTitle.setText(getResources().getString(ResourceIds.StringIds.dev_map_stations_location));
			} else {
				subTitle.setText(getResources().getString(ResourceIds.StringIds.station_details_address));
			}
			subInfo.setText(address);

			collapseSheet();
		} catch (Throwable t) {
			//do nothing
		}
		// Returning true keeps the map from running its own centering. The camera moves here even
		// if the sheet was not filled.
		getMap().animateCamera( CameraUpdateFactory.newLatLngZoom(position, 15f) );
		return true;
	}
	 
	@Override
	public void loadMarkers(GoogleMap _map) {
		setMap(_map); 
		try{
			Iterator<String> iter = jsonData.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject station = jsonData.getJSONObject(key);

				double latitude = station.getDouble("latitude");
				double longitude = station.getDouble("longitude");
				String name = station.getString("name");
				String address = "null";
				if(station.has("address")){
					address = station.getString("address");
				}
				int available = station.getInt("available");
				// total counts both kinds: 4 available and 6 available_stands give 10.
				int total = station.getInt("available_stands") + available;
				boolean isClosed = station.getBoolean("isClosed");

				// Draw available count on marker
				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.map_marker_64);
				// Copied because Canvas can only draw into a mutable bitmap.
				mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
				Canvas dCanvas = new Canvas(mBitmap);
				Paint dPaint = new Paint();
				dPaint.setColor(0xFF000000);
				dPaint.setTextSize(60);
				dPaint.setFakeBoldText(true);
				dPaint.setTextAlign(Paint.Align.CENTER);
				int xPos = (dCanvas.getWidth() / 2);
				// Same centering as in the parking map, with text size 60. Ascent is negative and
				// descent positive, so subtracting their mean drops the baseline to the vertical
				// middle, and then it is raised 10 px.
				int yPos = (int) ((dCanvas.getHeight() / 2) - ((dPaint.descent() + dPaint.ascent()) / 2) - 10); 
				dCanvas.drawText(String.valueOf(available), xPos, yPos, dPaint);
				mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);

				// JSONObject.quote escapes the address; the unquoted keys are accepted when
				// onMarkerClick parses the snippet.
				String markerSnippet = "{ address : " + JSONObject.quote(address) + ", available : " + available + ", total : "
						+ total + ", isClosed : " + isClosed + " }";

				_map.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude))
						.title(name)
						.snippet(markerSnippet)
						.icon(BitmapDescriptorFactory.fromBitmap(mBitmap)));
			}
		}catch(Throwable t){
			
		}
	}  

	// ---------------------------------------- onCreate ----------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			stationType = extras.getString("stationType");
		}
	}

	// ---------------------------------------- onResume ----------------------------------------
	@Override 
	public void onResume() {  
		super.onResume();  
	}

	

}
