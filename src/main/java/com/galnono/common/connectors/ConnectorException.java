package com.galnono.common.connectors;

/**
 * Wraps a ConnectorError built once in the constructor. Both branches assign it, so
 * getConnectorError never returns null.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	// Internal ConnectorError object
	private ConnectorError connErr = null;

    /**
     * Creates an exception without specific error code.
     * @param connector Instance of the IH Connector that has the error
     * @param errorMessage Error message to display to the user
     */
    public ConnectorException(IHConnector connector, String errorMessage) {
        this(connector, errorMessage, 0);
    }

    /**
     * Creates an exception with specific error code.
     * @param connector Instance of the IH Connector that has the error
     * @param errorMessage Error message to display to the user
     * @param errorCode Error code for internal use
     */
	public ConnectorException(IHConnector connector, String errorMessage, int errorCode) {
		// The same text becomes both getMessage() and ConnectorError.errorMessage.
		super(errorMessage);
		// A null connector is accepted. The connector, id and instance name then stay null until
		// setConnector fills them in.
		if (connector != null) {
            connErr = new ConnectorError(
                    connector.getName(),
                    connector.getUniqueId(),
                    connector.getInstanceName(),
                    errorMessage,
                    errorCode);
		} else {
            connErr = new ConnectorError(null, null, null, errorMessage, errorCode);
		}
	}

	/**
	 * Gets a {@link ConnectorError} object representing this error.
	 */
	public ConnectorError getConnectorError() {
		return connErr;
	}

    /**
     * For exceptions that are sent before the real connector can be built, this method allows
     * linking that exception to its actual connector.
     * @param connector Instance of the IH Connector that has the error
     */
    public void setConnector(IHConnector connector) {
		// connector must not be null, since its getters are called unchecked. The shared
		// ConnectorError is updated in place, so anyone already holding it sees the new values.
		if (connErr != null) {
			connErr.connectorId = connector.getUniqueId();
			connErr.connectorName = connector.getInstanceName();
			connErr.connector = connector.getName();
		}
	}
}
