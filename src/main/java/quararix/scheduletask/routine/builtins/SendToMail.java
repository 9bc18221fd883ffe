/*
 * Sends an email through an SMTP server read from the system configuration, addressed from the
 * mail settings and carrying the routine's files. execute fills the recipient lists and sorts the
 * files into embedded images or attachments, with attachFile zipping each attachment when asked.
 * It then loads server, sender, credential, port and encryption settings and builds either an HTML
 * mail with inline pictures or a plain mail with attachments, and sends it. Title and body pass
 * through getMacroString, which substitutes the task name, date, time and parameter values.
 * Recipients, attachments and flags live in fields, so attachFile and the address helpers rely on
 * execute having set them up.
 */
package quararix.scheduletask.routine.builtins;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeUtility;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;

import quararix.QuararixException;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.component.BaseMultiPartEmail;
import quararix.scheduletask.component.QuararixMultiPartEmail;
import quararix.scheduletask.routine.IMailSetting;
import quararix.scheduletask.routine.IRoutine;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.systemconfig.SystemConfig;
import quararix.sdk.service.systemconfig.SystemConfigService;
import quararix.util.StringUtil;
import quararix.util.ZipUtil;

/**
 * 【系统例程】 发送给邮件收件人
 * 
 */
public class SendToMail implements IRoutine {
	/**
	 * Recipient, attachment and flag state is recreated or overwritten at the start of each
	 * execute call.
	 */
	private ArrayList<String> toAddress;
	private ArrayList<String> toCcAddress;
	private ArrayList<String> toBccAddress;
	private ArrayList<File> attachFiles;
	private String taskName;
	private Map<String, String> paramValueMap;
	private boolean needZip;
	private boolean picInMail;
	private String mailTitle;
	private String mailText;
	/**
	 * Kept so attachFile can reach the connector for its system configuration lookup.
	 */
	private Input input;

	public Output execute(Input input) {
		this.input = input;
		toAddress = new ArrayList<String>();
		toCcAddress = new ArrayList<String>();
		toBccAddress = new ArrayList<String>();
		attachFiles = new ArrayList<File>();
		ArrayList<File> imgFiles = new ArrayList<File>();
		ArrayList<File> allFiles = new ArrayList<File>();
		
		String[] tempCcAddress = new String[] {};
		String[] tempBccAddress = new String[] {};
		
		if (StringUtil.isNullOrEmpty(input.getTaskName()))
			taskName = StringUtil.getLanguageValue("Exportreporttask");
		else
			taskName = input.getTaskName();
		
		paramValueMap = input.getParamValueMap();
		IMailSetting settingObj = input.getSendSetting();
		needZip = false;
		try {
			needZip = settingObj.getDoZip();
		} catch (Exception e) {
			// 未设置时不压缩
		}
		
		picInMail = false;
		try {
			picInMail = settingObj.getPicInMail();
		} catch (Exception e) {
			// 取值失败时保持 false
		}
		// Lists are split on ";", so "a;;b;" gives "a", "" and "b", because split drops only
		// trailing empties. The empty entry survives here and is skipped when recipients are added
		// to the mail.
		String[] tempAddress = settingObj.getMailList().split(";");
		if (!StringUtil.isNullOrEmpty(settingObj.getCcMailList()))
			tempCcAddress = settingObj.getCcMailList().split(";");
		if (!StringUtil.isNullOrEmpty(settingObj.getBccMailList()))
			tempBccAddress = settingObj.getBccMailList().split(";");
		
		mailTitle = settingObj.getTitle();
		mailText = settingObj.getText();
		if (mailTitle == null)
			mailTitle = "%TASKNAME_%DATE%TIME";
		if (mailText == null)
			mailText = StringUtil.getLanguageValue("Taskdefaultmailcontent");
		// 邮件收件人
		for (int i = 0; i < tempAddress.length; i++) {
			toAddress.add(tempAddress[i]);
		}
		// 邮件抄送人
		for (int i = 0; i < tempCcAddress.length; i++) {
			toCcAddress.add(tempCcAddress[i]);
		}
		// 邮件密送人
		for (int i = 0; i < tempBccAddress.length; i++) {
			toBccAddress.add(tempBccAddress[i]);
		}
		
		// A file counts as a picture only when ImageIO can decode it. Pictures go into the HTML
		// body instead of being attached, and only while picInMail is on.
		for (File file : input.getFiles()) {
			if (picInMail && isPic(file))
				imgFiles.add(file);
			else
				allFiles.add(file);
		}
		
		if (picInMail) {
			// With no decodable images, the plain-mail branch is used even though pictures in mail
			// were requested.
			picInMail = imgFiles.size() > 0;
		}
		
		// Attachments are resolved, and zipped if needed, before the SMTP settings are read, so a
		// zip failure aborts the send early.
		for (File file : allFiles)
			attachFile(file);

		String mailServer = "";
		String fromAddress = "";
		String mailName = "";
		String password = "";
		String emailFileNamefromEncode = "";
		String emailFileNameToEncode = "";
		String port = "";
		boolean emailSSLEnabled = false;
		boolean emailTLSEnabled = false;
		
		SystemConfigService systemConfigService = new SystemConfigService(input.getConnector());
		List<SystemConfig> configList = systemConfigService.getSystemConfigs();

		// Each recognised key sets one setting and unknown keys are ignored. SSL and TLS turn on
		// only for the exact value "true".
		for (SystemConfig config : configList) {
			if (config == null)
				continue;

			if (config.getKey().equals("EMAIL_SMTP_SERVER")) {
				mailServer = config.getValue();
			} else if (config.getKey().equals("EMAIL_USER_ADDRESS")) {
				fromAddress = config.getValue();
			} else if (config.getKey().equals("EMAIL_USER_NAME")) {
				mailName = config.getValue();
			} else if (config.getKey().equals("EMAIL_USER_PASSWORD")) {
				password = config.getValue();
			} else if (config.getKey().equals("EMAIL_FILE_NAME_FROM_ENCODE")) {
				if (!StringUtil.isNullOrEmpty(config.getValue()))
					emailFileNamefromEncode = config.getValue();
			} else if (config.getKey().equals("EMAIL_FILE_NAME_TO_ENCODE")) {
				if (!StringUtil.isNullOrEmpty(config.getValue()))
					emailFileNameToEncode = config.getValue();
			} else if (config.getKey().equals("EMAIL_SMTP_PORT")) {
				if (!StringUtil.isNullOrEmpty(config.getValue()))
					port = config.getValue().trim();
			} else if (config.getKey().equals("EMAIL_SSL_ENABLED")) {
				if (!StringUtil.isNullOrEmpty(config.getValue()) && config.getValue().equals("true")){
					emailSSLEnabled = true;
				}
			} else if (config.getKey().equals("EMAIL_TLS_ENABLED")) {
				if (!StringUtil.isNullOrEmpty(config.getValue()) && config.getValue().equals("true")){
					emailTLSEnabled = true;
				}
			}
		}

		// With no user name configured, authentication uses the sender address as the login.
		if (StringUtil.isNullOrEmpty(mailName))
			mailName = fromAddress;

		// Server and sender address are the settings checked here; a missing password only skips
		// authentication.
		if (StringUtil.isNullOrEmpty(mailServer) || StringUtil.isNullOrEmpty(fromAddress))
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_SETTING_ERROR);

		try {	
			if (picInMail) {
				QuararixMultiPartEmail multiPartEmail = new QuararixMultiPartEmail();
				multiPartEmail.setHostName(mailServer);
				if (!StringUtil.isNullOrEmpty(password))
					multiPartEmail.setAuthentication(mailName,password);
				if(emailSSLEnabled)
					multiPartEmail.setSSL(true);
				if(emailTLSEnabled)
					multiPartEmail.setTLS(true);
				// With SSL, the port goes to the SSL port setter as text. Otherwise it is parsed
				// as an int, and a non-numeric value throws NumberFormatException, which the
				// catches below do not cover.
				if(!StringUtil.isNullOrEmpty(port)){
					if(emailSSLEnabled)
						multiPartEmail.setSslSmtpPort(port);
					else
						multiPartEmail.setSmtpPort(Integer.parseInt(port));
				}
				multiPartEmail.setFrom(fromAddress);
				for (String address : toAddress) {
					if (!StringUtil.isNullOrEmpty(address))
						multiPartEmail.addTo(address);
				}
				for (String ccAddress : toCcAddress) {
					if (!StringUtil.isNullOrEmpty(ccAddress)) {
						multiPartEmail.addCc(ccAddress);
					}
				}
				for (String bccAddress : toBccAddress) {
					if (!StringUtil.isNullOrEmpty(bccAddress)) {
						multiPartEmail.addBcc(bccAddress);
					}
				}
				
				// 设置邮件的编码
				multiPartEmail.setCharset("UTF-8");

				multiPartEmail.setSubject(getMacroString(mailTitle));
				
				for (File file : attachFiles) {
					if (file.isFile()) {
						EmailAttachment emailAttachment = new EmailAttachment();
						// When both encodings are configured, the name is turned into bytes in the
						// from-charset and those bytes are read back in the to-charset. Otherwise
						// the name becomes a MIME "B" (base64) encoded word in the platform
						// default charset.
						if (!StringUtil.isNullOrEmpty(emailFileNamefromEncode) && !StringUtil.isNullOrEmpty( emailFileNameToEncode))
							emailAttachment.setName(new String(file.getName().getBytes(emailFileNamefromEncode),emailFileNameToEncode));
						else
							emailAttachment.setName(MimeUtility.encodeText(file.getName(), null, "B"));
						emailAttachment.setURL(file.toURI().toURL());
						multiPartEmail.attach(emailAttachment);
					} else {
						// A directory attachment contributes its direct children only, with no
						// recursion into subdirectories.
						for (File subFile : file.listFiles()) {
							EmailAttachment emailAttachment = new EmailAttachment();
							if (!StringUtil.isNullOrEmpty(emailFileNamefromEncode) && !StringUtil.isNullOrEmpty( emailFileNameToEncode))
								emailAttachment.setName(new String(subFile.getName().getBytes(emailFileNamefromEncode),emailFileNameToEncode));
							else
								emailAttachment.setName(MimeUtility.encodeText(subFile.getName(), null, "B"));
							emailAttachment.setURL(subFile.toURL());
							multiPartEmail.attach(emailAttachment);
						}
					}
				}
				
				if (picInMail) {
					StringBuffer sb = new StringBuffer();
					// The HTML body is the expanded mail text followed by the markup getPicHtml
					// returns for each image, in input order.
					sb.append("<html><head><meta name='viewport' content='width=device-width, initial-scale=1, minimum-scale=1'></head><body width='100%' height='100%' style='overflow:auto;'>");
					sb.append(getMacroString(mailText));
					for (File file : imgFiles) {
						sb.append(multiPartEmail.getPicHtml(file));
					}
					sb.append("</body></html>");
					multiPartEmail.setHtmlMsg(sb.toString());
				}
				multiPartEmail.send();
			}
			else {
				BaseMultiPartEmail multiPartEmail = new BaseMultiPartEmail();
				multiPartEmail.setHostName(mailServer);
				if (!StringUtil.isNullOrEmpty(password))
					multiPartEmail.setAuthentication(mailName, password);
				if(emailSSLEnabled)
					multiPartEmail.setSSL(true);
				if(emailTLSEnabled)
					multiPartEmail.setTLS(true);
				if(!StringUtil.isNullOrEmpty(port)){
					if(emailSSLEnabled)
						multiPartEmail.setSslSmtpPort(port);
					else
						multiPartEmail.setSmtpPort(Integer.parseInt(port));
				}

				multiPartEmail.setFrom(fromAddress);

				for (String address : toAddress) {
					if (!StringUtil.isNullOrEmpty(address))
						multiPartEmail.addTo(address);
				}

				for (String ccAddress : toCcAddress) {
					if (!StringUtil.isNullOrEmpty(ccAddress)) {
						multiPartEmail.addCc(ccAddress);
					}
				}

				for (String bccAddress : toBccAddress) {
					if (!StringUtil.isNullOrEmpty(bccAddress)) {
						multiPartEmail.addBcc(bccAddress);
					}
				}

				// 设置邮件的编码
				multiPartEmail.setCharset("UTF-8");

				multiPartEmail.setSubject(getMacroString(mailTitle));

				if (!StringUtil.isNullOrEmpty(mailText))
					multiPartEmail.setMsg(getMacroString(mailText));
				
				for (File file : attachFiles) {
					if (file.isFile()) {
						EmailAttachment emailAttachment = new EmailAttachment();
						if (!StringUtil.isNullOrEmpty(emailFileNamefromEncode) && !StringUtil.isNullOrEmpty( emailFileNameToEncode))
							emailAttachment.setName(new String(file.getName().getBytes(emailFileNamefromEncode),emailFileNameToEncode));
						else
							emailAttachment.setName(MimeUtility.encodeText(file.getName(), null, "B"));
						emailAttachment.setURL(file.toURI().toURL());
						multiPartEmail.attach(emailAttachment);
					} else {
						for (File subFile : file.listFiles()) {
							EmailAttachment emailAttachment = new EmailAttachment();
							if (!StringUtil.isNullOrEmpty(emailFileNamefromEncode) && !StringUtil.isNullOrEmpty( emailFileNameToEncode))
								emailAttachment.setName(new String(subFile.getName().getBytes(emailFileNamefromEncode),emailFileNameToEncode));
							else
								emailAttachment.setName(MimeUtility.encodeText(subFile.getName(), null, "B"));
							emailAttachment.setURL(subFile.toURL());
							multiPartEmail.attach(emailAttachment);
						}
					}
				}
				multiPartEmail.send();
			}
		} catch (EmailException e) {
			// An authentication failure is recognised by the class name of the wrapped cause and
			// reported as EMAIL_AUTH_ERROR; any other mail failure becomes EMAIL_ERROR.
			if (e.getCause() != null && e.getCause().getClass().getName().equals("javax.mail.AuthenticationFailedException"))
				throw new QuararixException(ScheduleTaskErrorCode.EMAIL_AUTH_ERROR, e);
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
		} catch (UnsupportedEncodingException e) {
			// Raised by an unknown configured charset name in getBytes or new String, or by
			// MimeUtility.encodeText.
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
		} catch (MalformedURLException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
		}
		// A successful send returns null; every failure above is thrown instead.
		return null;
	}
	
	private boolean isPic(File file) {
	    try {
	        // ImageIO.read returns null when no installed reader recognises the format, so
	        // ordinary documents give false. A read error is printed and also gives false.
	        return ImageIO.read(file) != null;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return false;
	    }
	}

	public void setMailTitle(String mailTitle) {
		this.mailTitle = mailTitle;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}
	
	/**
	 * Needs execute to have created toAddress; before that the list is null.
	 */
	public void addOneAddress(String address) {
		toAddress.add(address);
	}

	public void addAddresses(String[] addresses) {
		toAddress.addAll(Arrays.asList(addresses));
	}

	/**
	 * For example, /out/report.xlsx is zipped to /out/report.xlsx.zip beside the source. Names
	 * already ending in ".zip", and any call with zipping off, attach the file as is. A non-empty
	 * ZIP_CODE_SETTING value is passed to ZipUtil as an extra argument. The connector lookup reads
	 * the input field, so this works only after execute has stored it.
	 */
	public void attachFile(File fromFile) {
		File sendFile = null;
		if(needZip && !fromFile.getName().endsWith(".zip")){			
			String zipFile = "";
			String baseDir = fromFile.getParentFile().getAbsolutePath();				
			zipFile = baseDir + "/" + fromFile.getName() + ".zip";
			try {
				SystemConfigService systemConfigService = new SystemConfigService(input.getConnector());
				SystemConfig config = systemConfigService.getSystemConfig("ZIP_CODE_SETTING");
				if (config != null && !config.getValue().equals(""))
                	ZipUtil.zipFile(fromFile.getAbsolutePath(), zipFile, config.getValue());
                else
                	ZipUtil.zipFile(fromFile.getAbsolutePath(), zipFile);
				sendFile = new File(zipFile);
			} catch (Exception e) {
				throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
			}
		}else{
			sendFile = fromFile;
		}
		attachFiles.add(sendFile);
	}

	public void attachPath(String fromFile) {
		if (fromFile != null) {
			attachFile(new File(fromFile));
		}
	}

	/**
	 * A null array is ignored, and null elements are skipped by attachPath.
	 */
	public void attachPaths(String[] fromFiles) {
		if (fromFiles != null) {
			for (String fromFile : fromFiles) {
				attachPath(fromFile);
			}
		}
	}
	
	/**
	 * Markers are replaced in a fixed order: task name, date, time, then each parameter as
	 * "%GETPARAMVALUE_" plus its key, with a null value inserted as an empty string. With
	 * parameter region=North, "Sales %GETPARAMVALUE_region" becomes "Sales North".
	 */
	private String getMacroString(String txt) {
		if (txt == null)
			return "";
		String dateString = new SimpleDateFormat("yyyyMMdd")
				.format(new Date());
		String timeString = new SimpleDateFormat("HHmmss")
				.format(new Date());

		txt = txt.replace("%TASKNAME", taskName);
		txt = txt.replace("%DATE", dateString);
		txt = txt.replace("%TIME", timeString);

		if (paramValueMap != null) {
			for (Map.Entry<String, String> entry : paramValueMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				txt = txt.replace("%GETPARAMVALUE_" + key, value == null ? "" : value);
			}
		}

		return txt;
	}

	/**
	 * attachFile reads this flag on each call, but execute resets it from the mail settings at its
	 * start.
	 */
	public void setNeedZip(boolean needZip) {
		this.needZip = needZip;
	}

	/**
	 * Supplies the connector used for system configuration, the task name and parameter values for
	 * macros, the mail settings and the files to send.
	 */
	public interface Input {
		ClientConnector getConnector();

		String getTaskName();

		Map<String, String> getParamValueMap();

		IMailSetting getSendSetting();

		File[] getFiles();
	}

	public interface Output {
	}
}
