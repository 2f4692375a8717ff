// Stand-in for the host tool's API, not the real one: a plain node of the configuration model.
package dreisoft.tresos.datamodel2.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the host's configuration model: a module, a container or a parameter.
 */
public class DCtxt {

	/**
	 * The value of an integer parameter.
	 */
	public static class Var {
		private final Integer value;

		Var(Integer value) {
			this.value = value;
		}

		public int getInt() {
			return value;
		}
	}

	public final Var var;
	/**
	 * The reference of a reference parameter; null on any other node.
	 */
	public final Ref ref;
	private final String name;
	private final DCtxt parent;
	private final String path;
	private final List<DCtxt> children = new ArrayList<>();

	/**
	 * Builds a module or container under parent, or the root of the model when parent is null.
	 */
	public DCtxt(DCtxt parent, String name) {
		this(parent, name, null, null);
	}

	/**
	 * Builds an integer parameter under parent.
	 */
	public DCtxt(DCtxt parent, String name, int value) {
		this(parent, name, value, null);
	}

	/**
	 * Builds a reference parameter under parent.
	 */
	public DCtxt(DCtxt parent, String name, Ref ref) {
		this(parent, name, null, ref);
	}

	private DCtxt(DCtxt parent, String name, Integer value, Ref ref) {
		this.parent = parent;
		this.name = name;
		this.var = new Var(value);
		this.ref = ref;
		this.path = parent == null ? "" : parent.path + "/" + name;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public String getName() {
		return name;
	}

	public DCtxt getParent() {
		return parent;
	}

	/**
	 * @return a new modifiable list of the children.
	 */
	public List<DCtxt> getChildren() {
		return new ArrayList<>(children);
	}

	/**
	 * @return the path with its type, e.g. "ASPath:/Ea/Ea/EaGeneral".
	 */
	public String getPath() {
		return "ASPath:" + path;
	}

	/**
	 * @return the path without the given type, e.g. "/Ea/Ea/EaGeneral".
	 */
	public String getPathWithoutType(String type) {
		return getPath().substring(type.length() + 1);
	}
}
