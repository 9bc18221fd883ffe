/*
 * Exports several reports one after another and hands all their outputs to
 * SendToSingleFileComponent under one file name, for a path or for mailing. addReportInfo queues
 * reports in call order, together with the parameter arrays passed from script. doExportReport
 * then re-runs the inherited init for each id, converts the settings, exports and collects each
 * result file. Unless the type is STATIC, the collected files are sent and afterwards deleted; for
 * EMAIL the single file is also attached to a mail built from setSendMailInfo. The defaults are
 * EXCEL export and FILE sending.
 */
package quararix.scheduletask.component;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

public class ExportReportToSingleFileComponent extends ExportReportComponent {
    private Map context;
    
    // key : reportId,value : object of map whitch includes everyParam and reportParamSetting
    private Map<String,Map> reports;
    /**
     * Keeps call order for exporting. A repeated id replaces its map entry but is listed twice, so
     * it is exported twice with the later settings.
     */
    private List<String> reportIds = new ArrayList<String>();
    private String exportType;
    private String exportSetting;
    private String sendType;
    private String sendFileName; // 发送的文件名，不带路径
    private String sendFilePath; // 单个文件发送到文件的路径
    private String sendMailInfo; // 收件人信息
    
    // 开放出去的导出静态文件存放的基础目录，如果定时导出时选择申请文件夹的话，就不依赖于这个目录了
    static final String BASEDIR = "./freequery_report";
    
    /**
     * Created on the first export; holds one result per queued id, in reportIds order.
     */
    private List<File> files;
    
    /**
     * Takes only the context. Export setting, send path, file name and mail info come from
     * setters, and init runs per report inside doExportReport.
     */
    public ExportReportToSingleFileComponent(ClientConnector clientConnector,Map context) {
        super(clientConnector);
        this.context = context;
        exportType = "EXCEL";
        sendType = "FILE";
    }
    
    public void addReportInfo(String reportId, NativeArray reportParamSetting, boolean everyParam){
        Map report = new HashMap();
        report.put("everyParam", everyParam);
        report.put("reportParamSetting", reportParamSetting);
        
        if(null == reports){
            reports = new HashMap<String, Map>();
        }
        reports.put(reportId, report);
        reportIds.add(reportId);
    }

    public void doExportReport() {
        // A single map is passed to every exportReport call and stored in the context after each
        // report.
        Map<String, String> paramValueMap = new HashMap<String, String>();
        for (String reportId : reportIds) {
            Map report = reports.get(reportId);
            // 初始化当前报表的导出
            init(getClientConnector(), reportId, (String) context.get("taskName"));
            //set reportParam
            boolean everyParam = (Boolean)report.get("everyParam");
            // A null script array gives a null setting list.
            List<String[]> reportParamSetting = parseParamsSetting((NativeArray)report.get("reportParamSetting"));
            setReportParam(everyParam, reportParamSetting);
            
            //export
            exportReport(exportType, exportSetting, paramValueMap);
            
            //set into context
            context.put("paramValueMap", paramValueMap);
            context.put("message", StringUtil.getLanguageValue("Reportexportsuccess"));
            
            if(null == files){
                files = new ArrayList<File>();
            }
            files.add(getFile());
        }
        
        //导出为静态类型文件，不执行与发送相关操作
        if("STATIC".equals(exportType)) {
            return;
        }
        
        //设置成功输出文件路径
        context.put("outputFilePath", getFile().getPath());
        
        // The default name is the localized Task label, an underscore, the task name and a
        // _yyyyMMdd day stamp.
        if(null == sendFileName){
            sendFileName = StringUtil.getLanguageValue("Task") + "_" 
                    + (String) context.get("taskName") + new SimpleDateFormat("_yyyyMMdd").format(new Date());
        }
        
        // 为电子表格文件名后添加文件后缀
        if ("EXCEL".equals(exportType)) {
            // 将参数值放入文件名中
            for (Map.Entry<String, String> entry : paramValueMap.entrySet()) {
                // Each key replaces the literal text %GETPARAMVALUE_ followed by the key, so
                // "R_%GETPARAMVALUE_region" with region=north becomes R_north, and then
                // R_north.xls.
                String key = entry.getKey();
                String value = entry.getValue();
                // Placeholders are filled only for EXCEL; a parameter with no value leaves an empty
                // text.
                sendFileName = sendFileName.replace("%GETPARAMVALUE_" + key, value == null ? "" : value);
            }
            sendFileName += ".xls";
        }
        
        //sendFile or mail
        if("EMAIL".equals(sendType)){
            // 邮件发送的情况下，发送到基础目录即可；
            
            sendFilePath = BASEDIR;
            //将文件发送到文件系统
            SendToSingleFileComponent sendFileCtrl = new SendToSingleFileComponent(getClientConnector(), sendFilePath, sendFileName);
            //通知是否正确发送
            if (sendFileCtrl.sendFile(files)) {
                setTargetFile(sendFileCtrl.getFile());
                //邮件配置
                String taskName = (String) context.get("taskName");
                // sendMailInfo stays null if setSendMailInfo was never called.
                SendToMailComponent sendMailCtrl = new SendToMailComponent(getClientConnector(), sendMailInfo, taskName, paramValueMap);
                sendMailCtrl.attachFile(sendFileCtrl.getFile());
                //通知是否正确发送
                if (sendMailCtrl.send()) {
                    context.put("message", StringUtil.getLanguageValue("Reportsendsuccess") 
                                        + "," + StringUtil.getLanguageValue("Sendmail"));
                }
            }
        } else if ("FILE".equals(sendType)){
            // sendFilePath has no default, so it must be set before sending to a file.
            SendToSingleFileComponent sendFileCtrl = new SendToSingleFileComponent(getClientConnector(), sendFilePath, sendFileName);
            if (sendFileCtrl.sendFile(files)) {
                setTargetFile(sendFileCtrl.getFile());
                context.put("message", StringUtil.getLanguageValue("Reportsendsuccess")
                                    + "," + StringUtil.getLanguageValue("Hasbeensenttothepath") 
                                    + ":" + sendFilePath);
            }
        }
        
        // Per-report outputs are removed after sending is attempted, whether or not it succeeded.
        for(File file : files){
            deleteOldFiles(file);
        }
    }
    
    /**
     * [0]存放参数名，将其解析为参数id存放，其它值按顺序存入
     * @param reportParamSetting
     * @return
     */
    private List<String[]> parseParamsSetting(NativeArray reportParamSetting) {
        // Each inner array becomes a String[4]. Index 0 is converted from a parameter name to an
        // id by getParamIdByName, and the rest are copied in order; shorter arrays leave the
        // trailing slots null.
        if(null == reportParamSetting)
            return null;
        List<String[]> reportParamSettingList = new ArrayList<String[]>();
        for(int i = 0; i < reportParamSetting.getLength(); i++){
            NativeArray paramInfo = (NativeArray)reportParamSetting.get(i, reportParamSetting);
            String[] param = new String[4];
            for(int j = 0; j < paramInfo.getLength(); j++){
                // Rhino converts each script value to a Java String.
                String value = (String)Context.jsToJava(paramInfo.get(j, paramInfo), String.class);
                if(j == 0){
                    value = getParamIdByName(value);
                }
                param[j] = value;
            }
            reportParamSettingList.add(param);
        }
        return reportParamSettingList;
    }

    public String getExportSetting() {
        return exportSetting;
    }

    public void setExportSetting(String exportSetting) {
        this.exportSetting = exportSetting;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

    public Map<String, Map> getReports() {
        return reports;
    }

    public void setReports(Map<String, Map> reports) {
        this.reports = reports;
    }

    public String getSendType() {
        return sendType;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public String getSendFileName() {
        return sendFileName;
    }

    public void setSendFileName(String sendFileName) {
        this.sendFileName = sendFileName;
    }

    public String getSendFilePath() {
        return sendFilePath;
    }

    public void setSendFilePath(String sendFilePath) {
        this.sendFilePath = sendFilePath;
    }
    
    /**
     * Starts from server defaults (zip on, a title template, the localized default text) and
     * overlays each String or Boolean property of the script object; other value types are
     * skipped. A null object yields an empty string.
     */
    public void setSendMailInfo(NativeObject mailInfo) {
        if(null == mailInfo){
            this.sendMailInfo = "";
            return;
        }
        JSONObject jsono = new JSONObject();
        //服务器端设定默认参数值
        jsono.put("doZip", true);
        jsono.put("title", "%TASKNAME_%DATE%TIME");
        jsono.put("text", StringUtil.getLanguageValue("Taskdefaultmailcontent"));

        Object[] propIds = mailInfo.getIds();
        for (Object id : propIds) {
            String sid = (String) id;
            Object value = mailInfo.get(sid, mailInfo);
            if(value instanceof String){
                jsono.put(sid, (String)value);
            }
            else if(value instanceof Boolean){
                jsono.put(sid, (Boolean)value);
            }
        }
        this.sendMailInfo = jsono.toString();
    }
    
    /**
     * Deletes a file directly, or empties a directory depth-first and then deletes it; a path that
     * does not exist is left alone.
     */
    private void deleteOldFiles(File file) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (File subFile : children) {
                if (subFile.exists() && subFile.isFile()) {
                    subFile.delete();
                } else {
                    deleteOldFiles(subFile);
                }
            }
        }
        if (file.exists())
            file.delete();
    }
}
