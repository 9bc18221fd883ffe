/*
 * Runs a page export driven by a context map. It reads the page id and task name for init, and
 * everyParam, reportParamSetting, exportType and exportSetting for the export. It writes the
 * success message and outputFilePath back into the same map, then mails the result or copies it to
 * a file target according to sendType, and replaces the message and path when that succeeds.
 */
package quararix.scheduletask.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

public class ExportPageComponentEx extends ExportPageComponent {
    private Map context;
    
    public ExportPageComponentEx(ClientConnector clientConnector,Map context) {
        super(clientConnector);
        this.context = context;

        //init
        init(clientConnector, (String)context.get("reportId"), (String)context.get("taskName"));
    }

    public void doExportPage(){

		//set reportParam
		boolean everyParam = (Boolean)context.get("everyParam");
		List<String[]> reportParamSetting = (List) context.get("reportParamSetting");
		setReportParam(everyParam,reportParamSetting);

		//export
		String exportType = (String) context.get("exportType");
		String exportSetting = (String)context.get("exportSetting");
		exportPage(exportType,exportSetting);
		//set into context
		context.put("message", StringUtil.getLanguageValue("Reportexportsuccess"));
        // The path is recorded only when the export produced a result.
        if(getFile() != null){
            context.put("outputFilePath", getFile().getPath());
        }
        
		//sendFile or mail
		String sendType = (String)context.get("sendType");
		String sendSetting = (String) context.get("sendSetting");
		if("EMAIL".equals(sendType)){
			//邮件配置
            String taskName = (String)context.get("taskName");
            // The mail gets an empty parameter map, because this flow collects no parameter
            // values.
            SendToMailComponent sendMailCtrl = new SendToMailComponent(this.getClientConnector(),sendSetting,taskName,new HashMap<String, String>());
			sendMailCtrl.attachFile(getFile());
			if(sendMailCtrl.send()){
				context.put("message", StringUtil.getLanguageValue("Reportsendsuccess") 
                            + "," + StringUtil.getLanguageValue("Sendmail"));
            }
		} else if ("FILE".equals(sendType)){
			SendToFileComponent sendFileCtrl = new SendToFileComponent(this.getClientConnector(),sendSetting);
			if(sendFileCtrl.sendFile(getFile())){
				context.put("message", StringUtil.getLanguageValue("Reportsendsuccess") 
                                    + "," + StringUtil.getLanguageValue("Hasbeensenttothepath") 
                                    + ":" + sendSetting);
				context.put("outputFilePath", sendFileCtrl.getFile().getPath());
            }
		}
    }
}
