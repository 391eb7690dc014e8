/*
 * Central static registry of what the app can connect to and display. Two factory methods build
 * read-only maps from a user-visible name to a connector class, one for device and service
 * connectors and one for open data feeds, both ordered without regard to case. Three static lists
 * are filled once when the class is first initialised: dashboard page classes, package names and
 * string keys. The maps are rebuilt on every call, while the lists are single instances shared by
 * every reader. Nothing here creates a connector or page; entries are only Class objects for other
 * code to look up or instantiate.
 */
package com.galnono.common;

import com.galnono.common.connectors.IHConn_AirNowJS;
import com.galnono.common.connectors.IHConn_AirParifJS;
import com.galnono.common.connectors.IHConn_BarcelonaBicingJS;
import com.galnono.common.connectors.IHConn_BoseSoundtouchJS;
import com.galnono.common.connectors.IHConn_ChicagoDivvyJS;
import com.galnono.common.connectors.IHConn_CitibikeNYJS;
import com.galnono.common.connectors.IHConn_Demo;
import com.galnono.common.connectors.IHConn_ECORT2JS;
import com.galnono.common.connectors.IHConn_EuropeanJS;
import com.galnono.common.connectors.IHConn_FlexFitbitJS;
import com.galnono.common.connectors.IHConn_FlowerPowerJS;
import com.galnono.common.connectors.IHConn_HC2;
import com.galnono.common.connectors.IHConn_HUE;
import com.galnono.common.connectors.IHConn_HUEJS;
import com.galnono.common.connectors.IHConn_HarmonyJS;
import com.galnono.common.connectors.IHConn_HeatzyPiloteJS;
import com.galnono.common.connectors.IHConn_HomeeJS;
import com.galnono.common.connectors.IHConn_IPCam;
import com.galnono.common.connectors.IHConn_IPX800;
import com.galnono.common.connectors.IHConn_IPX800v4;
import com.galnono.common.connectors.IHConn_ISSJS;
import com.galnono.common.connectors.IHConn_JawboneJS;
import com.galnono.common.connectors.IHConn_JeedomJS;
import com.galnono.common.connectors.IHConn_KodiJS;
import com.galnono.common.connectors.IHConn_Koubachi;
import com.galnono.common.connectors.IHConn_LegrandEcoCJS;
import com.galnono.common.connectors.IHConn_LifxJS;
import com.galnono.common.connectors.IHConn_LightManager;
import com.galnono.common.connectors.IHConn_LyonParkingJS;
import com.galnono.common.connectors.IHConn_LyonVeloVJS;
import com.galnono.common.connectors.IHConn_MusaicJS;
import com.galnono.common.connectors.IHConn_MyFox;
import com.galnono.common.connectors.IHConn_MyfoxSecurityJS;
import com.galnono.common.connectors.IHConn_NestJS;
import com.galnono.common.connectors.IHConn_NetatmoJS;
import com.galnono.common.connectors.IHConn_NetatmoTherm;
import com.galnono.common.connectors.IHConn_NexusNeroJS;
import com.galnono.common.connectors.IHConn_NiceVeloBleuJS;
import com.galnono.common.connectors.IHConn_NukiJS;
import com.galnono.common.connectors.IHConn_OpenChargeMapJS;
import com.galnono.common.connectors.IHConn_ParisAutolibJS;
import com.galnono.common.connectors.IHConn_ParisVelibJS;
import com.galnono.common.connectors.IHConn_PrevairJS;
import com.galnono.common.connectors.IHConn_QivivoJS;
import com.galnono.common.connectors.IHConn_RennesParkingJS;
import com.galnono.common.connectors.IHConn_RennesVeloStarJS;
import com.galnono.common.connectors.IHConn_SonosJS;
import com.galnono.common.connectors.IHConn_SonosV2JS;
import com.galnono.common.connectors.IHConn_SpotifyJS;
import com.galnono.common.connectors.IHConn_TellStickJS;
import com.galnono.common.connectors.IHConn_Vera;
import com.galnono.common.connectors.IHConn_VeraUI6;
import com.galnono.common.connectors.IHConn_WeatherJS;
import com.galnono.common.connectors.IHConn_WinkJS;
import com.galnono.common.connectors.IHConn_WithingsJS;
import com.galnono.common.connectors.IHConn_WizJS;
import com.galnono.common.connectors.IHConn_XEcoDevices;
import com.galnono.common.connectors.IHConn_XeeJS;
import com.galnono.common.connectors.IHConn_XeeV4JS;
import com.galnono.common.connectors.IHConn_XiaomiGatewayJS;
import com.galnono.common.connectors.IHConn_YamahaMusicCastJS;
import com.galnono.common.connectors.IHConn_YeeLightJS;
import com.galnono.common.connectors.IHConn_ZWayJS;
import com.galnono.common.connectors.IHConn_ZiBase;
import com.galnono.common.connectors.IHConn_ZiHomeJS;
import com.galnono.common.connectors.IHConn_ZipaboxJS;
import com.galnono.common.connectors.IHConn_ZipaboxV2JS;
import com.galnono.common.connectors.IHConn_eedomus;
import com.galnono.common.dashboards.pages.Page_1x1;
import com.galnono.common.dashboards.pages.Page_2x1;
import com.galnono.common.dashboards.pages.Page_2x2;
import com.galnono.common.dashboards.pages.Page_2x3;
import com.galnono.common.dashboards.pages.Page_2x4;
import com.galnono.common.dashboards.pages.Page_3x1;
import com.galnono.common.dashboards.pages.Page_4x3;
import com.galnono.common.dashboards.pages.Page_5x4;
import com.galnono.common.dashboards.pages.Page_6x5;
import com.galnono.common.dashboards.pages.Page_6x6;
import com.galnono.common.dashboards.pages.Page_Type1;
import com.galnono.common.dashboards.pages.Page_Type2;
import com.galnono.common.dashboards.pages.Page_Type3;
import com.galnono.common.dashboards.pages.Page_Type4;
import com.galnono.common.dashboards.pages.Page_Type5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds only static members and no instance state; no method depends on another, so any call order
 * works once the class is initialised.
 */
public class ConnectorCatalog
{
	/**
	 * Built once at class initialisation and holds one package name; this list is the LinkedList
	 * itself rather than a read-only wrapper, so it can be changed through this field.
	 */
	public static final List<String>		ignoredPackages	= createPackageList();
	/**
	 * Read-only list of dashboard page classes; positions follow the order of the add calls in
	 * createPageList, not any sorting by grid size.
	 */
	public static final List<Class< ? >>	pageClasses		= createPageList();
	/**
	 * Read-only list of string keys built once at class initialisation; unlike the two fields
	 * above, the reference itself is not final.
	 */
	public static List< String >	 		refreshKeys		= createRefreshKeyList();

	/**
	 * Returns a new read-only map from display name to connector class on each call. Iteration
	 * follows the comparator, not the order of the put calls below. Any put or remove through the
	 * returned map throws UnsupportedOperationException.
	 */
	public static SortedMap<String, Class< ? >> createConnectorMap()
	{
		// The names mix upper- and lower-case first letters. With natural String order "B1" (code
		// 66) would sort before "a2" (code 97), but this comparator puts "a2" first. It also makes
		// get ignore case, so "DEMO" finds the "Demo" entry.
		SortedMap<String, Class< ? >> res = new TreeMap<String, Class< ? >>(new Comparator<String>()
		{

			@Override
			public int compare(String lhs, String rhs)
			{
				// Gives zero for names that differ only in case, so TreeMap treats them as one
				// key: a later put keeps the first spelling as the key and replaces its class.
				return lhs.compareToIgnoreCase(rhs);
			}

		});

		// Put order has no effect on the result; each entry lands wherever the comparator places
		// it.
		res.put("Demo", IHConn_Demo.class);
		res.put("Bose Soundtouch", IHConn_BoseSoundtouchJS.class);
		res.put("Eco-Devices", IHConn_XEcoDevices.class);
		res.put("ECO-RT2", IHConn_ECORT2JS.class);
		res.put("eedomus", IHConn_eedomus.class);
		res.put("Fibaro HC2/Lite", IHConn_HC2.class);
		res.put("Fitbit", IHConn_FlexFitbitJS.class);
		res.put("Flower Power", IHConn_FlowerPowerJS.class);
		res.put("Logitech Harmony", IHConn_HarmonyJS.class);
		res.put("Heatzy Pilote", IHConn_HeatzyPiloteJS.class);
		res.put("homee", IHConn_HomeeJS.class);
		res.put("Philips HUE (Deprecated)", IHConn_HUE.class);
		res.put("Philips HUE (V2)", IHConn_HUEJS.class);
		res.put("MJPEG/h264/MPEG4 IP Camera", IHConn_IPCam.class);
		res.put("IPX800 V3", IHConn_IPX800.class);
		res.put("IPX800 V4", IHConn_IPX800v4.class);
		res.put("GalnoNo Standard System", IHConn_ISSJS.class);
		res.put("Jawbone", IHConn_JawboneJS.class);
		res.put("Jeedom V1", IHConn_JeedomJS.class);
		res.put("Kodi / XBMC", IHConn_KodiJS.class);
		res.put("Koubachi", IHConn_Koubachi.class);
		res.put("Legrand EcoCompteur", IHConn_LegrandEcoCJS.class);
		res.put("LIFX", IHConn_LifxJS.class);
		res.put("LightManager", IHConn_LightManager.class);
		res.put("Musaic", IHConn_MusaicJS.class);
		res.put("Myfox", IHConn_MyFox.class);
		res.put("Somfy Protect", IHConn_MyfoxSecurityJS.class);
		res.put("Nexus Nero", IHConn_NexusNeroJS.class);
		res.put("Nest", IHConn_NestJS.class);
		res.put("Netatmo", IHConn_NetatmoJS.class);
		res.put("Netatmo Thermostat", IHConn_NetatmoTherm.class);
		res.put("Nuki", IHConn_NukiJS.class);
		res.put("Qivivo", IHConn_QivivoJS.class);
		res.put("Sonos (Deprecated)", IHConn_SonosJS.class);
		res.put("Sonos", IHConn_SonosV2JS.class);
		res.put("Spotify", IHConn_SpotifyJS.class);
		res.put("TellStick", IHConn_TellStickJS.class);
		res.put("Vera UI5", IHConn_Vera.class);
		res.put("Vera UI7 & UI6", IHConn_VeraUI6.class);
        res.put("Wink", IHConn_WinkJS.class);
		res.put("Withings (Nokia)", IHConn_WithingsJS.class);
		res.put("WiZ", IHConn_WizJS.class);
		res.put("Xee V3 (Deprecated)", IHConn_XeeJS.class);
		res.put("Xee V4", IHConn_XeeV4JS.class);
		res.put("Xiaomi Gateway (Beta)", IHConn_XiaomiGatewayJS.class);
		res.put("Yamaha MusicCast", IHConn_YamahaMusicCastJS.class);
		res.put("YeeLight", IHConn_YeeLightJS.class);
		res.put("ZiBase", IHConn_ZiBase.class);
		res.put("Zipabox", IHConn_ZipaboxJS.class);
        res.put("Zipabox V2", IHConn_ZipaboxV2JS.class);
		res.put("Z-Way", IHConn_ZWayJS.class);
		res.put("ZiHome", IHConn_ZiHomeJS.class);
        
		// res is local, so the unmodifiable view is the only reference callers ever get to these
		// entries.
		return Collections.unmodifiableSortedMap(res);
	}

	/**
	 * Same construction as createConnectorMap, but over a separate set of open data sources; the
	 * two maps are independent and are looked up separately.
	 */
	public static SortedMap<String, Class< ? >> createOpenDataConnectorMap()
	{
		SortedMap<String, Class< ? >> res = new TreeMap<String, Class< ? >>(new Comparator<String>()
		{

			@Override
			public int compare(String lhs, String rhs)
			{
				return lhs.compareToIgnoreCase(rhs);
			}

		});
		
		res.put("Air Now", IHConn_AirNowJS.class);
		res.put("European Environment Agency", IHConn_EuropeanJS.class);
		// The escape puts a typographic right single quote (U+2019) in the key, so a lookup typed
		// with a plain ASCII apostrophe compares unequal and get returns null.
		res.put("Prev\u2019Air", IHConn_PrevairJS.class);
		res.put("Air Parif", IHConn_AirParifJS.class);
		res.put("Bicing Barcelona", IHConn_BarcelonaBicingJS.class);
		res.put("Divvy Chicago", IHConn_ChicagoDivvyJS.class);
		res.put("Citibike New York", IHConn_CitibikeNYJS.class);
		res.put("Parking Lyon", IHConn_LyonParkingJS.class);
		// Accented letters are compared by their char value after case folding, so é (0xE9) ranks
		// above e (0x65): a key starting "Vé" sorts after any key starting "Ve" plus an ASCII
		// letter.
		res.put("Vélo\u2019V Lyon", IHConn_LyonVeloVJS.class);
		res.put("Open Charge Map", IHConn_OpenChargeMapJS.class);
		res.put("Parking Rennes", IHConn_RennesParkingJS.class);
		res.put("LE vélo STAR Rennes", IHConn_RennesVeloStarJS.class);
		res.put("Vélo Bleu Nice", IHConn_NiceVeloBleuJS.class);
		res.put("Autolib Paris", IHConn_ParisAutolibJS.class);
		res.put("Velib Paris", IHConn_ParisVelibJS.class);
		res.put("Weather", IHConn_WeatherJS.class);

		// Read-only view, as for the connector map; every call still yields a fresh map.
		return Collections.unmodifiableSortedMap(res);
	}

	/**
	 * Builds the single-entry list assigned to ignoredPackages during class initialisation.
	 */
	private static List<String> createPackageList()
	{
		List<String> res = new LinkedList<String>();
		res.add("com.android.settings");
		return res;
	}

	/**
	 * Callers see the add order: eight grid-sized pages, then the five Type pages, then the two
	 * largest grids last.
	 */
	private static List<Class< ? >> createPageList()
	{
		List<Class< ? >> res = new LinkedList<Class< ? >>();
		res.add(Page_4x3.class);
		res.add(Page_2x3.class);
		res.add(Page_2x4.class);
		res.add(Page_1x1.class);
		res.add(Page_5x4.class);
		res.add(Page_2x1.class);
		res.add(Page_3x1.class);
		res.add(Page_2x2.class);
		
		res.add(Page_Type1.class);
		res.add(Page_Type2.class);
		res.add(Page_Type3.class);
		res.add(Page_Type4.class);
		res.add(Page_Type5.class);
		res.add(Page_6x5.class);
		res.add(Page_6x6.class);

		// The wrapper makes add or remove throw UnsupportedOperationException; the same instance
		// is shared by every reader of pageClasses.
		return Collections.unmodifiableList(res);
	}
	
	/**
	 * Collects eleven string keys; being a list rather than a set, it keeps add order and would
	 * list a repeated key twice.
	 */
	private static List< String > createRefreshKeyList() {
		ArrayList< String > refreshKeys = new ArrayList< String >();
		refreshKeys.add("vera_refresh");
    	refreshKeys.add("zibase_refresh");
    	refreshKeys.add("ipx800_refresh");
    	refreshKeys.add("ipx800_groupname");
    	refreshKeys.add("eedomus_refresh");
    	refreshKeys.add("lightmanager_refresh");
    	refreshKeys.add("koubachi_refresh");
    	refreshKeys.add("pref_systemname");
    	refreshKeys.add("ecodev_refresh");
    	refreshKeys.add("ecodev_groupname");
    	refreshKeys.add("zipabox_refresh");
		// Returned wrapped, so the key list itself cannot be changed through add or remove.
		return Collections.unmodifiableList( refreshKeys );
	}
}
