// Stand-in for the host server's DOM helpers.
package quararix.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Wraps JAXP parsing and serializing and rethrows their checked failures as RuntimeException.
 * loadObject skips attributes that have no public String setter, and addAttribute writes a null
 * value as an empty string.
 */
public class XmlUtility {
	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Document parse(InputStream in) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Document parse(String xml) {
		return parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public static String save(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	public static Element getChildElementByTagName(Element parent, String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tagName))
				return (Element) n;
		return null;
	}

	public static void addAttribute(AttributesImpl attrs, String name, String value) {
		attrs.addAttribute("", "", name, "CDATA", value == null ? "" : value);
	}

	/** Hands each attribute of the element to the object's String setter of the same name. */
	public static void loadObject(Element elem, Object obj) {
		NamedNodeMap attrs = elem.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			String name = attr.getNodeName();
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			try {
				Method m = obj.getClass().getMethod(setter, String.class);
				m.invoke(obj, attr.getNodeValue());
			} catch (NoSuchMethodException e) {
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
