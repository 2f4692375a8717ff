// Stand-in for the host tool's API, not the real one: the value of a reference parameter.
package dreisoft.tresos.datamodel2.api.model;

/**
 * The value of a reference parameter.
 */
public class Ref {
	private final String value;

	public Ref(String value) {
		this.value = value;
	}

	/**
	 * @return the path that the reference points at.
	 */
	public String getValue() {
		return value;
	}
}
