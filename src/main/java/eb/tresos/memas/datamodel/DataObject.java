package eb.tresos.memas.datamodel;

import dreisoft.tresos.guidedconfig.api.gui.databinding.MementoOperationHandler;
import dreisoft.tresos.guidedconfig.api.memento.Memento;

/**
 * What a storage memento holds: a named object.
 */
public class DataObject {
	private final Memento memento;
	private String name;

	/**
	 * @param memento is the storage memento that holds this object.
	 */
	public DataObject(Memento memento) {
		this.memento = memento;
	}

	public Memento getMemento() {
		return memento;
	}

	public String getName() {
		return name;
	}

	public void setName(String name, MementoOperationHandler moh) {
		this.name = name;
	}
}
