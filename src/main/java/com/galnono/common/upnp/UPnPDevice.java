/*
 * Holds one UPnP device found by SSDP discovery: the constructor pulls LOCATION, SERVER, USN and
 * ST out of the raw response text, and update later fills descriptive fields from a JSON object
 * holding a root.device entry. toJson and toString report both groups, with fields never filled
 * showing as absent keys or the text null.
 */
package com.galnono.common.upnp;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UPnPDevice {

    private static String TAG = "UPnPDevice";

    /**
     * Header names are upper case and include the colon and one space, because parseHeader matches
     * them against an upper-cased copy of the response.
     */
    private static String locationHeader = "LOCATION: ";
    private static String serverHeader = "SERVER: ";
    private static String usnHeader = "USN: ";
    private static String stHeader = "ST: ";

    private String hostAddress;

    private String header;
    private String location;
    private String server;
    private String usn;
    private String st;

    private String deviceType;
    private String friendlyName;
    private String presentationUrl;
    private String serialNumber;
    private String modelName;
    private String modelNumber;
    private String modelUrl;
    private String manufacturer;
    private String manufacturerUrl;
    private String udn;
    private String urlBase;

    /**
     * Package-private: instances are built from the raw response text and the sender's address, as
     * UPnPDiscoveryTask does.
     */
    UPnPDevice(String hostAddress, String header) {
        this.header = header;
        this.hostAddress = hostAddress;

        this.location = parseHeader(header, locationHeader);
        this.server = parseHeader(header, serverHeader);
        this.usn = parseHeader(header, usnHeader);
        this.st = parseHeader(header, stHeader);
    }

    private String parseHeader(String header, String name) {
        String result = "";
        int start = header.toUpperCase().indexOf(name);
        if (start != -1) {
            start += name.length();
            int end = header.indexOf("\r\n", start);
            result = header.substring(start, end);
        }
        return result;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("hostAddress", hostAddress);

            json.put("header", header);
            json.put("location", location);
            json.put("server", server);
            json.put("USN", usn);
            json.put("ST", st);

            // Descriptive fields stay null until update sets them, and put with a null value
            // leaves that key out.
            json.put("deviceType", deviceType);
            json.put("friendlyName", friendlyName);
            json.put("presentationURL", presentationUrl);
            json.put("serialNumber", serialNumber);
            json.put("modelName", modelName);
            json.put("modelNumber", modelNumber);
            json.put("modelURL", modelUrl);
            json.put("manufacturer", manufacturer);
            json.put("manufacturerURL", manufacturerUrl);
            json.put("udn", udn);
            json.put("URLBase", urlBase);
            // Same value under a second key, so readers of either name get it.
            json.put("baseURL", urlBase);

            return json;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects root.device in json. deviceType is required: if it, root or device is missing, the
     * outer catch ends the update and leaves all later fields untouched. Every other field has its
     * own try, so a missing one keeps its earlier value and the rest still load.
     */
    public void update(JSONObject json) {
        Log.w(TAG, "update: json" + json.toString());

        try {
            JSONObject root = json.getJSONObject("root");
            JSONObject device = root.getJSONObject("device");

            this.deviceType = device.getString("deviceType");
            try {
                friendlyName = device.getString("friendlyName");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                presentationUrl = device.getString("presentationURL");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                serialNumber = device.getString("serialNumber");
            } catch (JSONException ije) {
                ije.printStackTrace();

            }
            try {
                modelName = device.getString("modelName");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                modelNumber = device.getString("modelNumber");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                modelUrl = device.getString("modelURL");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                manufacturer = device.getString("manufacturer");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                manufacturerUrl = device.getString("manufacturerURL");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                udn = device.getString("UDN");
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
            try {
                this.urlBase = root.has("URLBase") ? root.getString("URLBase") : "http://" + this.hostAddress + "/";
            } catch (JSONException ije) {
                ije.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLocation() {
        return location;
    }

    public String getHostAddress() { return hostAddress; }

    @Override
    public String toString() {
        // One Name: value pair per CRLF-separated line; unset fields print as null.
        return "FriendlyName: " + friendlyName +
                "\r\nModelName: " + modelName +
                "\r\nHostAddress: " + hostAddress +
                "\r\nLocation: " + location +
                "\r\nServer: " + server +
                "\r\nUSN: " + usn +
                "\r\nST: " + st +
                "\r\nDeviceType: " + deviceType +
                "\r\nPresentationURL: " + presentationUrl +
                "\r\nSerialNumber: " + serialNumber +
                "\r\nModelURL: " + modelUrl +
                "\r\nModelNumber: " + modelNumber +
                "\r\nManufacturer: " + manufacturer +
                "\r\nManufacturerURL: " + manufacturerUrl +
                "\r\nUDN: " + udn +
                "\r\nURLBase: " + urlBase;
    }
}
