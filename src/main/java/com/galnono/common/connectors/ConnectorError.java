package com.galnono.common.connectors;

import java.util.Date;

/**
 * Plain holder with public mutable fields. ConnectorException.setConnector rewrites the three
 * connector fields after construction.
 */
public class ConnectorError {

    /** Name of the Connector (Z-Wave, Squeezebox, Weather Underground...) */
    public String connector;
    /** Unique id of the IH Connector */
    public String connectorId;
    /** Name of the IH Connector instance */
    public String connectorName;
    /** Human-readable error message */
    public String errorMessage;
    /** Custom error code */
    public int errorCode;
    /** Date of the error */
    public Date errDate = new Date();
    /** Indicates whether connector will be stopped for the current sync cycle */
    public boolean stopRefresh = false;
    /** Indicates whether connector requires reconfiguration in the preferences */
    public boolean reconfigRequired = false;

    /**
     * Creates an error without specific error code.
     * @param connector Connector type (as returned by {@link IHConnector#getName()})
     * @param id Connector unique identifier
     * @param cname Connector instance name
     * @param errorMessage Error message to display
     */
    public ConnectorError(String connector, String id, String cname, String errorMessage) {
        // Error code 0 is used when no specific code is given.
        this(connector, id, cname, errorMessage, 0);
    }

    /**
     * Creates an error with specific error code.
     * @param connector Connector type (as returned by {@link IHConnector#getName()})
     * @param id Connector unique identifier
     * @param cname Connector instance name
     * @param errorMessage Error message to display
     * @param errorCode Error code for internal use
     */
    public ConnectorError(String connector, String id, String cname, String errorMessage, int errorCode) {
        // Neither constructor touches errDate, stopRefresh or reconfigRequired. errDate is the
        // creation time, and both flags stay false unless a caller sets them afterwards.
        this.connector = connector;
        this.connectorId =  id;
        this.connectorName = cname;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}
