// Stand-in for the host server's catalog node: one row of t_restree.
package quararix.catalogtree;

public class CatalogElement implements ICatalogElement {
	private final String id, name, alias, type, parentId, desc;

	public CatalogElement(String id, String name, String alias, String type, String parentId, String desc) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.parentId = parentId;
		this.desc = desc;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	public String getParentId() {
		return parentId;
	}

	public String getDesc() {
		return desc;
	}
}
