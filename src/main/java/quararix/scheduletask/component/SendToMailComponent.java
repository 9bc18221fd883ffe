/*
 * Builds and sends one HTML email with any number of attachments, using the SMTP host, sender and
 * password from the system config. The constructor reads sendSetting as JSON (charset, doZip,
 * mailList, title, text) or falls back to a semicolon-separated address list; callers may then add
 * addresses, change title, text or the zip flag, and attach files or paths before calling send.
 * attachFile zips at once when needZip is set, so setNeedZip affects only later attachments.
 * getMacroString expands task, date, time and parameter macros in the subject and body.
 */
package quararix.scheduletask.component;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.systemconfig.SystemConfig;
import quararix.sdk.service.systemconfig.SystemConfigService;
import quararix.util.StringUtil;
import quararix.util.ZipUtil;

/**
 * 发送结果文件到指定位置
 */
public class SendToMailComponent extends BaseComponent {
	private String taskName = StringUtil.getLanguageValue("Exportreporttask");
	private boolean needZip = false;
	/**
	 * Overridden by the JSON "charset" key; used for the message and for encoding attachment
	 * names.
	 */
	private String charset = "UTF-8";
	private List<String> toAddress;
	private String mailTitle = "%TASKNAME_%DATE%TIME";
	private String mailText = StringUtil.getLanguageValue("Taskdefaultmailcontent");
	private List<File> attachFiles;
	/**
	 * The constructor replaces this with the caller's map, whose entries getMacroString turns into
	 * %GETPARAMVALUE_ macros.
	 */
	private Map<String,String> paramValueMap = new HashMap<String, String>();

	public SendToMailComponent(ClientConnector clientConnector, String sendSetting,
			 String taskName,Map<String,String> paramValueMap) {
		super(clientConnector);
        toAddress = new ArrayList<String>();
        attachFiles = new ArrayList<File>();
		if (StringUtil.isNullOrEmpty(taskName)) {
			taskName = StringUtil.getLanguageValue("Exportreporttask");
		}
		this.taskName = taskName;
		this.paramValueMap = paramValueMap;

		try {
			JSONObject settingObj = JSONObject.fromString(sendSetting);
			// charset is read before the required keys, so it stays set even when a later missing
			// key sends control to the fallback below.
			if(settingObj.has("charset"))
			{
				charset = settingObj.getString("charset");
			}
			needZip = settingObj.getBoolean("doZip");
			String[] tempAddress = settingObj.getString("mailList").split(";");
			if (settingObj.has("title") && !StringUtil.isNullOrEmpty(settingObj.getString("title")))
			{
				mailTitle = settingObj.getString("title");
			}
			if (settingObj.has("text") && !StringUtil.isNullOrEmpty(settingObj.getString("text")))
			{
				mailText = settingObj.getString("text");
			}
			for(int i = 0; i < tempAddress.length; i++)
			{
				toAddress.add(tempAddress[i]);
			}
		} catch (Exception e) {
			// Any parse failure treats the whole setting as a semicolon-separated address list,
			// with no zipping.
			needZip = false;
			String[] tempAddress = sendSetting.split(";");
			for(int i = 0; i < tempAddress.length; i++)
			{
				toAddress.add(tempAddress[i]);
			}
		}
	}
	
	public boolean send(){
		String mailServer = "";
		String fromAddress = "";
		String password = "";
		SystemConfigService systemConfigService = new SystemConfigService(
				getClientConnector());
		List<SystemConfig> configList = systemConfigService.getSystemConfigs();
		// No user-name key is read here: authentication always uses the sender address.
		for (SystemConfig config : configList) {
			if (config == null) {
				continue;
			}
			if (config.getKey().equals("EMAIL_SMTP_SERVER")) {
				mailServer = config.getValue();
			} else if (config.getKey().equals("EMAIL_USER_ADDRESS")) {
				fromAddress = config.getValue();
			} else if (config.getKey().equals("EMAIL_USER_PASSWORD")) {
				password = config.getValue();
			}
		}

		if (StringUtil.isNullOrEmpty(mailServer)
				|| StringUtil.isNullOrEmpty(fromAddress)) {
			throw new QuararixException(
					ScheduleTaskErrorCode.EMAIL_SETTING_ERROR);
		}
		try{
		QuararixMultiPartEmail multiPartEmail = new QuararixMultiPartEmail();
		multiPartEmail.setHostName(mailServer);
		if (!StringUtil.isNullOrEmpty(password)) {
			multiPartEmail.setAuthentication(fromAddress, password);
		}		
			multiPartEmail.setFrom(fromAddress);
			for (String address:toAddress) {
				// Empty entries are skipped, e.g. "a@x;;b@y" yields an empty middle entry that is
				// not added.
				if (!StringUtil.isNullOrEmpty(address))
				{
					multiPartEmail.addTo(address);
				}
			}
			multiPartEmail.setCharset(charset);
			multiPartEmail.setSubject(getMacroString(mailTitle));
			// The body goes in as HTML, so macros may expand inside markup.
			multiPartEmail.setHtmlMsg(getMacroString(mailText));

			//send multiple files
				for(File file:attachFiles)
				{
					// Each entry added by attachFile is either one attachment or, for a directory,
					// one attachment per direct entry.
					if (file.isFile()) {
						EmailAttachment emailAttachment = new EmailAttachment();
						// Name bytes are encoded in the configured charset and then reread as
						// ISO-8859-1.
						emailAttachment.setName(new String(file.getName()
								.getBytes(charset), "iso-8859-1"));
						emailAttachment.setURL(file.toURL());
						multiPartEmail.attach(emailAttachment);
					} else {
						for (File subFile : file.listFiles()) {
							EmailAttachment emailAttachment = new EmailAttachment();
							emailAttachment.setName(new String(subFile.getName()
									.getBytes(charset), "iso-8859-1"));
							emailAttachment.setURL(subFile.toURL());
							multiPartEmail.attach(emailAttachment);
						}
					}
				}

			//reset the headers of the attachment parts
			try {
        		MimeMultipart container = multiPartEmail.getQuararixContainer();
        		//first body part is used for method setHtmlMsg()
        		for (int i=1;i<container.getCount();i++){
        			// Every part after the first is given content/unknown and base64 encoding,
        			// whatever the attached file type.
        			BodyPart part = container.getBodyPart(i);	 
		         	part.setHeader("charset", null);
		         	part.setHeader("Content-Type", "content/unknown");
		         	part.setHeader("Content-Transfer-Encoding", "base64");
       		    }
        	} catch(MessagingException e) {
        		throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
        	}
        	
			multiPartEmail.send();
			return true;

		} catch (EmailException e) {
			// An authentication failure is recognized by the class name of the cause and mapped to
			// EMAIL_AUTH_ERROR; other mail errors map to EMAIL_ERROR.
			if (e.getCause() != null && e.getCause().getClass().getName()
					.equals("javax.mail.AuthenticationFailedException")) {
				throw new QuararixException(ScheduleTaskErrorCode.EMAIL_AUTH_ERROR, e);
			}
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
		} catch (UnsupportedEncodingException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
		}catch (MalformedURLException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
		}
	}
	
	public void setMailTitle(String mailTitle) {
		this.mailTitle = mailTitle;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}
	
	/**
	 * Added unchecked; empty addresses are dropped only when send runs.
	 */
	public void addOneAddress(String address){
		this.toAddress.add(address);
	}
	
	public void addAddresses(String[] addresses){
		this.toAddress.addAll(Arrays.asList(addresses));
	}
	
	/**
	 * With zipping on, the zip is written beside the source at call time, e.g. "/r/a.xls" becomes
	 * "/r/a.xls.zip"; a zip failure is reported as EMAIL_ERROR.
	 */
	public void attachFile(File fromFile)
	{
		File sendFile = null ;
		if (needZip) {
			String zipFile = "";
			String baseDir = fromFile.getParentFile().getAbsolutePath();
			zipFile = baseDir + "/" + fromFile.getName() + ".zip";

			try {
				SystemConfigService systemConfigService = new SystemConfigService(
						getClientConnector());
				SystemConfig config = systemConfigService
						.getSystemConfig("ZIP_CODE_SETTING");
				if (config == null || config.getValue().equals("")) {
					ZipUtil.zipFile(fromFile.getAbsolutePath(), zipFile);
				} else {
					ZipUtil.zipFile(fromFile.getAbsolutePath(), zipFile,
							config.getValue());
				}
				sendFile = new File(zipFile);
			} catch (Exception e) {
				throw new QuararixException(
						ScheduleTaskErrorCode.EMAIL_ERROR, e);
			}
		}else {
			sendFile = fromFile;
		}
		this.attachFiles.add(sendFile);
	}
	
	/**
	 * A null path is ignored rather than attached.
	 */
	public void attachPath(String fromFile){
		if(fromFile!=null){
			attachFile(new File(fromFile));
		}
	}
	public void attachPaths(String[] fromFiles){
		if(fromFiles!=null){
			for(String fromFile : fromFiles)
			{
				attachPath(fromFile);
			}
		}
	}
	

	/**
	 * Built-in macros are replaced first, then each parameter: with {"region":"North"},
	 * "%GETPARAMVALUE_region" becomes "North", and a null value becomes empty text.
	 */
	private String getMacroString(String txt) {
		String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String timeString = new SimpleDateFormat("HHmmss").format(new Date());

		txt = txt.replace("%TASKNAME", taskName);
		txt = txt.replace("%DATE", dateString);
		txt = txt.replace("%TIME", timeString);
		
		for (Map.Entry<String, String> entry : paramValueMap.entrySet()) { 
			 String key = entry.getKey();
			 String value = entry.getValue();
			 txt = txt.replace("%GETPARAMVALUE_" + key, value == null ? "" : value);
		}
		return txt;
	}

	
	/**
	 * Only attachments added after this call follow the new setting.
	 */
	public void setNeedZip(boolean needZip) {
		this.needZip = needZip;
	}
	
}
