/*
 * Merges several spreadsheet files into one new HSSF workbook and writes it to filePath plus
 * fileName, remembering the result for getFile. Each source is passed in list order to
 * ExcelMergeUtil.copyFile together with the same workbook, and the workbook is written once at the
 * end. Read and write failures become QuararixException with EXECUTE_ERROR.
 */
package quararix.scheduletask.component;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import quararix.QuararixException;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.sdk.ClientConnector;

/**
 * 发送结果文件到指定位置
 */
public class SendToSingleFileComponent extends BaseComponent {
	private String fileName = null;
	private String filePath = null;
	private File targetFile;
	public SendToSingleFileComponent(ClientConnector clientConnector, String filePath, String fileName) {
		super(clientConnector);
		
		this.fileName = fileName;
		// Ensures a trailing slash, so "/out" and "/out/" both lead to "/out/" plus the file name.
		if(filePath.endsWith("/"))
		{
			this.filePath =  filePath;
		}
		else
		{
			this.filePath =   filePath + "/" ;
		}
	}

	/**
	 * 将fromFiles合并为一个文件发送
	 */
	public boolean sendFile(List<File> fromFiles) {
		// filePath is never null after the constructor, so only a null fileName ends up here.
		if (null == fileName || null == filePath) {
			return false;
		}
		File toFile = new File(filePath + fileName);
		// Missing parent directories are created and any old file is replaced.
		toFile.getParentFile().mkdirs();
		if (toFile.exists()) {
			toFile.delete();
		}
		
		HSSFWorkbook tobook = new HSSFWorkbook();
		ExcelMergeUtil mergeUtil = new ExcelMergeUtil();
		try {
			for(File fromFile :fromFiles)
			{
				mergeUtil.copyFile(fromFile, tobook);
			}
		} catch (IOException e1) {
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e1);
		}

		try (OutputStream out = new FileOutputStream(toFile)) {
			tobook.write(out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
		}catch (IOException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
		}	

		// Set only after the workbook has been written without error.
		targetFile = toFile;
		return true;
	}
	
	public File getFile() {
		return targetFile;
	}
	
}
