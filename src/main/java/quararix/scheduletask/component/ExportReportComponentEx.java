/*
 * Runs a report export driven by a context map, in the same way as the page variant. everyParam
 * and reportParamSetting are optional and default to false and an empty list. exportReport fills
 * paramValueMap, which is stored in the context and passed to the mail component. STATIC exports
 * stop after the success message; other types record outputFilePath and then mail or copy the file
 * according to sendType.
 */
package quararix.scheduletask.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

public class ExportReportComponentEx extends ExportReportComponent {
    private Map context;
    
    public ExportReportComponentEx(ClientConnector clientConnector,Map context) {
        super(clientConnector);
        this.context = context;

        //init
        init(clientConnector, (String)context.get("reportId"), (String)context.get("taskName"));
    }

    public void doExportReport() {
        //set reportParam
        boolean everyParam = false;
        // Absent keys keep the defaults, so a context without them does not fail on unboxing or a
        // null list.
        if(context.containsKey("everyParam")){
            everyParam = (Boolean)context.get("everyParam");
        }
        List<String[]> reportParamSetting = new ArrayList<String[]>();
        if(context.containsKey("reportParamSetting")){
            reportParamSetting = (List) context.get("reportParamSetting");
        }
        setReportParam(everyParam,reportParamSetting);
        
        //export
        String exportType = (String) context.get("exportType");
        String exportSetting = (String)context.get("exportSetting");
        Map<String, String> paramValueMap = new HashMap<String, String>();
        // The map starts empty and is filled by exportReport.
        exportReport(exportType,exportSetting,paramValueMap);
        //set into context
        context.put("paramValueMap",paramValueMap);
        context.put("message", StringUtil.getLanguageValue("Reportexportsuccess"));
        
        //导出为静态类型报表，不执行与发送相关操作
        if("STATIC".equals(exportType)) {
            return;
        }
        
        //设置成功输出文件路径
        context.put("outputFilePath", getFile().getPath());
        
        //sendFile or mail
        String sendType = (String)context.get("sendType");
        String sendSetting = (String) context.get("sendSetting");
        // Any sendType other than EMAIL or FILE leaves the export in place with only the success
        // message.
        if("EMAIL".equals(sendType)){
        	//邮件配置
            String taskName = (String) context.get("taskName");
            SendToMailComponent sendMailCtrl = new SendToMailComponent(getClientConnector(),sendSetting,taskName,paramValueMap);
            sendMailCtrl.attachFile(getFile());
            if (sendMailCtrl.send()) {
                context.put("message", StringUtil.getLanguageValue("Reportsendsuccess") 
                            + "," + StringUtil.getLanguageValue("Sendmail"));
            }
        } else if ("FILE".equals(sendType)){
            SendToFileComponent sendFileCtrl = new SendToFileComponent(getClientConnector(),sendSetting);
            if (sendFileCtrl.sendFile(getFile())) {
                context.put("message", StringUtil.getLanguageValue("Reportsendsuccess") 
                                    + "," + StringUtil.getLanguageValue("Hasbeensenttothepath") 
                                    + ":" + sendSetting);
                // 实际输出文件
                context.put("outputFilePath", sendFileCtrl.getFile().getPath());
            }
        }
    }
}
