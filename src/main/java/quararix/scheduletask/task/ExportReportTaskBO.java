/*
 * Holds the settings of a task that exports one report and may send the result on, and turns them
 * into three forms: entries in the execution context, an XML document, and a generated script.
 * toXml writes the settings under task/parameters/inputs and parseXml reads the same tags back, so
 * the two must stay in step. For version "2.0" the stored script is built by generateScript from
 * the fields; for any other version a one-line template script is stored instead. Both
 * constructors call init, which fills null fields with empty values before any of this runs.
 */
package quararix.scheduletask.task;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.net.sf.json.JSONUtils;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.JSONFields;
import quararix.util.XmlUtility;

/**
 * 输出报告任务的业务对象
 * @see Task
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo", "reportId", "everyParam", "reportParamSetting",
        "exportType", "exportSetting", "sendType", "sendSetting" })
public class ExportReportTaskBO extends TaskBO {
    /**
     * 需要执行的报告Id
     */
    private String reportId;
    /**
     * 报告是否按每组参数分别输出
     */
    private boolean everyParam;
    /**
     * 报告参数设置，每个参数依次包含：参数ID，参数的值，参数的显示值。
     */
    protected List<String[]> reportParamSetting;
    /**
     * 输出报告的格式。
     */
    protected String exportType;
    /**
     * 输出报告的参数设置
     */
    protected String exportSetting;
    /**
     * 发送方式ID
     */
    protected String sendType;
    /**
     * 发送报告的参数设置
     */
    protected String sendSetting;

    // These names are the XML tags that toXml writes and parseXml looks up, so renaming one
    // changes the stored format and makes parseXml fail on documents written with the old name.
    protected final static String PARAM_REPORT_ID = "report_id";
    protected final static String PARAM_EXPORT_TYPE = "export_type";
    protected final static String PARAM_EXPORT_SETTING = "export_setting";
    protected final static String PARAM_EVERY_PARAM = "every_param";
    protected final static String PARAM_REPORTPARAM_SETTING = "report_param_setting";
    // Under report_param_setting there is one report_param element per parameter, and it holds id,
    // value and displayvalue children whose value attributes fill slots 0, 1 and 2 of each array.
    protected final static String REPORTPARAM_SETTING_NAME = "report_param";
    protected final static String REPORTPARAM_SETTING_ID = "id";
    protected final static String REPORTPARAM_SETTING_VALUE = "value";
    protected final static String REPORTPARAM_SETTING_DISPLAYVALUE = "displayvalue";
    protected final static String PARAM_SEND_TYPE = "send_type";
    protected final static String PARAM_SEND_SETTING = "send_setting";

    /**
     * 构造输出报告的TaskBO。
     * @param task 任务对象
     */
    public ExportReportTaskBO(Task task) {
        super(task);
        // init runs after the base constructor so that fields still null get empty defaults; later
        // code calls equals, startsWith and size on them without null checks.
        init();
    }

    /**
     * 构造输出报告的TaskBO。
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     */
    public ExportReportTaskBO(String name, String alias, String desc) {
        super(name, alias, desc);
        init();
    }

    // Only null fields are replaced, so a value that is already set is kept; the method is
    // protected because ExportReportsTaskBO overrides it to add its own default, and the base
    // constructor call reaches that override.
    protected void init(){
        if (this.reportId == null) {
            this.reportId = "";
        }
        if (this.reportParamSetting == null)
            this.reportParamSetting = new ArrayList<String[]>();
        if (this.exportType == null)
            this.exportType = "";
        if (this.exportSetting == null)
            this.exportSetting = "";
        if (this.sendType == null)
            this.sendType = "";
        if (this.sendSetting == null)
            this.sendSetting = "";
    }

    /**
     * 将任务参数放入执行上下文
     * @see quararix.scheduletask.task.TaskBO#handleInputParams()
     */
    @Override
    protected void handleInputParams() {
        // The context keys are camel-case names, not the XML tag names; everyParam goes in as a
        // boxed Boolean and reportParamSetting as the list itself.
        context.put("reportId", reportId);
        context.put("exportType", exportType);
        context.put("exportSetting", exportSetting);
        context.put("everyParam", everyParam);
        context.put("reportParamSetting", reportParamSetting);
        context.put("sendType", sendType);
        context.put("sendSetting", sendSetting);
    }

    // This task copies no output values back from the context.
    @Override
    protected void handleOutputParams() {
    }

    /**
     * 创建输出报告脚本模板
     */
    @Override
    protected String makeTemplateScript() {
        StringBuilder template = new StringBuilder();
        // The template script only builds ExportReportComponentEx with connector and context and
        // calls doExportReport, so at run time it depends on the values that handleInputParams put
        // into context.
        template.append("new ExportReportComponentEx(connector, context).doExportReport();\n");
        return template.toString();
    }

    /**
     * 根据XML的内容，初始化Java具体任务对象的属性。
     * @param xmldoc
     *            XML对象
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void parseXml(Document xmldoc) {
        // The first child of the document must be the task element; a leading comment or
        // processing instruction would make this cast fail.
        Element root = (Element) xmldoc.getFirstChild();
        /*
         * 获取script
         */
        Element scriptElem = (Element) root.getElementsByTagName("script").item(0);
        NodeList nl = scriptElem.getChildNodes();
        // Only the first CDATA child is taken, with its text unformatted; if the script element
        // has none, templateString keeps its earlier value.
        for (int i = 0; i < nl.getLength(); ++i) {
            Node temp = nl.item(i);
            if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {// CDATA节点
                // 获取无格式化的字符串
                this.templateString = XmlUtility.getTextContent(temp);
                break;
            }
        }

        /*
         * 获取inputs
         */

        Element paramElem = (Element) root.getElementsByTagName("parameters").item(0);
        Element inputElem = (Element) paramElem.getElementsByTagName("inputs").item(0);
        // Each input element must exist, because item(0) returns null for a missing tag and the
        // getAttribute calls below would then throw NullPointerException.
        Element report = (Element) inputElem.getElementsByTagName(PARAM_REPORT_ID).item(0);
        Element exType = (Element) inputElem.getElementsByTagName(PARAM_EXPORT_TYPE).item(0);
        Element exSettingElem = (Element) inputElem.getElementsByTagName(PARAM_EXPORT_SETTING).item(0);
        Element sType = (Element) inputElem.getElementsByTagName(PARAM_SEND_TYPE).item(0);
        Element sSettingElem = (Element) inputElem.getElementsByTagName(PARAM_SEND_SETTING).item(0);
        Element everyParamElem = (Element) inputElem.getElementsByTagName(PARAM_EVERY_PARAM).item(0);

        // 获取export_setting
        nl = exSettingElem.getChildNodes();
        // export_setting keeps its value in CDATA rather than an attribute; if there is no CDATA
        // child, exportSetting keeps the value it had before.
        for (int i = 0; i < nl.getLength(); ++i) {
            Node temp = nl.item(i);
            if (temp.getNodeType() == Node.CDATA_SECTION_NODE) {// CDATA节点
                // 获取无格式化的字符串
                this.exportSetting = XmlUtility.getTextContent(temp);
                break;
            }
        }

        this.reportId = report.getAttribute("value");
        this.exportType = exType.getAttribute("value");
        this.sendType = sType.getAttribute("value");
        this.sendSetting = sSettingElem.getAttribute("value");
        // getAttribute returns an empty string when the attribute is absent, so anything other
        // than exactly "true", such as "TRUE", gives false.
        this.everyParam = everyParamElem.getAttribute("value").equals("true");
        // 获取report_param_setting
        Element allReportParam = (Element) inputElem.getElementsByTagName(PARAM_REPORTPARAM_SETTING).item(0);
        // The list is replaced, not appended to, so parsing twice does not duplicate parameters;
        // entries keep document order.
        this.reportParamSetting = new ArrayList<String[]>();
        NodeList paramNodes = allReportParam.getElementsByTagName(REPORTPARAM_SETTING_NAME);
        for(int i = 0; i < paramNodes.getLength(); i++) {
            Element paramSetting = (Element) paramNodes.item(i);
            // This lookup searches only inside the current report_param, so the local name
            // reportId here is a child element and does not touch the field of the same name.
            Element reportId = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_ID).item(0);
            Element reportValue = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_VALUE).item(0);
            Element reportDisplayValue = (Element) paramSetting.getElementsByTagName(REPORTPARAM_SETTING_DISPLAYVALUE).item(0);
            String[] oneSetting = new String[3];
            oneSetting[0] = reportId.getAttribute("value");
            oneSetting[1] = reportValue.getAttribute("value");
            oneSetting[2] = reportDisplayValue.getAttribute("value");
            this.reportParamSetting.add(oneSetting);
        }
    }

    @Override
    protected String generateScript() {
        StringBuilder sb = new StringBuilder();

        // Builds the 2.0 script as text: it declares the report id and parameter list, opens the
        // report, enumerates parameter values, exports, closes the handle, optionally sends the
        // output, and ends with the expression ret as the script result.
        sb.append("\n");
        // 添加reportID
        sb.append("var reportID = ");
        JSONUtils.quote(reportId, sb);
        sb.append(";\n");
        // 添加参数设置
        sb.append("var reportParamSetting = [\n");
        // 参数存在
        for (int i = 0; i < this.reportParamSetting.size(); i++) {
            String[] item = this.reportParamSetting.get(i);
            sb.append("    {");
            sb.append("id:");
            JSONUtils.quote(item[0], sb);
            sb.append(",");
            sb.append("value:");
            JSONUtils.quote(item[1], sb);
            sb.append(",");
            sb.append("displayValue:");
            JSONUtils.quote(item[2], sb);
            sb.append("}");
            if (i < this.reportParamSetting.size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append("];\n");
        // 打开报告
        sb.append("var openReportOutput = execute('openResource', {\n");
        sb.append("  connector: connector,\n");
        sb.append("  reportId: reportID\n");
        sb.append("});\n");
        // 获取参数值
        sb.append("var enumerateParamValuesOutput = execute('enumerateParamValues', {\n");
        sb.append("  resourceHandle: openReportOutput.resourceHandle,\n");
        // The Java boolean is appended as the bare literal true or false, so the script receives a
        // boolean, not a string.
        sb.append("  byEveryParam: ").append(everyParam).append(",\n");
        sb.append("  paramsSetting: reportParamSetting\n");
        sb.append("});\n");
        // 导出报告
        sb.append("var exportReportOutput = execute('exportResource', {\n");
        sb.append("  connector: connector,\n");
        sb.append("  resourceHandle: openReportOutput.resourceHandle,\n");
        sb.append("  paramSettingIterator: enumerateParamValuesOutput.getParamValues(),\n");
        // exportSetting passes through the inherited scriptSetting helper before being inlined,
        // unlike exportType, which is quoted as a string.
        sb.append("  exportSetting: ").append(scriptSetting(exportSetting)).append(",\n");
        sb.append("  taskName: taskName,\n");
        sb.append("  exportType: ");
        JSONUtils.quote(exportType, sb);
        sb.append("\n");
        sb.append("});\n");
        // 关闭打开的报告对象
        sb.append("openReportOutput.resourceHandle.close();\n");

        // With exportType "STATIC" no outputFile variable is declared and the whole send step
        // below is skipped, so the script only opens, exports and closes.
        if (!exportType.equals("STATIC")) {
            // 获取导出结果
            if(everyParam) {
                sb.append("var outputFile = exportReportOutput.folder;\n");
            } else {
                sb.append("var outputFile = exportReportOutput.file;\n");
            }
            
        }
        // 发送报告
        if (!exportType.equals("STATIC")) {
            if (sendType.equals("FILE")) {
                sb.append("var sendToFileOutput = execute('sendToFile', {\n");
                sb.append("  file: outputFile,\n");
                // A setting that starts with "{" goes through scriptSetting as a structured
                // object; anything else is treated as a plain path, so "/out" becomes sendSetting:
                // {path: "/out"}.
                if(sendSetting.startsWith("{")) {//参数设置
                    sb.append("  sendSetting: " + scriptSetting(sendSetting) + "\n");
                } else {//参数拼接
                    sb.append("  sendSetting: {path: ");
                    JSONUtils.quote(sendSetting, sb);
                    sb.append("}\n");
                }
                sb.append("});\n");
            } else if (sendType.equals("EMAIL")) {
                sb.append("var sendToMailOutput = execute('sendToMail', {\n");
                sb.append("  connector: connector,\n");
                sb.append("  taskName: taskName,\n");
                sb.append("  paramValueMap: null,\n");
                sb.append("  files: [outputFile],\n");
                // The same "{" test as for FILE applies; a plain string is taken as the mail list,
                // so "a;b" becomes sendSetting: {mailList: "a;b"}.
                if(sendSetting.startsWith("{")) {//参数设置
                    sb.append("  sendSetting: " + scriptSetting(sendSetting) + "\n");
                } else {//参数拼接
                    sb.append("  sendSetting: {mailList: ");
                    JSONUtils.quote(sendSetting, sb);
                    sb.append("}\n");
                }
                sb.append("});\n");
            } else {
                // Any other sendType, including the empty default from init, is used as the
                // operation name passed to execute, and sendSetting always goes through
                // scriptSetting here.
                sb.append("var sendToOtherOutput = execute(");
                JSONUtils.quote(sendType, sb);
                sb.append(", {\n");
                sb.append("  connector: connector,\n");
                sb.append("  file: outputFile,\n");
                sb.append("  reportID: reportID,\n");
                sb.append("  sendSetting: " + scriptSetting(sendSetting) + "\n");
                sb.append("});\n");
            }
        }
        // 脚本返回的对象
        sb.append("var ret = {\n");
        sb.append("    openReportOutput:openReportOutput,\n");
        sb.append("    enumerateParamValuesOutput:enumerateParamValuesOutput,\n");
        sb.append("    exportReportOutput:exportReportOutput\n");
        sb.append("};\n");

        sb.append("ret;");

        return sb.toString();
    }

    /**
     * 将Java对象转换为XML对象
     * @param version 生成的脚本版本
     */
    @Override
    protected Document toXml(String version) {
        // Builds a fresh document each call; the layout written here is exactly what parseXml
        // expects, with the script in CDATA and each setting as an element with src="static" and a
        // value attribute.
        Document doc = null;
        doc = XmlUtility.newDocument();
        // 一个元素作为这个doc的顶层
        Element root = doc.createElement("task");
        doc.appendChild(root);

        Element scriptElem = doc.createElement("script");
        Element paramsElem = doc.createElement("parameters");

        root.appendChild(scriptElem);
        root.appendChild(paramsElem);

        Node cdataNode = null;
        
        // version must be non-null; only "2.0" embeds the generated script and marks the root,
        // while every other value stores the template script and also overwrites templateString as
        // a side effect.
        if(version.equals("2.0")) { //生成2.0版本脚本
            root.setAttribute("version", "2.0");
            cdataNode = doc.createCDATASection(generateScript());
        } else { // 创建模板脚本
            this.templateString = makeTemplateScript();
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

        Element exSettingElem = doc.createElement(PARAM_EXPORT_SETTING);
        // exportSetting is stored as CDATA instead of an attribute, which is why parseXml reads it
        // from a CDATA child and not from a value attribute.
        Node temp = doc.createCDATASection(exportSetting);
        exSettingElem.appendChild(temp);

        Element everyParamElem = doc.createElement(PARAM_EVERY_PARAM);
        everyParamElem.setAttribute("src", "static");
        if (everyParam) {
            everyParamElem.setAttribute("value", "true");
        } else {
            everyParamElem.setAttribute("value", "false");
        }

        Element allReportParam = doc.createElement(PARAM_REPORTPARAM_SETTING);
        for (String[] oneParam : reportParamSetting) {
            // Arrays shorter than three entries are silently left out of the XML; longer arrays,
            // such as the four-entry ones from changeParamSettingFormat, keep only their first
            // three entries.
            if (oneParam.length < 3)
                continue;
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

        // The append order differs from the order parseXml reads in, which does not matter because
        // parseXml finds each element by tag name.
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

    /**
     * 获取任务类型。
     * @return 任务类型
     */
    @Override
    public TaskType getType() {
        return TaskType.EXPORTREPORT;
    }

    /**
     * 获取要输出的报告的ID。
     * @return 报告ID。
     */
    public String getReportId() {
        return reportId;
    }

    /**
     * 设置要输出的报告的ID。
     * @param reportId 报告ID
     */
    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    /**
     * 获取输出报告的的格式。
     * @return 输出报告的的格式。如“XLS”。
     */
    public String getExportType() {
        return exportType;
    }

    /**
     * 设置要输出的报告的的格式。
     * @param exportType 要输出的报告的格式。例如“XLSX”。
     */
    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    /**
     * 获取报告参数设置，每个参数依次包含：参数ID，参数的值，参数的显示值。
     * @return List<String[]> 报告参数设置
     */
    public List<String[]> getReportParamSetting() {
        // This returns the stored list itself, so changes made through it change the task's
        // settings.
        return reportParamSetting;
    }

    /**
     * 设置报告参数设置，每个参数依次包含：参数ID，参数的值，参数的显示值。
     * @param reportParamSetting 参数设置
     */
    public void setReportParamSetting(List<String[]> reportParamSetting) {
        this.reportParamSetting = reportParamSetting;
    }

    /**
     * 获取报告发送方式ID
     * @return 发送方式ID
     */
    public String getSendType() {
        return sendType;
    }

    /**
     * 设置报告发送方式ID
     * @param sendType 发送方式ID
     */
    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    /**
     * 获取报告是否每组参数按分別输出配置。
     * @return 是否每组参数按分別输出配置
     */
    public boolean isEveryParam() {
        return everyParam;
    }

    /**
     * 设置报告是否每组参数按分別输出配置。
     * @param everyParam 是否每组参数按分別输出配置
     */
    public void setEveryParam(boolean everyParam) {
        this.everyParam = everyParam;
    }

    /**
     * 获取报告输出配置
     * @return 报告输出配置
     */
    public String getExportSetting() {
        return exportSetting;
    }

    /**
     * 设置报告输出配置。
     * @param exportSetting 报告输出配置
     */
    public void setExportSetting(String exportSetting) {
        this.exportSetting = exportSetting;
    }

    /**
     * 获取报告发送配置
     * @return 报告发送配置
     */
    public String getSendSetting() {
        return sendSetting;
    }

    /**
     * 设置报告发送配置
     * @param sendSetting 报告发送配置
     */
    public void setSendSetting(String sendSetting) {
        this.sendSetting = sendSetting;
    }

    /**
     * 转换参数设置的结构，每三个元素组成一个参数设置
     * @param paramSetting 原有的List<String>格式的参数设置
     */
    public static List<String[]> changeParamSettingFormat(List<String> paramSetting) {
        // Takes a flat list in groups of three (id, value, display value) and returns one array
        // per group, with "false" added as a fourth entry; for example six strings give two
        // arrays. A null list, or a size that is not a multiple of three, gives an empty list.
        List<String[]> list = new ArrayList<String[]>();
        if(paramSetting == null || paramSetting.size() %3 !=0) {
            return list;
        }
        int paramNums = paramSetting.size() / 3;
        for(int i = 0; i < paramNums; i++) {
            String[] value = new String[4];
            value[0] = paramSetting.get(i * 3);
            value[1] = paramSetting.get(i * 3 + 1);
            value[2] = paramSetting.get(i * 3 + 2);
            value[3] = "false";
            list.add(value);
        }
        return list;
    }
}
