/*
 * Camera variant that starts with refresh turned off and holds an IPv4 address text built from a
 * packed number, plus two camera ids stored as given.
 */
package com.galnono.common.devices;

import com.galnono.common.connectors.IHConnector;

public class DevCameraZiBase extends DevCamera {
	private String mIP      = "";
	private String mCamId1  = "";
	private String mCamId2  = "";
	
	public DevCameraZiBase(IHConnector conn, String uniqueId) {
		super(conn, uniqueId);
		setNoRefresh(true);
	}

    private static String intToIp(long i) {
        return (i >> 24 & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                (i & 0xFF) ;
    }

	public String getCamIP()     { return mIP;      }
	public String getCamId1()    { return mCamId1;  }
	public String getCamId2()    { return mCamId2;  }
	
	public void setCamIP(Long ip)           { mIP     = DevCameraZiBase.intToIp(ip); }
	public void setCamIds(String id1, String id2) {
		mCamId1 = id1;
		mCamId2 = id2;
	}
}
