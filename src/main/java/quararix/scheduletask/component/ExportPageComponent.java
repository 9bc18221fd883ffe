/*
 * Exports a portal page through PortalService into files, either once with the stored parameter
 * settings or once for each combination of parameter candidate values. A caller runs init
 * (directly or through the public constructor), then setReportParam, then exportPage, because
 * every page call uses the handle that init opens. exportPage creates an output folder and either
 * calls doExecute directly or walks parameter combinations recursively through doCombination,
 * which calls doExecute at each leaf. doExecute sets the values, runs the page's queries and
 * streams the export into a file named by makeReportName. targetFile holds the last written file,
 * or the folder after a combination export.
 */
package quararix.scheduletask.component;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.portal.PortalService;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.util.StringUtil;

public class ExportPageComponent extends BaseComponent {
	/**
	 * Catalog element of the opened page; its id is used to list parameters and its alias starts
	 * every output file name.
	 */
	private ICatalogElement reportElem;
	private CatalogService catalogService;
	private PortalService portalService;
	/**
	 * Handle returned by openEntirePage; every later parameter, query and export call is made
	 * against it, so it must be set before exporting.
	 */
	private String pageClientId; // 加载的页面

	// 是否将每种参数进行组合后，每组参数生成一张报表 默认false.
	private boolean exportByEveryParam = false;
	// 当前报表的参数设置
	private List<String[]> currentReportParamSetting = null;
	// cvs导出行计算
	private int rowsPerPage = 100;
	
	// 任务名称
	private String taskName = "";
	//导出成功的输出文件
	private File targetFile = null;

	// 开放出去的导出静态文件存放的基础目录，如果定时导出时选择申请文件夹的话，就不依赖于这个目录了
	static final String BASEDIR = "./freequery_report";
	// 表示显示默认值的标记
	private static String TAG_DEFAULT_VALUE = "$"
			+ StringUtil.replaceLanguage("${Thedefaultvalue}", CommonConfiguration.getInstance().getLocale()) + "$";
	/**
	 * A setting whose value equals this marker keeps all of the page's candidate values in
	 * doCombination; any other value pins the parameter to that single value.
	 */
	private static String TAG_ENUM_VALUE = "$"
			+ StringUtil.replaceLanguage("${Enumerationvalues}", CommonConfiguration.getInstance().getLocale()) + "$";

	public ExportPageComponent(ClientConnector clientConnector, String reportId, String taskName) {
		super(clientConnector);
		init(clientConnector, reportId, taskName);
	}

	/**
	 * Leaves the services, handle and element null, so a subclass must call init before any
	 * export.
	 */
	protected ExportPageComponent(ClientConnector clientConnector) {
		super(clientConnector);
	}

	/**
	 * Opens the page first and then looks up its catalog element. A null element raises
	 * PAGE_NOT_FOUND_OR_PURVIEW_DENY with the page id as detail. Calling init again replaces the
	 * handle and element, which lets one instance export several items in turn.
	 */
	protected void init(ClientConnector clientConnector, String pageId, String taskName) {
		this.taskName = taskName;

		portalService = new PortalService(clientConnector);
		pageClientId = portalService.openEntirePage(pageId);

		catalogService = new CatalogService(clientConnector);
		reportElem = catalogService.getCatalogElementById(pageId);
		if (reportElem == null)
			throw new QuararixException(ScheduleTaskErrorCode.PAGE_NOT_FOUND_OR_PURVIEW_DENY).setDetail(pageId);
	}

	/**
	 * 设置报表参数
	 * 
	 * @param everyParam
	 */
	public void setReportParam(boolean everyParam, List<String[]> reportParamSetting) {
		// Call this before exportPage. The list is used as is in single mode, and in combination
		// mode it is searched by parameter id, so it must not be null there.
		exportByEveryParam = everyParam;
		currentReportParamSetting = reportParamSetting;
	}

	/**
	 * 导出页面
	 * @param exportType
	 * @param exportSetting
	 */
	public void exportPage(String exportType, String exportSetting) {
		String pathId = "";
		int pageWidth = 1024;
		// 针对定时任务分离自定义的参数
		try {
			// exportSetting is either a JSON object with a pathId field or a bare path id. Any
			// parse or lookup failure falls back to the whole string, so "abc" gives pathId "abc".
			JSONObject settingObj = JSONObject.fromString(exportSetting);
			pathId = settingObj.getString("pathId");
		} catch (Exception e) {
			pathId = exportSetting;
		}

		// 新建临时目录
		String folderId = makeTempDir(exportType, pathId);
		if (exportByEveryParam) {
			// Parameters are listed by the catalog id, while their candidate values are later read
			// through the open page handle.
			List<Parameter> paramList = portalService.getParameters(reportElem.getId());

			int paramNum = 0;
			if (paramList != null) {
				paramNum = paramList.size();
			}
			// 报表没有参数的情况
			if (paramNum == 0) {
				// With no parameters there is nothing to combine, so the page is exported once, as
				// in single mode.
				doExecute(currentReportParamSetting, exportType, pageWidth, rowsPerPage, folderId);
			} else {
				// This list works as a stack: each recursion level pushes one entry and pops it
				// afterwards, so at a leaf it holds one value per parameter in paramList order.
				List<String[]> tempReportParamSetting = new ArrayList<String[]>();
				doCombination(paramList, 0, tempReportParamSetting, exportType, pageWidth, folderId);
				// Several files were written into the folder, so the folder itself becomes the
				// result that getFile returns.
				targetFile = new File(folderId);
			}
		} else {
			doExecute(currentReportParamSetting, exportType, pageWidth, rowsPerPage, folderId);
		}
	}

	/**
	 * 递归来处理多个参数的组合
	 * 
	 * @param paramList
	 * @param paramPointer
	 * @param tempReportParamSetting
	 * @param exportType
	 * @param pageWidth
	 * @param folderId
	 */
	private void doCombination(List<Parameter> paramList, int paramPointer, List<String[]> tempReportParamSetting,
			String exportType, int pageWidth, String folderId) {
		// 单项参数
		Parameter param = paramList.get(paramPointer);
		// 获取参数的全部备选值
		List<NameValuePair> values = portalService.getParamStandbyValue(pageClientId, param.getId());
		// Looked up by parameter id; null means no setting exists and the page's candidates are
		// used unchanged.
		String[] oneSetting = getCurrentReportParamSetting(param.getId());

		// 判断设置的是否仅默认值
		if (oneSetting != null && !oneSetting[1].equals(TAG_ENUM_VALUE)) {
			values = new ArrayList<NameValuePair>();
			NameValuePair defaultNameValuePair = new NameValuePair();
			defaultNameValuePair.setName(oneSetting[2]);
			defaultNameValuePair.setValue(oneSetting[1]);
			values.add(defaultNameValuePair);
		}
		// 如果备选值为空，使用默认值
		if (values == null) {
			values = new ArrayList<NameValuePair>();
			NameValuePair defaultNameValuePair = new NameValuePair();
			defaultNameValuePair.setName(param.getName());
			// The default is read as a JSON array of arrays and its first inner array's first
			// entry is used, so [["A","a"]] yields "A".
			defaultNameValuePair.setValue(new JSONArray(param.getDefaultValue()).getJSONArray(0).getString(0));
			values.add(defaultNameValuePair);
		}

		// 依次获取这个字段的每个参数值
		for (NameValuePair tempValue : values) {
			// Each setting is a triple of parameter id, value and display name; doExecute and
			// makeReportName read the same layout.
			String[] thisParamValue = new String[3];
			thisParamValue[0] = param.getId();
			thisParamValue[1] = tempValue.getValue();
			thisParamValue[2] = tempValue.getName();

			// The value is set on the open page before going deeper, so later parameters read
			// their candidates with this choice applied.
			// The default-value tag leaves the page's own default in place.
			if (!tempValue.getValue().equals(TAG_DEFAULT_VALUE))
				portalService.setParamValue(pageClientId, param.getId(), tempValue.getValue(), "");
			tempReportParamSetting.add(thisParamValue);

			// 如果是最后一个参数，则执行，否则递归
			if (paramPointer + 1 == paramList.size()) {
				doExecute(tempReportParamSetting, exportType, pageWidth, rowsPerPage, folderId);
			} else {
				doCombination(paramList, paramPointer + 1, tempReportParamSetting, exportType, pageWidth, folderId);
			}

			// List.remove compares arrays by identity, so exactly the array pushed at this level
			// is popped, even if another entry has equal contents.
			tempReportParamSetting.remove(thisParamValue);
		}
	}

	/**
	 * 获取当前的某个参数的设置
	 * 
	 * @param id
	 * @return
	 */
	private String[] getCurrentReportParamSetting(String id) {
		// Returns the first setting whose index 0 equals id, or null when none matches.
		for (String[] oneSetting : currentReportParamSetting) {
			if (oneSetting[0].equals(id))
				return oneSetting;
		}
		return null;
	}

	/**
	 * 创建报表临时目录
	 * @param exportType
	 * @param pathId
	 * @return
	 */
	private String makeTempDir(String exportType, String pathId) {
		Locale locale = CommonConfiguration.getInstance().getLocale();
		String tagTask = StringUtil.replaceLanguage("${Schedule_Task}", locale);
		// 基础目录
		String folderName = tagTask + "_" + taskName
				+ new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());

		// STATIC creates a catalog folder under pathId after a WRITE check and returns the new
		// folder's id. Other types return a local path under BASEDIR named with the task and a
		// _yyyyMMdd_HHmmss stamp.
		if (exportType.equals("STATIC")) {
			CatalogService catalogService = new CatalogService(this.getClientConnector());
			// 判断用户对无权限写pathId下的文件
			if (!catalogService.isCatalogElementAccessible(pathId, "WRITE")) {
				throw new QuararixException(ScheduleTaskErrorCode.TARGET_FOLDER_PURVIEW_DENY).setDetail(pathId);
			}
			// 新建目录
			return catalogService.createFolder(pathId, folderName, folderName,
					StringUtil.replaceLanguage("${Schedule_Crate_Dir_Auto_For_Export_Report}", locale), "", false)
					.getId();
		} else {
			// 构建生成的文件夹
			String folderPath = BASEDIR + "/" + folderName;
			File dir = new File(folderPath);
			// The relative BASEDIR resolves against the process working directory.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return folderPath;
		}
	}

	/**
	 * 此处进行实际执行操作
	 * @param reportParamSetting
	 * @param exportType
	 * @param pageWidth
	 * @param rowNumber
	 * @param folderId
	 */
	private void doExecute(List<String[]> reportParamSetting, String exportType, int pageWidth, int rowNumber,
			String folderId) {
		// 修改导出的报表名称，包括页面名称+参数设定(默认值则使用显示值，非默认值则使用实际值)
		String newReportName = makeReportName(reportParamSetting);

		// 按顺序设置报表参数的值
		for (String[] oneSetting : reportParamSetting) {
			// 对于是默认值的参数，无需再进行设置
			if (!oneSetting[1].equals(TAG_DEFAULT_VALUE))
				portalService.setParamValue(pageClientId, oneSetting[0], oneSetting[1], oneSetting[2]);
		}

		// 最后执行页面中的全部查询
		portalService.excuteAllQueryInPage(pageClientId, new String[] { "SimpleReport" });

		// 执行输出结果
		String suffix = "";
		// Only MHT gets an extension; other types write a file whose name has none.
		if (exportType.equals("MHT"))
			suffix = ".mht";

		// 得到新的文件输出流
		File tempFile = new File(folderId + "/" + newReportName + suffix);
		// targetFile is updated only after doExport returns. Open and write failures are both
		// rethrown as EXECUTE_ERROR with the cause.
		try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
			portalService.doExport(pageClientId, exportType, pageWidth, outputstream);
			outputstream.close();
			targetFile = tempFile;
		} catch (FileNotFoundException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
		} catch (IOException e) {
			throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
		}
	}

	/**
	 * 根据设定的参数来设置文件名称
	 * @param reportParamSetting
	 * @return
	 */
	private String makeReportName(List<String[]> reportParamSetting) {
		String oldName = reportElem.getAlias();
		StringBuilder newNameBuilder = new StringBuilder(oldName);

		// 逐个判断参数的情况
		for (String[] oneSetting : reportParamSetting) {
			// 参数会用分隔符"_"且添加参数值或显示值
			newNameBuilder.append("_");
			// If the display name is the default tag, the page's default display value is used.
			// Otherwise the display name is used, or the raw value when the name is empty, with
			// slashes removed.
			if (TAG_DEFAULT_VALUE.equals(oneSetting[2])) {
				String paramDefaultValue = getParamDefaultValueByPID(oneSetting[0]);
				newNameBuilder.append(paramDefaultValue);
			} else if (StringUtil.isNullOrEmpty(oneSetting[2])) {
				newNameBuilder.append(oneSetting[1].replace("\\", "").replace("/", ""));
			} else {
				newNameBuilder.append(oneSetting[2].replace("\\", "").replace("/", ""));
			}
		}

		// Replaces \ / : * ? " < > | with _, so alias "Sales" with setting name "A:B" becomes
		// Sales_A_B.
		String replaceRegex = "\\\\|\\/|:|\\*|\\?|\"|<|>|\\|";
		return newNameBuilder.toString().replaceAll(replaceRegex, "_");
	}

	/**
	 * 得到报表参数的默认显示值，为空时返回默认值标记
	 * 
	 * @param pid
	 * @return
	 */
	private String getParamDefaultValueByPID(String pid) {
		// An empty or null default display value falls back to the tag, so the name part is never
		// empty.
		String defaultDisplayValue = portalService.getParamDefaultValue(pageClientId,pid);
		if (!StringUtil.isNullOrEmpty(defaultDisplayValue)) {
			return defaultDisplayValue;
		} else {
			return TAG_DEFAULT_VALUE;
		}
	}

	/**
	 * return the rowsPerPage
	 */
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	/**
	 * @param rowsPerPage
	 *            the rowsPerPage to set
	 */
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	
	/**
	 * 获取输出文件
	 * @return
	 */
	public File getFile() {
		// Null until an export writes a file; after a combination export it is the output folder.
		return this.targetFile;
	}
}
