/*
 * Exports a resource once per parameter combination into a folder created for the run. execute
 * first copies the export settings into instance fields, overwritten on each call, and passes size
 * and base path to dashboard handles. It then creates the target: a catalog folder under pathId
 * for STATIC exports, or a directory under ./freequery_report otherwise. The handle's export runs
 * once per combination after its flags are set, or once with an empty parameter array when there
 * are none. Output gives the file from the last export call and the folder id or path.
 */
package quararix.scheduletask.routine.builtins;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import quararix.QuararixException;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.routine.IDashboardHandle;
import quararix.scheduletask.routine.IExportSetting;
import quararix.scheduletask.routine.IParamValue;
import quararix.scheduletask.routine.IResourceHandle;
import quararix.scheduletask.routine.IRoutine;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.util.StringUtil;

/**
 * 资源导出逻辑
 */
public class ExportResource implements IRoutine {

	private static final String BASEDIR = "./freequery_report";

	private String userDefinedFolderName;
	private int folderDepth;
	private String paramValueTypeInReportName;
	private String resourceBasePath;
	private String pathId;
	private String delimiter;

	private boolean fileNameSufParams;
	private boolean exportTimestamp;
	
	public interface Output
	{
		File getFile();

		File getFolder();
	}

	public interface Input
	{
		ClientConnector getConnector();

		IResourceHandle getResourceHandle();

		Iterator<IParamValue[]> getParamSettingIterator();

		String getExportType();

		IExportSetting getExportSetting();

		String getTaskName();
	}

	public Output execute( Input input )
	{
		extractExportSetting(input.getResourceHandle(), input.getExportSetting());

		Iterator<IParamValue[]> iterReportParamSetting = input.getParamSettingIterator();
		// Passed unchanged to every export call.
		int rowNumber = 100;
		String exportType = input.getExportType();

		final String folderId = makeTempDir(input.getConnector(), input.getTaskName(), userDefinedFolderName, exportType, pathId);

		IResourceHandle reportAdapter = input.getResourceHandle();
		reportAdapter.setFileNameSufTimestamp(exportTimestamp);
		File file = null;
		if( iterReportParamSetting.hasNext() )
		{
			boolean started = false;
			while( iterReportParamSetting.hasNext() )
			{
				IParamValue[] reportParamSetting = iterReportParamSetting.next();
				
				// The many-calls flag is set only once, from whether a second combination follows
				// the first.
				if (!started) {
					started = true;
					reportAdapter.setNeedCallExportManyTimes(iterReportParamSetting.hasNext());
				}
				// True only for the call after which the iterator is exhausted; with 3
				// combinations the flag is false, false, true.
				reportAdapter.setIsLastTimeCallExport(!iterReportParamSetting.hasNext());
				reportAdapter.setFileNameSufParams(fileNameSufParams);
				// Each call overwrites file, so only the last export's file reaches Output.
				file = reportAdapter.export( reportParamSetting, rowNumber, exportType, folderId, delimiter, paramValueTypeInReportName, resourceBasePath );
			}
		}
		else
		{
			// Even with no combinations, export runs once with an empty parameter array, as a
			// single call that is also the last call.
			reportAdapter.setNeedCallExportManyTimes(false);
			reportAdapter.setIsLastTimeCallExport(true);
			IParamValue[] reportParamSetting = new IParamValue[0];
			file = reportAdapter.export( reportParamSetting, rowNumber, exportType, folderId, delimiter, paramValueTypeInReportName, resourceBasePath );
		}
		
		// 恢复设置参数的初始值。
		if (input.getExportType().equals("STATIC"))
			reportAdapter.restoreSavedParamValues();
		
		final File outputFile = file;
		return new Output()
		{
			@Override
			public File getFile()
			{
				return outputFile;
			}

			@Override
			public File getFolder() {
				// For non-STATIC exports folderId is a local path; for STATIC it is the catalog
				// folder id.
				return new File(folderId);
			}
		};
	}

	private void extractExportSetting(IResourceHandle reportAdapter, IExportSetting exportSetting)
	{
		userDefinedFolderName = exportSetting.getUserDefinedFolderName();
		folderDepth = exportSetting.getFolderDepth();
		paramValueTypeInReportName = exportSetting.getParamValueTypeInReportName();
		resourceBasePath = exportSetting.getResourceBasePath();
		pathId = exportSetting.getPathId();
		delimiter = exportSetting.getDelimiter();

		// A null timestamp flag counts as false.
		exportTimestamp= exportSetting.isExportTimestamp()==null?false:exportSetting.isExportTimestamp();

		// Any exception from this getter leaves the parameter suffix on.
		try{
			// 设置是否在文件名后追加参数值
			fileNameSufParams=exportSetting.isFileNameSufParams();
		}catch(Exception e){
			fileNameSufParams=true;
		}

		// Runs after the fields above are set, because setDashboardConfig reads resourceBasePath.
		if( reportAdapter instanceof IDashboardHandle )
			setDashboardConfig( (IDashboardHandle) reportAdapter, exportSetting );
	}
	
	private void setDashboardConfig( IDashboardHandle dashboardAdapter, IExportSetting exportSetting )
	{
		String tempStr = exportSetting.getWidth(); // 获取导出图片宽度
		// A null width or height leaves the handle's current value unchanged.
		if( tempStr != null )
		{
			dashboardAdapter.setWidth(tempStr);		
		}

		tempStr = exportSetting.getHeight(); // 获取导出图片高度
		if( tempStr != null )
		{
			dashboardAdapter.setHeight(tempStr);
		}
		
		if (!StringUtil.isNullOrEmpty(resourceBasePath))
			dashboardAdapter.setFlashBasePath(resourceBasePath);
	}
	/**
	 * The default name is the localized "Task" word, an underscore, the task name, and the current
	 * time in the pattern _yyyyMMdd_HHmmss.
	 */
	String makeTempDir(ClientConnector connector, String taskName, String userDefinedFolderName, String exportType  ,String pathId) {

		// 默认
		String folderName = StringUtil.getLanguageValue("Task")+"_" + taskName
				+ new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());

		// 复制资源
		if (exportType.equals("STATIC")) {
			// STATIC requires WRITE access on pathId and otherwise throws
			// TARGET_FOLDER_PURVIEW_DENY with pathId as detail. userDefinedFolderName is not used
			// on this path.
			CatalogService catalogService = new CatalogService(connector);

			// 如果没有权限写当前文件夹报告。
			if (!catalogService.isCatalogElementAccessible(pathId, "WRITE"))
				throw new QuararixException(ScheduleTaskErrorCode.TARGET_FOLDER_PURVIEW_DENY).setDetail(pathId);

			// Creates the folder under pathId with the same name and alias, and returns the new
			// folder's id.
			String folderId = catalogService.createFolder(pathId, folderName, folderName, "系统自动创建目录，用于报表导出", "", false).getId();

			return folderId;
		} 
		else
		{
			// A non-empty user-defined name replaces the timestamped default.
			if(!StringUtil.isNullOrEmpty(userDefinedFolderName))
				folderName = userDefinedFolderName;
			String folderPath = BASEDIR + "/" + folderName;
			File dir = new File(folderPath);
			// Rejects any name whose canonical path is not under BASEDIR, such as "../other",
			// before a directory is created.
			if (!isInsideBaseDir(dir))
				throw new IllegalArgumentException("Invalid folder name: " + folderName);
			// mkdirs also creates missing parents; an existing folder is reused as is.
			if (!dir.exists()) {
				dir.mkdirs();
			}

			return folderPath;
		}
	}

	/**
	 * The separator after the base makes BASEDIR itself, and siblings that share its prefix such
	 * as ./freequery_report2, fail. An IOException while resolving either path counts as outside.
	 */
	private static boolean isInsideBaseDir(File dir) {
		try {
			String base = new File(BASEDIR).getCanonicalPath();
			String path = dir.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
