/*
 * Runs one time schedule when Quartz fires it: the schedule id and run type come from the job
 * data, and the run type picks one of three paths, an immediate run, a timed run or a retry. Each
 * path marks the schedule RUNNING and commits, runs its tasks in order through runJob and writes a
 * schedule log. It then sets the final status and, for timed runs and retries, pauses, resumes or
 * adds Quartz triggers. runningTaskResult is shared with interrupt, which cancels the task in
 * progress, and the status left at the end is persisted by the commit in execute.
 */
package quararix.scheduletask.runner;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.UnableToInterruptJobException;

import quararix.CommonConfiguration;
import quararix.repository.HibernateUtil;
import quararix.scheduletask.ITask;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.ScheduleFactory;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.scheduletask.schedule.TimeType;
import quararix.scheduletask.task.TaskBO;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class JobImpl implements InterruptableJob {

    private static final Log log = LogFactory.getLog(JobImpl.class);

    /**
     * Keys into the job data map. The run type value is compared against the strings in
     * TimeScheduleRunner.runTypes, and a value matching none of the three gives no run and no
     * schedule log.
     */
    public static final String KEY_SCHEDULE_ID = "bischedule";

    public static final String KEY_RUN_TYPE = "type";

    /**
     * Future of the task now running on the module's thread pool; runJob sets it per task and
     * interrupt cancels it. It is not cleared after the loop, so it still holds the last task's
     * future.
     */
    private Future<Object> runningTaskResult;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The commit in finally persists whatever status the run left on the loaded schedule,
        // including on the early returns and when executeInternal throws.
        try {
            executeInternal(context);
        }
        finally {
            ScheduleTaskModule.getInstance().doCommit();
        }
    }

    private void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // Start time of this firing, recorded as the schedule log's time whatever the outcome.
        Date dateTime = new Date();

        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        String biScheduleId = (String)dataMap.get(KEY_SCHEDULE_ID);
        String runType = (String)dataMap.get(KEY_RUN_TYPE);
        // 获取本地语言
        Locale locale = CommonConfiguration.getInstance().getLocale();
        String strSchedule = StringUtil.replaceLanguage("${Schedule_Schedule}", locale);

        TimeScheduleBO scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
        // 任务所在的执行计划不存在
        if (scheduleBO == null) {
            log.error(StringUtil.replaceLanguage("${Schedule_Not_Found_Schedule}${Colon}", locale) + biScheduleId);
            try {
                // Trigger and job names are built from the id. The job is deleted from both the
                // normal and the retry group, and scheduler errors are ignored so the firing just
                // ends.
                Scheduler quartzScheduler = context.getScheduler();
                // 直接删除trigger,job
                String triggername = "trigger" + biScheduleId;
                String jobname = "schedulejob" + biScheduleId;
                quartzScheduler.unscheduleJob(triggername, "TimeScheduleGroup");
                quartzScheduler.deleteJob(jobname, "TimeScheduleGroup");
                quartzScheduler.deleteJob(jobname, "RetryGroup");
            }
            catch (SchedulerException e) {
            }

            return;
        }

        // 构造执行计划的触发器
        TimeScheduleRunner.makeTrigger(scheduleBO);
        // 将配置的值重新赋值给retryinterval
        scheduleBO.setRetryinterval(scheduleBO.getRetryinterval());

        // Outside its valid range the schedule is skipped with only a log line; its status is not
        // touched and no schedule log is written.
        if (!scheduleBO.isInValidRange()) {
            log.info(strSchedule + scheduleBO.getName()
                + StringUtil.replaceLanguage("${Schedule_Out_Of_Bound_Time_Can_Not_Execute}", locale));
            return;
        }

        // When isCreatuserauth is true the run is logged under the creator's name, otherwise under
        // getUsername.
        String runUserName = scheduleBO.isCreatuserauth() ? scheduleBO.getCreatusername() : scheduleBO.getUsername();

        // 按执行计划的信息，构造工作名，触发器名;按绑定规则，该工作，触发器名相同,工作组，触发器组不同
        Schedule biSchedule = scheduleBO.getRelativeSchedule();
        // The retry trigger created below reuses triggerName in RetryGroup and points at biJobName
        // in RetryGroup, while pause and resume act on the job in TimeScheduleGroup.
        String biJobName = TimeScheduleRunner.getJobname(biSchedule);
        String triggerName = TimeScheduleRunner.getTriggername(biSchedule);
        String normalGroup = "TimeScheduleGroup";
        String tryGroup = "RetryGroup";

        String logType = null;
        // One id per firing: it keys the schedule log and is passed to runJob as the foreign key
        // of each task log.
        String executeId = UUIDGenerator.generate();

        // 获取当前的Scheduler
        Scheduler curScheduler = context.getScheduler();
        try {
            log.info("Current Scheduler Name: " + curScheduler.getSchedulerName() + " InstanceId: "
                + curScheduler.getSchedulerInstanceId());
        }
        catch (SchedulerException e2) {
            e2.printStackTrace();
        }
        // An immediate run ignores the current status and puts the saved status back afterwards,
        // so it neither switches the schedule on or off nor schedules retries.
        if (TimeScheduleRunner.runTypes[TimeScheduleRunner.RUN_TYPE_ONCE].equals(runType)) { // 执行计划立即执行
            logType = StringUtil.replaceLanguage("${Schedule_Execute}", locale);
            // 将执行计划的状态记录下来,以保证立即执行后状态不变
            ScheduleStatus rawStatus = scheduleBO.getStatus();
            scheduleBO.setStatus(ScheduleStatus.RUNNING);

            // Committing RUNNING before the tasks start makes it visible in the store while they
            // run. runJob commits after every task log, so the schedule is reloaded before and
            // after it, and later status changes go onto the fresh object.
            ScheduleTaskModule.getInstance().doCommit();

            scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
            boolean success = runJob(scheduleBO, executeId);
            scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
            writeScheduleLog(executeId, scheduleBO, runUserName, success, "", logType, dateTime);
            // 恢复执行计划的状态
            scheduleBO.setStatus(rawStatus);
        }
        // 执行计划定时启动
        else if (TimeScheduleRunner.runTypes[TimeScheduleRunner.RUN_TYPE_NORMAL].equals(runType)) {
            // A timed run goes ahead only from ACTIVE; any other status, including RETRY or
            // RUNNING, skips this firing without a schedule log.
            logType = StringUtil.replaceLanguage("${Schedule_Execute}", locale);
            // 执行计划如果不处于启动状态，不执行
            if (scheduleBO.getStatus() != ScheduleStatus.ACTIVE) {
                log.info(strSchedule + scheduleBO.getScheduleName()
                    + StringUtil.replaceLanguage(" ${Schedule_Not_At_Startup_Status}", locale));
                return;
            }
            scheduleBO.setStatus(ScheduleStatus.RUNNING);
            ScheduleTaskModule.getInstance().doCommit();

            scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
            boolean success = runJob(scheduleBO, executeId);
            scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
            // After success the status depends on the firing trigger: with no firings left the
            // schedule becomes DEACTIVE, otherwise it returns to ACTIVE.
            if (success) {
                // 如果执行计划定时执行成功后，该执行计划不可再执行,表明执行计划的启动状态可改为停止状态
                if (!context.getTrigger().mayFireAgain()) {
                    writeScheduleLog(executeId, scheduleBO, runUserName, success, StringUtil.replaceLanguage(
                        " ${Schedule_Not_Trigger_Change_To_Stop_Status}", locale), logType, dateTime);
                    scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
                }
                else {
                    writeScheduleLog(executeId, scheduleBO, runUserName, success, "", logType, dateTime);
                    scheduleBO.setStatus(ScheduleStatus.ACTIVE);
                }
            }
            else {
                // 执行失败，且允许重试/重复.如果执行计划的重复次数为0,执行计划的启动状态可改为停止状态
                int retryCount = scheduleBO.getRetrycount();
                // With retries configured, a retry trigger is added and the normal job is paused.
                // Example: a retry count of 3 and 5 minutes give firings at 5, 10 and 15 minutes
                // from now, since the start fires once and the repeat count is 2.
                if (retryCount > 0) {
                    // 改为重试状态，按重试间隔重试retryCount次
                    try {
                        SimpleTrigger simpleTrigger = new SimpleTrigger(triggerName, tryGroup);
                        simpleTrigger.setJobGroup(tryGroup);
                        simpleTrigger.setJobName(biJobName);
                        // Minutes to milliseconds, e.g. 5 becomes 300000; the same value serves as
                        // the first delay and as the spacing.
                        long interval = scheduleBO.getRetryintervalminute() * 60 * 1000;
                        Date startTime = new Date(new Date().getTime() + interval);
                        simpleTrigger.setStartTime(startTime);
                        simpleTrigger.setRepeatInterval(interval);
                        simpleTrigger.setRepeatCount(retryCount - 1);
                        context.getScheduler().scheduleJob(simpleTrigger);

                        // Pausing the job in the normal group stops timed firings while retries
                        // are pending; the retry path resumes it when retries end.
                        context.getScheduler().pauseJob(biJobName, normalGroup);
                        writeScheduleLog(executeId, scheduleBO, runUserName, success, StringUtil.replaceLanguage(
                            " ${Schedule_Change_To_Retry_Status}", locale), logType, dateTime);
                        // RETRY is set only after the trigger is scheduled. If scheduling throws,
                        // the run is logged and the schedule leaves RUNNING as if it had no retries.
                        scheduleBO.setStatus(ScheduleStatus.RETRY);
                    }
                    catch (SchedulerException e) {
                        log.error(StringUtil.replaceLanguage(" ${Schedule_Can_Not_Change_To_Retry_Status}", locale) + e);
                        writeScheduleLog(executeId, scheduleBO, runUserName, success, StringUtil.replaceLanguage(
                            " ${Schedule_Can_Not_Change_To_Retry_Status}", locale), logType, dateTime);
                        scheduleBO.setStatus(scheduleBO.getTimeType() == TimeType.ONCE ? ScheduleStatus.DEACTIVE : ScheduleStatus.ACTIVE);
                    }
                }
                else {
                    // Without retries, a failed one-time schedule is stopped; any other type stays
                    // ACTIVE for its next firing.
                    if (scheduleBO.getTimeType() == TimeType.ONCE) {// 只执行一次
                        writeScheduleLog(executeId, scheduleBO, runUserName, success, StringUtil.replaceLanguage(
                            " ${Schedule_Not_Trigger_Change_To_Stop_Status}", locale), logType, dateTime);
                        scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
                    }
                    else {
                        writeScheduleLog(executeId, scheduleBO, runUserName, success, "", logType, dateTime);
                        scheduleBO.setStatus(ScheduleStatus.ACTIVE);
                    }
                }
            }
        }
        // 执行计划重试
        else if (TimeScheduleRunner.runTypes[TimeScheduleRunner.RUN_TYPE_RETRY].equals(runType)) {
            // Retry firings act only while the schedule is RETRY; any other status makes the
            // firing skip with only a log line.
            logType = StringUtil.replaceLanguage("${Schedule_Retry}", locale);
            if (scheduleBO.getStatus() != ScheduleStatus.RETRY) {
                log.info(strSchedule + scheduleBO.getScheduleName()
                    + StringUtil.replaceLanguage(" ${Schedule_Not_At_Retry_Status}", locale));
                return;
            }
            scheduleBO.setStatus(ScheduleStatus.RUNNING);
            ScheduleTaskModule.getInstance().doCommit();

            scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
            boolean success = runJob(scheduleBO, executeId);
            scheduleBO = (TimeScheduleBO)ScheduleFactory.load(biScheduleId);
            // 执行失败，且该触发器可重试，不改Pause状态
            if (!success && context.getTrigger().mayFireAgain()) {
                // The retry trigger still has firings left, so the schedule stays RETRY and the
                // normal job stays paused until a retry succeeds or the last one fails.
                writeScheduleLog(executeId, scheduleBO, runUserName, success,
                    StringUtil.replaceLanguage(" ${Schedule_Retry_Failed}", locale), logType, dateTime);
                scheduleBO.setStatus(ScheduleStatus.RETRY);
            }
            else {
                // 执行成功和执行失败但无法重试时
                try {
                    // Once retries end, the retry trigger is removed; a failure here is only
                    // logged and the status is still set below.
                    context.getScheduler().unscheduleJob(triggerName, tryGroup);
                }
                catch (SchedulerException e) {
                    log.error(StringUtil.replaceLanguage(" ${Schedule_Can_Not_Remove_Retry_Trigger}", locale) + e);
                }
                // 该执行计划只执行一次
                if (scheduleBO.getTimeType() == TimeType.ONCE) {
                    writeScheduleLog(executeId, scheduleBO, runUserName, success, StringUtil.replaceLanguage(
                        " ${Schedule_Not_Trigger_Change_To_Stop_Status}", locale), logType, dateTime);
                    scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
                }
                // 该执行计划可能还会重复执行
                else {
                    // 执行计划从重试状态恢复到启动状态
                    try {
                        // Resuming the normal job undoes the pause made when retries started.
                        context.getScheduler().resumeJob(biJobName, normalGroup);
                        writeScheduleLog(executeId, scheduleBO, runUserName, success,
                            StringUtil.replaceLanguage(" ${Schedule_Change_To_Active_Status}", locale), logType, dateTime);
                        scheduleBO.setStatus(ScheduleStatus.ACTIVE);
                    }
                    catch (SchedulerException e) {
                        // The normal job stays paused, so the schedule is stopped rather than left
                        // RUNNING; activating it again schedules it anew.
                        log.error(StringUtil.replaceLanguage(" ${Schedule_Can_Not_Change_To_Active_Status}", locale) + e);
                        writeScheduleLog(executeId, scheduleBO, runUserName, success, StringUtil.replaceLanguage(
                            " ${Schedule_Can_Not_Change_To_Active_Status}", locale), logType, dateTime);
                        scheduleBO.setStatus(ScheduleStatus.DEACTIVE);
                    }
                }
            }
        }
    }

    /**
     * Called by Quartz to stop the job. Cancelling the current task's future with interruption
     * makes runJob's get throw CancellationException, so the run ends as failed and later tasks
     * are skipped. Any exception here is swallowed.
     */
    public void interrupt() throws UnableToInterruptJobException {
        try {
            if (runningTaskResult != null) {
                runningTaskResult.cancel(true);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * 执行任务
     * 
     * @param biSchedule 任务计划
     * @param scheduleLogId 任务计划日志主键id，存储任务计划执行的日志记录时用作外键
     * @return true，任务计划执行成功
     */
    private boolean runJob(ScheduleBO biSchedule, String scheduleLogId) {
        String scheduleName = biSchedule.getScheduleName();
        String scheduleId = biSchedule.getId();
        Locale locale = CommonConfiguration.getInstance().getLocale();
        log.info(StringUtil.replaceLanguage("${Schedule_Prepare_Execute_Schedule}${Colon}", locale) + scheduleName);

        // 获取执行计划的所有任务
        List<ITask> allTasks;
        try {
            allTasks = biSchedule.getAlltask();
            // An empty task list counts as a failed run, like a load error; no task logs are
            // written then.
            if (allTasks.size() == 0) {
                throw new Exception(StringUtil.replaceLanguage("${Schedule_No_Task_In_Schedule}${Period}", locale));
            }
        }
        catch (Exception e) {
            log.error(scheduleName
                + StringUtil.replaceLanguage("${Colon}${Schedule_Can_Not_Load_Any_Task}${Period}", locale), e);
            return false;
        }

        // Turns false at the first failure and stays so: later tasks are not run, but each still
        // gets a task log with a skip message.
        boolean result = true;
        ITask currentTask = null;
        String taskName = null;
        // makeContext prepares the context that is handed to each task and copied back after it,
        // so values a task leaves there reach the next one.
        biSchedule.makeContext();
        for (int i = 0; i < allTasks.size(); i++) {
            // 当前任务的名称
            currentTask = allTasks.get(i);
            taskName = currentTask.getTaskName();
            log.info(StringUtil.replaceLanguage("${Schedule_Prepare_Execute_Task}${Colon}", locale) + taskName);

            Date beginTime = new Date();
            String taskMsg = null;
            try {
                // 前边的Task没有出错，Schedule继续执行
                if (result) {
                    // Clearing message before each task keeps one task's message from being
                    // reported for the next.
                    biSchedule.getContext().put("message", "");
                    currentTask.setContext(biSchedule.getContext());
                    final TaskBO currentTaskBO = (TaskBO)currentTask;
                    // The task runs on the module's thread pool while this thread blocks in get.
                    // The Hibernate session is closed in the pool thread after each task, whether
                    // it returns or throws.
                    runningTaskResult = ScheduleTaskModule.getInstance().getThreadPool().submit(new Callable<Object>() {
                        public Object call() throws Exception {
                            try {
                                return currentTaskBO.call();
                            }
                            finally {
                                HibernateUtil.closeSession();
                            }
                        }
                    });
                    // A task exception reaches here wrapped in ExecutionException and lands in the
                    // Throwable branch, so t.getMessage is the wrapper's message.
                    runningTaskResult.get();
                    biSchedule.setContext(currentTask.getContext());
                    // Concatenating with an empty string turns a missing message into the text
                    // "null" rather than failing.
                    taskMsg = currentTask.getContext().get("message") + "";
                    log.info(StringUtil.replaceLanguage("${Schedule_Task_Execute_Info}${Colon}", locale) + taskMsg);
                }
                else {
                    taskMsg = StringUtil.replaceLanguage("${Schedule_Previous_Task_Failed_Skip_Current}", locale);
                }
            }
            catch (CancellationException ce) {
                log.info(StringUtil.replaceLanguage("${Schedule_Cancel_Schedule}${Colon}", locale) + scheduleName
                    + StringUtil.replaceLanguage("${Comma}", locale)
                    + StringUtil.replaceLanguage("${Schedule_Current_Task}${Colon}", locale) + taskName);
                taskMsg = StringUtil.replaceLanguage("${Schedule_Cancel_Schedule_Task_Stop}", locale);
                result = false;
            }
            catch (Throwable t) {
                log.error(StringUtil.replaceLanguage("${Schedule_Exception_Occured_Execute_Task}${Comma}", locale)
                    + StringUtil.replaceLanguage("${Schedule_Schedule}${Colon}", locale) + "  " + scheduleName
                    + StringUtil.replaceLanguage("${Schedule_Task}${Colon}", locale) + taskName + "\n" + t.getMessage(),
                    t);
                taskMsg = StringUtil.replaceLanguage("${Schedule_Exception_Occured_Execute_Task}${Comma}", locale)
                    + t.getMessage();
                result = false;
            }
            Date endTime = new Date();
            // Every task, whether run, skipped or failed, is logged with its own times, and
            // writeTaskLog commits each time.
            writeTaskLog(currentTask, scheduleId, scheduleLogId, beginTime, endTime, taskMsg);
            log.info(taskName + StringUtil.replaceLanguage("${Comma}", locale)
                + StringUtil.replaceLanguage("${Schedule_Task_Finish}", locale));
        }
        log.info(scheduleName + StringUtil.replaceLanguage("${Comma}", locale)
            + StringUtil.replaceLanguage("${Schedule_Schedule_Finish}", locale));
        return result;
    }

    private void writeScheduleLog(String logId, TimeScheduleBO timeScheduleBO, String runUserName, boolean success,
        String detail, String logType, Date dateTime) {
        // 获取本地语言
        Locale locale = CommonConfiguration.getInstance().getLocale();
        String strSchedule = StringUtil.replaceLanguage("${Schedule_Schedule}", locale);
        String info = StringUtil.replaceLanguage("${Comma} ${Info}${Colon} ", locale);
        log.info(strSchedule + timeScheduleBO.getScheduleName() + info + detail);
        // A successful run is logged as SUCCESS and a failed one as HANG; detail goes into both
        // the log line and the stored record.
        ScheduleStatus status = success ? ScheduleStatus.SUCCESS : ScheduleStatus.HANG;
        // 记录执行计划的执行日志
        ScheduleTaskModule.getInstance().getScheduleLogModule().addScheduleExecuteLog(logId, timeScheduleBO,
            runUserName, logType, status, detail, dateTime);
    }

    /**
     * Called once per task from runJob. The commit at its end persists each task log as it is
     * written, so an error in a later task of the same run does not lose earlier ones.
     */
    private void writeTaskLog(ITask task, String scheduleId, String scheduleLogId, Date beginTime, Date endTime,
        String detail) {
        // 获取本地语言
        Locale locale = CommonConfiguration.getInstance().getLocale();
        String strTask = StringUtil.replaceLanguage("${Schedule_Task}", locale);
        String info = StringUtil.replaceLanguage("${Comma} ${Info}${Colon} ", locale);
        log.info(strTask + task.getTaskName() + info + detail);
        // 记录任务执行日志
        ScheduleTaskModule.getInstance().getScheduleLogModule().addTaskExecuteLog(task, scheduleId, scheduleLogId,
            beginTime, endTime, detail);
        // 将产生的日志及最新Context写到数据库中
        ScheduleTaskModule.getInstance().doCommit();
    }
}
