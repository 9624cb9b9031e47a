package rendavia;

/**
 * Registered through Rendavia.setEventListener; receives tunnel events from native code.
 */
public interface EventListener {
	// Called with the tunnel status as a plain word: connecting, connected, reconnecting, disconnected or "error: …".
	void onStatusChanged(String status);

	// Called when the TUN interface has to be set up: its address and prefix, MTU, the server's address and the tunnel's DNS.
	void onTunRequired(String vpnIP, long prefixLen, long mtu, String serverIP, String tunnelDNS);
}
