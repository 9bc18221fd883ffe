/*
 * Stores, reads and edits schedules and tasks for a scheduling module through one shared service
 * instance. Each create or update method fills a business object from caller strings and saves its
 * persistent form through ScheduleTaskDAOFactory. It then mirrors the change in the catalog tree,
 * either as a new resource node or as a changed alias and description, and calls doCommit last, so
 * an exception in any earlier step skips the commit. Read methods load the stored Schedule or Task
 * and wrap it in the business object class that matches its type; task types outside the built-in
 * set are resolved through a class name taken from their definition XML. Numeric fields arrive as
 * strings and are parsed here, so non-numeric input raises NumberFormatException before anything
 * is saved.
 */
package quararix.scheduletask.repository;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.List;

import org.quartz.TriggerUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.PurviewType;
import quararix.debug.Tools;
import quararix.framework.IModule;
import quararix.scheduletask.ITask;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.ScheduleType;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.ScheduleFactory;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.scheduletask.schedule.TimeType;
import quararix.scheduletask.task.ExportPageTaskBO;
import quararix.scheduletask.task.ExportReportTaskBO;
import quararix.scheduletask.task.ExportReportsTaskBO;
import quararix.scheduletask.task.FillDataTaskBO;
import quararix.scheduletask.task.OfflinePageTaskBO;
import quararix.scheduletask.task.SelfDefineTaskBO;
import quararix.scheduletask.task.TaskBO;
import quararix.scheduletask.task.TaskFactory;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * Implements IModule so the framework can activate it; activate does nothing, so no setup is
 * needed before the other methods are called.
 */
public class ScheduleTaskStorageService implements IModule{
	/**
	 * Holds the one shared instance; it stays null until the first getInstance call creates it.
	 */
	private static ScheduleTaskStorageService instance = null;

	/**
	 * Protected so outside code goes through getInstance, while subclasses can still call it.
	 */
	protected ScheduleTaskStorageService(){}

	/**
	 * get instance
	 * @return ScheduleTaskStorageService instance
	 */
	public static ScheduleTaskStorageService getInstance(){
		// The instance is created on the first call, and every later call returns that same
		// object.
		if(instance==null){		
			instance = new ScheduleTaskStorageService();
		}
		return instance;
	}

	/**
	 * activate module
	 */
	public void activate() {
	}

	/**
	 * get schedule by schedule id 
	 */
	public ScheduleBO getScheduleById(String id) {
		// ScheduleFactory gives null for an unknown id, and that case becomes an
		// OBJECT_NOT_FOUND_ERROR carrying the id as its detail, so callers never receive null.
		ScheduleBO scheduleBO = ScheduleFactory.load(id);
		if (scheduleBO == null) {
			throw new QuararixException(CommonErrorCode.OBJECT_NOT_FOUND_ERROR).setDetail(id);			
		}
		return scheduleBO;
	}

	/**
	 * add a task into a schedule
	 */
	public boolean addTaskToSchedule(String scheduleId,String taskId){		
		// Write permission on the schedule's catalog entry is checked before anything is loaded,
		// so a caller without rights fails even when the ids do not exist.
		ScheduleTaskModule.getInstance().getCatalogTreeModule().assertAccessible(scheduleId, PurviewType.WRITE);
		ScheduleBO scheduleBO = ScheduleFactory.load(scheduleId);
		TaskBO taskBO =TaskFactory.load(taskId);
		// If either id fails to load, nothing changes and false is returned; only the schedule's
		// comma-separated id list is ever modified, never the task.
		if (scheduleBO != null && taskBO != null) {
			String taskids = scheduleBO.getTaskids();
			// Duplicates are skipped: with taskids a,b and taskId b, nothing is saved or
			// committed, yet true is still returned. With taskId c the list becomes a,b,c, and an
			// empty or null list becomes just c with no leading comma.
			if (!StringUtil.split(taskids, ",").contains(taskId)) {
				scheduleBO.setTaskids(StringUtil.isNullOrEmpty(taskids) ? taskId : taskids + "," + taskId);
				// The relative schedule is the persistent form the DAO stores; the commit follows
				// the save.
				ScheduleTaskDAOFactory.getScheduleDAO().save(scheduleBO.getRelativeSchedule());
				ScheduleTaskModule.getInstance().doCommit();
			}
			// Runs on both the new-id path and the duplicate path, after any commit.
			ScheduleTaskModule.getInstance().getCatalogTreeModule().addDocument(scheduleBO.getId());
			return true;
		}else {
			return false;
		}
	}

	/**
	 * creat a time schedule
	 * @param name schedule name
	 * @param alias alias
	 * @param desc description
	 * @param taskids the task id list
	 * @param actived whether actived
	 * @param retrycount retry count
	 * @param retryinterval retry interval
	 * @param startDate start date
	 * @param starthour start hour
	 * @param startminute start minute
	 * @param timetype time type
	 * @param cron cron expression
	 * @param creatuserauth whether creator's authority
	 * @param creatusername the creator name
	 * @param username user name
	 * @param userpwd user password
	 * @param parentFolderId parent folder id
	 *
	 * @return schedule id
	 */
	public String creatTimeSchedule(String name, String alias,String desc,String taskids,boolean actived,String retrycount,String retryinterval,String startDate,String starthour,String startminute,String timetype,String cron,boolean creatuserauth,String creatusername,String username,String userpwd,String parentFolderId,boolean enableRange,String rangeStart,String rangeEnd) {
		// Delegates with a null schedule id, so the saved schedule keeps whatever id
		// TimeScheduleBO assigns in its constructor.
		return creatTimeScheduleInternal(null,name,alias,desc,taskids,actived,retrycount,retryinterval,startDate,starthour,startminute,timetype,cron,creatuserauth,creatusername,username,userpwd,parentFolderId,enableRange,rangeStart,rangeEnd);
	}

	/**
	 * creat a time schedule
	 * @param scheduleId schedule id
	 * @param name schedule name
	 * @param alias alias
	 * @param desc description
	 * @param taskids the task id list
	 * @param actived whether actived
	 * @param retrycount retry count
	 * @param retryinterval retry interval
	 * @param startDate start date
	 * @param starthour start hour
	 * @param startminute start minute
	 * @param timetype time type
	 * @param cron cron expression
	 * @param creatuserauth whether creator's authority
	 * @param creatusername the creator name
	 * @param username user name
	 * @param userpwd user password
	 * @param parentFolderId parent folder id
	 *
	 * @return schedule id
	 */
	public String creatTimeScheduleInternal(String scheduleId, String name, String alias,String desc,String taskids,boolean actived,String retrycount,String retryinterval,String startDate,String starthour,String startminute,String timetype,String cron,boolean creatuserauth,String creatusername,String username,String userpwd,String parentFolderId,boolean enableRange,String rangeStart,String rangeEnd) {
		TimeScheduleBO timeScheduleBO = new TimeScheduleBO(name, alias, desc);

		// A caller-supplied id replaces the one the constructor set, so the stored schedule and
		// its catalog node both use the caller's id.
		if (scheduleId != null) {
			timeScheduleBO.setId(scheduleId);
		}
		timeScheduleBO.setTaskids(taskids);
		// valueOf needs the exact enum constant name; any other text throws
		// IllegalArgumentException before the schedule is saved.
		TimeType timeType = TimeType.valueOf(timetype);

		//make start time
		Date startTime = makeStartTime(startDate, starthour, startminute, timeType);

		timeScheduleBO.setStartTime(startTime);
		timeScheduleBO.setTimeType(timeType);
		timeScheduleBO.setCron(cron);
		// The retry interval is read as minutes and stored as a Date for today at the hour and
		// minute derived from it. For 90, 90%60 is 30 and 90/60 is 1, giving 01:30; for 120 the
		// middle branch gives 02:00; 0 gives midnight. Quartz rejects hours above 23, so 1440 or
		// more throws, and negative values give a negative hour or minute that is rejected as
		// well.
		if (Integer.parseInt(retryinterval) == 0) {
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, 0));
		}else if(Integer.parseInt(retryinterval)%60 == 0 ) {
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, Integer.parseInt(retryinterval)/60));
		}else {
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, Integer.parseInt(retryinterval)%60, Integer.parseInt(retryinterval)/60));
		}
		// retrycount must parse as an int and is stored unchanged.
		timeScheduleBO.setRetrycount(Integer.parseInt(retrycount));
		timeScheduleBO.setCreatuserauth(creatuserauth);
		timeScheduleBO.setCreatusername(creatusername);
		timeScheduleBO.setUsername(username);
		timeScheduleBO.setUserpwd(userpwd);

		timeScheduleBO.setEnableRange(enableRange);
		timeScheduleBO.setRangeStart(rangeStart);
		timeScheduleBO.setRangeEnd(rangeEnd);

		//时间触发器的开始时间和结束时间范围，一定包含当前时间
		if (!timeScheduleBO.isInValidRange()) {
			throw new QuararixException(ScheduleTaskErrorCode.TIME_RANGE_MUST_BE_INCLUDE_TODAY);
		}
		//时间触发器的开始时间和结束时间范围，一定包含开始执行时间
		if (!timeScheduleBO.isInValidStartTimeRange()) {
			throw new QuararixException(ScheduleTaskErrorCode.TIME_RANGE_MUST_BE_INCLUDE_START_TIME);
		}

		// Reached only when both range checks pass, and those checks run after the start time and
		// range fields are set, so a schedule failing either check is never stored. The save
		// precedes the catalog node, and the commit comes last.
		ScheduleTaskDAOFactory.getScheduleDAO().save(timeScheduleBO.getRelativeSchedule());	

		// Creates the catalog entry under parentFolderId with resource kind SCHEDULE, where the
		// task methods below use TASK.
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentFolderId, timeScheduleBO, "SCHEDULE");

		ScheduleTaskModule.getInstance().doCommit();
		return timeScheduleBO.getId();
	}

	/**
	 * update a time schedule
	 * @param id schedule id
	 * @param name schedule name
	 * @param alias alias
	 * @param desc description
	 * @param taskids the task id list
	 * @param actived whether actived
	 * @param retrycount retry count
	 * @param retryinterval retry interval
	 * @param startDate start date
	 * @param starthour start hour
	 * @param startminute start minute
	 * @param timetype time type
	 * @param cron cron expression
	 * @param creatuserauth whether creator's authority
	 * @param creatusername the creator name
	 * @param username user name
	 * @param userpwd user password
	 *
	 * @return schedule id
	 */
	public String updateTimeSchedule(String id, String name, String alias,String desc,String taskids,boolean actived,String retrycount,String retryinterval,String startDate,String starthour,String startminute,String timetype,String cron,boolean creatuserauth,String creatusername,String username,String userpwd,boolean enableRange,String rangeStart,String rangeEnd) {
		// The id must name an existing time schedule, because the loaded object is cast to
		// TimeScheduleBO directly: a missing id fails at the first setter, and another schedule
		// kind fails on the cast.
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) ScheduleFactory.load(id);		
		// Fields are applied to the loaded object, so any stored value not set below, such as the
		// id, is kept.
		timeScheduleBO.setName(name);
		timeScheduleBO.setAlias(alias);
		timeScheduleBO.setDesc(desc);
		timeScheduleBO.setTaskids(taskids);
		TimeType timeType = TimeType.valueOf(timetype);

		//make start time
		Date startTime = makeStartTime(startDate, starthour, startminute, timeType);

		timeScheduleBO.setStartTime(startTime);

		timeScheduleBO.setTimeType(timeType);
		timeScheduleBO.setCron(cron);
		// Here the range fields are set before the retry values, whereas creation sets them after;
		// both orders finish before the range checks, so the outcome is the same.
		timeScheduleBO.setEnableRange(enableRange);
		timeScheduleBO.setRangeStart(rangeStart);
		timeScheduleBO.setRangeEnd(rangeEnd);
		// Same minutes-to-time conversion as in creation; for 45 the last branch gives minute 45
		// and hour 0.
		if (Integer.parseInt(retryinterval) == 0) {
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, 0));
		}else if(Integer.parseInt(retryinterval)%60 == 0 ) {
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, 0, Integer.parseInt(retryinterval)/60));
		}else {
			timeScheduleBO.setRetryinterval(TriggerUtils.getDateOf(0, Integer.parseInt(retryinterval)%60, Integer.parseInt(retryinterval)/60));
		}
		timeScheduleBO.setRetrycount(Integer.parseInt(retrycount));
		timeScheduleBO.setCreatuserauth(creatuserauth);
		timeScheduleBO.setCreatusername(creatusername);
		timeScheduleBO.setUsername(username);
		timeScheduleBO.setUserpwd(userpwd);

		//时间触发器的开始时间和结束时间范围，一定包含当前时间
		if (!timeScheduleBO.isInValidRange()) {
			throw new QuararixException(ScheduleTaskErrorCode.TIME_RANGE_MUST_BE_INCLUDE_TODAY);
		}
		//时间触发器的开始时间和结束时间范围，一定包含开始执行时间
		if (!timeScheduleBO.isInValidStartTimeRange()) {
			throw new QuararixException(ScheduleTaskErrorCode.TIME_RANGE_MUST_BE_INCLUDE_START_TIME);
		}

		ScheduleTaskDAOFactory.getScheduleDAO().save(timeScheduleBO.getRelativeSchedule());
		// Only alias and description are sent to the catalog, so a changed name lives only in the
		// stored schedule.
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(timeScheduleBO.getId(), alias, desc);

		ScheduleTaskModule.getInstance().doCommit();
		return timeScheduleBO.getId();
	}

	/**
	 * Builds the first run time with seconds at 0 and the given hour and minute. For HOUR, DAY and
	 * MIN schedules that have a date string, the date is read as year, month and day, with the
	 * month passed 1-based as Quartz expects. Other schedule types, a null date, or a date without
	 * three parts fall back to today at that hour and minute. Hour and minute are parsed first, so
	 * bad text throws even when the date goes unused.
	 */
	private Date makeStartTime(String startDate, String startHour,
			String startMinute, TimeType timeType) {
		Date startTime = null;
		int minute = Integer.parseInt(startMinute);
		int hour = Integer.parseInt(startHour);

		if((TimeType.HOUR == timeType ||TimeType.DAY == timeType || TimeType.MIN == timeType) && startDate!=null ) {
			// Trimming first stops a leading space from producing an empty first token; only the
			// text before the first space is kept, which drops any time part, and it is then split
			// on dashes.
			String[] dates = startDate.trim().split(" ")[0].split("-");
			//yyyy-MM-dd
			if (dates.length == 3) {
				// Non-numeric date parts throw NumberFormatException here rather than falling back
				// to today.
				int year = Integer.parseInt(dates[0]);
				int month = Integer.parseInt(dates[1]);
				int day = Integer.parseInt(dates[2]);
				startTime = TriggerUtils.getDateOf(0, minute, hour, day, month, year);
			}			
		}

		if (startTime == null) {
			startTime = TriggerUtils.getDateOf(0, minute, hour);
		}
		return startTime;
	}

	/**
	 * query schedule bo by id
	 * @param id schedule id
	 * @return schedule
	 */
	public Object queryScheduleById(String id) {
		// Loads the persistent record directly rather than through ScheduleFactory; a missing id
		// throws a QuararixException with no error code.
		Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(id);

		if(schedule == null){
			throw new QuararixException(null);
		}

		//if a time schedule, return TimeScheduleBO object
		if (schedule.getType() == ScheduleType.TIME) {
			// Only time schedules are wrapped, and any other type comes back as the raw Schedule,
			// so callers must check the runtime class of the Object result.
			return new TimeScheduleBO(schedule);
		}else {
			return schedule;
		}
	}

	/**
	 * get all task bo list  by id
	 * @param id schedule id
	 * @return all task list
	 */
	public List<ITask> getAlltaskByScheduleId(String id){
		List<ITask> result = null;
		// A missing id throws from queryScheduleById, while a schedule that is not a time schedule
		// leaves result null, so callers must handle null as well as a list.
		Object schedule = queryScheduleById(id);
		if(schedule!=null && schedule instanceof TimeScheduleBO) {
			result = ((TimeScheduleBO)schedule).getAlltask();
			if (result != null) {
				// Each TaskBO loads its last run information keyed by this schedule id; tasks that
				// are not TaskBO are returned as they are.
				for (ITask task : result) {
					if (task instanceof TaskBO) {
						((TaskBO)task).loadLastRunInfo(id);
					}
				}
			}
		}
		return result;
	}

	/**
	 * creat a self define task
	 * @param name name
	 * @param alias alias
	 * @param desc description
	 * @param script script content
	 * @param parentId parent folder id
	 *
	 * @return id
	 */
	public String creatSelfDefineTask(String name, String alias,String desc,String script, String parentId) {
		SelfDefineTaskBO selfDefineTaskBO = new SelfDefineTaskBO(name, alias, desc);
		// Carriage returns are removed, so a script with CRLF line ends is stored with LF only;
		// script must not be null.
		selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
		// Save, then a catalog node under parentId, then commit; every create method below follows
		// the same order.
		ScheduleTaskDAOFactory.getTaskDAO().save(selfDefineTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId,selfDefineTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();
		return selfDefineTaskBO.getId();
	}	

	/**
	 * creat a fill data task
	 * 
	 * @param name task name
	 * @param alias alias
	 * @param desc description
	 * @param dataSourceId data source id
	 * @param schemas schema
	 * @param tableId table id
	 * @param parentId the parent folder id
	 * 
	 * @return task id
	 */
	public String createFillDataTask(String name, String alias,String desc,
			String dataSourceId, String schemas, String tableId,
			String parentId) {
		FillDataTaskBO fillDataTaskBO = new FillDataTaskBO(name, alias, desc);
		// A fill data task keeps a data source id, a schema and a table id, each stored as given.
		fillDataTaskBO.setDatasrcid(dataSourceId);
		fillDataTaskBO.setTableid(tableId);
		fillDataTaskBO.setSchema(schemas);
		ScheduleTaskDAOFactory.getTaskDAO().save(fillDataTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId,fillDataTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();

		return fillDataTaskBO.getId();
	}


	/**
	 * update a fill data task
	 * @param id task id
	 * @param name name
	 * @param alias alias
	 * @param desc description
	 * @param dataSourceId datasource id
	 * @param schemas schema
	 * @param tableId table
	 * @return id
	 */

	public String updateFillDataTask(String id, String name, String alias,String desc,
			String dataSourceId, String schemas, String tableId) {

		// The cast assumes the id names a fill data task; a missing id is rejected with a
		// QuararixException that has no error code, before any field changes.
		FillDataTaskBO fillDataTaskBO = (FillDataTaskBO) TaskFactory.load(id);
		if (fillDataTaskBO == null) {
			throw new QuararixException(null);
		}
		fillDataTaskBO.setName(name);
		fillDataTaskBO.setAlias(alias);
		fillDataTaskBO.setDesc(desc);
		fillDataTaskBO.setTableid(tableId);
		fillDataTaskBO.setDatasrcid(dataSourceId);
		fillDataTaskBO.setSchema(schemas);
		ScheduleTaskDAOFactory.getTaskDAO().save(fillDataTaskBO.getRelativeTask());
		// The catalog entry holds only alias and description, so both are sent again on every
		// update.
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(fillDataTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return fillDataTaskBO.getId();
	}

	/**
	 * update a self define task
	 * @param id task id
	 * @param name name
	 * @param alias alias
	 * @param desc description
	 * @param script script content
	 * @return id
	 */
	public String updateSelfDefineTask(String id, String name, String alias,String desc,String script) {
		SelfDefineTaskBO selfDefineTaskBO = (SelfDefineTaskBO) TaskFactory.load(id);
		if (selfDefineTaskBO == null) {
			throw new QuararixException(null);
		}
		selfDefineTaskBO.setName(name);
		selfDefineTaskBO.setAlias(alias);
		selfDefineTaskBO.setDesc(desc);
		// Carriage returns are stripped the same way as on creation, so edited scripts are stored
		// in the same form as new ones.
		selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
		ScheduleTaskDAOFactory.getTaskDAO().save(selfDefineTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(selfDefineTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return selfDefineTaskBO.getId();
	}

	/**
	 * query task bo by id
	 * @param id task id
	 * @return task
	 */
	public Object queryTaskById(String id){
		// The business object class is chosen from the stored task type, and the six built-in
		// types each map to their own class.
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(id);

		if(task == null){
			throw new QuararixException(null);
		}

		if(task.getType() == TaskType.SELFDEFINE){
			return new SelfDefineTaskBO(task);
		}else if(task.getType() == TaskType.FILLDATA){
			return new FillDataTaskBO(task);
		}else if(task.getType() == TaskType.EXPORTREPORT){
			return new ExportReportTaskBO(task);
		}else if(task.getType() == TaskType.EXPORTREPORTS){
			return new ExportReportsTaskBO(task);
		}else if(task.getType() == TaskType.EXPORTPAGE){
			return new ExportPageTaskBO(task);
		}else if(task.getType() == TaskType.OFFLINEPAGE){
			return new OfflinePageTaskBO(task);
		}

		//load custom task's class
		Document doc = XmlUtility.parse(task.getDefineXml());
		// The document's first child must be an element carrying a classname attribute; if the
		// attribute is absent, the class lookup fails inside the try below.
		Element root =(Element)doc.getFirstChild();
		String className = root.getAttribute("classname");
		try {
			// The class comes from the context class loader and must extend TaskBO and have a
			// public constructor taking a Task. Any failure, such as a missing class or
			// constructor, is printed, and the raw Task is returned instead.
			Class c = Tools.getContextClassLoader().loadClass(className);
			Constructor constructor = c.getConstructor(Task.class);
			TaskBO taskBO = (TaskBO) constructor.newInstance(task);
			return taskBO;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return task;
	}

	/**
	 * create export report task
	 * @param parentId the parent folder id
	 * 
	 * @return task id
	 */
	public String createExportReportTask(String name, String alias,
			String desc, String reportId, String exportType, String exportSetting,
			List<String> reportParamSetting, String sendType, String sendSetting,
			boolean everyParam, String parentId) {
		// An export report task targets one report id, and its list of parameter settings is
		// converted to the stored form by changeParamSettingFormat before saving.
		ExportReportTaskBO exportReportTaskBO = new ExportReportTaskBO(name, alias, desc);
		exportReportTaskBO.setReportId(reportId);
		exportReportTaskBO.setExportSetting(exportSetting);
		exportReportTaskBO.setEveryParam(everyParam);
		exportReportTaskBO.setExportType(exportType);
		exportReportTaskBO.setSendSetting(sendSetting);
		exportReportTaskBO.setSendType(sendType);
		exportReportTaskBO.setReportParamSetting(ExportReportTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskDAOFactory.getTaskDAO().save(exportReportTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId,exportReportTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();

		return exportReportTaskBO.getId();
	}

	/**
	 * create export reports task
	 * @param parentId the parent folder id
	 * 
	 * @return task id
	 */
	public String createExportReportsTask(String name, String alias,
			String desc, String reportIds, String exportType,
			String exportSetting, List<String> reportParamSetting,
			String sendType, String sendSetting, boolean everyParam,
			String parentId) {
		// Same as the single-report version, except that reportIds holds several ids in one
		// string, which is stored as given.
		ExportReportsTaskBO exportReportsTaskBO = new ExportReportsTaskBO(name, alias, desc);
		exportReportsTaskBO.setReportIds(reportIds);
		exportReportsTaskBO.setExportSetting(exportSetting);
		exportReportsTaskBO.setEveryParam(everyParam);
		exportReportsTaskBO.setExportType(exportType);
		exportReportsTaskBO.setSendSetting(sendSetting);
		exportReportsTaskBO.setSendType(sendType);
		exportReportsTaskBO.setReportParamSetting(ExportReportsTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskDAOFactory.getTaskDAO().save(exportReportsTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId,exportReportsTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();

		return exportReportsTaskBO.getId();
	}

	/**
	 * Replaces every editable field of an existing export report task, including the converted
	 * parameter settings, then saves, updates the catalog alias and description, and commits. The
	 * id must name a task of this type, and a missing one raises QuararixException before any
	 * field changes.
	 */
	public String updateExportReportTask(String id, String name, String alias,
			String desc, String reportId, String exportType,
			String exportSetting, List<String> reportParamSetting,
			String sendType, String sendSetting, boolean everyParam) {
		ExportReportTaskBO exportReportTaskBO = (ExportReportTaskBO) TaskFactory.load(id);
		if (exportReportTaskBO == null) {
			throw new QuararixException(null);
		}
		exportReportTaskBO.setName(name);
		exportReportTaskBO.setAlias(alias);
		exportReportTaskBO.setDesc(desc);
		exportReportTaskBO.setReportId(reportId);
		exportReportTaskBO.setExportSetting(exportSetting);
		exportReportTaskBO.setEveryParam(everyParam);
		exportReportTaskBO.setExportType(exportType);
		exportReportTaskBO.setSendSetting(sendSetting);
		exportReportTaskBO.setSendType(sendType);
		exportReportTaskBO.setReportParamSetting(ExportReportTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskDAOFactory.getTaskDAO().save(exportReportTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(exportReportTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return exportReportTaskBO.getId();
	}

	/**
	 * Same steps as updateExportReportTask, but for a multi-report task, whose report ids are
	 * replaced by the new reportIds string.
	 */
	public String updateExportReportsTask(String id, String name, String alias,
			String desc, String reportIds, String exportType,
			String exportSetting, List<String> reportParamSetting,
			String sendType, String sendSetting, boolean everyParam) {
		ExportReportsTaskBO exportReportsTaskBO = (ExportReportsTaskBO) TaskFactory.load(id);
		if (exportReportsTaskBO == null) {
			throw new QuararixException(null);
		}
		exportReportsTaskBO.setName(name);
		exportReportsTaskBO.setAlias(alias);
		exportReportsTaskBO.setDesc(desc);
		exportReportsTaskBO.setReportIds(reportIds);
		exportReportsTaskBO.setExportSetting(exportSetting);
		exportReportsTaskBO.setEveryParam(everyParam);
		exportReportsTaskBO.setExportType(exportType);
		exportReportsTaskBO.setSendSetting(sendSetting);
		exportReportsTaskBO.setSendType(sendType);
		exportReportsTaskBO.setReportParamSetting(ExportReportsTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskDAOFactory.getTaskDAO().save(exportReportsTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(exportReportsTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return exportReportsTaskBO.getId();
	}

	/**
	 * create export page task
	 */
	public String createExportPageTask(String name, String alias, String desc,
			String reportId, String exportType, String exportSetting,
			List<String> reportParamSetting, String sendType,
			String sendSetting, boolean everyParam, String parentId) {

		// Page export tasks carry the same fields as report exports: report id, export type and
		// setting, send type and setting, and the every-parameter flag.
		ExportPageTaskBO exportPageTaskBO = new ExportPageTaskBO(name, alias, desc);
		exportPageTaskBO.setReportId(reportId);
		exportPageTaskBO.setExportSetting(exportSetting);
		exportPageTaskBO.setEveryParam(everyParam);
		exportPageTaskBO.setExportType(exportType);
		exportPageTaskBO.setSendSetting(sendSetting);
		exportPageTaskBO.setSendType(sendType);
		exportPageTaskBO.setReportParamSetting(ExportPageTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskDAOFactory.getTaskDAO().save(exportPageTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId,exportPageTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();

		return exportPageTaskBO.getId();
	}

	/**
	 * update export page task
	 */
	public String updateExportPageTask(String id, String name, String alias,
			String desc,
			String reportId, String exportType,
			String exportSetting, List<String> reportParamSetting,
			String sendType, String sendSetting, boolean everyParam) {
		// The cast assumes an export page task; a null result is rejected before any field
		// changes.
		ExportPageTaskBO exportPageTaskBO = (ExportPageTaskBO) TaskFactory.load(id);
		if (exportPageTaskBO == null) {
			throw new QuararixException(null);
		}
		exportPageTaskBO.setName(name);
		exportPageTaskBO.setAlias(alias);
		exportPageTaskBO.setDesc(desc);
		exportPageTaskBO.setReportId(reportId);
		exportPageTaskBO.setExportSetting(exportSetting);
		exportPageTaskBO.setEveryParam(everyParam);
		exportPageTaskBO.setExportType(exportType);
		exportPageTaskBO.setSendSetting(sendSetting);
		exportPageTaskBO.setSendType(sendType);
		exportPageTaskBO.setReportParamSetting(ExportPageTaskBO.changeParamSettingFormat(reportParamSetting));
		ScheduleTaskDAOFactory.getTaskDAO().save(exportPageTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(exportPageTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return exportPageTaskBO.getId();
	}

	/**
	 * create offline page task
	 */
	public String createOfflinePageTask(String name, String alias, String desc, String reportIds, String sendType,
			String sendSetting, String offlineParamSetting, String parentId) {
		OfflinePageTaskBO offlinePageTaskBO = new OfflinePageTaskBO(name, alias, desc);
		// split drops trailing empty strings, so r1,r2, gives two ids, while r1,,r2 keeps an empty
		// middle id; a null reportIds throws.
		String[] rids = reportIds.split(",");
		offlinePageTaskBO.setIds(rids);
		offlinePageTaskBO.setSendSetting(sendSetting);
		offlinePageTaskBO.setSendType(sendType);
		offlinePageTaskBO.setOfflineParamSetting(offlineParamSetting);
		ScheduleTaskDAOFactory.getTaskDAO().save(offlinePageTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId,offlinePageTaskBO, "TASK");
		ScheduleTaskModule.getInstance().doCommit();

		return offlinePageTaskBO.getId();
	}

	/**
	 * update offline page task
	 */
	public String updateOfflinePageTask(String id, String name,	String alias, String desc, String reportIds, String sendType,
			String sendSetting, String offlineParamSetting) {
		OfflinePageTaskBO offlinePageTaskBO = (OfflinePageTaskBO) TaskFactory.load(id);
		if (offlinePageTaskBO == null) {
			throw new QuararixException(null);
		}
		offlinePageTaskBO.setName(name);
		offlinePageTaskBO.setAlias(alias);
		offlinePageTaskBO.setDesc(desc);
		// The id array is replaced as a whole rather than merged with the stored list.
		String[] rids = reportIds.split(",");
		offlinePageTaskBO.setIds(rids);
		offlinePageTaskBO.setSendSetting(sendSetting);
		offlinePageTaskBO.setSendType(sendType);
		offlinePageTaskBO.setOfflineParamSetting(offlineParamSetting);
		ScheduleTaskDAOFactory.getTaskDAO().save(offlinePageTaskBO.getRelativeTask());
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(offlinePageTaskBO.getId(), alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return offlinePageTaskBO.getId();
	}

	/**
	 * Builds the persistent Task directly, with no business object: a fresh UUID id, type CUSTOM,
	 * and the definition XML stored as is. queryTaskById later reads that XML's classname
	 * attribute to choose the class, so the XML must name a loadable TaskBO subclass for the task
	 * to resolve to one.
	 */
	public String createCustomTask(String name, String alias, String desc,
			String xml, String parentId) {
		Task task = new Task();
		task.setId(UUIDGenerator.generate());
		task.setName(name);
		task.setAlias(alias);
		task.setDesc(desc);
		task.setType(TaskType.CUSTOM);
		task.setDefineXml(xml);
		ScheduleTaskDAOFactory.getTaskDAO().save(task);
		// The raw Task itself is passed to the catalog as the resource.
		ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, task, "TASK");
		ScheduleTaskModule.getInstance().doCommit();
		return task.getId();
	}


	/**
	 * The id must name an existing task. The loaded record is changed in place with no type check,
	 * so its stored type and id stay as they were, and the catalog update and the return value
	 * both use the given id.
	 */
	public String updateCustomTask(String id, String name, String alias,
			String desc, String xml) {
		Task task = ScheduleTaskDAOFactory.getTaskDAO().load(id);		
		task.setName(name);
		task.setAlias(alias);
		task.setDesc(desc);
		task.setDefineXml(xml);
		ScheduleTaskDAOFactory.getTaskDAO().save(task);
		ScheduleTaskModule.getInstance().getCatalogTreeModule().updateCatalogElement(id, alias, desc);
		ScheduleTaskModule.getInstance().doCommit();
		return id;
	}

}
