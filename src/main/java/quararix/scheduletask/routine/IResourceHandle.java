/*
 * Contract for working with one catalog resource: reading its parameters and standby values,
 * naming export files, and exporting it to a file. init takes the connector and catalog element.
 * ExportResource sets the call-sequence and name-suffix flags before each export call, and calls
 * restoreSavedParamValues after STATIC exports.
 */
package quararix.scheduletask.routine;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

/**
 * 封装了与资源相关的操作。与平台数据交互使用SDK，与资源操作交互使用平台封装的接口。
 * 初始化依赖于通过SDK获取的资源元素。
 */
public interface IResourceHandle {

	public void init(ClientConnector connector, String id, ICatalogElement reportElem) ;

	public void open() ;

	public void close() ;

	public List<Parameter> getParamList();

	public List<NameValuePair> getParamStandbyValue(String paramId);

	public String makeResourceName( List<IParamValue> reportParamSetting, String name, String paramValueTypeInReportName, HashMap<String,String> pidAndNames);

	public String getParamDefaultValueByPID(String paramId); /*取得当前报表该参数的默认值。 */

	/**
	 * ExportResource passes folderId as a new catalog folder id for STATIC exports, or as a local
	 * folder path otherwise. The returned file from the last call is what it reports.
	 */
	public File export(final IParamValue[] paramsSetting, int rowNumber, String exportType, final String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath);

	public void restoreSavedParamValues();

	public IParamValue pickParamValue(IParamValue[] paramValues, String paramId);

	/**
	 * Set once per run, to true when more than one parameter combination follows.
	 * setIsLastTimeCallExport is true only on the final export call.
	 */
	public void setNeedCallExportManyTimes(boolean needCallExportManyTimes);

	public void setIsLastTimeCallExport(boolean isLastTimeCallExport);

	public void setFileNameSufParams(boolean isFileNameSufParams);

	void setFileNameSufTimestamp(boolean isExportTimestamp);

}
