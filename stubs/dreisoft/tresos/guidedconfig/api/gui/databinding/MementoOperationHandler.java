// Stand-in for the host tool's API, not the real one: changes a storage tree; the host's undo is not rebuilt.
package dreisoft.tresos.guidedconfig.api.gui.databinding;

import dreisoft.tresos.guidedconfig.api.memento.Memento;

/**
 * Attaches and detaches mementos of a storage tree.
 */
public class MementoOperationHandler {
	private final Memento root;

	public MementoOperationHandler(Memento root) {
		this.root = root;
	}

	/**
	 * Attaches memento under the memento at path, e.g. "/MEMENTO_BLOCK_CONFIGURATION_TABLE".
	 */
	public void setMemento(String path, Memento memento) {
		Memento parent = root;
		for (String key : path.split("/")) {
			if (!key.isEmpty()) {
				parent = parent.getMemento(key);
			}
		}
		parent.setMemento(memento);
	}

	/**
	 * Detaches memento from its parent.
	 */
	public void unsetMemento(Memento memento) {
		memento.getParent().unsetMemento(memento);
	}
}
