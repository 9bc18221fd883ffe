/*
 * Holds the settings of a scheduled task that opens a report, exports it and optionally sends the
 * result, and moves those settings between three forms. parseXml and toXml read and write a task >
 * script + parameters > inputs XML document, handleInputParams copies the fields into the shared
 * context map, and generateScript or makeTemplateScript produce the script stored under script.
 * The report parameter entries are kept as String arrays of id, value and display value, and each
 * form writes them in that order. Both constructors call init after the superclass constructor, so
 * any field still null gets an empty default.
 */
package quararix.scheduletask.task;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.JSONFields;
import quararix.util.XmlUtility;

/**
 * 导出报表并发送任务。
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo", 
        "reportId", "everyParam", "reportParamSetting", "exportType", "exportSetting",
        "sendType", "sendSetting"})
public class ExportPageTaskBO extends TaskBO {

    // Written as the value attribute of report_id in XML, and inserted, escaped, as the reportId
    // argument of the openResource call in the generated script.
    private String reportId;

    // When true, the generated script asks enumerateParamValues for every parameter combination
    // and takes the export's folder as output; when false it takes the single file.
    private boolean everyParam;

    // Each entry is read by index: 0 is the parameter id, 1 its value, 2 its display value.
    private List<String[]> reportParamSetting;

    private String exportType;

    // Kept in XML as CDATA rather than an attribute, and put into the script through scriptSetting
    // instead of being quoted.
    private String exportSetting;

    private String sendType;

    // A value starting with "{" goes into the script through scriptSetting; any other value is
    // wrapped as a path (FILE) or a mail list (EMAIL).
    private String sendSetting;

    // Element names under parameters/inputs; parseXml and toXml both use these constants, so
    // changing one changes both sides of the round trip.
    protected static final String PARAM_REPORT_ID = "report_id";
    
    protected static final String PARAM_EXPORT_TYPE = "export_type";

    protected static final String PARAM_EXPORT_SETTING = "export_setting";
    
    protected static final String PARAM_EVERY_PARAM = "every_param";
    
    protected static final String PARAM_REPORTPARAM_SETTING = "report_param_setting";
    
    // Names of one parameter entry and of its three child elements, each of which carries its data
    // in a value attribute.
    protected static final String REPORTPARAM_SETTING_NAME = "report_param";
    
    protected static final String REPORTPARAM_SETTING_ID = "id";
    
    protected static final String REPORTPARAM_SETTING_VALUE = "value";
    
    protected static final String REPORTPARAM_SETTING_DISPLAYVALUE = "displayvalue";

    protected static final String PARAM_SEND_TYPE = "send_type";
    
    protected static final String PARAM_SEND_SETTING = "send_setting";

    public ExportPageTaskBO(Task task) {
        super(task);
        init();
    }

    public ExportPageTaskBO(String name, String alias, String desc) {
        super(name, alias, desc);
        init();
    }

    // Only null fields are replaced, so values already present when the constructor reaches this
    // call are kept; everyParam is a primitive and stays false unless set.
    private void init() {
        if (this.reportId == null) {
            this.reportId = "";
        }
        if (this.reportParamSetting == null) {
            reportParamSetting = new ArrayList<String[]>();
        }
        if (this.exportType == null) {
            this.exportType = "";
        }
        if (this.exportSetting == null) {
            this.exportSetting = "";
        }
        if (this.sendType == null) {
            this.sendType = "";
        }
        if (this.sendSetting == null) {
            this.sendSetting = "";
        }        
    }

    // Keys are camelCase field names; the list is put as the same object the field holds.
    @Override
    protected void handleInputParams() {
        context.put("reportId", this.reportId);
        context.put("exportType", this.exportType);
        context.put("exportSetting", this.exportSetting);
        context.put("everyParam", this.everyParam);
        context.put("reportParamSetting", this.reportParamSetting);
        context.put("sendType", this.sendType);
        context.put("sendSetting", this.sendSetting);
    }

    @Override
    protected void handleOutputParams()
    {
    }

    // Used by toXml for any version other than "2.0": a single line that hands connector and
    // context to ExportPageComponentEx.
    @Override
    protected String makeTemplateScript() {
        StringBuilder template = new StringBuilder();
        template.append("new ExportPageComponentEx(connector, context).doExportPage();\n");
        return template.toString();
    }

    // The first child of the document is taken as the root; script and every input element are
    // located with getElementsByTagName, which searches all descendants, and item(0) takes the
    // first match.
    @Override
    protected void parseXml(Document xmldoc) {
        Element root = (Element) xmldoc.getFirstChild();
        Element scriptElem = (Element) root.getElementsByTagName("script").item(0);
        // 加载脚本模板
        NodeList nl = scriptElem.getChildNodes();
        // Only the first CDATA child is used; if there is none, templateString keeps its earlier
        // value.
        for (int i = 0; i < nl.getLength(); i++) {
            Node temp = nl.item(i);
            if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
                this.templateString = XmlUtility.getTextContent(temp);
                break;
            }
        }

        Element paramElem = (Element) root.getElementsByTagName("parameters").item(0);
        Element inputElem = (Element) paramElem.getElementsByTagName("inputs").item(0);
        Element report = (Element) inputElem.getElementsByTagName(PARAM_REPORT_ID).item(0);
        Element exType = (Element) inputElem.getElementsByTagName(PARAM_EXPORT_TYPE).item(0);
        Element exSettingElem = (Element) inputElem.getElementsByTagName(PARAM_EXPORT_SETTING).item(0);
        Element sType = (Element) inputElem.getElementsByTagName(PARAM_SEND_TYPE).item(0);
        Element sSettingElem = (Element) inputElem.getElementsByTagName(PARAM_SEND_SETTING).item(0);
        Element everyParamElem = (Element) inputElem.getElementsByTagName(PARAM_EVERY_PARAM).item(0);
        // Same rule for export_setting: the first CDATA child wins, and without one exportSetting
        // is left as it was.
        nl = exSettingElem.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node temp = nl.item(i);
            if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {
                this.exportSetting = XmlUtility.getTextContent(temp);
                break;
            }
        }        
        this.reportId = report.getAttribute("value");
        this.exportType = exType.getAttribute("value");
        this.sendType = sType.getAttribute("value");
        this.sendSetting = sSettingElem.getAttribute("value");
        // Only the exact string "true" gives true; "TRUE", "1" or a missing attribute
        // (getAttribute returns "") all give false.
        this.everyParam = everyParamElem.getAttribute("value").equals("true");

        Element allReportParam = (Element)inputElem.getElementsByTagName(PARAM_REPORTPARAM_SETTING).item(0);
        // A new list replaces the old one, so parsing never appends to entries that were already
        // loaded.
        reportParamSetting = new ArrayList<String[]>();
        NodeList paramNodes = allReportParam.getElementsByTagName(REPORTPARAM_SETTING_NAME);
        for (int i = 0; i < paramNodes.getLength(); i++)
        {
        	Element paramSetting = (Element)paramNodes.item(i);
            Element reportId = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_ID).item(0);
            Element reportValue = (Element)paramSetting.getElementsByTagName(REPORTPARAM_SETTING_VALUE).item(0);
            Element reportDisplayValue = (Element)paramSetting.getElementsByTagName(REPORTPARAM_SETTING_DISPLAYVALUE).item(0);
            // Always three slots, in the id, value, displayvalue order that toXml writes them.
            String[] oneSetting = new String[3];
            oneSetting[0] = reportId.getAttribute("value");
            oneSetting[1] = reportValue.getAttribute("value");
            oneSetting[2] = reportDisplayValue.getAttribute("value");
            reportParamSetting.add(oneSetting);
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
        // For "2.0" the root is marked with a version attribute and the script is built from the
        // current fields; otherwise the template is rebuilt and also stored in templateString.
        if (version.equals("2.0")) {
            root.setAttribute("version", "2.0");
            // 拼装脚本
            cdataNode = doc.createCDATASection(generateScript());
        } else {
            this.templateString = this.makeTemplateScript();
            cdataNode = doc.createCDATASection(this.templateString);
        }
        scriptElem.appendChild(cdataNode);
        
        Element inputElem = doc.createElement("inputs");
        Element outputElem = doc.createElement("outputs");        
        
        Element report = doc.createElement(PARAM_REPORT_ID);
        report.setAttribute("src", "static");
        report.setAttribute("value", this.reportId);
        
        Element exType = doc.createElement(PARAM_EXPORT_TYPE);
        exType.setAttribute("src", "static");
        exType.setAttribute("value", this.exportType);

        // No src or value attribute here; the setting goes in a CDATA section, which is where
        // parseXml looks for it.
        Element exSettingElem = doc.createElement(PARAM_EXPORT_SETTING);
        Node temp = doc.createCDATASection(this.exportSetting);
        exSettingElem.appendChild(temp);
        
        Element everyParamElem = doc.createElement(PARAM_EVERY_PARAM);
        everyParamElem.setAttribute("src", "static");
        // Writes the literal strings that parseXml compares against, so true and false survive the
        // round trip.
        if (this.everyParam == true)
        {
            everyParamElem.setAttribute("value", "true");
        }
        else
        {
            everyParamElem.setAttribute("value", "false");
        }


        Element allReportParam = doc.createElement(PARAM_REPORTPARAM_SETTING);
        // 遍历报表参数设置
        for (String[] oneParam : this.reportParamSetting)
        {
            // Entries shorter than three are skipped; longer ones, such as the four-slot arrays
            // from changeParamSettingFormat, write only their first three slots.
            if (oneParam.length < 3) {continue;}
            Element reportParam = doc.createElement(REPORTPARAM_SETTING_NAME);
            Element reportId = doc.createElement(REPORTPARAM_SETTING_ID);
            reportId.setAttribute("src", "static");
            reportId.setAttribute("value", oneParam[0]);
            reportParam.appendChild(reportId);

            Element reportValue = doc.createElement(REPORTPARAM_SETTING_VALUE);
            reportValue.setAttribute("src", "static");
            reportValue.setAttribute("value", oneParam[1]);
            reportParam.appendChild(reportValue);
            
            Element reportDisplayValue = doc.createElement(REPORTPARAM_SETTING_DISPLAYVALUE);
            reportDisplayValue.setAttribute("src", "static");
            reportDisplayValue.setAttribute("value", oneParam[2]);
            reportParam.appendChild(reportDisplayValue);
            
            allReportParam.appendChild(reportParam);
       }

        Element sType = doc.createElement(PARAM_SEND_TYPE);
        sType.setAttribute("src", "static");
        sType.setAttribute("value", this.sendType);

        Element sSettingElem = doc.createElement(PARAM_SEND_SETTING);
        sSettingElem.setAttribute("src", "static");
        sSettingElem.setAttribute("value", this.sendSetting);   
    	
        // parseXml finds elements by tag name, so this order does not affect reading back.
        inputElem.appendChild(report);
        inputElem.appendChild(everyParamElem);
        inputElem.appendChild(allReportParam);
        inputElem.appendChild(exType);
        inputElem.appendChild(exSettingElem);
        inputElem.appendChild(sType);
        inputElem.appendChild(sSettingElem);
        
        paramsElem.appendChild(inputElem);
        paramsElem.appendChild(outputElem);
        
        return doc;
    }

    // Builds the script in order: a reportParamSetting array literal, openResource,
    // enumerateParamValues, exportResource over the resulting iterator, closing the resource
    // handle, then choosing the output and sending it unless exportType is STATIC.
    @Override
    protected String generateScript() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("var reportParamSetting = [\n");
        // Example: entries {"p1","a","A"} and {"p2","b","B"} give two object lines,
        // {id:"p1",value:"a",displayValue:"A"}, and then the p2 line, with the comma placed only
        // between them.
        for(int i = 0; i < this.reportParamSetting.size(); ++i){
            String[] item = this.reportParamSetting.get(i);
            sb.append("    {");
            sb.append("id:\"").append(escapeScriptString(item[0])).append("\",");
            sb.append("value:\"").append(escapeScriptString(item[1])).append("\",");
            sb.append("displayValue:\"").append(escapeScriptString(item[2])).append("\"");
            sb.append("}");
            if(i < this.reportParamSetting.size() - 1){
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("];\n");
        
        //打开资源
        sb.append("var openReportOutput = execute('openResource', {\n");
        sb.append("  connector: connector,\n");
        sb.append("  reportId: \"").append(escapeScriptString(this.reportId)).append("\"\n");
        sb.append("});\n");
        
        //获取外部参数组合
        sb.append("var enumerateParamValuesOutput = execute('enumerateParamValues', {\n");
        sb.append("  resourceHandle: openReportOutput.resourceHandle,\n");
        // The boolean is appended bare, so the script receives the literal true or false.
        sb.append("  byEveryParam: ").append(this.everyParam).append(",\n");
        sb.append("  paramsSetting: reportParamSetting\n");
        sb.append("});\n");
        
        //不同参数取值下，导出报表
        sb.append("var exportReportOutput = execute('exportResource', {\n");
        sb.append("  connector: connector,\n");
        sb.append("  resourceHandle: openReportOutput.resourceHandle,\n");
        sb.append("  paramSettingIterator: enumerateParamValuesOutput.getParamValues(),\n");
        sb.append("  exportSetting: ").append(scriptSetting(this.exportSetting)).append(",\n");
        sb.append("  taskName: taskName,\n");
        sb.append("  exportType: \"").append(escapeScriptString(this.exportType)).append("\"\n");
        sb.append("});\n");
        
        // The handle is closed right after the export and before the send steps, which refer only
        // to the export output.
        sb.append("openReportOutput.resourceHandle.close();\n");

        //获取输出文件
        if(!exportType.equals("STATIC")){
            if(this.everyParam){
                sb.append("var outputFile = exportReportOutput.folder;\n");
            }else{
                sb.append("var outputFile = exportReportOutput.file;\n");
            }
        }
        
        //发送报表
        if(!exportType.equals("STATIC")){
            // A sendType other than FILE or EMAIL produces no send call at all.
            if(this.sendType.equals("FILE")){
                sb.append("var sendToFileOutput = execute('sendToFile', {\n");
                sb.append("  file: outputFile,\n");
                // Example: sendSetting "/tmp/out" becomes sendSetting: {path: '/tmp/out'}; the
                // single-quote escaping in escapeScriptString keeps a quote in the path from
                // ending the literal.
                if(this.sendSetting.startsWith("{")){
                    sb.append("  sendSetting: ").append(scriptSetting(this.sendSetting)).append("\n");
                }else{
                    sb.append("  sendSetting: {path: '").append(escapeScriptString(this.sendSetting)).append("'}\n");
                }
                sb.append("});\n");
            }else if(this.sendType.equals("EMAIL")){
                sb.append("var sendToMailOutput = execute('sendToMail', {\n");
                sb.append("  connector: connector,\n");
                sb.append("  taskName: taskName,\n");
                sb.append("  paramValueMap: null,\n");
                sb.append("  files: [outputFile],\n");
                if(this.sendSetting.startsWith("{")){
                    sb.append("  sendSetting: ").append(scriptSetting(this.sendSetting)).append("\n");
                }else{
                    sb.append("  sendSetting: {mailList: '").append(escapeScriptString(this.sendSetting)).append("'}\n");
                }
                sb.append("});\n");
            }
        }
        
        return sb.toString();
    }

    private static String escapeScriptString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': out.append("\\\\"); break;
            case '"': out.append("\\\""); break;
            case '\'': out.append("\\'"); break;
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    @Override
    public TaskType getType() {
        return TaskType.EXPORTPAGE;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    // Returns the list held in the field, so a caller's changes to it show up in later toXml and
    // generateScript output.
    public List<String[]> getReportParamSetting() {
        return reportParamSetting;
    }

    public void setReportParamSetting(List<String[]> reportParamSetting) {
        this.reportParamSetting = reportParamSetting;
    }

    public String getSendType() {
        return sendType;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public boolean isEveryParam() {
        return everyParam;
    }

    public void setEveryParam(boolean everyParam) {
        this.everyParam = everyParam;
    }

    public String getExportSetting() {
        return exportSetting;
    }

    public void setExportSetting(String exportSetting) {
        this.exportSetting = exportSetting;
    }

    public String getSendSetting() {
        return sendSetting;
    }

    public void setSendSetting(String sendSetting) {
        this.sendSetting = sendSetting;
    }
    
    // Regroups a flat list, read three items at a time, into four-slot arrays whose last slot is
    // "false". Example: [p1,a,A,p2,b,B] gives [p1,a,A,false] and [p2,b,B,false]. A null list, or a
    // size that is not a multiple of three such as 7, gives an empty list.
    public static List<String[]> changeParamSettingFormat(List<String> paramSetting){
        List<String[]> list = new ArrayList<String[]>();
        if(paramSetting == null) return list;
        if(paramSetting.size() % 3 != 0) return list;
        int paramNums = paramSetting.size() / 3;
        for(int i = 0; i < paramNums; ++i){
            String[] value = new String[4];
            value[0] = paramSetting.get(i*3);
            value[1] = paramSetting.get(i*3 + 1);
            value[2] = paramSetting.get(i*3 + 2);
            value[3] = "false";
            
            list.add(value);
        }
        return list;
    }
    
}
