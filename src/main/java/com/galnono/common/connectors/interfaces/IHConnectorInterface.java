package com.galnono.common.connectors.interfaces;

/**
 * Base of all connector handler interfaces. Devices test a connector for a handler with
 * checkConnector(Class) before casting to it.
 */
public interface IHConnectorInterface {
}
