/*
 * Describes a scheduled task that exports pages offline, keeping a list of page ids, a send type,
 * a send setting and an offline parameter setting. These four values are read from and written to
 * a task XML that holds a script CDATA and a parameters/inputs section. generateScript turns them
 * into a JavaScript snippet. handleInputParams puts the ids and send values into the shared
 * context, and the generated script reads the ids back through context.get('ids'). The script
 * calls the offlinePage routine and, only when the send type is FILE, passes the resulting folder
 * to sendToFile.
 */
package quararix.scheduletask.task;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo","ids","sendType","sendSetting","offlineParamSetting" })
public class OfflinePageTaskBO extends TaskBO {
	private String[] ids;// id列表
	private String sendType;// 发送类型
	private String sendSetting;// 发送设置
	private String offlineParamSetting;// 离线参数设置
	
	protected static final String PARAM_PAGE = "page";// 页面ID列表
	protected static final String PARAM_PAGE_ID = "pageid";
	protected static final String PARAM_SEND_TYPE = "send_type";// 发送类型
	protected static final String PARAM_SEND_SETTING = "send_setting";// 发送设置
	protected static final String PARAM_OFFLINEPARAM_SETTING = "offline_param_setting"; // 离线参数设置

	public OfflinePageTaskBO(Task task) {
		super(task);
		init();
	}

	public OfflinePageTaskBO(String name, String alias, String desc) {
		super(name, alias, desc);
		init();
	}	

	// The fields have no initializers, so values assigned before init runs are kept and only nulls
	// are replaced.
	private void init(){
		if (offlineParamSetting == null) {
			offlineParamSetting = "{}";
		}
		if (ids == null) {
			ids = new String[0];
		}
		if (sendType == null) {
			sendType = "";
		}
		if (sendSetting == null) {
			sendSetting = "";
		}
	}
	
	// Of these three context entries, only ids is read back by the generated script; sendType and
	// sendSetting are also written into the script as literals, and offlineParamSetting is not put
	// in the context at all.
	protected void handleInputParams() {
		context.put("ids", ids);
		context.put("sendType", sendType);
		context.put("sendSetting", sendSetting);
	}

	protected void handleOutputParams() {
	}
	
	// Returns an empty string, so the non-2.0 branch of toXml stores an empty script CDATA and
	// also resets templateString to empty.
	@Override
	protected String makeTemplateScript() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}
	
	@Override
	protected void parseXml(Document xmldoc) {
		// Expects the document's first child to be the task root; only the first CDATA under
		// script becomes templateString, and any later CDATA sections are ignored.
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
		Element paramElem = (Element) root.getElementsByTagName("parameters").item(0);
		Element inputElem = (Element) paramElem.getElementsByTagName(
				"inputs").item(0);
		// Takes the first page, send_type and send_setting elements under inputs; these three must
		// be present, while offline_param_setting is optional and checked for below.
		Element page = (Element) inputElem
				.getElementsByTagName(PARAM_PAGE).item(0);
		Element sType = (Element) inputElem.getElementsByTagName(
				PARAM_SEND_TYPE).item(0);
		Element sSettingElem = (Element) inputElem.getElementsByTagName(
				PARAM_SEND_SETTING).item(0);
		NodeList offlineParamSettingNodes = inputElem.getElementsByTagName(
			PARAM_OFFLINEPARAM_SETTING);
		Element offlineParamSettingElem = null;
		if(offlineParamSettingNodes.getLength() > 0){
			offlineParamSettingElem = (Element)offlineParamSettingNodes.item(0);
		}
		// Every element child of page contributes its value attribute, whatever its tag, so two
		// pageid children with values a and b give ids {a, b}; whitespace text nodes between them
		// are skipped.
		NodeList pagel = page.getChildNodes();
		ArrayList<String> pids = new ArrayList<String>();
		for (int i = 0; i < pagel.getLength(); i++) {
			Node id = pagel.item(i);
			if (id.getNodeType() == Node.ELEMENT_NODE) {
				pids.add(((Element) id).getAttribute("value"));
			}
		}
		ids = pids.toArray(new String[0]);
		sendType = sType
				.getAttribute("value");
		sendSetting = sSettingElem.getAttribute("value");
		// When offline_param_setting is absent or has no CDATA child, the field keeps its previous
		// value.
		if(offlineParamSettingElem != null ){
			nl = offlineParamSettingElem.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node temp = nl.item(i);
				if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
					offlineParamSetting = XmlUtility.getTextContent(temp);
					break;
				}
			}
		}
		
		// Falls back to an empty JSON object if the field is still null, for example after
		// setOfflineParamSetting(null).
		if(offlineParamSetting == null ){
			offlineParamSetting = "{}";	
		}
	}

	@Override
	protected Document toXml(String version) {
		Document doc = null;
		doc = XmlUtility.newDocument();
		Element root = doc.createElement("task");
		doc.appendChild(root);

		Element scriptElem = doc.createElement("script");
		Element paramsElem = doc.createElement("parameters");
		root.appendChild(scriptElem);
		root.appendChild(paramsElem);
		Node cdataNode = null;
		// Version 2.0 stores the fully generated script and marks the root with the version; any
		// other version stores the template script instead.
		if (version.equals("2.0")) {
			root.setAttribute("version", "2.0");
			cdataNode = doc.createCDATASection(generateScript());
		}
		else {
			templateString = makeTemplateScript();
			cdataNode = doc.createCDATASection(templateString);
			
		}
		scriptElem.appendChild(cdataNode);

		Element inputElem = doc.createElement("inputs");
		Element outputElem = doc.createElement("outputs");
		Element page = doc.createElement(PARAM_PAGE);
		// Each id becomes a pageid element with src static, in array order, which is the shape
		// parseXml reads back.
		for (int i = 0; i < ids.length; i++) {
			Element pageid = doc.createElement("pageid");
			pageid.setAttribute("src", "static");
	
			pageid.setAttribute("value", ids[i]);
			page.appendChild(pageid);
		}
		Element sType = doc.createElement(PARAM_SEND_TYPE);
		sType.setAttribute("src", "static");
		sType.setAttribute("value", sendType);
		Element sSettingElem = doc.createElement(PARAM_SEND_SETTING);
		sSettingElem.setAttribute("src", "static");
		sSettingElem.setAttribute("value", sendSetting);

		// offline_param_setting is written as a CDATA child rather than as an attribute, matching
		// the CDATA lookup in parseXml.
		Element offlineParamSettingElem = doc.createElement(PARAM_OFFLINEPARAM_SETTING);
		cdataNode = doc.createCDATASection(offlineParamSetting);
		offlineParamSettingElem.appendChild(cdataNode);

		inputElem.appendChild(page);
		inputElem.appendChild(sType);
		inputElem.appendChild(sSettingElem);
		inputElem.appendChild(offlineParamSettingElem);
		
		paramsElem.appendChild(inputElem);
		paramsElem.appendChild(outputElem);

		return doc;
	}

	@Override
	protected String generateScript() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		// ids is not embedded as a literal; the script reads it from the context filled by
		// handleInputParams.
		sb.append("var ids = context.get('ids');\n"); 
		sb.append("var sendType ='").append(escapeScriptString(sendType)).append("';\n");
		// A null or empty sendSetting yields an empty object; otherwise the stored text is parsed
		// as JSON inside the script, so it must hold valid JSON.
		if(StringUtil.isNullOrEmpty(sendSetting)){
			sb.append("var sendSetting = {};\n");
		}else{
			sb.append("var sendSetting = JSON.parse('").append(escapeScriptString(sendSetting)).append("');\n");
		}
		// offlineParamSetting is passed on as a plain string literal and is not parsed here.
		sb.append("var offlineParamSetting ='").append(escapeScriptString(offlineParamSetting)).append("';\n");
		
		sb.append("var offlinePageOutput = execute('offlinePage', {\n");
		sb.append("  connector: connector,\n");
		sb.append("  context: context,\n"); 
		sb.append("  pageIDs: ids,\n");
		sb.append("  sendType: sendType,\n");
		sb.append("  taskName: taskName,\n");
		sb.append("  offlineParamSetting: offlineParamSetting,\n");
		// The offlinePage routine receives sendSetting as the raw string, while sendToFile below
		// receives the parsed object.
		sb.append("  sendSetting:'"+ escapeScriptString(sendSetting) + "',\n");
		sb.append("  taskId :'" + task.getId() + "'\n");
		sb.append("});\n");
		// FILE is the only send type acted on here; the routine output's folder field is handed to
		// sendToFile.
		sb.append("if (sendType == 'FILE') { \n");
		sb.append("    var outputFile = offlinePageOutput.folder;\n");
		sb.append("    var sendToFileOutput = execute('sendToFile', { file: outputFile , sendSetting:  sendSetting});\n");
		sb.append("}\n");
		return sb.toString();
	}

	// Escapes a value for a single-quoted JavaScript literal: backslash, both quote kinds, CR, LF,
	// U+2028 and U+2029 get backslash forms, so it's becomes it\'s. String.valueOf turns a null
	// value into the text null.
	private static String escapeScriptString(String value) {
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': out.append("\\\\"); break;
			case '\'': out.append("\\'"); break;
			case '"': out.append("\\\""); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			case '\u2028': out.append("\\u2028"); break;
			case '\u2029': out.append("\\u2029"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public TaskType getType() {
		return TaskType.OFFLINEPAGE;
	}

	public String[] getIds() {
		return ids;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public String getSendSetting() {
		return sendSetting;
	}

	public void setSendSetting(String sendSetting) {
		this.sendSetting = sendSetting;
	}

	public String getOfflineParamSetting() {
		return offlineParamSetting;
	}

	public void setOfflineParamSetting(String offlineParamSetting) {
		this.offlineParamSetting = offlineParamSetting;
	}

}
