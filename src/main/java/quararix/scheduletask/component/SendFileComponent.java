/*
 * Delivers one result file or directory, either by copying it under a target path prefix or by
 * mailing it with SMTP settings read from the system config. The constructor reads sendSetting
 * once: for EMAIL it is a JSON object with doZip, mailList and an optional title and text, or else
 * a plain semicolon-separated address list. sendFile branches on sendType, zipping beside the
 * source when asked, and buildString expands the title and body macros. Failures surface as
 * QuararixException carrying a ScheduleTaskErrorCode.
 */
package quararix.scheduletask.component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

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
public class SendFileComponent extends BaseComponent {
	/**
	 * Either "FILE" or "EMAIL"; with any other value sendFile returns false without doing
	 * anything.
	 */
	private String sendType;
	private String sendSetting;
	private String taskName = StringUtil.getLanguageValue("Exportreporttask");
	private boolean needZip = false;
	private String[] toAddress;
	/**
	 * Default subject; for task Daily sent at 09:30:05 it ends as Daily_ followed by the yyyyMMdd
	 * date and 093005.
	 */
	private String mailTitle = "%TASKNAME_%DATE%TIME";
	private String mailText = StringUtil.getLanguageValue("Taskdefaultmailcontent");

	public SendFileComponent(ClientConnector clientConnector, String sendType,
			String sendSetting, String taskName) {
		super(clientConnector);

		this.sendType = sendType;
		this.sendSetting = sendSetting;
		// A null or empty task name falls back to the localized default name.
		if (StringUtil.isNullOrEmpty(taskName)) {
			taskName = StringUtil.getLanguageValue("Exportreporttask");
		}
		this.taskName = taskName;

		if (sendType.equals("EMAIL")) {
			try {
				JSONObject settingObj = JSONObject.fromString(sendSetting);
				needZip = settingObj.getBoolean("doZip");
				toAddress = settingObj.getString("mailList").split(";");
				if (settingObj.has("title") && !StringUtil.isNullOrEmpty(settingObj.getString("title")))
				{
					mailTitle = settingObj.getString("title");
				}
				if (settingObj.has("text") && !StringUtil.isNullOrEmpty(settingObj.getString("text")))
				{
					mailText = settingObj.getString("text");
				}
			} catch (Exception e) {
				// Any parse failure, including a missing doZip or mailList key, treats the whole
				// setting as semicolon-separated addresses with no zipping.
				needZip = false;
				toAddress = this.sendSetting.split(";");
			}
		}
	}

	/**
	 * 发送文件fromFile
	 */
	public boolean sendFile(File fromFile) {
		if (fromFile == null) {
			return false;
		}

		if (sendType.equals("FILE")) {
			// sendSetting is prepended as is, so it must end with a separator: "/out/" and "a.xls"
			// give "/out/a.xls", but "/out" gives "/outa.xls".
			File toFile = new File(sendSetting + fromFile.getName());
			// An old file is removed first; an old non-empty directory is not removed, and
			// copyFile then writes into it.
			if (toFile.exists()) {
				toFile.delete();
			}
			
			if (copyFile(fromFile, toFile)) {
				return true;
			} else {
				throw new QuararixException(
						ScheduleTaskErrorCode.EXPORT_TO_TARGET_ERROR);
			}
		} else if (sendType.equals("EMAIL")) {
			String mailServer = "";
			String fromAddress = "";
			String password = "";
			String mailName = "";
			SystemConfigService systemConfigService = new SystemConfigService(
                    getClientConnector());
			List<SystemConfig> configList = systemConfigService.getSystemConfigs();
			// Keys other than the four below are ignored, and a repeated key keeps its last value.
			for (SystemConfig config : configList) {
				if (config == null) {
					continue;
				}
				if (config.getKey().equals("EMAIL_SMTP_SERVER")) {
					mailServer = config.getValue();
				} else if (config.getKey().equals("EMAIL_USER_ADDRESS")) {
					fromAddress = config.getValue();
				} else if (config.getKey().equals("EMAIL_USER_NAME")) {
					mailName = config.getValue();
				} else if (config.getKey().equals("EMAIL_USER_PASSWORD")) {
					password = config.getValue();
				}
			}
			// The login user falls back to the sender address when no user name is configured.
			if (StringUtil.isNullOrEmpty(mailName))
			{
				mailName = fromAddress;
			}

			// Server and sender address are required; the password is optional, and without it no
			// authentication is set.
			if (StringUtil.isNullOrEmpty(mailServer)
					|| StringUtil.isNullOrEmpty(fromAddress)) {
				throw new QuararixException(
						ScheduleTaskErrorCode.EMAIL_SETTING_ERROR);
			}
			MultiPartEmail multiPartEmail = new MultiPartEmail();
			multiPartEmail.setHostName(mailServer);
			if (!StringUtil.isNullOrEmpty(password)) {
				multiPartEmail.setAuthentication(mailName, password);
			}

			File sendFile;
			if (needZip) {
				String zipFile = "";
				// The zip is written beside the source, e.g. "/tmp/r/a.xls" becomes
				// "/tmp/r/a.xls.zip"; a non-empty ZIP_CODE_SETTING value is passed to ZipUtil as
				// an extra argument.
				String baseDir = fromFile.getParentFile().getAbsolutePath();
				zipFile = baseDir + File.separator + fromFile.getName() + ".zip";

				try {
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
							ScheduleTaskErrorCode.EXECUTE_ERROR, e);
				}
			} else {
				sendFile = fromFile;
			}

			try {
				multiPartEmail.setFrom(fromAddress);
				for (int i = 0; i < toAddress.length; i++) {
					multiPartEmail.addTo(toAddress[i]);
				}
				multiPartEmail.setCharset("UTF-8");
				// Subject and body macros are expanded at send time, so %DATE and %TIME show when
				// the mail is built.
				multiPartEmail.setSubject(buildString(mailTitle));
				multiPartEmail.setMsg(buildString(mailText));

				// attachment names are passed as UTF-8 bytes read as iso-8859-1
				if (sendFile.isFile()) {
					EmailAttachment emailAttachment = new EmailAttachment();
					emailAttachment.setName(new String(sendFile.getName()
							.getBytes("UTF-8"), "iso-8859-1"));
					emailAttachment.setURL(sendFile.toURL());
					multiPartEmail.attach(emailAttachment);
				} else {
					// For a directory, each direct entry becomes its own attachment; nothing is
					// zipped or walked deeper here.
					for (File subFile : sendFile.listFiles()) {
						EmailAttachment emailAttachment = new EmailAttachment();
						emailAttachment.setName(new String(subFile.getName()
								.getBytes("UTF-8"), "iso-8859-1"));
						emailAttachment.setURL(subFile.toURL());
						multiPartEmail.attach(emailAttachment);
					}
				}
				multiPartEmail.send();
				multiPartEmail = null;
				return true;
			} catch (EmailException e) {
				// An authentication failure is recognized by the class name of the cause and gets
				// its own code; every other mail error maps to EMAIL_ERROR.
				if (e.getCause() != null && e.getCause().getClass().getName()
						.equals("javax.mail.AuthenticationFailedException")) {
					throw new QuararixException(ScheduleTaskErrorCode.EMAIL_AUTH_ERROR, e);
				}
				throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
			} catch (MalformedURLException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
			} catch (UnsupportedEncodingException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EMAIL_ERROR, e);
			}
		}

		return false;
	}

	/**
	 * Replaces every occurrence of each macro; date and time come from two separate clocks reads,
	 * e.g. "%TASKNAME_%DATE" for task Daily becomes "Daily_" plus eight date digits.
	 */
	private String buildString(String txt) {
		String dateString = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String timeString = new SimpleDateFormat("HHmmss").format(new Date());

		txt = txt.replace("%TASKNAME", taskName);
		txt = txt.replace("%DATE", dateString);
		txt = txt.replace("%TIME", timeString);
		return txt;
	}

	/**
	 * A file is copied directly; for a directory the target is created if needed and each entry is
	 * copied recursively. The first failure stops the walk and returns false, leaving whatever was
	 * already copied.
	 */
	private boolean copyFile(File fromFile, File toFile) {
		if (fromFile.isFile()) {
			return copyFileOnly(fromFile, toFile);
		} else {
			if (!toFile.isDirectory() && !toFile.mkdirs()) {
				return false;
			}

			for (File file : fromFile.listFiles()) {
				if (file.isFile()) {
					if (!copyFileOnly(file,
							new File(toFile.getAbsolutePath() + File.separator + file.getName()))) {
						return false;
					}
				} else if (!copyFile(file,
						new File(toFile.getAbsolutePath() + File.separator + file.getName()))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Streams the bytes in 5 KB chunks; any exception is printed and reported as false instead of
	 * being thrown.
	 */
	private boolean copyFileOnly(File fromFile, File toFile) {

		try (FileInputStream input = new FileInputStream(fromFile);
				FileOutputStream output = new FileOutputStream(toFile)) {
			byte[] b = new byte[1024 * 5];
			int len;
			while ((len = input.read(b)) != -1) {
				output.write(b, 0, len);
			}
			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
