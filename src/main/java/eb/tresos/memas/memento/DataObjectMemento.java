package eb.tresos.memas.memento;

import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.guidedconfig.api.memento.MementoFactory;
import eb.tresos.memas.datamodel.DataObject;

import java.util.function.Function;

/**
 * A storage memento that holds one data object and is that object's memento.
 */
public class DataObjectMemento extends Memento {
	private final DataObject dataObject;

	/**
	 * @param dataObjectCreator creates the held data object for this memento.
	 */
	public DataObjectMemento(MementoFactory factory, String key, Function<Memento, DataObject> dataObjectCreator) {
		super(factory, key);
		this.dataObject = dataObjectCreator.apply(this);
	}

	public DataObject getDataObject() {
		return dataObject;
	}
}
