/*
 * Copies one source file or directory tree into the directory named by the copy settings and
 * remembers the copied target for getFile. execute picks the target name: the configured name, or
 * the source name when none is set, with an optional timestamp. It then creates the directory, may
 * append ".zip" based on a per-thread attribute, and calls copyFile, which recurses through
 * directories and copies each plain file via copyFileOnly.
 */
package quararix.scheduletask.routine.builtins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import quararix.QuararixException;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.routine.ICopySetting;
import quararix.scheduletask.routine.IRoutine;
import quararix.util.StringUtil;

/**
 * 【系统例程】 复制文件内容到一个目标文件
 * 
 */
public class SendToFile implements IRoutine {
	private String fileName;
	private String filePath;
	/**
	 * Set only after a copy succeeds; getFile returns null until then.
	 */
	private File targetFile;

	public Output execute(Input input) {
		ICopySetting sendSetting = input.getSendSetting();
		File fromFile = input.getFile();
		// With no source, nothing is copied and null is returned instead of an Output.
		if (fromFile == null)
			return null;

		try {
			// 当目标文件名为空时，使用本地文件名
			fileName = sendSetting.getFilename();
			if (fileName == null)
				fileName = fromFile.getName();
			else {
				// The Boolean is null-checked so an unset flag means no timestamp. For
				// "report.xlsx" the name becomes "report_" plus the yyyyMMddHHmmss stamp plus
				// ".xlsx". A name without a dot is left unchanged, and the source-name fallback
				// above never gets a stamp.
				if (sendSetting.isExportTimestamp() != null && sendSetting.isExportTimestamp()) {
					StringBuilder sb = new StringBuilder();
					String[] fileNames = fileName.split("\\.");					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			        String timeStamp = sdf.format(new Date());
			        if (fileNames.length > 1) {
			        	sb.append(fileNames[0]);
				        sb.append("_");
				        sb.append(timeStamp);
				        sb.append(".");
				        sb.append(fileNames[1]);
				        fileName = sb.toString();
			        }
				}
			}
			
			filePath = sendSetting.getPath();
			File dir = new File(filePath);
			if (!dir.isDirectory())
				dir.mkdirs();
		} catch (Exception e) {
			throw new QuararixException(ScheduleTaskErrorCode.SEND_FILE_ERROR, e);
		}
		
		// This thread attribute is shared with other code on the same thread; clearing it after
		// use stops a later send on this thread from adding ".zip" again.
		String contentType = (String)ScheduleTaskModule.getInstance().getStateModule().getThreadAttribute("ssreportExportContentType");
		if (!StringUtil.isNullOrEmpty(contentType) && contentType.contains("zip")) {
			fileName += ".zip";
			ScheduleTaskModule.getInstance().getStateModule().setThreadAttribute("ssreportExportContentType", "");
		}
		
		// Path and name are joined with no separator, so "/out/" and "a.xlsx" give "/out/a.xlsx".
		File toFile = new File(filePath + fileName);
		
		if (toFile.exists())
			toFile.delete();

		if (copyFile(fromFile, toFile)) {
			targetFile = toFile;
			return new Output() {
			};
		} else {
			throw new QuararixException(ScheduleTaskErrorCode.EXPORT_TO_TARGET_ERROR);
		}
	}

	/**
	 * A plain file goes straight to copyFileOnly. A directory gets its target directory created if
	 * absent, then each child is copied into it under its own name, recursing into subdirectories.
	 */
	private boolean copyFile(File fromFile, File toFile) {
		if (fromFile.isFile())
			return copyFileOnly(fromFile, toFile);

		// 在目标目录下创建出源目录的根
		if (!toFile.exists() && !toFile.mkdirs()) {
			String name = null;
			try {
				name = toFile.getCanonicalPath();
			} catch (IOException e) {
				name = toFile.getAbsolutePath();
			}
			throw new QuararixException(ScheduleTaskErrorCode.MKDIRS_ERROR).setDetail(name);
		}

		File[] forFiles = fromFile.listFiles();
		for (File file : forFiles) {
			if (file.isFile()) {
				if (!copyFileOnly(file, new File(toFile.getAbsolutePath() + "/" + file.getName())))
					return false;
			} else if (!copyFile(file, new File(toFile.getAbsolutePath() + "/" + file.getName())))
				return false;
		}
		return true;
	}

	/**
	 * Copies in 5120-byte chunks; any failure, including a missing source, is thrown as
	 * COPY_FILE_ERROR rather than returned as false.
	 */
	private boolean copyFileOnly(File fromFile, File toFile) {
		try (FileInputStream input = new FileInputStream(fromFile);
				FileOutputStream output = new FileOutputStream(toFile)) {
			byte[] b = new byte[1024 * 5];

			int len;
			while ((len = input.read(b)) != -1)
				output.write(b, 0, len);

			output.flush();
			output.close();
			input.close();
			return true;
		} catch (Exception e) {
			throw new QuararixException(ScheduleTaskErrorCode.COPY_FILE_ERROR, e);
		}
	}
	
	public File getFile() {
		return targetFile;
	}

	public interface Input {
		ICopySetting getSendSetting();

		File getFile();
	}

	public interface Output {
	}
}
