/*
 * Builds and opens the handle a scheduled task uses to fill in a catalog resource's parameters and
 * export it. createResourceHandle looks up the catalog element by id. It takes the handler class
 * registered in resMap for that element's type, or else one of the nested adapters, then calls
 * init and open and returns the handle already open. Each adapter creates its SDK report or
 * service object in open. Its export applies the parameter settings, runs or refreshes the report
 * where needed, and writes through that object. Its close closes the report through the same
 * object.
 */
package quararix.scheduletask.routine.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.managereport.IParam;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.routine.AbstractReportAdapter;
import quararix.scheduletask.routine.IDashboardHandle;
import quararix.scheduletask.routine.IParamValue;
import quararix.scheduletask.routine.IResourceHandle;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.analysisreport.AnalysisReportService;
import quararix.sdk.service.catalog.CatalogService;
import quararix.sdk.service.graphicreport.GraphicReport;
import quararix.sdk.service.managereport.AbstractManageReport;
import quararix.sdk.service.managereport.ComplexReport;
import quararix.sdk.service.managereport.ManageReportService;
import quararix.sdk.service.managereport.MetricReport;
import quararix.sdk.service.portal.PortalService;
import quararix.sdk.service.simplereport.Field;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;
import quararix.sdk.service.simplereport.Report;
import quararix.sdk.service.spreadsheetreport.SSReport;
import quararix.util.StringUtil;

/**
 * Maps a catalog element type to an adapter class, with static registration so other code can add
 * or replace handlers by type string.
 */
public class ResourceHandleFactory {
    /**
     * 是否为图形报表
     * @param type
     * @return
     */
    private static boolean isGraphicReport(String type){
    	// Both dashboard catalog types, "Dashboard" and "DashboardMap", are handled by the same
    	// GraphicReportAdapter.
    	return "Dashboard".equals(type) ||  "DashboardMap".equals(type);
    }

    private static boolean isComplexReport(String type){
        return "METRIC_REPORT".equals(type) || "FREE_REPORT".equals(type);
    }

    /**
     * Registered handlers keyed by catalog type. createResourceHandle checks this map before the
     * built-in types, so registering a built-in type string such as "SIMPLE_REPORT" overrides the
     * built-in adapter. PageAdapter also reads these keys as portlet types.
     */
    static Map<String, Class<? extends IResourceHandle>> resMap = new HashMap<>();
    /**
     * HashMap.put replaces any handler registered earlier for the same type, so the last
     * registration wins.
     */
    public static void registerResource(String reportType, Class<? extends IResourceHandle> handler) {
        resMap.put(reportType, handler);
    }
    /**
     * Returns an opened handle that the caller must close. If the catalog lookup returns null,
     * meaning the element is not found or not visible to this connector, it throws
     * PAGE_NOT_FOUND_OR_PURVIEW_DENY with the id as detail. An unsupported type throws before any
     * handle is created.
     */
    public static IResourceHandle createResourceHandle(ClientConnector connector, String id) {
        CatalogService catalogService = new CatalogService(connector);
        ICatalogElement reportElem = catalogService.getCatalogElementById(id);
        if (reportElem == null) {
            throw new QuararixException(ScheduleTaskErrorCode.PAGE_NOT_FOUND_OR_PURVIEW_DENY).setDetail(id);
        }
        String type = reportElem.getType();

        IResourceHandle reportAdapter = null;
        if (resMap.containsKey(type)) {
            Class<? extends IResourceHandle> handlerClass = resMap.get(type);
            try {
                // getConstructor finds only a public no-argument constructor, so a registered
                // class without one fails here. Any reflection failure is rethrown wrapped in an
                // unchecked RuntimeException.
                Constructor<? extends IResourceHandle> constructor = handlerClass.getConstructor();
                reportAdapter = constructor.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else if("SIMPLE_REPORT".equals(type)){
            reportAdapter = new SimpleReportAdapter();
        } else if("FREE_REPORT".equals(type)){
            reportAdapter = new FreeReportAdapter();
        } else if("METRIC_REPORT".equals(type)){
            reportAdapter = new MetricReportAdapter();
        } else if("OLAP_REPORT".equals(type)){
            reportAdapter = new OlapReportAdapter();
        } else if(isGraphicReport(type)){
            reportAdapter = new GraphicReportAdapter();
        } else if("PAGE".equals(type)){
            reportAdapter = new PageAdapter();
        } else if("SPREADSHEET_REPORT".equals(type)){
            reportAdapter = new SSReportAdapter();
        }else {
            throw new RuntimeException("not support: " + type);
        }
        // init runs before open because open uses the inherited connector, id and reportElem
        // fields, which are filled from the same values passed to init.
        reportAdapter.init(connector, id, reportElem);
        reportAdapter.open();
        return reportAdapter;
    }
    /**
     * 简单报表
     */
    protected static class SimpleReportAdapter extends AbstractReportAdapter {
        private Report sdkReport;
        private String reportClientID;
        private File outputFile;
        private ZipOutputStream zip;
        /**
         * Count of data entries written to the current zip. It numbers the entries data1.csv,
         * data2.csv and so on, and the last call uses it to build the file list.
         */
        private int fileCount = 0;
        public List<Parameter> getParamList(){
             return sdkReport.getParameters();
        }
        /**
         * Writes each parameter's current value and display value back onto the report, then calls
         * updateQuery so the report's query takes them in.
         */
        public void restoreSavedParamValues(){
            List<Parameter> params = getParamList();
            for(int i=0;i<params.size();i++){
                Parameter param = params.get(i);
                String paramId = param.getId();
                String paramValue = param.getValue();
                String displayValue = param.getDisplayValue();
                sdkReport.setParamValue(paramId,paramValue,displayValue);
            }
            sdkReport.updateQuery();
        }
        public List <NameValuePair> getParamStandbyValue(String paramId) {
            return sdkReport.getParamStandbyValue(paramId);
        }
        /**
         * Resets the package state, so an adapter that is opened again does not append to an
         * earlier zip.
         */
        public void open() {
            sdkReport = new Report(connector);
            sdkReport.open(id);
            this.reportClientID = this.id;
            outputFile = null;
            zip = null;
            fileCount = 0;
        }
        public void setParamValue() {

        }

        /**
         * Returns the display value of the first parameter whose id matches. With no match, it
         * returns the default-value marker: the localized "Thedefaultvalue" text wrapped in dollar
         * signs.
         */
        public String getParamDefaultValueByPID(String pid) {
            List params = sdkReport.getParameters();
            for(Object param:params){
                Parameter p = (Parameter) param;
                if(p.getId().equals(pid)){
                    return  p.getDisplayValue();
                }
            }
            return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
        }
        
        /***
		 * 按参数设置导出报表；导出类型为STATIC时在目标文件夹下创建静态报表并返回null。
		 * 数据包分多次导出时，只有最后一次调用返回生成的文件。
		 */

        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            // The output name is built from the settings. null is passed for the id-to-name map,
            // which FreeReportAdapter fills in by overriding makeResourceName.
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            // A setting equal to the default-value marker is skipped, so that parameter keeps
            // whatever value the report already holds.
            for (IParamValue oneSetting : reportParamSetting) {
                if (!oneSetting.getValue().equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")) {
                    sdkReport.setParamValue(oneSetting.getId(), oneSetting.getValue(), oneSetting.getDisplayValue());
                }
            }
            // execute returns the total row count, and the file exports below pass it as the row
            // limit.
            int totalRow=sdkReport.execute(rowNumber);
            // In STATIC mode no file is produced. The report is cloned into folderId as a new
            // saved report under the generated name, which is passed as both name and alias, and
            // its data is dumped into the clone.
            if(exportType.equals("STATIC")){
                String oldClientConfig = sdkReport.getClientConfig();
                try {
                    JSONObject jObj = JSONObject.fromString(oldClientConfig);
                    if (jObj.has("paramSetting")) {
                        JSONObject paramSetting = jObj.getJSONObject("paramSetting");
                        // Every id in applyDefaultValueParams is appended to
                        // noApplyDefaultValueParams, and the first list is then emptied. For
                        // example, apply [a,b] and noApply [c] become apply [] and noApply
                        // [c,a,b], so the clone is saved with those ids moved out of the
                        // apply-default list.
                        JSONArray applyDefaultValueParams = paramSetting.getJSONArray("applyDefaultValueParams");
                        JSONArray noApplyDefaultValueParams = paramSetting.getJSONArray("noApplyDefaultValueParams");
                        for (int i = 0; i < applyDefaultValueParams.length(); i++) {
                            noApplyDefaultValueParams.put(applyDefaultValueParams.get(i));
                        }
                        paramSetting.put("noApplyDefaultValueParams", noApplyDefaultValueParams);
                        paramSetting.put("applyDefaultValueParams", new JSONArray());
                        jObj.put("paramSetting", paramSetting);
                        sdkReport.setClientConfig(jObj.toString());
                    }
                    // updateQuery is called so the changed client config is pushed before
                    // cloneQuery copies the report.
                    sdkReport.updateQuery();
                    String newReportId = sdkReport.cloneQuery("",folderId,newReportName,newReportName, StringUtil.getLanguageValue("Staticstatementsderivedfromthesystem"));
                    sdkReport.dump(newReportId);
                } finally {
                    sdkReport.setClientConfig(oldClientConfig);
                    sdkReport.updateQuery();
                }
                return null;
            }
            // An export type not listed below keeps an empty suffix, and the file is written with
            // no extension.
            String suffix = "";
            if (exportType.equals("WORD")) {
                suffix = ".doc";
            } else if (exportType.equals("PDF")) {
                suffix = ".pdf";
            } else if (exportType.equals("JPG")) {
                suffix = ".jpg";
            } else if (exportType.equals("EXCEL")) {
                suffix = ".xls";
            } else if (exportType.equals("EXCEL2007")) {
                suffix = ".xlsx";
            }else if (exportType.equals("TXT")) {
                suffix = ".txt";
            } else if (exportType.equals("CSV")) {
                suffix = ".csv";
            } else if (exportType.equals("HTML")) {
                suffix = ".html";
            } else if (exportType.equals("DATAPACKAGE")) {
                suffix = ".sdatapkg";
            }

            // A data package split across calls is built in one zip file. The first call creates
            // the file and stream. Later calls add entries to the same open stream until the final
            // call writes the metadata and closes it.
            if ("DATAPACKAGE".equals(exportType) && isNeedCallExportManyTimes()) {
                try{
                if(zip == null){
                    // Here folderId is used as a filesystem directory, and the zip file is named
                    // after the resource with the .sdatapkg suffix.
                    outputFile = new File(folderId+"/"+newReportName+suffix);
                    zip = new ZipOutputStream(new FileOutputStream(outputFile));
                }

                // Pre-increment makes the first entry data1.csv. The entry list written later
                // assumes these names run from 1 to fileCount.
                ZipEntry entry = new ZipEntry("data"+(++fileCount)+".csv");
                zip.putNextEntry(entry);
                String postData = "ignoreHeader=true&valueType=value&mode=standard&result=all&contentType=page_by_page";
                // The CSV for this call is written straight into the open zip entry, with no
                // header row. totalRow from this call's execute is the row limit.
                sdkReport.doExport("CSV", delimiter, totalRow+"", zip, resourceBasePath, null, postData);
                zip.closeEntry();
                }catch (FileNotFoundException e) {
                    throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
                } catch (IOException e) {
                    throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
                }
                // On the final call, meta.properties is added with the field types, the field
                // aliases, the data file list and the separator, each list comma-joined. For
                // example, fileCount 3 gives dataFileList "data1.csv,data2.csv,data3.csv".
                if(isLastTimeCallExport()){
                    Properties metaProp = new Properties();
                    StringBuilder typeBuf = new StringBuilder();
                    StringBuilder aliasBuf = new StringBuilder();
                    List<Field> fields = sdkReport.getFields();
                    for(Field field : fields){
                        if(typeBuf.length() > 0){
                            typeBuf.append(",");
                        }
                        typeBuf.append(field.getDataType());
                        if(aliasBuf.length() > 0){
                            aliasBuf.append(",");
                        }
                        aliasBuf.append(field.getAlias());
                    }
                    metaProp.put("version", "1.0");
                    metaProp.put("fieldTypeList" , typeBuf.toString());
                    metaProp.put("fieldAliasList" , aliasBuf.toString());
                    StringBuilder buf = new StringBuilder();
                    for(int i = 0; i < fileCount; i ++){
                        if(i > 0){
                            buf.append(",");
                        }
                        buf.append("data" + (i+1) +".csv");
                    }
                    metaProp.put("dataFileList", buf.toString());
                    metaProp.put("fieldsSeparator", delimiter);
                    try {
                        ZipEntry entry = new ZipEntry("meta.properties");
                        zip.putNextEntry(entry);
                        // Properties.store flushes but leaves the stream open, so the entry and
                        // the zip are closed explicitly afterwards.
                        metaProp.store(zip,"");
                        zip.closeEntry();
                        zip.close();
                    } catch (IOException e) {
                        throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
                    }
                    // Clearing the stream and counter lets the next package on this adapter start
                    // a new file. outputFile is returned but not cleared.
                    zip = null;
                    fileCount = 0;
                    return outputFile;
                }else{
                    // Intermediate calls return null. Only the final call hands back the finished
                    // package.
                    return null;
                }
            } else {
                // Single-shot export: the file is named from the resource name and suffix inside
                // folderId, and it is overwritten if it exists.
                File tempFile = new File(folderId+"/"+newReportName+suffix);	
                try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
                    if (exportType.equals("EXCEL")) {
                        // EXCEL ignores the given delimiter and totalRow. It passes "," and the
                        // fixed row count "65535" instead.
                        sdkReport.doExport("EXCEL", ",", "65535", outputstream);
                    } else if ("DATAPACKAGE".equals(exportType)) {
                        String postData = "ignoreHeader=true&valueType=value&mode=standard&result=all&contentType=page_by_page";
                        sdkReport.doExport(exportType, delimiter, totalRow+"", outputstream, resourceBasePath, null, postData);
                    } else {
                        sdkReport.doExport(exportType, delimiter, totalRow+"", outputstream, resourceBasePath);
                    }
                    outputstream.close();
                } catch (FileNotFoundException e) {
                    throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
                }catch (IOException e) {
                    throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
                } 

                return tempFile;
            }
        }

        public void close() {
            sdkReport.close();
        }
    }

    /**
     * Opens its report by the catalog element's name rather than its id. It addresses later
     * service calls by the client id the opened report returns.
     */
    protected static class MetricReportAdapter extends AbstractReportAdapter {
        private ManageReportService manageReportService;
        private AbstractManageReport manageReport;
        private String reportClientID;

        public List<Parameter> getParamList(){
            return manageReport.getParameters();
        }

        public List<NameValuePair> getParamStandbyValue(String paramId) {
            return manageReport.getParamStandbyValue(paramId);
        }

        /**
         * Unlike the simple adapter, this returns the matching parameter's value, not its display
         * value. With no match it returns the default-value marker.
         */
        public String getParamDefaultValueByPID(String pid) {
            List<Parameter> params = ((MetricReport)manageReport).getParameters();
            for(Parameter param : params){
                if(param.getId().equals(pid)){
                    return  param.getValue();
                }
            }
            return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
        }

        public void open() {
            manageReportService = new ManageReportService(connector);
            manageReport = manageReportService.openReportByName(reportElem.getName());
            this.reportClientID = manageReport.getClientId();
        }

        public void setParamValue() {

        }

        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            for (IParamValue oneSetting : reportParamSetting) {
                // Settings equal to the default-value marker are skipped, so those parameters keep
                // the report's current value.
                if (!oneSetting.getValue().equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")) {
                    ((MetricReport)manageReport).setParamValue(oneSetting.getId(), oneSetting.getValue(), oneSetting.getDisplayValue());
                }
            }
            // getData reloads the report's data with the new parameter values before export.
            // Without it the file could carry data from the previous values.
            manageReportService.getData(reportClientID);

            // Only EXCEL, WORD and PDF get a suffix. Any other type is still passed to the
            // service, but the file has no extension.
            String suffix = "";
            if (exportType.equals("EXCEL")) {
                suffix = ".xls";
            }
            if (exportType.equals("WORD")) {
                suffix = ".doc";
            }
            if (exportType.equals("PDF")) {
                suffix = ".pdf";
            }

            File tempFile = new File( folderId+"/"+newReportName +suffix);

            try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
                manageReportService.export(reportClientID,exportType, outputstream);
                outputstream.close();
            } catch (FileNotFoundException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            } catch (IOException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
            }

            return tempFile;
        }

        public void close() {
            // The report is closed through the service by client id, because the service opened
            // it.
            manageReportService.closeReport(reportClientID);
        }

    }

    /**
     * Same flow as the metric adapter, but it casts to ComplexReport and refreshes with
     * refreshComplexReport before exporting.
     */
    protected static class FreeReportAdapter extends AbstractReportAdapter {
        private ManageReportService manageReportService;
        private AbstractManageReport manageReport;
        private String reportClientID;

        public List<Parameter> getParamList(){
            return manageReport.getParameters();
        }

        public List<NameValuePair> getParamStandbyValue(String paramId) {
            return manageReport.getParamStandbyValue(paramId);
        }

        /**
         * The pidAndNames argument is discarded and rebuilt from the report's own parameters, so
         * callers passing null still get names. For example, id "p1" with name "Region" gives the
         * entry p1 -> Region. The rebuilt map is passed to the inherited implementation.
         */
        public String makeResourceName(List<IParamValue> reportParamSetting, String reportType, String paramValueTypeInReportName, HashMap<String, String> pidAndNames) {
            pidAndNames = new HashMap<>();
            List<IParam> params = ((ComplexReport)manageReport).getParams();

            for(IParam param : params){
                pidAndNames.put(param.getId(), param.getName());
            }
            return super.makeResourceName(reportParamSetting, reportType, paramValueTypeInReportName, pidAndNames);
        }

        /**
         * Returns the matching parameter's display value, or the default-value marker when no id
         * matches.
         */
        public String getParamDefaultValueByPID(String pid) {
            List<IParam> params = ((ComplexReport)manageReport).getParams();
            for(IParam param : params){
                if(param.getId().equals(pid)){
                    return  param.getDisplayValue();
                }
            }
            return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
        }

        public void open() {
            manageReportService = new ManageReportService(connector);
            manageReport = manageReportService.openReportByName(reportElem.getName());
            this.reportClientID = manageReport.getClientId();
        }

        public void setParamValue() {

        }

        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            for (IParamValue oneSetting : reportParamSetting) {
                if (!oneSetting.getValue().equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")) {
                    ((ComplexReport)manageReport).setParamValue(oneSetting.getId(), oneSetting.getValue(), oneSetting.getDisplayValue());
                }
            }
            // The complex report is refreshed after all values are set and before export, so the
            // file reflects the new parameters.
            manageReportService.refreshComplexReport(reportClientID);
            String suffix = "";

            if (exportType.equals("EXCEL")) {
                suffix = ".xls";
            }
            if (exportType.equals("WORD")) {
                suffix = ".doc";
            }
            if (exportType.equals("PDF")) {
                suffix = ".pdf";
            }

            File tempFile = new File( folderId+"/"+newReportName +suffix);

            try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
                manageReportService.export(reportClientID,exportType, outputstream);
                outputstream.close();
            } catch (FileNotFoundException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            } catch (IOException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
            }

            return tempFile;
        }

        public void close() {
            manageReportService.closeReport(reportClientID);
        }

    }


    protected static class OlapReportAdapter extends AbstractReportAdapter{
        private  AnalysisReportService analysisReportService;
        private  String reportClientID;

        /**
         * Parameters are de-duplicated by id, and a later entry replaces an earlier one with the
         * same id. The result follows HashMap order, not the service's order. For example,
         * [A(id1), B(id2), C(id1)] gives two entries, with id1 mapped to C.
         */
        public List<Parameter> getParamList(){
            List<Parameter> parameterList = analysisReportService.getParameters(reportClientID);

            Map<String, Parameter> tmpMap = new HashMap<String, Parameter>();
            for (Parameter parameter : parameterList) {
                tmpMap.put(parameter.getId(),parameter);
            }
            return new ArrayList<Parameter>(tmpMap.values());
        }

        public List<NameValuePair> getParamStandbyValue(String paramId) {
            return analysisReportService.getParamStandbyValue(reportClientID, paramId);
        }

        public void open() {
            analysisReportService = new AnalysisReportService(connector);
            // The analysis report is opened by catalog id, and the returned client id addresses
            // every later service call.
            reportClientID = analysisReportService.openAnalysisReport(this.id);
        }

        public void setParamValue() {

        }

        /**
         * Returns the second element of the service's default-value list when the list has more
         * than one entry. Otherwise it returns the default-value marker.
         */
        public String getParamDefaultValueByPID(String pid) {
            List<String> displayValues = analysisReportService.getParameterDefaultValue(reportClientID,pid);
            if(displayValues.size() > 1){
                return displayValues.get(1);
            }
            return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
        }

        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            for (IParamValue oneSetting : reportParamSetting) {
                // The marker is compared first, so a null value takes the else branch instead of
                // throwing. A marker value resets the parameter to its default on the server
                // instead of being skipped.
                if (!("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$").equals(oneSetting.getValue())) {
                    analysisReportService.setParamValue(reportClientID, oneSetting.getId(), oneSetting.getValue(), oneSetting.getDisplayValue());
                }else{
                    analysisReportService.setParameterValueAsDefault(reportClientID,oneSetting.getId());
                }
            }

            String suffix = "";

            // WORD and WORD2003 both map to .doc. Unlisted types get no extension.
            if (exportType.equals("WORD")) {
                suffix = ".doc";
            } else if (exportType.equals("WORD2003")) {
                suffix = ".doc";
            } else if (exportType.equals("PDF")) {
                suffix = ".pdf";
            } else if (exportType.equals("EXCEL")) {
                suffix = ".xls";
            } else if (exportType.equals("EXCEL2007")) {
                suffix = ".xlsx";
            }  else if (exportType.equals("TXT")) {
                suffix = ".txt";
            } else if (exportType.equals("CSV")) {
                suffix = ".csv";
            } else if (exportType.equals("HTML")) {
                suffix = ".html";
            }
            File tempFile = new File( folderId+"/"+newReportName +suffix);

            try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
                analysisReportService.doExport(reportClientID,exportType,delimiter, outputstream,resourceBasePath);
                outputstream.close();
            } catch (FileNotFoundException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            } catch (IOException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
            }

            return tempFile;
        }

        public void close() {
            analysisReportService.closeAnalysisReport(reportClientID);
        }

    }

    /**
     * Also acts as an IDashboardHandle. The flash path, height and width setters delegate to
     * graphicReport, which exists only after open, so they must be called after open.
     */
    protected static class GraphicReportAdapter extends AbstractReportAdapter implements IDashboardHandle{
        private GraphicReport graphicReport;
        private String reportClientID;


        public void setFlashBasePath(String path){
        	graphicReport.setFlashBasePath(path);
        }

        public void setHeight(String height){
            graphicReport.setHeight(height);
        }

        public void setWidth(String width){
            graphicReport.setWidth(width);
        }

        public List<Parameter> getParamList(){
            return graphicReport.getParameters();
        }

        public List<NameValuePair> getParamStandbyValue(final String paramId) {
            return graphicReport.getParamStandbyValue(paramId);
        }

        public void open() {
            graphicReport = new GraphicReport(connector);
            reportClientID = graphicReport.open(id);
        }

        public String getParamDefaultValueByPID(String pid) {
            // The lookup uses getParams, while getParamList uses getParameters. It returns the
            // matching display value, or the default-value marker when no id matches.
            List<Parameter> params = graphicReport.getParams();
            for(Parameter param : params){
                if(pid.equals(param.getId())){
                    return  param.getDisplayValue();
                }
            }
            return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
        }

        public void setParamValue() {

        }

        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            for (IParamValue oneSetting : reportParamSetting) {
                if (!oneSetting.getValue().equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")) {
                    graphicReport.setParamValue(oneSetting.getId(), oneSetting.getValue(), oneSetting.getDisplayValue());
                }
            }
            String suffix = "";
            // PDF and WORD are checked by separate ifs before the EXCEL/JPEG/HTML/PNG chain. Since
            // the types are distinct strings, at most one suffix is set, and JPEG maps to .jpeg.
            if ("WORD".equals(exportType)) {
                suffix = ".doc";
            }
            if ("PDF".equals(exportType)) {
                suffix = ".pdf";
            }
            if ("EXCEL".equals(exportType)) {
                suffix = ".xls";
            } else if ("JPEG".equals(exportType)) {
                suffix = ".jpeg";
            } else if (exportType.equals("HTML")) {
                suffix = ".html";
            }else if (exportType.equals("PNG")) {
                suffix = ".png";
            }
            File tempFile = new File(folderId + "/" + newReportName + suffix);
            try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
                if(exportType.equals("HTML")){
                    graphicReport.doExport(exportType, outputstream);
                }else{
                    graphicReport.doExport(exportType, outputstream);
                }
                outputstream.close();

            } catch (FileNotFoundException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            } catch (IOException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            }

            return tempFile;
        }

        public void close() {
            // The server-side graphic report is closed by the client id that open returned.
            graphicReport.close(reportClientID);
        }
    }

    /**
     * Exports a whole portal page. Parameters are set on the page's client id, and every portlet
     * query is run before the page is written to the file.
     */
    protected static class PageAdapter extends AbstractReportAdapter{
        private PortalService portalService;
        private String pageClientId;
        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            // This fixed width is passed to the page export as pageWidth.
            int pageWidth = 1024;
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            List<String> dv;
            for(IParamValue oneSetting : reportParamSetting) {
                String pid = oneSetting.getId();
                // For a marker setting, the page's default values are fetched and applied with the
                // first element as value and the second as display value. If fewer than two are
                // returned, the parameter is left unchanged.
                if(("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$").equals(oneSetting.getValue())) {
                    dv = portalService.getParamDefaultValues(pageClientId,pid);
                    if(dv != null && dv.size() > 1){
                        portalService.setParamValue(pageClientId,pid,dv.get(0),dv.get(1));
                    }
                }else {
                    portalService.setParamValue(pageClientId, pid, oneSetting.getValue(), oneSetting.getDisplayValue());
                }
            }
            // The portlet types run are every key registered in resMap plus "SimpleReport", added
            // once if absent. For example, keys {"X"} give ["X","SimpleReport"].
            List<String> types = new ArrayList<>();
            types.addAll(ResourceHandleFactory.resMap.keySet());
            String key = "SimpleReport";
            if(!types.contains(key)){
                types.add(key);
            }
            String[] portletTypes = types.toArray(new String[types.size()]);
            portalService.excuteAllQueryInPage(pageClientId, portletTypes);
            String suffix = "";
            // Only MHT gets a suffix, and other types produce a file with no extension.
            if (exportType.equals("MHT")) {
                suffix = ".mht";
            }

            File tempFile = new File( folderId+"/"+newReportName +suffix);

            try (FileOutputStream outputstream = new FileOutputStream(tempFile)) {
                portalService.doExport(pageClientId,exportType,pageWidth, outputstream);
                outputstream.close();
            } catch (FileNotFoundException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            } catch (IOException e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR,e);
            }

            return tempFile;
        }

        /**
         * Returns the service's default display value when it is non-empty, and otherwise the
         * default-value marker.
         */
        public String getParamDefaultValueByPID(String pid) {
            String defaultDisplayValue = portalService.getParamDefaultValue(pageClientId, pid);
            if(!StringUtil.isNullOrEmpty(defaultDisplayValue)){
                return defaultDisplayValue;
            }
            return "$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$";
        }

        public List <Parameter> getParamList() {
            // Parameters are fetched by catalog id, unlike the other page calls, which use the
            // client id from open.
            return portalService.getParameters(id);
        }

        public List <NameValuePair> getParamStandbyValue(final String paramId) {
            return portalService.getParamStandbyValue(pageClientId, paramId);
        }

        public void open() {
            portalService = new PortalService(connector);
            pageClientId = portalService.openEntirePage((this.id));
        }

        public void setParamValue() {

        }

        public void close() {
            portalService.closeEntirePage(pageClientId);
        }
    }

    /**
     * Spreadsheet report adapter. Parameter queries delegate directly to SSReport, and export
     * writes grid-only output using display values.
     */
    protected static class SSReportAdapter extends AbstractReportAdapter {
        protected SSReport sdkReport;

        public void open() {
            sdkReport = new SSReport(connector);
            sdkReport.open(id);
        }
        public List<Parameter> getParamList(){
            return sdkReport.getParamList();
        }
        public List <NameValuePair> getParamStandbyValue(String paramId) {
            return sdkReport.getParamStandbyValue(paramId);
        }
        public String getParamDefaultValueByPID(String pid) {
            return sdkReport.getParamDefaultValueByPID(pid);
        }
        /**
         * Unlike the simple adapter, no execute runs before export. The row count argument is an
         * empty string, and rowNumber is not passed on.
         */
        public File export(IParamValue[] reportParamSetting, int rowNumber, String exportType, String folderId, String delimiter, String paramValueTypeInReportName, String resourceBasePath) {
            String newReportName = makeResourceName(arrayToList(reportParamSetting),type,paramValueTypeInReportName,null);
            for (IParamValue oneSetting : reportParamSetting) {
                if (!oneSetting.getValue().equals("$"+ StringUtil.getLanguageValue("Thedefaultvalue") +"$")) {
                    sdkReport.setParamValue(oneSetting.getId(), oneSetting.getValue(), oneSetting.getDisplayValue());
                }
            }
            String suffix = "";
            if (exportType.equals("WORD")) {
                suffix = ".doc";
            } else if (exportType.equals("PDF")) {
                suffix = ".pdf";
            } else if (exportType.equals("JPG")) {
                suffix = ".jpg";
            } else if (exportType.equals("EXCEL")) {
                suffix = ".xls";
            } else if (exportType.equals("EXCEL2007") || exportType.equals("LIST_EXCEL")) {
                suffix = ".xlsx";
            } else if (exportType.equals("SVG")) {
                suffix = ".svg";
            } else if (exportType.equals("HTML")) {
                suffix = ".html";
            } else if (exportType.equals("PNG")) {
                suffix = ".png";
            }else if(exportType.equals("CSV")){
                suffix = ".csv";
            }
            
            File tempFile = new File(folderId + "/" + newReportName + suffix);
            // Any exception here is wrapped as EXECUTE_ERROR, including failures from the HTML
            // header check below.
            try {
                FileOutputStream outputstream = new FileOutputStream(
                        tempFile);
                sdkReport.doExport(exportType, delimiter, "",
                        outputstream, resourceBasePath, "displayValue", "gridOnly");
                outputstream.close();
                
                //zip文件头的前两个字节为0x50、0x4b，是zip时改用.zip文件名
                if(exportType.equals("HTML")){
                    FileInputStream in = new FileInputStream(tempFile);
                    // && short-circuits, so the second byte is read only when the first byte
                    // matches. The input stream is closed before renameTo, and tempFile is
                    // repointed so the caller receives the .zip path.
                    if(in.read()==0x50&&in.read()==0x4b){
                        File zipFile = new File(folderId + "/" + newReportName +".zip");
                        in.close();
                        tempFile.renameTo(zipFile);
                        tempFile = zipFile;
                    }else{
                        in.close();
                    }
                }
            } catch (Exception e) {
                throw new QuararixException(ScheduleTaskErrorCode.EXECUTE_ERROR, e);
            }

            return tempFile;
        }


        public void close() {
            sdkReport.close();
        }

        /**
         * Matches a setting either by its full id or by the last dot-separated segment of both
         * ids. For example, "a.b.region" and "c.region" both end in "region" and match. The first
         * match in array order wins. It returns null when the array is null or nothing matches.
         */
        public IParamValue pickParamValue(final IParamValue[] paramValues, String paramId) {
           if(paramValues != null){
               for (final IParamValue oneSetting : paramValues) {
                   String[] paramNames = paramId.split("\\.");
                   String[] oneSettingNames = oneSetting.getId().split("\\.");
                   String paramName = paramNames[paramNames.length-1];
                   String oneSettingName = oneSettingNames[oneSettingNames.length-1];
                   if (oneSetting.getId().equals(paramId) || StringUtil.equals(paramName, oneSettingName)) {
                       // The returned IParamValue forwards every call to the matched setting, so
                       // it reflects that object's current values.
                       return new IParamValue() {
                           public String getDisplayValue() {
                               return oneSetting.getDisplayValue();
                           }

                           public String getId() {
                               return oneSetting.getId();
                           }

                           public String getValue() {
                               return oneSetting.getValue();
                           }
                       };
                   }
               }
           }
           return null;
        }
    }
}
