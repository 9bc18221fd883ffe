/*
 * Copies a result file or directory to a target location and remembers where it went, which
 * getFile returns. sendSetting is read on every sendFile call: a value starting with "{" is JSON
 * giving filename and path, otherwise it is a directory prefix and the source name is kept.
 * targetFile is set only after the copy succeeds; a failed copy throws instead.
 */
package quararix.scheduletask.component;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.sdk.ClientConnector;

/**
 * 发送结果文件到指定位置
 */
public class SendToFileComponent extends BaseComponent {
	private String sendSetting;
	private String fileName = null;
	private String filePath = null;
	private File targetFile;
	public SendToFileComponent(ClientConnector clientConnector, String sendSetting) {
		super(clientConnector);

		this.sendSetting = sendSetting;
	}

	/**
	 * 发送文件fromFile
	 */
	public boolean sendFile(File fromFile) {
		if (fromFile == null) {
			return false;
		}

		// JSON setting, e.g. {"path":"/out/","filename":"r.xls"} writes /out/r.xls whatever the
		// source is named; a bad or incomplete object gives SEND_FILE_ERROR.
		if(sendSetting.startsWith("{"))
		{
			try{
				JSONObject settingObj = JSONObject.fromString(sendSetting);
				fileName = settingObj.getString("filename");
				filePath =  settingObj.getString("path");
			}catch (Exception e) {
				throw new QuararixException(ScheduleTaskErrorCode.SEND_FILE_ERROR);
			}

		}else
		{
			fileName = fromFile.getName();
			filePath = sendSetting;
		}	
		// Path and name are joined without a separator, so the path must end with one.
		File toFile = new File(filePath + fileName);
		// An old file is removed; an old non-empty directory stays and is merged into.
		if (toFile.exists()) {
			toFile.delete();
		}

		if (copyFile(fromFile, toFile)) {
			targetFile = toFile;
			return true;
		} else {		
			throw new QuararixException(
					ScheduleTaskErrorCode.EXPORT_TO_TARGET_ERROR);			
		} 
	
	}


	/**
	 * Same recursive copy as in SendFileComponent, joining child paths with "/"; it stops at the
	 * first failed entry.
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
							new File(toFile.getAbsolutePath() + "/" + file.getName()))) {
						return false;
					}
				} else if (!copyFile(file,
						new File(toFile.getAbsolutePath() + "/" + file.getName()))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Copies in 5 KB chunks; any exception is printed and returned as false.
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
	
	public File getFile() {
		return targetFile;
	}
	
}
