// Stand-in for the host tool's API, not the real one: a node of the plug-in's storage tree.
package dreisoft.tresos.guidedconfig.api.memento;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the plug-in's storage tree. A root is made with a factory; its children share it.
 */
public class Memento {
	private final MementoFactory factory;
	private final String key;
	private Memento parent;
	private final List<Memento> children = new ArrayList<>();

	/**
	 * Makes a storage root.
	 */
	public Memento(MementoFactory factory) {
		this(factory, null);
	}

	/**
	 * Makes a memento with the given key that is not attached yet.
	 */
	public Memento(MementoFactory factory, String key) {
		this.factory = factory;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return the child with that key, or null.
	 */
	public Memento getMemento(String key) {
		for (Memento child : children) {
			if (key.equals(child.key)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Creates a child through the factory and attaches it.
	 */
	public Memento setMemento() {
		return setMemento(factory.getMemento(this, null));
	}

	/**
	 * Attaches the given memento as a child.
	 */
	public Memento setMemento(Memento child) {
		child.parent = this;
		children.add(child);
		return child;
	}

	public void unsetMemento(Memento child) {
		children.remove(child);
		child.parent = null;
	}

	public Memento getParent() {
		return parent;
	}

	/**
	 * @return the children, in storage order.
	 */
	public List<Memento> getChildren() {
		return new ArrayList<>(children);
	}

	/**
	 * @return the keys from the root down to this memento, e.g. "/MEMENTO_BLOCK_CONFIGURATION_TABLE".
	 */
	public String getPath() {
		return parent == null ? "" : parent.getPath() + "/" + key;
	}

	public MementoFactory getFactory() {
		return factory;
	}
}
