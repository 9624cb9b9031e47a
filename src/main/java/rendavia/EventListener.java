package rendavia;

/**
 * Registered through Rendavia.setEventListener; receives tunnel events from native code.
 */
public interface EventListener {
	// Called with the tunnel status as a JSON string.
	void onStatusChanged(String stateJSON);

	// Called when the TUN interface has to be set up.
	void onTunRequired(String address, long mtu, long timeoutMs, String dnsServers, String routes);
}
