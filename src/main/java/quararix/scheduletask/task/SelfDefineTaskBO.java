/*
 * Holds a user-written script task with no parameters: the script text is kept in templateString
 * and returned unchanged as the generated script. parseXml reads the first CDATA under script.
 * toXml writes the script back inside a task root with an empty parameters element, adding the
 * version attribute for 2.0.
 */
package quararix.scheduletask.task;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.JSONFields;
import quararix.util.XmlUtility;

@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo", "templateScript" })
public class SelfDefineTaskBO extends TaskBO {

	public SelfDefineTaskBO(Task task) {
		super(task);
	}

	public SelfDefineTaskBO(String name, String alias, String desc) {
		super(name, alias, desc);
	}

	@Override
	protected void handleInputParams() {
	}

	@Override
	protected void handleOutputParams() {
	}

	@Override
	protected String generateScript() {
		return templateString;
	}

	// Backs the templateScript entry in the JSON field list; both the setter and the getter work
	// directly on templateString.
	public void setTemplateScript(String script) {
		templateString = script;
	}

	public String getTemplateScript() {
		return templateString;
	}

	@Override
	protected String makeTemplateScript() {
		return "";
	}

	@Override
	public void parseXml(Document xmldoc) {
		Element root = (Element) xmldoc.getFirstChild();
		Element scriptElem = (Element) root.getElementsByTagName("script")
				.item(0);
		NodeList nl = scriptElem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node temp = nl.item(i);
			if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
				templateString = XmlUtility.getTextContent(temp);
				break;
			}
		}
	}

	@Override
	public Document toXml(String version) {
		Document doc = XmlUtility.newDocument();
		Element root = doc.createElement("task");
		doc.appendChild(root);

		Element scriptElem = doc.createElement("script");
		root.appendChild(scriptElem);
		Element paramsElem = doc.createElement("parameters");
		root.appendChild(paramsElem);
		Node cdataNode = null;
		// Both branches write the same text, because generateScript returns templateString; the
		// 2.0 branch only adds the version attribute.
		if (version.equals("2.0")) {
			root.setAttribute("version", "2.0");
			cdataNode = doc.createCDATASection(generateScript());
		}
		else {
			cdataNode = doc.createCDATASection(templateString);
		}
		scriptElem.appendChild(cdataNode);

		return doc;
	}

	@Override
	public String getCurrentScript() {
		return super.getCurrentScript();
	}
	
	@Override
	public TaskType getType() {
		return TaskType.SELFDEFINE;
	}
}
