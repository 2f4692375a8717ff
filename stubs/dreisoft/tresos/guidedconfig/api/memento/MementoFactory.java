// Stand-in for the host tool's API, not the real one: makes the mementos of a storage tree.
package dreisoft.tresos.guidedconfig.api.memento;

/**
 * Makes the mementos of a storage tree.
 */
public interface MementoFactory {

	/**
	 * Creates a memento for that parent without attaching it.
	 */
	Memento getMemento(Memento parent, String key);
}
