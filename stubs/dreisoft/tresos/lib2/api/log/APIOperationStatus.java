// Stand-in for the host tool's API, not the real one: the outcome of an operation.
package dreisoft.tresos.lib2.api.log;

/**
 * Either OK or an error with its message.
 */
public class APIOperationStatus {
	public static final APIOperationStatus OK = new APIOperationStatus(null);

	private final String message;

	/**
	 * @param message is the error's message, or null for OK.
	 */
	public APIOperationStatus(String message) {
		this.message = message;
	}

	public boolean isOk() {
		return message == null;
	}

	public String getMessage() {
		return message;
	}
}
