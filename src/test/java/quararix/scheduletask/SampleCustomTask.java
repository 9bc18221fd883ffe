/*
 * parseXml stores the root element's script attribute in templateString, and generateScript
 * returns that text unchanged. toXml reparses the task's stored define XML, makeTemplateScript
 * yields an empty string, and both parameter hooks do nothing.
 */
package quararix.scheduletask;

import org.w3c.dom.Document;

import quararix.scheduletask.repository.Task;
import quararix.scheduletask.task.TaskBO;
import quararix.util.XmlUtility;

/** A user's custom task: runs the script its XML names in the attribute script. */
public class SampleCustomTask extends TaskBO {
	public SampleCustomTask(Task task) {
		super(task);
	}

	protected void parseXml(Document doc) {
		templateString = doc.getDocumentElement().getAttribute("script");
	}

	protected Document toXml(String version) {
		return XmlUtility.parse(task.getDefineXml());
	}

	protected String makeTemplateScript() {
		return "";
	}

	protected String generateScript() {
		return templateString;
	}

	protected void handleInputParams() {
	}

	protected void handleOutputParams() {
	}

	public TaskType getType() {
		return TaskType.CUSTOM;
	}
}
