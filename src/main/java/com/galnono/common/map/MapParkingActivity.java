/*
 * Shows the parking lots in the inherited jsonData as markers whose icon carries the number of
 * free spaces. On a tap it fills the bottom sheet with free and total spaces, the PRM counts, the
 * closed state and the address or coordinates. loadMarkers writes each lot's figures into a
 * snippet that onMarkerClick parses back with JSONObject, so the key names must match. Any
 * exception in loadMarkers ends the whole loop, so lots after one with a missing field get no
 * marker. The tapped position is shared with the Recenter button, which zooms to level 14.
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

public class MapParkingActivity extends BaseMapSheetActivity {

	private LatLng position;

	// ---------- Implémentation des méthodes abstraites ----------
	@Override
	public void setupSheetButtons(Button btnSheetMain, Button btnSheetDirections,
			LinearLayout layoutSheetExtraButtons) {
		btnSheetDirections.setVisibility(View.GONE);
		btnSheetMain.setText("Recenter");
		btnSheetMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getMap().animateCamera( CameraUpdateFactory.newLatLngZoom(position, 14f) );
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
			if(address==null || address.equals("") || address.equals("null")){
				address = "Latitude : " + position.latitude + "\nLongitude : " + position.longitude;
			}
			// The snippet holds numbers, which getString returns as text; for example, 12 becomes
			// "12".
			String available = extra_data.getString("available");
			String total = extra_data.getString("total");
			String availablePrm = extra_data.getString("availablePrm");
			String totalPrm = extra_data.getString("totalPrm");
			boolean isClosed = extra_data.getBoolean("isClosed");

			// Get sheet elements
			TextView mainTitle = (TextView) findViewById(ResourceIds.ViewIds.sheet_title);
			TextView mainSpec = (TextView) findViewById(ResourceIds.ViewIds.sheet_spec);
			TextView mainInfo1 = (TextView) findViewById(ResourceIds.ViewIds.sheet_info1);
			TextView mainInfo2 = (TextView) findViewById(ResourceIds.ViewIds.sheet_info2);
			TextView subTitle = (TextView) findViewById(ResourceIds.ViewIds.sheet_sub_title);
			TextView subInfo = (TextView) findViewById(ResourceIds.ViewIds.sheet_sub_info);

			mainTitle.setText(marker.getTitle());
			// A closed lot shows the closed text as its headline, while the info lines below still
			// give the counts.
			if(!isClosed){
				mainSpec.setText(available + "/" + total);
			} else {
				mainSpec.setText(getResources().getString(ResourceIds.StringIds.closed));
			}
			mainInfo1.setText(getResources().getString(ResourceIds.StringIds.dev_map_parking_available) + " : " + available + "/" + total);
			mainInfo2.setText(getResources().getString(ResourceIds.StringIds.dev_map_parking_available_prm) + " : " + availablePrm + "/" + totalPrm);
			// A text starting this way is the coordinate fallback built above, so the label says
			// location rather than address.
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
		getMap().animateCamera( CameraUpdateFactory.newLatLngZoom(position, 14f) );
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
				// The text "null" makes onMarkerClick fall back to coordinates when the lot has no
				// address.
				String address = "null";
				if(station.has("address")){
					address = station.getString("address");
				}
				int space_available = station.getInt("space_available");
				int space_capacity = station.getInt("space_capacity");
				// Both PRM counts stay 0, shown as 0/0, when space_available_prm is absent.
				int space_available_prm = 0;
				int space_capacity_prm = 0;
				if(station.has("space_available_prm")){
					space_available_prm = station.getInt("space_available_prm");
				}
				if(station.has("space_available_prm")){
					space_capacity_prm = station.getInt("space_capacity_prm");
				}

				boolean isClosed = station.getBoolean("isClosed");

				// Draw available count on marker
				Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableRes.map_marker_64);
				// Canvas needs a mutable bitmap, so the decoded drawable is copied into a mutable
				// ARGB_8888 one before drawing.
				mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
				Canvas dCanvas = new Canvas(mBitmap);
				Paint dPaint = new Paint();
				dPaint.setColor(0xFF000000);
				dPaint.setTextSize(50);
				dPaint.setFakeBoldText(true);
				dPaint.setTextAlign(Paint.Align.CENTER);
				int xPos = (dCanvas.getWidth() / 2);
				// Centers the text vertically. Ascent is negative and descent positive, so
				// subtracting their mean moves the baseline down by half the glyph height, and
				// then 10 px lifts it. For a canvas 100 px high with ascent -46 and descent 12: 50
				// + 17 - 10 = 57.
				int yPos = (int) ((dCanvas.getHeight() / 2) - ((dPaint.descent() + dPaint.ascent()) / 2) - 10); 
				dCanvas.drawText(String.valueOf(space_available), xPos, yPos, dPaint);
				// Scaling after drawing shrinks the number together with the icon.
				mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);

				// Keys are unquoted, which JSONObject parsing accepts. quote escapes the address,
				// so quotes or commas in it cannot break the snippet.
				String markerSnippet = "{ address : " + JSONObject.quote(address) + ", available : " + space_available + ", total : "
						+ space_capacity + ", availablePrm : " + space_available_prm + ", totalPrm : " + space_capacity_prm + ", isClosed : " + isClosed + " }";

				_map.addMarker(new MarkerOptions().position(new LatLng(latitude,longitude))
						.title(name)
						.snippet(markerSnippet)
						.icon(BitmapDescriptorFactory.fromBitmap(mBitmap)));
			} 
		}catch(Throwable t){
			//do nothing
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
