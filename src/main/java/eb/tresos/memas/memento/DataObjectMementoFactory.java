package eb.tresos.memas.memento;

import dreisoft.tresos.guidedconfig.api.memento.Memento;
import dreisoft.tresos.guidedconfig.api.memento.MementoFactory;
import eb.tresos.memas.datamodel.BlockConfiguration;

/**
 * The factory that the plug-in's storage root is made with. A child of the block configuration table
 * holds a new block configuration; any other child is a plain memento.
 */
public class DataObjectMementoFactory implements MementoFactory {

	@Override
	public Memento getMemento(Memento parent, String key) {
		if ("MEMENTO_BLOCK_CONFIGURATION_TABLE".equals(parent.getKey())) {
			return new DataObjectMemento(this, key, BlockConfiguration::new);
		}
		return new Memento(this, key);
	}
}
