// Stand-in for the host server's element of an import package, read from its XML element.
package quararix.catalogtree;

import org.w3c.dom.Element;

public class ImportResourceItem {
	private final Element element;

	public ImportResourceItem(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getId() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getAlias() {
		return element.getAttribute("alias");
	}

	public String getType() {
		return element.getTagName();
	}

	public String getCustomImage() {
		return element.hasAttribute("image") ? element.getAttribute("image") : null;
	}
}
