package com.obdatix.doc;

/**
 * Told when an XDocClient logs in to or out of its server.
 */
public interface XDocClientListener {
	void clientConnected(XDocClient client);

	void clientDisconnected(XDocClient client);
}
