/*
 * Gives callers of the scheduling module one entry point. Schedule commands load a schedule by id
 * and hand it to the module's runner agent. Schedule and task logs are queried or deleted through
 * the DAOs, with a commit afterwards. Task definitions built from form values are either rendered
 * as script or run once as a test. Every test run goes through runTask, which builds a context
 * map, submits the task to the module's thread pool and blocks until it ends. The Future of the
 * run in progress is kept in the session through the injected state module, which is how
 * cancleRunningTask reaches it from a later request.
 */
package quararix.scheduletask.runneragent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.quartz.SchedulerContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.debug.Tools;
import quararix.framework.IModule;
import quararix.repository.HibernateUtil;
import quararix.scheduletask.IRunnerAgent;
import quararix.scheduletask.ISchedule;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.ScheduleType;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleLogDAO;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.repository.TaskLog;
import quararix.scheduletask.repository.TaskLogDAO;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.ScheduleFactory;
import quararix.scheduletask.task.ExportPageTaskBO;
import quararix.scheduletask.task.ExportReportTaskBO;
import quararix.scheduletask.task.ExportReportsTaskBO;
import quararix.scheduletask.task.FillDataTaskBO;
import quararix.scheduletask.task.OfflinePageTaskBO;
import quararix.scheduletask.task.SelfDefineTaskBO;
import quararix.scheduletask.task.TaskBO;
import quararix.state.IStateModule;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/*
 * 定时计划相关的服务接口
 */
public class ScheduleSDK implements IModule {
    /**
     * Created lazily by the first getInstance call and then reused for every later call.
     */
    private static ScheduleSDK instance = null;
    /**
     * Injected through setStateModule; while it is null, runTask stores no Future in the session
     * and cancleRunningTask has nothing to cancel.
     */
    private IStateModule stateModule;

    /**
     * 返回定时计划模块单实例控制器
     * 
     * @return ScheduleSDK
     */
    public static ScheduleSDK getInstance() {
        // No locking is done here; the instance is built on the first call that finds the field
        // null.
        if (instance == null)
            instance = new ScheduleSDK();
        return instance;
    }

    /**
     * 构造函数
     */
    protected ScheduleSDK() {

    }

    /**
     * 模块初始化
     */
    public void activate() {

    }

    /**
     * 返回定时计划模块
     * 
     * @return ScheduleTaskModule
     */
    private ScheduleTaskModule getScheduleModule() {
        // Looked up on every call rather than cached, so each method sees whatever module instance
        // ScheduleTaskModule currently returns.
        return ScheduleTaskModule.getInstance();
    }

    /**
     * 启动或停止计划
     * 
     * @param id 定时计划Id
     * @param cmd ACTIVE 激活定时计划；DEACTIVE 取消激活；REACTIVE 重新激活；RUN 运行定时计划(只运行一次，不改变显示的状态)
     * @return boolean
     */
    private boolean execSchedule(String id, String cmd) {
        // Stays false when the schedule id loads nothing, when the module has no runner agent, or
        // when cmd matches none of the four commands.
        boolean result = false;
        ScheduleBO schedule = ScheduleFactory.load(id);
        IRunnerAgent runner = getScheduleModule().getRunnerAgent();
        // Both must be present before a command is dispatched; a missing schedule or runner
        // returns false without touching the runner.
        if (schedule != null && runner != null) {
            // Set before the dispatch and reset in the final else, so only a recognised command
            // with a loaded schedule and runner returns true.
            result = true;
            if ("ACTIVE".equals(cmd)) {
                runner.activateSchedule(schedule);
            } else if ("DEACTIVE".equals(cmd)) {
                runner.deactivateSchedule(schedule);
            } else if ("REACTIVE".equals(cmd)) {
                runner.reactivateSchedule(schedule);
            } else if ("RUN".equals(cmd)) {
                // RUN hands the schedule to runNow and, unlike the other three commands, is not
                // meant to change the displayed activation state.
                runner.runNow(schedule);
            } else {
                // An unknown command still passed the null checks, so the earlier true has to be
                // taken back here.
                result = false;
            }
        }
        return result;
    }

    /**
     * 激活定时计划
     * 
     * @param id 定时计划Id
     */
    public boolean active(String id) {
        return execSchedule(id, "ACTIVE");
    }

    /**
     * 取消激活定时计划
     * 
     * @param id 定时计划Id
     */
    public boolean deactive(String id) {
        return execSchedule(id, "DEACTIVE");
    }

    /**
     * 重新激活定时计划
     * 
     * @param id 定时计划Id
     */
    public boolean reactive(String id) {
        return execSchedule(id, "REACTIVE");
    }

    /**
     * 执行定时计划
     * 
     * @param id 定时计划Id
     */
    public boolean run(String id) {
        return execSchedule(id, "RUN");
    }

    /**
     * 取得所有定时计划对象
     * 
     * @return List
     */
    public List<ISchedule> getAllSchedules() {
        // Uses the REF purview type, so the list holds the schedules the catalog tree reports as
        // accessible for that type.
        return getAllSchedulesWithPurviewType(PurviewType.REF.getName());
    }

    /**
     * 根据权限类型取得所有定时计划对象
     * 
     * @param type 权限类型
     * @return List
     */
    public List<ISchedule> getAllSchedulesWithPurviewType(String type) {
        // Starts empty and is returned empty when either the runner's schedule list or the catalog
        // tree module is null.
        List<ISchedule> result = new ArrayList<ISchedule>();
        ICatalogTreeModule cataTreeModule = ScheduleTaskModule.getInstance()
                .getCatalogTreeModule();
        List<ISchedule> schedules = getScheduleModule().getRunnerAgent()
                .getScheduleList();
        if (schedules != null && cataTreeModule != null) {
            for (ISchedule schedule : schedules) {
                String id = schedule.getId();
                // Access is checked per schedule id against the catalog tree, so a schedule the
                // caller cannot reach under this type is left out.
                if (cataTreeModule.isCatalogElementAccessible(id, type))
                    result.add(schedule);
            }
        }
        return result;
    }

    /**
     * 根据持久化对象设置定时计划状态
     * 
     * @param id String 定时计划ID
     * @param status String 激活或取消激活
     */
    public void setScheduleStatus(String id, String status) {
        // An id that loads nothing makes the method return without activating, deactivating or
        // committing anything.
        ScheduleBO schedule = ScheduleFactory.load(id);
        if (schedule != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ScheduleStatus
            // constant; the match is exact, so a lowercase "active" fails.
            ScheduleStatus targetStatus = ScheduleStatus.valueOf(status);
            ScheduleStatus currentStatus = schedule.getStatus();
            // Returns early when the stored status already equals the target, which also skips the
            // commit.
            if (targetStatus == schedule.getStatus())
                return;
            // Reached only when the status differs, so active runs when the target is ACTIVE or
            // when the stored status is DEACTIVE.
            if (targetStatus == ScheduleStatus.ACTIVE
                    || currentStatus == ScheduleStatus.DEACTIVE)
                this.active(id);
            // When the target is DEACTIVE, this runs after the step above, so deactivate is the
            // last command sent to the runner.
            if (targetStatus == ScheduleStatus.DEACTIVE)
                this.deactive(id);
            // Commits once after the runner commands, covering whatever the active and deactive
            // calls changed.
            getScheduleModule().doCommit();
        }
    }

    /**
     * 取得定时计划日志
     * 
     * @param logType 日志类型
     * @param start String
     * @param end String
     * @return List
     */
    public List<ScheduleLog> getScheduleLog(String logType,
            String scheduleType, String start, String end, String scheduleName,
            String taskName) {
        try {
            // A new formatter is made on each call, so no SimpleDateFormat instance is shared
            // between threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 根据此类日期格式 将文本转化为日期

            // Both bounds must match "yyyy-MM-dd HH:mm"; text that does not parse raises
            // ParseException, and the caller gets an empty list.
            Date startDate = formatter.parse(start); // 将字符串写成时间
            Date endDate = formatter.parse(end);
            List<ScheduleLog> logs = null;
            ScheduleLogDAO logDAO = ScheduleTaskDAOFactory.getScheduleLogDAO();
            // valueOf throws for an unknown schedule type name, and that exception is not caught
            // here.
            ScheduleType schType = ScheduleType.valueOf(scheduleType);
            // A null or empty schedule name queries by log type, schedule type and date range
            // alone; any other name is trimmed and added as a filter.
            if (StringUtil.isNullOrEmpty(scheduleName)) {
                logs = logDAO.getByTypeScheduleType(logType, schType,
                        startDate, endDate);
            } else {
                logs = logDAO.getByTypeScheduleTypeScheduleName(logType,
                        schType, startDate, endDate, scheduleName.trim());
            }
            // The task-name filter runs only for a non-empty name and a non-null list, keeping
            // each schedule log that has a task log with that name.
            if (!StringUtil.isNullOrEmpty(taskName) && logs != null) {
                TaskLogDAO taskLogDAO = ScheduleTaskDAOFactory.getTaskLogDAO();
                // Walks from the end so that removing entry i does not shift the entries still to
                // be checked; with three logs, indices 2, 1, 0 are visited in that order.
                for (int i = logs.size() - 1; i >= 0; i--) {
                    String logId = logs.get(i).getId();
                    List<TaskLog> tlogs = taskLogDAO.getByTaskNameAndScheduleLogId(
                            taskName, logId);
                    // A schedule log is dropped when the task-log lookup returns null or an empty
                    // list.
                    if (tlogs == null || tlogs.size() == 0)
                        logs.remove(i);
                }
            }
            // Commits after the reads so the module's unit of work is closed before the list is
            // returned.
            getScheduleModule().doCommit();
            return logs;
        } catch (ParseException e) {
            // A date that does not parse is reported as an empty result, not as an error.
            return new ArrayList<ScheduleLog>();
        }
    }

    /**
     * 根据开始日期和结束日期删除定时计划日志
     * 
     * @param start String
     * @param end String
     * @return String 删除的记录数
     */
    public String deleteScheduleLog(String start, String end) {
        try {
            // A fresh formatter per call, with the same pattern as getScheduleLog.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 根据此类日期格式 将文本转化为日期

            Date startDate = formatter.parse(start); // 将字符串写成时间
            Date endDate = formatter.parse(end);
            // Task logs in the range are deleted before the schedule logs; task logs are looked up
            // by schedule log id elsewhere in this class, so this order leaves none pointing at a
            // removed schedule log.
            ScheduleTaskDAOFactory.getTaskLogDAO()
                    .deleteBetween(startDate, endDate);
            // Only the schedule-log count is returned; the number of task logs deleted is not part
            // of the result.
            int sum = ScheduleTaskDAOFactory.getScheduleLogDAO().delete(
                    startDate, endDate);
            getScheduleModule().doCommit();
            // The count goes back as text, so 3 deleted rows return "3".
            return sum + "";
        } catch (ParseException e) {
            // On a bad date, the parser's message is returned in place of a count, and nothing is
            // deleted or committed.
            return e.getMessage();
        }
    }

    /**
     * 根据定时计划日志ID取得对应的任务日志
     * 
     * @param scheduleLogId String
     * @return List
     */
    public List<TaskLog> getTaskLog(String scheduleLogId) {
        List<TaskLog> result = ScheduleTaskDAOFactory.getTaskLogDAO()
                .getByScheduleLogId(scheduleLogId);
        // Callers get an empty list rather than null when the DAO finds nothing.
        if (result == null)
            result = new ArrayList<TaskLog>();

        return result;
    }

    /**
     * 测试参数补值，返回任务执行结果
     * 
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     * @param dataSourceId 数据源Id
     * @param schemas 数据库Schema
     * @param tableId 表Id
     * @param createUser 创建者名称
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] testFillDataTask(String name, String alias, String desc,
            String dataSourceId, String schemas, String tableId, String createUser) {
        // Builds the same task that showFillDataTaskScript builds, but executes it through runTask
        // instead of rendering its script.
        FillDataTaskBO fillDataTaskBO = new FillDataTaskBO(name, alias, desc);
        fillDataTaskBO.setDatasrcid(dataSourceId);
        fillDataTaskBO.setTableid(tableId);
        fillDataTaskBO.setSchema(schemas);
        return runTask(createUser, fillDataTaskBO);
    }

    /**
     * 测试自定义任务，返回任务执行结果
     * 
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     * @param script 自定义执行的xml脚本
     * @param createUser 创建者名称
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] testSelfDefineTask(String name, String alias, String desc,
            String script, String createUser) {
        SelfDefineTaskBO selfDefineTaskBO = new SelfDefineTaskBO(name, alias,
                desc);
        // Carriage returns are stripped so a script sent with CRLF line endings is stored with LF
        // only; a null script throws NullPointerException here.
        selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
        return runTask(createUser, selfDefineTaskBO);
    }

    /**
     * 测试导出报表任务，返回任务执行结果
     * 
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     * @param reportId 报表id
     * @param exportType 导出类型
     * @param exportSetting 导出的参数配置
     * @param reportParamSetting 报表的参数配置
     * @param sendType 发送类型
     * @param sendSetting 发送的参数配置
     * @param everyParam 是否循环每一种参数
     * @param createUser 创建者名称
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] testExportReportTask(String name, String alias, String desc,
            String reportId, String exportType, String exportSetting,
            List<String> reportParamSetting, String sendType,
            String sendSetting, boolean everyParam, String createUser) {
        ExportReportTaskBO exportReportTaskBO = new ExportReportTaskBO(name,
                alias, desc);
        exportReportTaskBO.setReportId(reportId);
        exportReportTaskBO.setExportSetting(exportSetting);
        exportReportTaskBO.setEveryParam(everyParam);
        exportReportTaskBO.setExportType(exportType);
        exportReportTaskBO.setSendSetting(sendSetting);
        exportReportTaskBO.setSendType(sendType);
        // The flat list of parameter strings is converted into the String[] form that the task
        // stores before it runs.
        List<String[]> setting = ExportReportTaskBO.changeParamSettingFormat(reportParamSetting);
        exportReportTaskBO.setReportParamSetting(setting);
        return runTask(createUser, exportReportTaskBO);
    }

    /**
     * 测试导出报表组任务，返回任务执行结果
     * 
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     * @param reportIds 报表组的id，多个用逗号分开
     * @param exportType 导出类型
     * @param exportSetting 导出的参数配置
     * @param reportParamSetting 报表的参数配置
     * @param sendType 发送类型
     * @param sendSetting 发送的参数配置
     * @param everyParam 是否循环每一种参数
     * @param createUser 创建者名称
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] testExportReportsTask(String name, String alias,
            String desc, String reportIds, String exportType,
            String exportSetting, List<String> reportParamSetting,
            String sendType, String sendSetting, boolean everyParam,
            String createUser) {
        ExportReportsTaskBO exportReportsTaskBO = new ExportReportsTaskBO(name,
                alias, desc);
        exportReportsTaskBO.setReportIds(reportIds);
        exportReportsTaskBO.setExportSetting(exportSetting);
        exportReportsTaskBO.setEveryParam(everyParam);
        exportReportsTaskBO.setExportType(exportType);
        exportReportsTaskBO.setSendSetting(sendSetting);
        exportReportsTaskBO.setSendType(sendType);
        // Same conversion as for a single report; the report ids stay one comma-separated string,
        // handed to the task unsplit.
        List<String[]> setting = ExportReportsTaskBO.changeParamSettingFormat(reportParamSetting);
        exportReportsTaskBO.setReportParamSetting(setting);
        return runTask(createUser, exportReportsTaskBO);
    }

    /**
     * 测试导出仪表盘任务，返回任务执行结果
     * 
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     * @param reportId 仪表盘id
     * @param exportType 导出类型
     * @param exportSetting 导出参数配置
     * @param reportParamSetting 报表参数配置
     * @param sendType 发送类型
     * @param sendSetting 发送的参数配置
     * @param everyParam 是否循环每一种参数
     * @param createUser 创建者名称
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] testExportPageTask(String name, String alias, String desc,
            String reportId, String exportType, String exportSetting,
            List<String> reportParamSetting, String sendType,
            String sendSetting, boolean everyParam, String createUser) {
        ExportPageTaskBO exportPageTaskBO = new ExportPageTaskBO(name, alias,
                desc);
        exportPageTaskBO.setReportId(reportId);
        exportPageTaskBO.setExportSetting(exportSetting);
        exportPageTaskBO.setEveryParam(everyParam);
        exportPageTaskBO.setExportType(exportType);
        exportPageTaskBO.setSendSetting(sendSetting);
        exportPageTaskBO.setSendType(sendType);
        // The dashboard task gets the same setter sequence and parameter conversion as the report
        // task.
        List<String[]> setting = ExportPageTaskBO.changeParamSettingFormat(reportParamSetting);
        exportPageTaskBO.setReportParamSetting(setting);
        return runTask(createUser, exportPageTaskBO);
    }

    /**
     * 测试离线缓存任务，返回任务执行结果
     * 
     * @param name 任务名称
     * @param alias 任务别名
     * @param desc 任务描述
     * @param reportIds 报表id串，多个用逗号分开
     * @param sendType 发送类型
     * @param sendSetting 发送的参数配置
     * @param offlineParamSetting 离线缓存的参数配置
     * @param createUser 创建者名称
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] testOfflinePageTaskScript(String name, String alias,
            String desc, String reportIds, String sendType, String sendSetting,
            String offlineParamSetting, String createUser) {
        OfflinePageTaskBO offlinePageTaskBO = new OfflinePageTaskBO(name, alias,
                desc);
        // The id string is split on commas with no trimming, so "a, b" yields "a" and " b", and a
        // trailing comma yields no empty last id.
        String[] ids = reportIds.split(",");
        offlinePageTaskBO.setIds(ids);
        offlinePageTaskBO.setSendSetting(sendSetting);
        offlinePageTaskBO.setSendType(sendType);
        offlinePageTaskBO.setOfflineParamSetting(offlineParamSetting);
        return runTask(createUser, offlinePageTaskBO);
    }

    /**
     * 构造任务执行context
     * 
     * @param createUser 创建者名称
     * @return Map
     */
    private Map getTestContext(String createUser) {
        // A Quartz SchedulerContext serves as the map, so the task receives the same kind of
        // context a scheduled run would.
        Map context = new SchedulerContext();
        context.put("userName", createUser);
        // The test run is given an empty password, while the schedule admin password from the
        // module is passed below.
        context.put("userPwd", "");
        context.put("creatUserName", createUser);
        // Marks the creating user as authorised for this test execution.
        context.put("creatUserAuth", true);
        context.put("scheduleAdminPassword",
                getScheduleModule().getScheduleAdminPassword());
        context.put("server", getScheduleModule().getBiofficeUrl());
        return context;
    }

    /**
     * 运行任务，返回任务执行结果
     * 
     * @param createUser 创建者名称
     * @param currentTask 当前任务
     * @return String[] 0 执行的任务是否成功；1 任务运行的时间；2 运行信息
     */
    public String[] runTask(String createUser, final TaskBO currentTask) {
        // The start time is taken before the context is built and the task is submitted, so the
        // reported time includes queuing in the pool.
        long start = System.currentTimeMillis();
        Map context = getTestContext(createUser);
        boolean isOk = false;
        // The locale is taken from the current request and used for the suspended and successful
        // messages below.
        Locale locale = CommonUtil.getInstance().getUserLocale(
                ScheduleTaskModule.getInstance().getStateModule().getRequest());
        try {
            // Reset to empty before the task runs; an empty message at the end is what lets a
            // successful run get the default success text.
            context.put("message", "");
            // The context is attached before submission so the task can read the user settings and
            // write its own message.
            currentTask.setContext(context);
            Future<Object> result = getScheduleModule().getThreadPool().submit(
                    new Callable<Object>() {
                        public Object call() throws Exception {
                            try {
                                // The task's own return value is ignored by runTask; only whether
                                // it completed matters.
                                return currentTask.call();
                            } finally {
                                // Closes the Hibernate session on the pool thread whether the task
                                // returns or throws, since pool threads are reused for later
                                // tasks.
                                HibernateUtil.closeSession();
                            }
                        }
                    });
            // Stored under "runningTask" so that cancleRunningTask, called from another request,
            // can find this run's Future.
            if (stateModule != null)
                stateModule.setSessionAttribute("runningTask", result);
            // Blocks the calling thread until the task finishes, fails or is cancelled.
            result.get();
            isOk = true;
        } catch (CancellationException ce) {
            context.put(
                    "message",
                    StringUtil.replaceLanguage("${Taskexecutionissuspended}",
                            locale));
        } catch (ExecutionException e) {
            Logger.getLogger(this.getClass()).error(e.getMessage(), e);
            // The cause is the exception the task itself threw inside call.
            Throwable t = e.getCause();
            // For a QuararixException with a cause, both are shown: an exception whose toString is
            // "E" with cause message "m" gives "E:m".
            if (t instanceof QuararixException) {
                Throwable tt = t.getCause();
                if (tt != null)
                    context.put("message", t.toString() + ":" + tt.getMessage());
                else
                    context.put("message", t.toString());
            } else
                context.put("message", t.toString());
        } catch (Throwable t) {
            Logger.getLogger(this.getClass()).error(t.getMessage(), t);
            context.put("message", t.toString());
        }
        // Elapsed milliseconds as text, e.g. a run of 1500 ms gives "1500".
        String spent = (System.currentTimeMillis() - start) + "";
        String msg = (String) context.get("message");
        // A successful run keeps any message the task wrote into the context; the default success
        // text is used only when it left the message empty.
        if (isOk && "".equals(msg))
            msg = StringUtil.replaceLanguage(
                    "${Tasktestrunsuccessful}${Exclamation}", locale);
        // The three results are always strings: "true" or "false", the elapsed time, and the
        // message.
        String success = isOk ? "true" : "false";
        return new String[] { success, spent, msg };
    }
    
    /**
     * Cancels the test run whose Future runTask last stored in this session; the thread blocked in
     * runTask then gets CancellationException.
     */
    public void cancleRunningTask(){
    	// The locale is resolved before the null check, so it is looked up even when there is no
    	// state module.
    	Locale locale = CommonUtil.getInstance().getUserLocale(
            ScheduleTaskModule.getInstance().getStateModule().getRequest());
    	 if (stateModule != null){
    		 Future result = (Future)stateModule.getSessionAttribute("runningTask");
    		 // cancel(true) interrupts a running task and returns false if the task has already
    		 // finished or been cancelled, in which case nothing is logged.
    		 if(result != null && result.cancel(true)){
    			 Logger.getLogger(this.getClass()).debug(
    					 StringUtil.replaceLanguage("${Tasksuspendedsuccessful}", locale));
    		 }
    	 }
    }
   

    /**
     * Returns the answer as text: "true" only for an existing directory, and "false" for a file or
     * a path that does not exist.
     */
    public String validateDir(String path) {
        File file = new File(path);
        return file.isDirectory() ? "true" : "false";
    }

    /**
     * 取得状态管理模块
     * 
     * @return IStateModule
     */
    public IStateModule getStateModule() {
        // May be null until setStateModule is called.
        return stateModule;
    }

    /**
     * 设置状态管理模块
     * 
     * @param stateModule IStateModule
     */
    public void setStateModule(IStateModule stateModule) {
        // Enables storing and cancelling running test tasks through the session.
        this.stateModule = stateModule;
    }

    /**
     * 显示参数补值脚本
     * 
     * @param name
     * @param alias
     * @param desc
     * @param dataSourceId
     * @param schemas
     * @param tableId
     * @param createUser
     * @return String
     */
    public String showFillDataTaskScript(String name, String alias,
            String desc, String dataSourceId, String schemas, String tableId,
            String createUser) {
        // Shares the setup of testFillDataTask but only renders the script and runs nothing;
        // createUser is not used.
        FillDataTaskBO fillDataTaskBO = new FillDataTaskBO(name, alias, desc);
        fillDataTaskBO.setDatasrcid(dataSourceId);
        fillDataTaskBO.setTableid(tableId);
        fillDataTaskBO.setSchema(schemas);
        return fillDataTaskBO.getCurrentScript();
    }

    /**
     * 显示自定义任务脚本
     * 
     * @param name
     * @param alias
     * @param desc
     * @param script
     * @param createUser
     * @return String
     */
    public String showSelfDefineTaskScript(String name, String alias,
            String desc, String script, String createUser) {
        SelfDefineTaskBO selfDefineTaskBO = new SelfDefineTaskBO(name, alias,
                desc);
        // Carriage returns are stripped here too, so the rendered script matches the script that
        // testSelfDefineTask would run.
        selfDefineTaskBO.setTemplateScript(script.replaceAll("\r", ""));
        return selfDefineTaskBO.getCurrentScript();
    }

    /**
     * 显示导出报表任务脚本
     * 
     * @param name
     * @param alias
     * @param desc
     * @param reportId
     * @param exportType
     * @param exportSetting
     * @param reportParamSetting
     * @param sendType
     * @param sendSetting
     * @param everyParam
     * @param createUser
     * @return String
     */
    public String showExportReportTaskScript(String name, String alias,
            String desc, String reportId, String exportType,
            String exportSetting, List<String> reportParamSetting,
            String sendType, String sendSetting, boolean everyParam,
            String createUser) {
        ExportReportTaskBO exportReportTaskBO = new ExportReportTaskBO(name,
                alias, desc);
        exportReportTaskBO.setReportId(reportId);
        exportReportTaskBO.setExportSetting(exportSetting);
        exportReportTaskBO.setEveryParam(everyParam);
        exportReportTaskBO.setExportType(exportType);
        exportReportTaskBO.setSendSetting(sendSetting);
        exportReportTaskBO.setSendType(sendType);
        // Same parameter conversion as the test run, so the preview shows the settings the task
        // would receive.
        List<String[]> setting = ExportReportTaskBO.changeParamSettingFormat(reportParamSetting);
        exportReportTaskBO.setReportParamSetting(setting);
        return exportReportTaskBO.getCurrentScript();
    }

    /**
     * 显示导出报表组任务脚本
     * 
     * @param name
     * @param alias
     * @param desc
     * @param reportIds
     * @param exportType
     * @param exportSetting
     * @param reportParamSetting
     * @param sendType
     * @param sendSetting
     * @param everyParam
     * @param createUser
     * @return String
     */
    public String showExportReportsTaskScript(String name, String alias,
            String desc, String reportIds, String exportType,
            String exportSetting, List<String> reportParamSetting,
            String sendType, String sendSetting, boolean everyParam,
            String createUser) {
        ExportReportsTaskBO exportReportsTaskBO = new ExportReportsTaskBO(name,
                alias, desc);
        exportReportsTaskBO.setReportIds(reportIds);
        exportReportsTaskBO.setExportSetting(exportSetting);
        exportReportsTaskBO.setEveryParam(everyParam);
        exportReportsTaskBO.setExportType(exportType);
        exportReportsTaskBO.setSendSetting(sendSetting);
        exportReportsTaskBO.setSendType(sendType);
        // Builds the report-group task exactly as testExportReportsTask does, then returns its
        // script instead of running it.
        List<String[]> setting = ExportReportsTaskBO.changeParamSettingFormat(reportParamSetting);
        exportReportsTaskBO.setReportParamSetting(setting);
        return exportReportsTaskBO.getCurrentScript();
    }

    /**
     * 显示导出仪表盘任务脚本
     * 
     * @param name
     * @param alias
     * @param desc
     * @param reportId
     * @param exportType
     * @param exportSetting
     * @param reportParamSetting
     * @param sendType
     * @param sendSetting
     * @param everyParam
     * @param createUser
     * @return String
     */
    public String showExportPageTaskScript(String name, String alias,
            String desc, String reportId, String exportType,
            String exportSetting, List<String> reportParamSetting,
            String sendType, String sendSetting, boolean everyParam,
            String createUser) {
        ExportPageTaskBO exportPageTaskBO = new ExportPageTaskBO(name, alias,
                desc);
        exportPageTaskBO.setReportId(reportId);
        exportPageTaskBO.setExportSetting(exportSetting);
        exportPageTaskBO.setEveryParam(everyParam);
        exportPageTaskBO.setExportType(exportType);
        exportPageTaskBO.setSendSetting(sendSetting);
        exportPageTaskBO.setSendType(sendType);
        // Builds the dashboard task exactly as testExportPageTask does, then returns its script
        // instead of running it.
        List<String[]> setting = ExportPageTaskBO.changeParamSettingFormat(reportParamSetting);
        exportPageTaskBO.setReportParamSetting(setting);
        return exportPageTaskBO.getCurrentScript();
    }

    /**
     * 显示离线缓存任务脚本
     * 
     * @param name
     * @param alias
     * @param desc
     * @param reportIds
     * @param sendType
     * @param sendSetting
     * @param offlineParamSetting
     * @return String
     */
    public String showOfflinePageTaskScript(String name, String alias,
            String desc, String reportIds, String sendType, String sendSetting,
            String offlineParamSetting) {
        OfflinePageTaskBO offlinePageTaskBO = new OfflinePageTaskBO(name, alias,
                desc);
        // Splits the ids the same way as testOfflinePageTaskScript, so preview and test run see
        // the same id array.
        String[] ids = reportIds.split(",");
        offlinePageTaskBO.setIds(ids);
        offlinePageTaskBO.setSendSetting(sendSetting);
        offlinePageTaskBO.setSendType(sendType);
        offlinePageTaskBO.setOfflineParamSetting(offlineParamSetting);
        return offlinePageTaskBO.getCurrentScript();
    }

    /**
     * Resolves ids to catalog elements in input order; null or empty ids and ids with no element
     * are skipped.
     */
    public List<ICatalogElement> getCatalogElementsByIds(List<String> ids) {
        List<ICatalogElement> result = new ArrayList<ICatalogElement>();
        ICatalogTreeModule treeModule = ScheduleTaskModule.getInstance()
                .getCatalogTreeModule();
        // The catalog tree module is used without a null check, unlike
        // getAllSchedulesWithPurviewType.
        for (String id : ids) {
            if (StringUtil.isNullOrEmpty(id))
                continue;
            ICatalogElement elem = treeModule.getCatalogElementById(id);
            if (elem != null)
                result.add(elem);
        }
        return result;
    }

    /**
     * 测试自定义任务输出的脚本
     */
    public String showCustomTaskScript(String defineXml) {
        try {
            // The XML's first child must be an element carrying a classname attribute; if it is
            // not an element, the cast fails and is wrapped below.
            Document doc = XmlUtility.parse(defineXml);
            Element root = ((Element) doc.getFirstChild());
            String className = root.getAttribute("classname");
            // The class comes from the context class loader and needs a public constructor taking
            // a Task, and it must be a TaskBO.
            Class c = Tools.getContextClassLoader().loadClass(className);
            Constructor constructor = c.getConstructor(Task.class);
            // A Task holding only the definition XML is passed to the constructor, which builds
            // the task from that XML.
            Task task = new Task();
            task.setDefineXml(defineXml);
            TaskBO taskBO = (TaskBO) constructor.newInstance(task);
            return taskBO.getCurrentScript();
        } catch (Exception e) {
            // Every failure, from parsing through construction and script rendering, is reported
            // as CLASS_NOT_FOUND, with the XML as detail.
            throw new QuararixException(
                    ScheduleTaskErrorCode.CLASS_NOT_FOUND, e)
                    .setDetail(defineXml);
        }
    }

    /**
     * 测试自定义任务
     */
    public String[] testCustomTask(String name, String alias, String desc,
            String xml, String createUser) {
        try {
            // Builds the task object the same way as showCustomTaskScript: the root element's
            // classname attribute names the class, which is loaded and given a Task holding the
            // XML.
            Document doc = XmlUtility.parse(xml);
            Element root = ((Element) doc.getFirstChild());
            String className = root.getAttribute("classname");
            Class c = Tools.getContextClassLoader().loadClass(className);
            Constructor constructor = c.getConstructor(Task.class);
            Task task = new Task();
            task.setDefineXml(xml);
            TaskBO taskBO = (TaskBO) constructor.newInstance(task);
            // runTask catches what happens during execution and reports it in its array, so the
            // wrapping below mainly covers building the task.
            return this.runTask(createUser, taskBO);
        } catch (Exception e) {
            // Parse, load, cast and construction failures all surface as CLASS_NOT_FOUND, with the
            // XML as detail.
            throw new QuararixException(
                    ScheduleTaskErrorCode.CLASS_NOT_FOUND, e).setDetail(xml);
        }
    }
}
