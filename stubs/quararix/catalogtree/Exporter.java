// Stand-in for the host server's base of a catalog exporter: writes the elements it accepts into
// the package, with the attributes and permissions of their nodes.
package quararix.catalogtree;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.util.XmlUtility;

public abstract class Exporter {
	protected ICatalogTreeModule catalogTreeModule;

	public Exporter(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ICatalogElement element);

	public abstract void export(ICatalogElement element, TransformerHandler handler) throws SAXException;

	protected AttributesImpl buildAttributes(ICatalogElement element) {
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", element.getId());
		XmlUtility.addAttribute(attrs, "name", element.getName());
		XmlUtility.addAttribute(attrs, "alias", element.getAlias());
		XmlUtility.addAttribute(attrs, "type", element.getType());
		XmlUtility.addAttribute(attrs, "owner", catalogTreeModule.getOwnerUser(element.getId()));
		List<Object[]> rows = CatalogTreeModule.execute("select c_resdesc, c_image from t_restree where c_resid = ?", element.getId());
		XmlUtility.addAttribute(attrs, "desc", (String) rows.get(0)[0]);
		if (rows.get(0)[1] != null)
			XmlUtility.addAttribute(attrs, "image", (String) rows.get(0)[1]);
		return attrs;
	}

	protected void exportPermission(ICatalogElement element, TransformerHandler handler) throws SAXException {
		List<Object[]> rows = CatalogTreeModule.execute("select c_perm from t_restree where c_resid = ?", element.getId());
		String perm = rows.isEmpty() || rows.get(0)[0] == null ? "" : (String) rows.get(0)[0];
		handler.startElement("", "", "permission", new AttributesImpl());
		handler.characters(perm.toCharArray(), 0, perm.length());
		handler.endElement("", "", "permission");
	}
}
