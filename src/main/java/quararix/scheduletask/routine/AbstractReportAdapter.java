/*
 * Base for resource handles: init stores the connector, id and catalog element, and the element's
 * type. makeResourceName builds an export file name from the element's alias, optionally adding a
 * timestamp and one suffix per parameter setting. It then replaces characters not allowed in file
 * names and caps the length with checkFileNameLength. The flags set through the setters are kept
 * here for makeResourceName and for subclasses, which read the call-sequence flags through the
 * getters.
 */
package quararix.scheduletask.routine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

/**
 * 封装了与报表相关的操作。与平台数据交互使用SDK，与报表数据交互使用平台封装的接口。
 * 初始化依赖于通过SDK获取的资源元素。
 */
public abstract class AbstractReportAdapter implements IResourceHandle {
	protected ClientConnector connector;
	protected String type;
	protected String id;
	protected ICatalogElement reportElem;

	/**
	 * Counts names cut by checkFileNameLength in this instance and is appended to each cut name,
	 * so two long names with the same prefix still differ.
	 */
	protected int fileCount = 0;
	protected int MAXFILENAMELENGTH = 110;

	private boolean _isNeedCallExportManyTimes = false;

	private boolean _isLastTimeCallExport = false;
	private boolean _isFileNameSufParams = true;
	private boolean _isExportTimestamp=false;

	public boolean isNeedCallExportManyTimes() {
		return _isNeedCallExportManyTimes;
	}

	@Override
	public void setNeedCallExportManyTimes(boolean isNeedCallExportManyTimes) {
		this._isNeedCallExportManyTimes = isNeedCallExportManyTimes;
	}

	public boolean isLastTimeCallExport() {
		return _isLastTimeCallExport;
	}

	@Override
	public void setIsLastTimeCallExport(boolean isLastTimeCallExport) {
		this._isLastTimeCallExport = isLastTimeCallExport;
	}
	@Override
	public void restoreSavedParamValues() {
	}

	@Override
	public void init(ClientConnector connector, String id, ICatalogElement reportElem) 
	{
		this.connector = connector;
		this.id = id;
		this.reportElem = reportElem;
		// init must run before makeResourceName, which reads reportElem.
		this.type = reportElem.getType();
	}

	/**
	 * 根据SDK提供的回调结构自定义导出文件名称
	 */
	@Override
	public String makeResourceName(List<IParamValue> reportParamSetting, String reportType,
			String paramValueTypeInReportName, HashMap<String,String> pidAndNames) {
		String oldName = reportElem.getAlias();
		// With both suffix options off, the alias is returned as is, with no character replacement
		// and no length cap.
		if(!_isFileNameSufParams&&!_isExportTimestamp){
			return oldName;
		}
		StringBuilder newNameBuilder = new StringBuilder(oldName);
		if(_isExportTimestamp){
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
			String timeStamp=sdf.format(new Date());
			newNameBuilder.append("_").append(timeStamp);
		}
		if (_isFileNameSufParams){
			HashSet paramNames=new HashSet();
			if(pidAndNames==null){
				pidAndNames=new HashMap();
			}
			for(IParamValue oneSetting:reportParamSetting){
				// For FREE_REPORT, settings whose ids map to the same name in pidAndNames are
				// appended only once, and the first one wins. Ids missing from the map all give
				// null, so only the first of those is kept.
				if(reportType.equals("FREE_REPORT")){
					String pName=pidAndNames.get(oneSetting.getId());
					if(paramNames.contains(pName)){
						continue;
					}
					paramNames.add(pName);
				}
				newNameBuilder.append("_");
				// 如果使用默认值，取得默认值
				if (("$"+StringUtil.getLanguageValue("Thedefaultvalue")+"$").equals(oneSetting.getDisplayValue()) ) {
					// A display value equal to the localized default-value word wrapped in $ marks
					// a setting left at its default, so the resource's default for that id is used
					// instead.
					String paramDefaultValue = getParamDefaultValueByPID(oneSetting.getId());
					newNameBuilder.append(paramDefaultValue);
				}else {
					// VALUE selects the raw value. Any other setting uses the display value, or
					// the raw value when the display value is blank. Backslashes and slashes are
					// stripped from each part.
					if( useParamValueInReportName(paramValueTypeInReportName) )
						newNameBuilder.append(oneSetting.getValue().replace("\\", "").replace("/", ""));
					else if( StringUtil.isNullOrEmpty(oneSetting.getDisplayValue())){
						newNameBuilder.append(oneSetting.getValue().replace("\\", "").replace("/", ""));
					}else{
						newNameBuilder.append(oneSetting.getDisplayValue().replace("\\", "").replace("/", ""));
					}
				}
			}
		}
		// Replaces each of \ / : * ? " < > | with an underscore, so an alias such as "A:B" becomes
		// "A_B".
		String replaceRegex="\\\\|\\/|:|\\*|\\?|\"|<|>|\\|";
		return checkFileNameLength(newNameBuilder.toString().replaceAll(replaceRegex, "_"));
	}

	public String checkFileNameLength(String rawStr) {
			// With the 110 limit, a 130-character name keeps its first 110 characters plus the
			// counter, e.g. "...1" on the first cut and "...2" on the next. The result can
			// therefore be longer than 110.
			if(rawStr.length()>MAXFILENAMELENGTH){
				fileCount++;
				return (rawStr.substring(0,MAXFILENAMELENGTH)+fileCount);
			}
		return rawStr;
	}

	public boolean useParamValueInReportName(String paramValueTypeInReportName) {
		// True only when the setting is exactly "VALUE".
		return !StringUtil.isNullOrEmpty(paramValueTypeInReportName)&&"VALUE".equals(paramValueTypeInReportName);
	}

	/**
	 * Copies the items in order into a new raw ArrayList; the array must not be null.
	 */
	protected List arrayToList(Object[] array)
	{
		List temp = new ArrayList();
		for( Object item : array )
		{
			temp.add(item);
		}
		return temp;
	}
	
	/**
	 * 根据Id查找对应的参数值
	 */
	@Override
	public IParamValue pickParamValue(IParamValue[] paramValues, String paramId) {
		// Returns a wrapper around the first setting whose id equals paramId, or null for a null
		// array or no match. The wrapper reads the original setting on every call.
		if (paramValues != null) {
			for (final IParamValue oneSetting : paramValues) 
			{
				if (oneSetting.getId().equals(paramId)) {

					return new IParamValue() {

						@Override
						public String getDisplayValue() {
							return oneSetting.getDisplayValue();
						}

						@Override
						public String getId() {
							return oneSetting.getId();
						}

						@Override
						public String getValue() {
							return oneSetting.getValue();
						}

					};
				}
			}
		}
		return null;
	}
	@Override
	public void setFileNameSufParams(boolean isFileNameSufParams){
		this._isFileNameSufParams=isFileNameSufParams;
	}

	@Override
	public void setFileNameSufTimestamp(boolean isExportTimestamp) {
		this._isExportTimestamp=isExportTimestamp;
	}
}
