package go.rendavia.gojni;

public final class R {
	private R() {
	}
}
