package eb.tresos.memas.datamodel;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.guidedconfig.api.memento.Memento;
import eb.tresos.memas.memento.DataObjectMemento;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups in the plug-in's storage and in the host's model.
 */
public final class DataModelHelpers {

	private DataModelHelpers() {
		// implemented to hide the default public constructor
	}

	/**
	 * @param memento is the memento that holds the block configuration table.
	 * @return the block configurations of the table, in storage order; an empty list when there is no table.
	 */
	public static List<BlockConfiguration> getAllBlockConfigurations(Memento memento) {
		List<BlockConfiguration> blockConfigurations = new ArrayList<>();
		Memento tableMemento = memento.getMemento("MEMENTO_BLOCK_CONFIGURATION_TABLE");
		if (null != tableMemento) {
			for (Memento child : tableMemento.getChildren()) {
				if (child instanceof DataObjectMemento
						&& ((DataObjectMemento) child).getDataObject() instanceof BlockConfiguration) {
					blockConfigurations.add((BlockConfiguration) ((DataObjectMemento) child).getDataObject());
				}
			}
		}
		return blockConfigurations;
	}

	/**
	 * @param dctxt is the context to search, itself included.
	 * @param path is the ASPath of the context.
	 * @return the context under dctxt with that ASPath, or null when path is null or absent.
	 */
	public static DCtxt getContextByPath(DCtxt dctxt, String path) {
		if (null == path) {
			return null;
		}
		if (path.equals(dctxt.getPathWithoutType("ASPath"))) {
			return dctxt;
		}
		for (DCtxt child : dctxt.getChildren()) {
			DCtxt context = getContextByPath(child, path);
			if (null != context) {
				return context;
			}
		}
		return null;
	}
}
