package rendavia;

/**
 * Implemented in Java and registered through Rendavia.setAccountListener.
 */
public interface AccountListener {
	// Called with the account state as a JSON string.
	void onStateChanged(String stateJSON);

}
