/*
 * Runs time-based schedules on a clustered Quartz scheduler whose jobs and triggers live in JDBC
 * tables in the repository database. The constructor builds the Quartz properties and starts the
 * scheduler. handleActivate replaces any existing cron job for a schedule. handleDeactivate
 * unschedules it, interrupts its running executions and deletes its jobs, and handleReactivate
 * runs those two in order. handleRunNow fires a separate "_once" job. Every job name comes from
 * the schedule id, and each job's data map carries that id and a run type for JobImpl. setInfo
 * reads the last run from the schedule log and the next run from the live trigger, and shutdown
 * stops the scheduler and clears the field, so it belongs at the end of the runner's use.
 */
package quararix.scheduletask.runner;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

import quararix.CommonConfiguration;
import quararix.connectionpool.IConnectionInfo;
import quararix.scheduletask.ISchedule;
import quararix.scheduletask.IScheduleRunner;
import quararix.scheduletask.ScheduleStatus;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.scheduletask.schedule.TimeType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 基于时间定时计划的Runner
 */
public class TimeScheduleRunner implements IScheduleRunner {
	/**
	 * Static so that the static helpers getNextFireDate and makeTrigger can log through it too.
	 */
	private static final Log log = LogFactory.getLog(TimeScheduleRunner.class);

	/**
	 * Set in the constructor and cleared by shutdown; it stays null if the factory throws before a
	 * scheduler is returned.
	 */
	private Scheduler quartzScheduler;

	/**
	 * 定时计划所在分组名
	 */
	public static final String NORMAL_GROUP = "TimeScheduleGroup";

	/**
	 * Holds each schedule's durable retry job, stored without a trigger under the same name as its
	 * normal job.
	 */
	public static final String RETRY_GROUP = "RetryGroup";

	/**
	 * Written under the "type" key of every job data map and indexed by the RUN_TYPE_* constants,
	 * e.g. runTypes[RUN_TYPE_RETRY] is "retry".
	 */
	public static final String[] runTypes = new String[] { "once", "normal",
			"retry" };
	public static final int RUN_TYPE_ONCE = 0;
	public static final int RUN_TYPE_NORMAL = 1;
	public static final int RUN_TYPE_RETRY = 2;
	
	/**
	 * Minute-precision format shared by the next-fire text in handleActivate and setInfo and by
	 * the last-run text in makeLastInfo.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * A SchedulerException is only logged, not rethrown, so the runner is still created when
	 * Quartz could not start.
	 */
	public TimeScheduleRunner() {
		Locale locale = CommonConfiguration.getInstance().getLocale();
		try {
			Properties quartz_props = new Properties();
			buildQuartzProperties(quartz_props);

			SchedulerFactory schedulerFactory = new StdSchedulerFactory(quartz_props);
			quartzScheduler = schedulerFactory.getScheduler();
			// With the clustered JDBC store, nodes that share the same QRTZ_ tables coordinate
			// which of them fires each trigger.
			quartzScheduler.start();
			
			log.info(StringUtil.replaceLanguage("${Quartzinstancestarted}",	locale) + quartzScheduler.getSchedulerName() + " "
					+ StringUtil.replaceLanguage("${Instanceid}",	locale) + quartzScheduler.getSchedulerInstanceId());
		} catch (SchedulerException e) {
			log.error(StringUtil.replaceLanguage("${Failedtoinitializetheruntime}",
					locale));
			e.printStackTrace();
		}
	}

	/**
	 * 构建Quartz初始化需要的一些属性
	 * 
	 * @param quartz_props
	 */
	private void buildQuartzProperties(Properties quartz_props) {
		// The base name comes from a system property and falls back to "QUARARIX_".
		String schedulerName = System.getProperty("quararix.serverName", "QUARARIX_");
		//生成唯一UUID
		String hostName = UUIDGenerator.generate() + "_";
		// If the host lookup fails, only the uuid and "_" are appended.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostName = hostName + addr.getHostAddress() + "_" + addr.getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		// The UUID makes every start produce a new name, and the same string serves as both
		// instance name and instance id. With quararix.serverName unset and a failed host lookup,
		// the name is "QUARARIX_" + uuid + "_".
		schedulerName = schedulerName + hostName;
		// In a cluster Quartz needs a distinct instance id per node, and the uuid part gives one
		// for each start.
		String schedulerId = schedulerName;
		

		quartz_props.setProperty("org.quartz.scheduler.instanceName",
				schedulerName);

		quartz_props.setProperty("org.quartz.scheduler.instanceId",
				schedulerId);

		quartz_props.setProperty("org.quartz.threadPool.class",
				"org.quartz.simpl.SimpleThreadPool");
		// Ten worker threads, so at most ten jobs run at once on this node.
		quartz_props.setProperty("org.quartz.threadPool.threadCount", "10");

		quartz_props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// Quartz loads job classes through ScheduleTaskClassLoaderHelper instead of its default
		// helper.
		quartz_props.setProperty("org.quartz.scheduler.classLoadHelper.class", ScheduleTaskClassLoaderHelper.class.getName());

		// JobStoreTX commits its own JDBC transactions, keeping jobs and triggers in tables named
		// with the QRTZ_ prefix set below.
		quartz_props.setProperty("org.quartz.jobStore.class",
				"org.quartz.impl.jdbcjobstore.JobStoreTX");
		// With useProperties false, data map values are stored serialized and are not limited to
		// strings.
		quartz_props.setProperty("org.quartz.jobStore.useProperties", "false");
		// Clustering makes each node take database locks and record check-ins in the shared
		// tables.
		quartz_props.setProperty("org.quartz.jobStore.isClustered", "true");

		// Acquiring triggers inside the database lock keeps two nodes from taking the same
		// trigger.
		quartz_props.setProperty("org.quartz.jobStore.acquireTriggersWithinLock", "true");
		// A trigger more than 60000 ms (one minute) late counts as misfired, and its misfire
		// instruction then applies.
		quartz_props.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
		quartz_props.setProperty("org.quartz.jobStore.tablePrefix", "QRTZ_");
		

		// Used for any repository type other than HSQL, PostgreSQL or MSSQL.
		String delegateClass = "org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
		// The SQL delegate is chosen from the driver type of the repository connection.
		IConnectionInfo info = ScheduleTaskModule.getInstance().getDaoModule().getRepository().getConnectionInfo();
		DBType repoType = info.getDriverType();
		if (repoType.equals(DBType.HSQL))
			delegateClass = "org.quartz.impl.jdbcjobstore.HSQLDBDelegate";
		else if (repoType.equals(DBType.POSTGRESQL))
			delegateClass = "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate";
		else if (repoType.equals(DBType.MSSQL))
			delegateClass = "org.quartz.impl.jdbcjobstore.MSSQLDelegate";
		quartz_props.setProperty("org.quartz.jobStore.driverDelegateClass", delegateClass);

		
		// The name "REPOSITORY" links the job store to the data source entry below, whose
		// connections come from ScheduleTaskConnectionProvider.
		quartz_props.setProperty("org.quartz.jobStore.dataSource", "REPOSITORY");
		quartz_props.setProperty("org.quartz.dataSource.REPOSITORY.connectionProvider.class",
				"quararix.scheduletask.runner.ScheduleTaskConnectionProvider");
	}

	/**
	 * 获取职责
	 * 
	 * @param raw
	 * @return
	 */
	public static String getJobname(Schedule raw) {
		// For schedule id 42 this gives "schedulejob42"; the same name is used in both groups, and
		// with "_once" appended for run-now.
		return "schedulejob" + raw.getId();
	}

	/**
	 * 获取触发器
	 * 
	 * @param raw
	 * @return
	 */
	public static String getTriggername(Schedule raw) {
		// For id 42 this gives "trigger42", always in NORMAL_GROUP.
		return "trigger" + raw.getId();
	}

	/**
	 * 获取下次执行时间
	 * 
	 * @param schedule
	 * @return
	 */
	public static Date getNextFireDate(ISchedule schedule) {
		// Stays null when the cron fails to parse or yields no fire time.
		Date date = null;
		try {
			TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
			CronTrigger cronTriggerImpl = new CronTrigger();
			cronTriggerImpl.setCronExpression(timeScheduleBO.getCron());
			// Asks Quartz for one fire time with no calendar excluding any dates; that first entry
			// is the next run.
			List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 1);
			if (dates != null && dates.size() > 0)
				date = dates.get(0);
		} catch (ParseException e) {
			log.warn("获取下次执行时间报错：", e);
		}
		return date;
	}

	/**
	 * 处理激活动作
	 */
	@Override
	public void handleActivate(ISchedule schedule) {
		Locale locale = CommonConfiguration.getInstance().getLocale();
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		Schedule scheduleBean = timeScheduleBO.getRelativeSchedule();
		// A schedule outside its valid range is neither scheduled nor logged as an operation, and
		// its status is left unchanged.
		if (!timeScheduleBO.isInValidRange()) {
			log.info(StringUtil.replaceLanguage("${Schedule_Schedule}", locale)+ scheduleBean.getName() + StringUtil.replaceLanguage("${Hasexceededtheeffectivetime}", locale));
			return;
		}
		String jobname = getJobname(scheduleBean);
		String triggername = getTriggername(scheduleBean);

		// JobImpl receives the schedule id and run type "normal" through this data map.
		JobDetail scheduleJob = new JobDetail(jobname, NORMAL_GROUP,JobImpl.class);
		scheduleJob.getJobDataMap().put("bischedule", scheduleBean.getId());
		scheduleJob.getJobDataMap().put("type", runTypes[RUN_TYPE_NORMAL]);

		// Quartz accepts a job with no trigger only if it is durable, which is why this one is
		// marked durable.
		JobDetail retryJob = new JobDetail(jobname, RETRY_GROUP,JobImpl.class);
		retryJob.setDurability(true);
		retryJob.getJobDataMap().put("bischedule", scheduleBean.getId());
		retryJob.getJobDataMap().put("type", runTypes[RUN_TYPE_RETRY]);

		try {
			// Clears any earlier trigger and jobs so that activating again replaces them; errors
			// are ignored because they may simply not exist yet.
			quartzScheduler.unscheduleJob(triggername, NORMAL_GROUP);
			quartzScheduler.deleteJob(jobname, NORMAL_GROUP);
			quartzScheduler.deleteJob(jobname, RETRY_GROUP);
		} catch (SchedulerException e1) {
		}

		Trigger trigger = null;
		// If the cron fails to parse, this is null and the scheduling call below fails, which the
		// catch records as HANG.
		trigger = makeTrigger(timeScheduleBO);

		try {
			quartzScheduler.scheduleJob(scheduleJob, trigger);
			// The next fire time is read only after scheduleJob, because Quartz computes it when
			// the trigger is stored.
			String timeStr = formatter.format(trigger.getNextFireTime());
			timeScheduleBO.setRetryinterval(timeScheduleBO.getRetryinterval());
			log.info(StringUtil.replaceLanguage("${Loadscheduler}", locale) + scheduleBean.getName()
					+ StringUtil.replaceLanguage("${Schedulernexttime}", locale) + timeStr);
			ScheduleTaskModule.getInstance().getScheduleLogModule().addOperationLog(timeScheduleBO,
					getRunUserName(timeScheduleBO),
							StringUtil.replaceLanguage("${Activate}", locale),
							ScheduleStatus.SUCCESS,
							StringUtil.replaceLanguage("${Nexttime}", locale)
									+ timeStr + ".", new Date());
			
			// Set only after scheduling and the success log; handleReactivate decides its result
			// from this status.
			timeScheduleBO.setStatus(ScheduleStatus.ACTIVE);
			
			// replace=true overwrites a retry job of the same name if one is present.
			quartzScheduler.addJob(retryJob, true);
		} catch (Exception e) {
			// On any failure the status is not changed here, and a HANG operation log records the
			// message.
			log.warn(StringUtil.replaceLanguage("${Unableloadscheduler}", locale) + timeScheduleBO.getName() + " "
					+ StringUtil.replaceLanguage("${To}", locale) + " QUARTZ " + e);
			ScheduleTaskModule
					.getInstance()
					.getScheduleLogModule()
					.addOperationLog(
							timeScheduleBO,
							getRunUserName(timeScheduleBO),
							StringUtil.replaceLanguage("${Activate}", locale),
							ScheduleStatus.HANG,	StringUtil.replaceLanguage("${Unableactivatescheduler}", locale) + ":" + e.getMessage() + ".",
							new Date());
		}
	}

	/**
	 * 获取调度执行人
	 * 
	 * @param ts
	 * @return
	 */
	private String getRunUserName(TimeScheduleBO ts) {
		// The schedule's user is the default; the creator is used instead when the creator-auth
		// flag is set.
		String runUserName = ts.getUsername();
		if (ts.isCreatuserauth())
			runUserName = ts.getCreatusername();
		return runUserName;
	}

	/**
	 * 返回一个触发器
	 * 
	 * @param ts
	 * @return
	 */
	public static Trigger makeTrigger(TimeScheduleBO ts) {
		CronTrigger trigger = null;
		Schedule scheduleBean = ts.getRelativeSchedule();
		String jobName = getJobname(scheduleBean);
		String triggerName = getTriggername(scheduleBean);
		Locale locale = CommonConfiguration.getInstance().getLocale();
		try {
			// Parsing cronString can throw ParseException, and the trigger points at the job with
			// the same id in NORMAL_GROUP.
			trigger = new CronTrigger(triggerName, TimeScheduleRunner.NORMAL_GROUP, jobName, TimeScheduleRunner.NORMAL_GROUP, ts.cronString);
			
			// Only HOUR and DAY types get an explicit start time here.
			if (TimeType.HOUR == ts.getTimeType() || TimeType.DAY == ts.getTimeType()) {
				
				//开始时间已过则从当前时间开始
				if (ts.startTime.compareTo(new Date()) > 0) {
					trigger.setStartTime(ts.startTime);
				} else {
					trigger.setStartTime(new Date());
				}
			}
		} catch (ParseException e) {
			// Returns null after this log; callers have to cope with a null trigger.
			log.error(StringUtil.replaceLanguage("${Failedtoparsethestringoftime}", locale)+":" + ts.cronString);
		}

		return trigger;
	}

	/**
	 * 处理停止动作
	 */
	@Override
	public void handleDeactivate(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		Schedule scheduleBean = timeScheduleBO.getRelativeSchedule();
		String jobname = getJobname(scheduleBean);
		String triggername = getTriggername(scheduleBean);
		Locale locale = CommonConfiguration.getInstance().getLocale();
		try {
			// false means no such trigger existed; this is logged and the removal carries on.
			boolean successful = quartzScheduler.unscheduleJob(triggername,
					NORMAL_GROUP);
			if (!successful)// 无效调度
				log.info(StringUtil.replaceLanguage("${Theschedulerwasnotfound}", locale)
						+ scheduleBean.getId());
			// Interrupts the first running execution named after the schedule job, in whichever
			// group it runs.
			if (interruptRunningJob(jobname))
				log.info(StringUtil.replaceLanguage("${Schedule_Schedule}", locale)
						+ scheduleBean.getName() + StringUtil.replaceLanguage("${Isrunninginterruptsuccess}", locale));
			// The run-now job has its own "_once" name, so it is checked separately.
			if (interruptRunningJob(jobname + "_once"))
				log.info(StringUtil.replaceLanguage("${Manuallyexecutedscheduler}", locale)
						+ scheduleBean.getName() + StringUtil.replaceLanguage("${Isrunninginterruptsuccess}", locale));
			//定时调度job
			quartzScheduler.deleteJob(jobname, NORMAL_GROUP);
			//重试job
			quartzScheduler.deleteJob(jobname, RETRY_GROUP);
			// Set only after both jobs are deleted; any earlier exception leaves the previous
			// status.
			timeScheduleBO.setStatus(ScheduleStatus.DEACTIVE);
			
			log.info(StringUtil.replaceLanguage("${Removescheduler}", locale) +scheduleBean.getName() + " "
					+StringUtil.replaceLanguage("${Successful}", locale));
			ScheduleTaskModule.getInstance().getScheduleLogModule().addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO),
							StringUtil.replaceLanguage("${Remove}", locale),
							ScheduleStatus.SUCCESS,
							StringUtil.replaceLanguage("${Removesuccess}", locale), new Date());

		} catch (Exception e) {
			// On failure, a HANG removal entry is logged and the status is left as it was.
			log.info(StringUtil.replaceLanguage("${Removescheduler}", locale) +scheduleBean.getName()
							+ StringUtil.replaceLanguage("${Failed}",	locale) + ","
							+ StringUtil.replaceLanguage("${Because}", locale)
							+ e.toString());
			ScheduleTaskModule.getInstance().getScheduleLogModule().addOperationLog(
							timeScheduleBO, getRunUserName(timeScheduleBO),
							StringUtil.replaceLanguage("${Remove}", locale),
							ScheduleStatus.HANG,
							StringUtil.replaceLanguage("${Removefailure}", locale), new Date());
		}
	}

	/**
	 * 终止Job
	 * @param jobName
	 * @return
	 * @throws SchedulerException
	 */
	private boolean interruptRunningJob(String jobName)
			throws SchedulerException {
		// Quartz reports only executions on this scheduler instance, not on other cluster nodes.
		List<JobExecutionContext> runningJobExecutionContext = quartzScheduler
				.getCurrentlyExecutingJobs();
		for (JobExecutionContext context : runningJobExecutionContext) {
			String tempJobName = context.getJobDetail().getName();
			String tempJobGroupName = context.getJobDetail().getGroup();
			// Matching is by name alone, and the first match returns with that execution's group.
			if (jobName.equals(tempJobName)) {
				return quartzScheduler.interrupt(tempJobName,
						tempJobGroupName);
			}
		}
		return false;
	}
	
	/**
	 * Deactivates and then activates, judging the change by the resulting status. E.g. if the
	 * schedule is out of range, handleActivate returns early, the status stays DEACTIVE and the
	 * change is logged as HANG.
	 */
	@Override
	public void handleReactivate(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		Locale locale = CommonConfiguration.getInstance().getLocale();
		
		log.info(StringUtil.replaceLanguage("${Changescheduler}", locale));
		
		handleDeactivate(schedule);
		handleActivate(schedule);
		
		if (schedule.getStatus().equals(ScheduleStatus.ACTIVE)) {
			ScheduleTaskModule.getInstance().getScheduleLogModule().addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO),
							StringUtil.replaceLanguage("${Change}", locale),
							ScheduleStatus.SUCCESS,
							StringUtil.replaceLanguage("${Changesuccess}", locale), new Date());
		} else
			ScheduleTaskModule.getInstance().getScheduleLogModule().addOperationLog(timeScheduleBO, getRunUserName(timeScheduleBO),
							StringUtil.replaceLanguage("${Change}", locale),
							ScheduleStatus.HANG, 
							StringUtil.replaceLanguage("${Changefailed}", locale), new Date());
	}

	/**
	 * 处理立即执行动作
	 */
	@Override
	public void handleRunNow(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		Schedule rawSchedule = timeScheduleBO.getRelativeSchedule();
		// A name separate from the cron job lets handleDeactivate find and interrupt a manual run
		// on its own.
		String jobName = getJobname(rawSchedule) + "_once";
		JobDetail scheduleJob = null;
		Locale locale = CommonConfiguration.getInstance().getLocale();
		try {
			// A stored "_once" job is reused; a new one is built only when none exists.
			scheduleJob = quartzScheduler.getJobDetail(jobName, NORMAL_GROUP);
			if (scheduleJob == null) {
				scheduleJob = new JobDetail(jobName, NORMAL_GROUP,JobImpl.class);
				scheduleJob.getJobDataMap().put("bischedule",rawSchedule.getId());
				scheduleJob.getJobDataMap().put("type",runTypes[RUN_TYPE_ONCE]);
				this.quartzScheduler.addJob(scheduleJob, true);
			}

			// triggerJob fires the stored job once, right away, through a one-off trigger.
			quartzScheduler.triggerJob(jobName, NORMAL_GROUP);
			log.info(StringUtil.replaceLanguage("${Immediateexecutionscheduler}", locale)+ rawSchedule.getName());
		} catch (SchedulerException e) {
			log.error(StringUtil.replaceLanguage("${Immediateexecutionscheduler}", locale) + rawSchedule.getName()
							+ StringUtil.replaceLanguage("${Failed}", locale) +","+StringUtil.replaceLanguage("${Because}", locale)
							+ e.toString());
		}
	}

	/**
	 * 获取当前的quartz
	 * 
	 * @return
	 */
	public Scheduler getQuartz() {
		// Returns the live scheduler, or null after shutdown or a failed start.
		return quartzScheduler;
	}
	
	@Override
	public void setInfo(ISchedule schedule) {
		TimeScheduleBO timeScheduleBO = (TimeScheduleBO) schedule;
		// The runtime map is created on first use and then shared with later calls.
		if (schedule.getRunTimeInfo() == null)
			schedule.setRunTimeInfo(new HashMap<String, Object>());

		// makeLastInfo turns a missing log entry into an empty string.
		ScheduleLog scheduleLog = ScheduleTaskDAOFactory.getScheduleLogDAO().getLastRunInfo(timeScheduleBO.getId());
		schedule.getRunTimeInfo().put("lastInfo", makeLastInfo(scheduleLog));
		
		// Schedules that are not ACTIVE get no nextInfo written by this call.
		if (schedule.getStatus() == ScheduleStatus.ACTIVE) {
			Schedule scheduleBean = timeScheduleBO.getRelativeSchedule();
			String triggername = getTriggername(scheduleBean);
			try {
				Trigger trigger = quartzScheduler.getTrigger(triggername, TimeScheduleRunner.NORMAL_GROUP);
				Date nexttime = null;
				// When there is no trigger or no next fire time left, the localized "no more runs"
				// text is stored instead.
				if (trigger != null)
					nexttime = trigger.getNextFireTime();
				if (nexttime != null)
					schedule.getRunTimeInfo().put("nextInfo", formatter.format(nexttime));
				else {
					Locale locale = CommonConfiguration.getInstance().getLocale();
					schedule.getRunTimeInfo().put("nextInfo", StringUtil.replaceLanguage(" ${Schedule_Schedule_Not_Execute_Any_More}", locale));
				}
			} catch (SchedulerException e) {
				// An empty string marks a failed trigger lookup.
				schedule.getRunTimeInfo().put("nextInfo", "");
			}
		}
	}
	
	/**
	 * 组装上次运行信息：时间 类型 运行结果 详情
	 * @param scheduleLog
	 * @return
	 */
	private String makeLastInfo(ScheduleLog scheduleLog) {
		if (scheduleLog != null) {
			// Builds the formatted time, a space and the log type, then the localized success or
			// failure text, then the detail.
			StringBuilder result = new StringBuilder(formatter.format(scheduleLog.getTime()) + " " + scheduleLog.getType());
			Locale locale = CommonConfiguration.getInstance().getLocale();
			if (scheduleLog.getRunStatus() == ScheduleStatus.SUCCESS)
				result.append(StringUtil.replaceLanguage(" ${Successful}${Period}", locale));
			else
				result.append(StringUtil.replaceLanguage(" ${Failed}${Period}", locale));
			String detail = scheduleLog.getDetail();
			// The detail is appended as is, and a null detail appends the text "null".
			result.append(detail);
			return result.toString();
		}
		return "";
	}

	/**
	 * 关闭Scheduler，在shutdown时候调用此方法
	 */
	@Override
	public void shutdown() {
		try {
			// The null check covers both a failed start and a second call to shutdown.
			if (quartzScheduler != null)
				quartzScheduler.shutdown();
			quartzScheduler = null;
		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}
	}
}
