/*
 * Extends the single-report export task to several reports named by one comma-separated reportIds
 * string, stored as an extra report_ids input in the XML. parseXml and toXml first run the
 * parent's logic and then read or add report_ids, so documents must still carry every input the
 * parent needs. generateScript builds its own script that loops over the ids, exports each report
 * with no parameter settings, collects the output files and sends them together. The reportId
 * getter and setter are turned into no-ops.
 */
package quararix.scheduletask.task;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.net.sf.json.JSONUtils;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Task;
import quararix.util.JSONFields;

@JSONFields(fields = { "id", "name", "alias", "desc", "type", "runTimeInfo", "reportIds", "everyParam", "reportParamSetting",
        "exportType", "exportSetting", "sendType", "sendSetting" })
public class ExportReportsTaskBO extends ExportReportTaskBO {
    // Comma-separated report ids; the generated script splits the quoted string on ',' at run
    // time.
    private String reportIds;

    protected final static String PARAM_REPORT_IDS = "report_ids";

    public ExportReportsTaskBO(Task task) {
        super(task);
    }

    public ExportReportsTaskBO(String name, String alias, String desc) {
        super(name, alias, desc);
    }

    // This override is reached from the parent constructor before this class's own initialisation;
    // because reportIds has no initializer, the empty string set here is not overwritten
    // afterwards.
    protected void init(){
        super.init();
        if (this.reportIds == null) {
            this.reportIds = "";
        }
    }

    @Override
    public TaskType getType() {
        return TaskType.EXPORTREPORTS;
    }

    public String getReportIds() {
        return reportIds;
    }

    public void setReportIds(String reportIds) {
        this.reportIds = reportIds;
    }
    
    // 该属性不再适用
    public String getReportId() {
        return null;
    }
    
    public void setReportId(String reportId) {
    }

    @Override
    protected void handleInputParams() {
        // Only reportIds goes into the context; the parent's method is not called, so the export
        // and send settings are not put there.
        context.put("reportIds", reportIds);
    }
    
    @Override
    protected void parseXml(Document xmldoc) {
        // The parent parse runs first and needs every parent input, including report_id, to be
        // present before report_ids is read here.
        super.parseXml(xmldoc);
        Element root = (Element) xmldoc.getFirstChild();
        Element paramElem = (Element) root.getElementsByTagName("parameters").item(0);
        Element inputElem = (Element) paramElem.getElementsByTagName("inputs").item(0);
        Element reports = (Element) inputElem.getElementsByTagName(PARAM_REPORT_IDS).item(0);
        this.reportIds = reports.getAttribute("value");
    }
    
    /**
     * 将Java对象转换为XML对象
     * @param version 生成脚本的版本
     */
    @Override
    protected Document toXml(String version) {
        // report_ids is appended as the last child of inputs, after all the parent's elements, and
        // matches the lookup in parseXml.
        Document doc = super.toXml(version);
        Element reports = doc.createElement(PARAM_REPORT_IDS);
        reports.setAttribute("src", "static");
        reports.setAttribute("value", this.reportIds);
        Element root = (Element) doc.getFirstChild();
        Element paramElem = (Element) root.getElementsByTagName("parameters").item(0);
        Element inputElem = (Element) paramElem.getElementsByTagName("inputs").item(0);
        inputElem.appendChild(reports);
        
        return doc;
    }
    
    @Override
    protected String generateScript() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        // 添加reportIDs
        sb.append("var reportIDs = ");
        // For reportIds "r1,r2" the script gets reportIDs = ["r1","r2"] and the loop runs twice;
        // an empty string still gives one empty id.
        JSONUtils.quote(reportIds, sb);
        sb.append(".split(',');\n");
        sb.append("var outputFiles = [];\n");
        sb.append("for (var i = 0, len = reportIDs.length; i < len; i++ ) {\n");
        sb.append("  var reportID = reportIDs[i];\n");
        // 打开报告
        sb.append("  var openReportOutput = execute('openResource', {\n");
        sb.append("    connector: connector,\n");
        sb.append("    reportId: reportID\n");
        sb.append("  });\n");

        // 获取参数值
        sb.append("  var enumerateParamValuesOutput = execute('enumerateParamValues', {\n");
        sb.append("    resourceHandle: openReportOutput.resourceHandle,\n");
        // Every report in the loop is exported with byEveryParam false and an empty parameter
        // list, whatever everyParam and reportParamSetting hold.
        sb.append("    byEveryParam: false,\n");
        sb.append("    paramsSetting: []\n");
        sb.append("  });\n");
        // 导出报告
        sb.append("  var exportReportOutput = execute('exportResource', {\n");
        sb.append("    connector: connector,\n");
        sb.append("    resourceHandle: openReportOutput.resourceHandle,\n");
        sb.append("    paramSettingIterator: enumerateParamValuesOutput.getParamValues(),\n");
        sb.append("    exportSetting: ").append(scriptSetting(exportSetting)).append(",\n");
        sb.append("    taskName: taskName,\n");
        sb.append("    exportType: ");
        JSONUtils.quote(exportType, sb);
        sb.append("\n");
        sb.append("  });\n");
        // 关闭打开的报告对象
        sb.append("  openReportOutput.resourceHandle.close();\n");

        if (!exportType.equals("STATIC")) {
            // One file per report is pushed, never a folder, and nothing is pushed when exportType
            // is "STATIC".
            sb.append("  outputFiles.push(exportReportOutput.file);\n");
        }
        sb.append("}\n");
        // 发送报告
        if (!exportType.equals("STATIC")) {
            if (sendType.equals("FILE")) {
                // The FILE case calls 'sendToFiles' with the whole list of files, unlike the
                // single-report 'sendToFile'.
                sb.append("var sendToFileOutput = execute('sendToFiles', {\n");
                sb.append("  files: outputFiles,\n");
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
                sb.append("  files: outputFiles,\n");
                if(sendSetting.startsWith("{")) {//参数设置
                    sb.append("  sendSetting: " + scriptSetting(sendSetting) + "\n");
                } else {//参数拼接
                    sb.append("  sendSetting: {mailList: ");
                    JSONUtils.quote(sendSetting, sb);
                    sb.append("}\n");
                }
                sb.append("});\n");
            } else {
                    // Any other sendType is used as the operation name and gets both the file list
                    // and the split id array.
                    sb.append("var sendToOtherOutput = execute(");
                    JSONUtils.quote(sendType, sb);
                    sb.append(", {\n");
                    sb.append("  connector: connector,\n");
                    sb.append("  files: outputFiles,\n");
                    sb.append("  reportIds: reportIDs,\n");
                    sb.append("  sendSetting: " + scriptSetting(sendSetting) + "\n");
                    sb.append("});\n");

            }
        }
        return sb.toString();
    }
}
