/*
 * Exports one catalog report to files: to a local folder under BASEDIR, or, for the STATIC type,
 * as a static query copy in a new catalog folder. The constructor (or init) opens the report
 * through the service that matches its catalog type and keeps the client handle. Callers may then
 * set parameters, row count, folder depth and naming options before calling exportReport.
 * exportReport makes the target folder and either runs doExecute once, or, through doCombination,
 * once for every combination of parameter values. reportType picks the service used at every step,
 * and targetFile ends up pointing at the last file written, or at the folder for an enumerated
 * local export.
 */
package quararix.scheduletask.component;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.managereport.IParam;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameter;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.analysisreport.AnalysisReportService;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.graphicreport.GraphicReport;
import quararix.sdk.service.managereport.AbstractManageReport;
import quararix.sdk.service.managereport.ComplexReport;
import quararix.sdk.service.managereport.ManageReportService;
import quararix.sdk.service.managereport.MetricReport;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.sdk.service.simplereport.Report;
import quararix.util.StringUtil;

/**
 * 报表导出任务
 *
 */
public class ExportReportComponent extends BaseComponent {

	/**
	 * Catalog element loaded in init; its alias is the start of every exported file or query name.
	 */
	private ICatalogElement reportElem;
	private Report sdkReport;
	private ManageReportService manageReportService;
	/**
	 * Handle that the manage, OLAP and dashboard services are called with; for simple reports it
	 * is just the report id, and it stays empty for unsupported types.
	 */
	private String reportClientID = "";
	private AbstractManageReport manageReport;
	private CatalogService catalogService;
	private AnalysisReportService analysisReportService;
	private GraphicReport graphicReport;
	/**
	 * Set together with currentReportParamSetting by setReportParam; true makes exportReport
	 * enumerate parameter values instead of exporting once.
	 */
	private boolean exportByEveryParam = false;
	/**
	 * Each entry is a triple {parameter id, value, display name}, matched on index 0 by
	 * getCurrentReportParamSetting.
	 */
	private List<String[]> currentReportParamSetting = null;
	/**
	 * Passed to sdkReport.execute as the row count, so it only matters for simple reports.
	 */
	private int rowsPerPage = 100;
	private String taskName = "";
	
	//导出后该对象指向新建的文件或者文件夹，便于后续对其进行写入数据库、发邮件等操作.
	private File targetFile = null;
	
	/**
	 * Catalog type string that every branch in this class compares against: SIMPLE_REPORT,
	 * METRIC_REPORT, FREE_REPORT, OLAP_REPORT, Dashboard or DashboardMap.
	 */
	private String reportType = "";
	
	/**
	 * 导出的报表组件文件根目录
	 */
	final static String BASEDIR = "./freequery_report";
	
	/**
	 * 用户自定义报表组件路径名
	 */
	private String userDefinedFolderName = null;
	/**
	 * 文件导出深度
	 */
	private int folderDepth = 0;
	/**
	 * 在组件导出后组件名中参数值的类型
	 */
	private String paramValueTypeInReportName = null;
	/**
	 * dashboard相关图片resource路径
	 */
	private String resourceBasePath = null;

	/**
	 * Opens the report right away, so a missing report or a denied permission fails here rather
	 * than at export time.
	 */
	public ExportReportComponent(ClientConnector con, String reportId, String taskName) {
		super(con);
		init(con, reportId, taskName);
	}
	
	/**
	 * Leaves every service and the report unopened; a subclass using it must call init before
	 * exportReport or the other methods.
	 */
	protected ExportReportComponent(ClientConnector con) {
		super(con);
	}
	
	/**
	 * Creates only the service that the element's type needs, so the other service fields stay
	 * null and must not be used for that type.
	 */
	protected void init(ClientConnector con , String reportId, String taskName){ 
		this.taskName = taskName;
		catalogService = new CatalogService(con);
		// A null element is reported as either not found or no permission, with the id as detail.
		reportElem = catalogService.getCatalogElementById(reportId);
		if (reportElem == null)
			throw new QuararixException(ScheduleTaskErrorCode.PAGE_NOT_FOUND_OR_PURVIEW_DENY).setDetail(reportId);
		this.reportType = reportElem.getType();
		// Types other than these open nothing and leave reportClientID empty. Enumeration then
		// throws in exportReport.
		if ("SIMPLE_REPORT".equals(reportType)) {
			sdkReport = new Report(con);
			this.reportClientID = reportId;
			sdkReport.open(reportId);
		} else if ("METRIC_REPORT".equals(reportType) || "FREE_REPORT".equals(reportType)) {
			manageReportService = new ManageReportService(con);
			// Metric and free reports are opened by the element's name, not by the id passed in,
			// and the client id comes from the opened report.
			manageReport = manageReportService.openReportByName(reportElem.getName());
			this.reportClientID = manageReport.getClientId();
		} else if ("OLAP_REPORT".equals(reportType)) {
			analysisReportService = new AnalysisReportService(con);
			reportClientID = analysisReportService.openAnalysisReport(reportId);
		} else if(isDashboard()) {
			graphicReport = new GraphicReport(con);
			reportClientID = graphicReport.open(reportId);
		}
    }

	/**
	 * 对于简单报表来说
	 * 导出一张报表需要两个参数
	 * ①要导出哪张报表
	 * ②具体的参数值，一般定时任务都不会去设置参数值，因此要修改成设置默认参数
	 * 一、如果用户选择“以参数值导出”，那么传入的是“ currentReportParamSetting是null”，然后把所有当前报表的所有参数都设置初始值（这是客户端传入的值）
	 * 二、如果用户选择“多张报表导出”，用地址中的“参数值-参数值标识”，设置“参数值-参数值标题”
	 * @param	everyParam	 	boolean
	 * @param	reportParamSetting	List<String[]>
	 */
	public void setReportParam(boolean everyParam, List<String[]> reportParamSetting) {
		// Only stores the values; they take effect in the next exportReport call.
		exportByEveryParam = everyParam;
		currentReportParamSetting = reportParamSetting;
		
	}
	
	/**
	 * 导出报表
	 * @param exportType 可取参数 
	 * STATIC - 静态语句，此时pathId是一个有权限的文件夹Id
	 * EXCEL  - 导出为Excel文件，此时pathId是一个本地文件夹
	 * TXT- 导出为TXT文件，此时pathId是一个本地文件夹
	 * CSV- 导出为CSV文件，此时pathId是一个本地文件夹
	 * HTML- 导出为HTML文件，此时pathId是一个本地文件夹
	 * @param exportSetting
	 * {"pathId":"","delimiter":""}
	 * pathId, exportType为"STATIC"时, 是文件夹的ID; 为其他类型时,是本地文件夹的路径
	 * delimiter, CSV导出时使用的分隔符
	 * @param paramValueMap
	 */
	public void exportReport(String exportType, String exportSetting, Map<String,String> paramValueMap){
		// 导出文件所在路径
		String pathId = "";
		// 导出csv文件的分隔符
		String delimiter = ",";
		
		// The setting is tried as JSON first. pathId is only read for STATIC exports; local
		// exports always go under BASEDIR.
		try {
			JSONObject settingObj = JSONObject.fromString(exportSetting);
			if (settingObj.has("pathId"))
				pathId = settingObj.getString("pathId");
			if (settingObj.has("delimiter"))
				delimiter = settingObj.getString("delimiter");
		} catch (Exception e) {
			// A non-JSON setting is taken as a bare folder id, so the same string also becomes the
			// delimiter.
			pathId = exportSetting;
			delimiter = exportSetting;
		}
		
			
		//如果导出到本地路径，先对一些特殊信息进行识别和处理
		extractExportSetting(exportSetting);
		
		
		//如果导出到一个新的文件夹下
		String folderId = makeTempDir(exportType, pathId);
		
		// Enumeration needs a parameter list from the opened report; types other than the five
		// handled ones throw here.
		if(exportByEveryParam )
		{
			List<Parameter> paramList = null;
			if(reportType.equals("SIMPLE_REPORT"))
				paramList = sdkReport.getParameters();
			else if(isDashboard()) {
				paramList = graphicReport.getParams();
			} else if ("METRIC_REPORT".equals(reportType) || "FREE_REPORT".equals(reportType))
				paramList = manageReport.getParameters();
			else if("OLAP_REPORT".equals(reportType)){
				paramList = analysisReportService.getParameters(reportClientID);
			}
			else throw new QuararixException(ScheduleTaskErrorCode.PARAM_ENUM_SUPPORT_SIMPLE_REPORT_ONLY).setDetail(reportType);
			
			int paramNum = 0;
			if(paramList != null)
				paramNum = paramList.size();
					
			// A report without parameters is exported once with whatever settings were stored,
			// just as when enumeration is off.
			if( paramNum == 0 ){
				doExecute(currentReportParamSetting, exportType, delimiter, rowsPerPage, folderId, paramValueMap);				
			}else{
				// Passed as null on purpose: doCombination builds the shared list itself at depth
				// 0.
				List<String[]> tempReportParamSetting = null;
				doCombination( paramList, 0 , tempReportParamSetting, exportType, delimiter, folderId, paramValueMap);
				//不是静态保存的话，要返回文件夹File对象
				if(exportType.equals("STATIC")!=true)
					targetFile = new File(folderId);
			}				
		}
		else{
			// Single export: the stored settings, possibly null, are applied and one file or
			// static copy is made.
			doExecute( currentReportParamSetting, exportType, delimiter, rowsPerPage, folderId, paramValueMap);
		}
	}

	/**
	 * 递归排列参数的值，每一种排列情况都执行一次数据查询
	 * @param paramList
	 * @param paramPointer
	 * @param tempReportParamSetting
	 * @param exportType
	 * @param delimiter
	 * @param folderId
	 * @param paramValueMap 
	 */
	private void doCombination(List<Parameter> paramList, int paramPointer , List<String[]> tempReportParamSetting, String exportType, String delimiter, String folderId, Map<String,String> paramValueMap){
		
		// Depth-first walk over the parameters that calls doExecute once per combination. For
		// example, two parameters with values {A,B} and {X,Y} give four exports in the order A-X,
		// A-Y, B-X, B-Y. tempReportParamSetting works as a stack: an entry is pushed before
		// recursing and popped afterwards, so at a leaf it holds exactly one value per parameter.
		if(paramPointer == 0)//证明现在是第一层
			tempReportParamSetting = new ArrayList<String[]>();

		// Fetches the candidate values for the current parameter from the service that matches the
		// report type.
		Parameter param = paramList.get(paramPointer);
		
		List<NameValuePair> values = null;
		
		if(isDashboard()) {
			values = graphicReport.getParamStandbyValue(param.getId());
		} else if( "SIMPLE_REPORT".equals(reportType) ){
			values = sdkReport.getParamStandbyValue(param.getId());
		}else if("METRIC_REPORT".equals(reportType)|| "FREE_REPORT".equals(reportType) ){
			values = manageReport.getParamStandbyValue(param.getId());
		}else if("OLAP_REPORT".equals(reportType)){
			values = analysisReportService.getParamStandbyValue(reportClientID, param.getId());
		}
		
		// A stored setting whose value is not the enumerate-all tag narrows this parameter to that
		// single value, with its display name taken from the setting.
		String[] oneSetting = getCurrentReportParamSetting(param.getId());
		//如果没有这个参数选择相应的参数值，默认选择要导出该参数所有值；
		//如果选择了特定的参数值，则只对该参数值所对应的报表进行导出
		if(oneSetting != null && !oneSetting[1].equals("$"+ StringUtil.getLanguageValue("Enumerationvalues") +"$"))
		{
			values = new ArrayList<NameValuePair>();
			NameValuePair defaultNameValuePair = new NameValuePair();
			defaultNameValuePair.setName(oneSetting[2]);
			defaultNameValuePair.setValue(oneSetting[1]);
			values.add(defaultNameValuePair);
		}
		
		// Without candidate values, the parameter's default is used. It must parse as a JSON array
		// of arrays; element [0][0] is taken, so [["East","East region"]] gives "East".
		if (values == null ){
			values = new ArrayList<NameValuePair>();
			NameValuePair defaultNameValuePair = new NameValuePair();
			defaultNameValuePair.setName(param.getName());
			defaultNameValuePair.setValue( new JSONArray(param.getDefaultValue()).getJSONArray(0).getString(0) );
			values.add( defaultNameValuePair );
		}
		
		for(NameValuePair tempValue : values ){
			//如果是用户自定义的文件层级，则这里再建文件夹
			String fileFolderId = folderId;
			// Only the first folderDepth parameters create subfolders, and only when there is more
			// than one parameter. With depth 1 and parameters Region and Year, each region gets
			// its own folder holding one file per year.
			if(paramPointer < folderDepth && paramList.size() > 1) {
				String subFolder = "";
				if (useParamValueInReportName()) {
					// The folder is named by the value when naming by VALUE is set; otherwise it
					// is named by the display name.
					subFolder = tempValue.getValue();
				} else {
					subFolder = tempValue.getName();
				}
				fileFolderId = folderId + "/" + subFolder;
				// The subfolder must resolve inside its parent, so a value containing ".." cannot
				// place files elsewhere.
				checkInsideDir(folderId, fileFolderId);
				File dir = new File(fileFolderId);
				if (!dir.exists())
					dir.mkdirs();
			}
			
			// Same triple layout as currentReportParamSetting, so doExecute and makeReportName
			// read both the same way.
			String[] thisParamValue = new String[3];
			thisParamValue[0] = param.getId();
			thisParamValue[1] = tempValue.getValue(); 
			thisParamValue[2] = tempValue.getName();
			
			// The default-value tag leaves the report's own default in place.
			if(tempValue.getValue().equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")) {
			}else if(isDashboard()) {
				// The value is set on the open report now, and doExecute sets it again from the
				// triple before running.
				graphicReport.setParamValue(param.getId(), tempValue.getValue(), "");
			}else if("SIMPLE_REPORT".equals(reportType)){
				sdkReport.setParamValue(param.getId(),tempValue.getValue());
			}else if("METRIC_REPORT".equals(reportType) || "FREE_REPORT".equals(reportType)){
				manageReport.setParamValue(param.getId(), tempValue.getValue(),"");
			}else if("OLAP_REPORT".equals(reportType)){
				analysisReportService.setParamValue(reportClientID, param.getId(), tempValue.getValue(), "");
			}
			
			// Pushed before descending, so deeper levels and the leaf export see this choice.
			tempReportParamSetting.add( thisParamValue );
			
			//这是递归的出口，如果下一层指针就是最后一层，那么就应该执行doExecute
			if(paramPointer + 1 == paramList.size() ){
				doExecute(tempReportParamSetting, exportType, delimiter, rowsPerPage, fileFolderId, paramValueMap);
			}
			else{
				doCombination(paramList, paramPointer+1, tempReportParamSetting, exportType, delimiter, fileFolderId, paramValueMap);
			}
			
			// Arrays use identity equality, so this removes exactly the array added in this
			// iteration even if another entry holds the same strings.
			tempReportParamSetting.remove( thisParamValue );
		
		}
	}
	
	/**
	 * 获得这个参数在此次导出动作中的具体参数设定（如果没有具体设定，则返回null）
	 * @param id
	 * @return
	 */
	private String[] getCurrentReportParamSetting(String id) {
		// Linear scan that returns the first entry whose id matches; a null or empty list gives
		// null, meaning all values are exported.
		if(currentReportParamSetting != null)
			for(String[] oneSetting : currentReportParamSetting){
				if(oneSetting[0].equals(id))
					return oneSetting;
			}
		
		return null;
	}
	
	/**
	 * 如果要导出到新文件夹的话
	 * @param exportType 导出类型
	 * @param pathId 路径id
	 * @return
	 */
	private String makeTempDir( String exportType, String pathId ){
		// Default name: the localized task word, the task name and a timestamp in the form
		// _yyyyMMdd_HHmmss. Two runs in the same second get the same folder.
		String folderName = StringUtil.getLanguageValue("Task") + "_" + taskName + new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());
		
		// A static export needs WRITE access to the catalog folder pathId; a new subfolder is
		// created there, and its id is returned in place of pathId.
		if(exportType.equals("STATIC")){
			CatalogService catalogService = new CatalogService(getClientConnector());
			if(!catalogService.isCatalogElementAccessible (pathId , "WRITE") )
				throw new QuararixException(ScheduleTaskErrorCode.TARGET_FOLDER_PURVIEW_DENY).setDetail(pathId);
			ICatalogElement resultElem = catalogService.createFolder(pathId, folderName, folderName , StringUtil.getLanguageValue("Schedule_Crate_Dir_Auto_For_Export_Report"), "", false);
			pathId =  resultElem.getId();
		}else{
			//如果用户自定义了保存路径名字要用用户的
			if( !StringUtil.isNullOrEmpty(userDefinedFolderName) ){
				// A user-defined name replaces the timestamped one, so repeated runs write into
				// the same folder.
				folderName = userDefinedFolderName;
			}
			
			String folderPath = BASEDIR + "/" + folderName;
			// Names such as "../x" resolve outside BASEDIR and are rejected before any directory
			// is made.
			checkInsideDir(BASEDIR, folderPath);
			
			File dir =new File(folderPath);  
			if (!dir.exists())  {
				dir.mkdirs();
			}
			
			pathId = folderPath;
		}
		// The result is a catalog folder id for STATIC and a local path for every other type, and
		// doExecute reads it the same way.
		return pathId;
	}
	
	/**
	 * 确认路径位于指定目录之内
	 * @param baseDir 目录
	 * @param path 路径
	 */
	private static void checkInsideDir(String baseDir, String path) {
		// Both paths are made canonical, so "." and ".." segments and links are resolved before
		// they are compared.
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = new File(path).getCanonicalPath();
			// The separator is added to the prefix so that a sibling such as "/base2" does not
			// pass as being inside "/base"; the base itself is allowed.
			if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
				throw new QuararixException(ScheduleTaskErrorCode.TARGET_FOLDER_PURVIEW_DENY).setDetail(path);
		} catch (IOException e) {
			// A failure to resolve either path is reported as an execution error, not as a
			// permission error.
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
		}
	}

	/**
	 * 执行导出
	 * @param reportParamSetting
	 * @param exportType
	 * @param delimiter
	 * @param rowNumber
	 * @param folderId
	 * @param paramValueMap
	 */
	private void doExecute( List<String[]> reportParamSetting, String exportType, String delimiter, int rowNumber, String folderId, Map<String,String> paramValueMap){
		//把一些需要的参数名都在这里固定下来，无论什么导出方式，新文件都要使用
		// Without a setReportParam call, or with a null list, no parameter is set.
		if (reportParamSetting == null)
			reportParamSetting = new ArrayList<String[]>();
		// The name is built before any parameter is set, from the same settings list.
		String newReportName = makeReportName(reportParamSetting);
		//把参数设置放入paramValueMap
		for(String[] oneSetting : reportParamSetting ){
			// Fills the caller's map by parameter alias: the default display value for the default
			// tag, the raw value when the display name is empty, and the display name otherwise.
			// Later combinations overwrite the same keys.
			String paramAlias = getParamAliasByPID(oneSetting[0]);
			if(oneSetting[2].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")){
				String paramDefaultValue = getParamDefaultValueByPID(oneSetting[0]);
				paramValueMap.put(paramAlias, paramDefaultValue);
			}else if(StringUtil.isNullOrEmpty(oneSetting[2])) {
				paramValueMap.put(paramAlias, oneSetting[1]);
			} else {
				paramValueMap.put(paramAlias, oneSetting[2]);
			}
		}
		
		//简单报表的导出
		if(reportType.equals("SIMPLE_REPORT")){
			//设置参数值
			for(String[] oneSetting : reportParamSetting ){
				// The default tag is skipped, so the report keeps its own default for that
				// parameter.
				if(!oneSetting[1].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$") )
					sdkReport.setParamValue(oneSetting[0], oneSetting[1], oneSetting[2]);
			}
			//执行
			int totalRow = sdkReport.execute(rowNumber);
			//如果是静态化
			if(exportType.equals("STATIC")){
				// The static path saves the executed query, clones it into the new catalog folder
				// under the generated name, and dumps the data into the clone; no local file is
				// written and targetFile is left unchanged.
				sdkReport.updateQuery();
				String newReportId = sdkReport.cloneQuery("", folderId, newReportName, newReportName, StringUtil.getLanguageValue("Staticstatementsderivedfromthesystem"));
				sdkReport.dump(newReportId);
			}else{
				// Any type other than these four gives a file with no extension.
				String suffix = "";
				if(exportType.equals("EXCEL"))
					suffix = ".xls";
				else if(exportType.equals("TXT"))
					suffix = ".txt";
				else if(exportType.equals("CSV"))
					suffix = ".csv";
				else if(exportType.equals("HTML"))
					suffix = ".html";
				File tempFile = new File(folderId + "/" + newReportName + suffix);
				
				// Excel export is always given a comma and a fixed row limit of "65535"; the other
				// formats use the configured delimiter and the row count returned by execute.
				try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
					if(exportType.equals("EXCEL"))
						sdkReport.doExport("EXCEL", ",",  "65535",outputstream);
					else
						sdkReport.doExport(exportType, delimiter, totalRow + "", outputstream, resourceBasePath);

					outputstream.close();
					// Set only after the export call returns, so a failed export leaves the
					// previous target in place.
					targetFile = tempFile;
				} catch (FileNotFoundException e) {
					throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
				} catch (IOException e) {
					throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
				}
				
			}
		//指标看板的导出
		}else if(reportType.equals("METRIC_REPORT")){
			// Metric reports are always written as .xls through exportExcel, whatever exportType
			// asks for, after getData refreshes the data.
			for(String[] oneSetting : reportParamSetting ){
				if(!oneSetting[1].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$") )
					((MetricReport)manageReport).setParamValue(oneSetting[0], oneSetting[1], oneSetting[2]);
			}
			//执行
			manageReportService.getData(reportClientID);
			//导出
			File tempFile = new File(folderId + "/" + newReportName + ".xls");
			try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
				manageReportService.exportExcel(reportClientID, outputstream);
				
				outputstream.close();
				targetFile = tempFile;
			} catch (FileNotFoundException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			} catch (IOException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			}
		//自由报表的导出
		}else if(reportType.equals("FREE_REPORT")){
			// Free reports follow the metric path, but refresh through refreshComplexReport before
			// the Excel export.
			for(String[] oneSetting : reportParamSetting ){
				if(!oneSetting[1].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$") )
					((ComplexReport)manageReport).setParamValue(oneSetting[0], oneSetting[1], oneSetting[2]);
			}
			//执行
			manageReportService.refreshComplexReport(reportClientID);
			//导出
			File tempFile = new File(folderId + "/" + newReportName + ".xls");
			try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
				manageReportService.exportExcel(reportClientID, outputstream);
				
				outputstream.close();
				targetFile = tempFile;
			} catch (FileNotFoundException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			} catch (IOException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			}
		}else if(StringUtil.equals("OLAP_REPORT", reportType)){
			//设置参数值
			for(String[] oneSetting : reportParamSetting ){
				// Unlike the other types, OLAP reports explicitly reset a parameter to its default
				// when the setting carries the default tag.
				if(!oneSetting[1].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$") )
					analysisReportService.setParamValue(reportClientID, oneSetting[0], oneSetting[1], oneSetting[2]);
				else
					analysisReportService.setParameterValueAsDefault(reportClientID, oneSetting[0]);
			}
			
			String suffix = "";
			if(exportType.equals("EXCEL"))
				suffix = ".xls";
			if(exportType.equals("TXT"))
				suffix = ".txt";
			if(exportType.equals("CSV"))
				suffix = ".csv";
			else if(exportType.equals("HTML"))
				suffix = ".html";
			File tempFile = new File(folderId + "/" + newReportName + suffix);
			
			try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
				// The OLAP service writes the chosen format directly to the stream, using the
				// delimiter and the resource path.
				analysisReportService.doExport(reportClientID, exportType, delimiter, outputstream, resourceBasePath);
				outputstream.close();
				targetFile = tempFile;
			} catch (FileNotFoundException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			} catch (IOException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			}
		}else if(isDashboard()) {
			//设置参数值
			for(String[] oneSetting : reportParamSetting ){
				// Dashboards apply the same non-default settings, then export as Excel, JPEG or
				// HTML by extension; other types get no extension.
				if(!oneSetting[1].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$") )
					graphicReport.setParamValue(oneSetting[0], oneSetting[1], oneSetting[2]);
			}
			
			String suffix = "";
			if("EXCEL".equals(exportType)) {
				suffix = ".xls";
			} else if("JPEG".equals(exportType)) {
				suffix = ".jpeg";
			} else if(exportType.equals("HTML")){
				suffix = ".html";
			}
			File tempFile = new File(folderId + "/" + newReportName + suffix);
			
			try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
				if(exportType.equals("HTML"))
					graphicReport.doExport( exportType,  outputstream);
				else
					graphicReport.doExport( exportType,  outputstream);
				outputstream.close();
				targetFile = tempFile;
			} catch (FileNotFoundException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			} catch (IOException e) {
				throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
			}
		}
	}
	
	
	/**
	 * 在原来文件的后面加上参数值的字符串，作为导出后的文件名字，是文件名后缀前的部分
	 * @param reportParamSetting
	 */
	private String makeReportName( List<String[]> reportParamSetting ){
		// The name is the element alias plus "_" and one value per setting, in list order.
		String oldName = reportElem.getAlias();
		StringBuilder newNameBuilder = new StringBuilder(oldName);
		//不断去重的参数名
		HashSet<String> paramNames = new HashSet<String>();
		//只是自由报表用的到
		HashMap<String,String> pidAndNames = new HashMap<String,String>();
		//如果是自由表，需要把参数id和参数名字放进去
		if(reportType.equals("FREE_REPORT")){
			// For free reports, parameter ids are mapped to names so that parameters sharing a
			// name add only one segment.
			List<IParam> params = ((ComplexReport)manageReport).getParams();
			for (IParam param : params) {
				pidAndNames.put(param.getId(), param.getName());
			}
		}
		
		for( String[] oneSetting : reportParamSetting ){
			//对于自由表来说，自由表时有可能存在相同名字的参数的，这样导出文件时，就没必要每个相同名字都导出一次
			if(reportType.equals("FREE_REPORT")){
				String pName = pidAndNames.get(oneSetting[0]);
				// Only the first setting for each parameter name is kept; later ones with the same
				// name are skipped.
				if(paramNames.contains( pName ) ){
					continue;
				} else {
					paramNames.add(pName);
				}
			}
			
			newNameBuilder.append("_");
			
			// The default tag is replaced by the parameter's current display default, so the file
			// name shows a real value.
			if(oneSetting[2].equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")){
				String paramDefaultValue = getParamDefaultValueByPID(oneSetting[0]);
				newNameBuilder.append(paramDefaultValue);
			}else{
				if (useParamValueInReportName()) {
					// Slashes are removed here, and the end of this method replaces the remaining
					// characters \ / : * ? " < > | with "_". For example, alias "Sales" with values
					// "East" and "Q1" gives "Sales_East_Q1".
					newNameBuilder.append(oneSetting[1].replace("\\", "").replace("/", ""));
				} else if (StringUtil.isNullOrEmpty(oneSetting[2])) {
					newNameBuilder.append(oneSetting[1].replace("\\", "").replace("/", ""));
				} else {
					newNameBuilder.append(oneSetting[2].replace("\\", "").replace("/", ""));//以显示出来的参数值，生成的名字更容易看明白
				}
			}
			
		}
		
		//以参数值为文件名时，替换掉非法字符
		String replaceRegex = "\\\\|\\/|:|\\*|\\?|\"|<|>|\\|";
		// Characters not allowed in file names become "_", so a segment "A:B" ends up as "A_B".
		return newNameBuilder.toString().replaceAll(replaceRegex, "_");	
	}
	
	/**
	 * 通过参数的ID，来获得参数的默认显示值
	 * @param pid
	 * @return
	 */
	private String getParamDefaultValueByPID(String pid){
		// Returns the display value of the parameter with this id, or the default tag itself when
		// no parameter matches.
		if(reportType.equals("SIMPLE_REPORT")){
			List params = sdkReport.getParameters();
			for (Object param : params) {
				Parameter p = (Parameter) param;
				if(p.getId().equals(pid)) {
					return p.getDisplayValue();
				}
			}
			return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
		}else if(reportType.equals("METRIC_REPORT")){
			List<IParam> params = ((MetricReport)manageReport).getParams();
			for (IParam param : params) {
				if(param.getId().equals(pid))
					return param.getDisplayValue();
			}
			return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
		}else if(reportType.equals("FREE_REPORT")){
			List<IParam> params = ((ComplexReport)manageReport).getParams();
			for (IParam param : params) {
				if(param.getId().equals(pid))
					return param.getDisplayValue();
			}
			return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
		}else if(StringUtil.equals("OLAP_REPORT", reportType)){
			// For OLAP, the display value is the second element of the returned list, and a
			// shorter list falls back to the tag.
			List<String> displayValues = analysisReportService.getParameterDefaultValue(reportClientID, pid);
			if(displayValues.size() > 1)
				return displayValues.get(1);
		}else if(isDashboard()){
			List<Parameter> params = graphicReport.getParams();
			for (Parameter param : params) {
				if(pid.equals(param.getId()))
					return param.getDisplayValue();
			}
		}
		return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
	}
	
	/**
	 * 通过参数的ID，来获得参数的alias，如果找不到参数则返回ID
	 * @param pid
	 * @return
	 */
	private String getParamAliasByPID(String pid){
		// Dashboards are not looked up here, so their parameters are keyed in paramValueMap by id.
		if(reportType.equals("SIMPLE_REPORT")){
			List params = sdkReport.getParameters();
			for (Object param : params) {
				Parameter p = (Parameter) param;
				if(p.getId().equals(pid))
					return p.getAlias();
			}
		}else if(reportType.equals("METRIC_REPORT")){
			List<IParam> params = ((MetricReport)manageReport).getParams();
			for (IParam param : params) {
				if(param.getId().equals(pid))
					return param.getAlias();
			}
		}else if(reportType.equals("FREE_REPORT")){
			List<IParam> params = ((ComplexReport)manageReport).getParams();
			for (IParam param : params) {
				if(param.getId().equals(pid))
					return param.getAlias();
			}
		}else if(StringUtil.equals("OLAP_REPORT", reportType)){
			IParameter param = analysisReportService.getParameter(reportClientID, pid);
			if(param != null)
				return param.getAlias();
		}
		return pid;
	}
	
	
	/**
	 * Only simple reports use this value, through execute in doExecute.
	 */
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * Same field as getTargetFile; it is null until an export writes a local file or an enumerated
	 * local export ends.
	 */
	public File getFile(){
		return targetFile;
	}

	/**
	 * Both dashboard types share the GraphicReport path in every branch.
	 */
	public boolean isDashboard() {
		return "Dashboard".equals(reportType) || "DashboardMap".equals(reportType);
	}
	
	/**
	 * 设置Dashboard相关配置
	 * @param dashboardSetting
	 * {
	 * "width":"1100", //the width of dashboard
	 * "height":"1000" //the height of dashboard
	 * }
	 */
	public void setDashboardConfig(String dashboardSetting) {
		// Does nothing unless a dashboard was opened in init.
		if (graphicReport == null) return;
		JSONObject obj = new JSONObject(dashboardSetting);
		if (obj.has("width")) graphicReport.setWidth(obj.getString("width"));
		if (obj.has("height")) graphicReport.setHeight(obj.getString("height"));
		
		// resourceBasePath is only applied if it was already read, which extractExportSetting does
		// before calling this.
		if (!StringUtil.isNullOrEmpty(resourceBasePath)) {
			graphicReport.setFlashBasePath(resourceBasePath);
		}
	}

	public String getUserDefinedFolderName() {
		return userDefinedFolderName;
	}
	
	public void setUserDefinedFolderName(String userDefinedFolderName) {
		this.userDefinedFolderName = userDefinedFolderName;
	}

	public int getFolderDepth() {
		return folderDepth;
	}
	
	public void setFolderDepth(int folderDepth) {
		this.folderDepth = folderDepth;
	}
	
	/**
	 * 对要导出到本地的相关信息进行提取
	 */
	public void extractExportSetting(String exportSetting){
		// A plain folder id or path carries none of these settings.
		if(StringUtil.isNullOrEmpty(exportSetting) || !exportSetting.trim().startsWith("{"))
			return;
		JSONObject obj = JSONObject.fromString(exportSetting);
		if (obj.has("userDefinedFolderName"))
			userDefinedFolderName = obj.getString("userDefinedFolderName");
		if(obj.has("folderDepth"))
			folderDepth = obj.getInt("folderDepth");
		if(obj.has("paramValueTypeInReportName"))
			paramValueTypeInReportName = obj.getString("paramValueTypeInReportName");
		if(obj.has("resourceBasePath")) {
			resourceBasePath = obj.getString("resourceBasePath");
		}
		
		// Dashboard width and height come from the same setting object.
		if(isDashboard()) {
			setDashboardConfig(exportSetting);
		}
	}
	
	/**
	 * Only the exact string "VALUE" switches naming to raw values; null or any other string uses
	 * display names.
	 */
	public boolean useParamValueInReportName(){
		return  !StringUtil.isNullOrEmpty(paramValueTypeInReportName) && "VALUE".equals(paramValueTypeInReportName);
	}
	
	/**
	 * 通过名字或别名到某报表中找参数ID，找不到就返回名字
	 * @param name
	 * @return
	 */
	protected String getParamIdByName(String name){
		// Returns the id of the first parameter whose name or alias equals the argument; with no
		// match, or for dashboards, the name itself comes back.
		if(reportType.equals("SIMPLE_REPORT")){
			List params = sdkReport.getParameters();
			for (Object param : params) {
				Parameter p = (Parameter) param;
				if(p.getName().equals(name) || p.getAlias().equals(name))
					return p.getId();
			}
		}else if(reportType.equals("METRIC_REPORT")){
			List<IParam> params = ((MetricReport)manageReport).getParams();
			for (IParam param : params) {
				if(param.getName().equals(name) || param.getAlias().equals(name))
					return param.getId();
			}
		}else if(reportType.equals("FREE_REPORT")){
			List<IParam> params = ((ComplexReport)manageReport).getParams();
			for (IParam param : params) {
				if(param.getName().equals(name) || param.getAlias().equals(name))
					return param.getId();
			}
		}else if(StringUtil.equals("OLAP_REPORT", reportType)){
			// For OLAP, the name is passed straight to getParameter, which is also used with ids
			// in getParamAliasByPID.
			IParameter param = analysisReportService.getParameter(reportClientID, name);
			if(param != null)
				return param.getId();
		}
		return name;
	}

	public File getTargetFile() {
		return targetFile;
	}

	/**
	 * Lets a caller replace the exported file or folder that getFile and getTargetFile return.
	 */
	public void setTargetFile(File targetFile) {
		this.targetFile = targetFile;
	}
}
