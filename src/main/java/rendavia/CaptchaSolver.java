package rendavia;

/**
 * Registered through Rendavia.setCaptchaSolver; the returned string crosses back to native code.
 */
public interface CaptchaSolver {
	// Returns the solution for the given captcha challenge; throw to cancel.
	String solveCaptcha(String challengeURL) throws Exception;
}
