/*
 * Tests time schedules from saving to logging: creating and updating them through storage calls,
 * activating them into Quartz, running JobImpl by hand, and filtering and deleting their logs.
 * task and schedule create uniquely named script tasks and schedules. fire builds the context
 * Quartz would pass, so a job runs at once on the calling thread. status, logs and listed read
 * state back through the storage service, the log tables and the SDK list calls. Other test
 * classes reuse task, status and fire.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.call;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.spi.TriggerFiredBundle;

import quararix.scheduletask.runner.JobImpl;
import quararix.scheduletask.runner.TimeScheduleRunner;
import quararix.scheduletask.runneragent.LocalRunnerAgent;

public class ScheduleJobsTest {
	/**
	 * The nanoTime suffix keeps every task name unique and starting with "T", which the log filter
	 * test relies on.
	 */
	static String task(String script) throws Exception {
		return (String) result(STORAGE, "creatSelfDefineTask", "t", "T" + System.nanoTime(), "d", script, "TASKS");
	}

	/**
	 * Arguments after the task ids are: retry count, retry interval "1", no start date, start hour
	 * and minute 0, time type, cron, and then the parent folder "SCHEDULES" in the resource tree.
	 */
	static String schedule(String taskIds, int retryCount, String timeType, String cron) throws Exception {
		return (String) result(STORAGE, "creatTimeSchedule", "s", "S" + System.nanoTime(), "d", taskIds, false, "" + retryCount, "1",
				"", "0", "0", timeType, cron, true, "admin", "", "", "SCHEDULES", false, "", "");
	}

	static String status(String scheduleId) throws Exception {
		return ((JSONObject) result(STORAGE, "queryScheduleById", scheduleId)).getString("status");
	}

	/**
	 * Calendar rolls over month ends, so day(-1) on the first of a month gives the last day of the
	 * previous month, as yyyy-MM-dd.
	 */
	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/**
	 * Reaches the Quartz scheduler held by the local agent's TIME runner, after an SDK list call.
	 */
	static Scheduler quartz() throws Exception {
		result(SDK, "getAllSchedules");
		return ((TimeScheduleRunner) LocalRunnerAgent.getInstance().getRunner(ScheduleType.TIME)).getQuartz();
	}

	/** Runs JobImpl as Quartz would, with a trigger that may or may not fire again. */
	static void fire(String scheduleId, String runType, boolean mayFireAgain) throws Exception {
		// Job name and group match what activation stores: the deactivation test looks up
		// "schedulejob" + id in qrtz_job_details.
		JobDetail job = new JobDetail("schedulejob" + scheduleId, "TimeScheduleGroup", JobImpl.class);
		job.getJobDataMap().put(JobImpl.KEY_SCHEDULE_ID, scheduleId);
		job.getJobDataMap().put(JobImpl.KEY_RUN_TYPE, runType);
		// A trigger that repeats indefinitely still has a next fire time. A zero-repeat trigger
		// has none once triggered is called, which is how a final run is simulated. For example,
		// the ok schedule stays ACTIVE after the first fire and turns DEACTIVE after the second.
		SimpleTrigger trigger = new SimpleTrigger("t", "g", mayFireAgain ? SimpleTrigger.REPEAT_INDEFINITELY : 0, 60000);
		trigger.computeFirstFireTime(null);
		if (!mayFireAgain)
			trigger.triggered(null);
		JobImpl jobImpl = new JobImpl();
		jobImpl.execute(new JobExecutionContext(quartz(), new TriggerFiredBundle(job, trigger, null, false, new Date(), null, null, null), jobImpl));
	}

	/**
	 * The table name is concatenated into the SQL; the callers pass only t_tasklog or
	 * t_schedulelog.
	 */
	static int logs(String table, String scheduleId) throws Exception {
		return query("select c_id from " + table + " where c_scheduleid = ?", scheduleId).size();
	}

	/** The runTimeInfo of the schedule as the list call answers it. */
	static JSONObject listed(String id, String method, Object... params) throws Exception {
		for (Object o : (JSONArray) result(SDK, method, params))
			if (((JSONObject) o).getString("id").equals(id))
				return ((JSONObject) o).getJSONObject("runTimeInfo");
		return null;
	}

	@Test
	public void timeSchedulesOfEveryTimeTypeAreSavedUpdatedAndQueried() throws Exception {
		String t = task("1;");
		String[][] types = { { "ONCE", "0 0 0 1 1 ? 2099" }, { "MIN", "0 0/5 * * * ?" }, { "HOUR", "0 0 * * * ?" },
				{ "DAY", "0 30 8 * * ?" }, { "WEEK", "0 0 8 ? * MON" }, { "MONTH", "0 0 8 1 * ?" }, { "BYHAND", "0 0 0 1 1 ? 2099" } };
		// Every time type is saved with retry count 2 and read back with its own cron, and is
		// filed under SCHEDULES.
		for (String[] type : types) {
			String id = schedule(t, 2, type[0], type[1]);
			JSONObject s = (JSONObject) result(STORAGE, "queryScheduleById", id);
			assertEquals(type[0], s.getString("timeType"));
			assertEquals(type[1], s.getString("cron"));
			assertEquals(2, s.getInt("retrycount"));
			assertEquals("SCHEDULES", query("select c_pid from t_restree where c_resid = ?", id).get(0)[0]);
		}
		String id = schedule(t, 0, "DAY", "0 30 8 * * ?");
		// A retry interval of "120" reads back as 120 minutes. The date range from yesterday to
		// tomorrow contains today and the start at 9:15, so the update passes validation.
		result(STORAGE, "updateTimeSchedule", id, "s", "Updated", "d", t, false, "3", "120", day(0), "9", "15", "DAY", "0 15 9 * * ?",
				true, "admin", "", "", true, day(-1), day(1));
		JSONObject s = (JSONObject) result(STORAGE, "getScheduleById", id);
		assertEquals("Updated", s.getString("alias"));
		assertEquals(2 * 60, s.getInt("retryintervalminute"));
		assertEquals(1, ((JSONArray) result(STORAGE, "getAlltaskByScheduleId", id)).length());
		String t2 = task("2;");
		// Adding a second task makes two. The later update, which names only t, is checked only
		// for its retry interval of 90.
		assertEquals(true, result(STORAGE, "addTaskToSchedule", id, t2));
		assertEquals(2, ((JSONArray) result(STORAGE, "getAlltaskByScheduleId", id)).length());
		result(STORAGE, "updateTimeSchedule", id, "s", "Updated", "d", t, false, "3", "90", day(0), "9", "15", "DAY", "0 15 9 * * ?",
				true, "admin", "", "", true, day(-1), day(1));
		assertEquals(90, ((JSONObject) result(STORAGE, "getScheduleById", id)).getInt("retryintervalminute"));
		// call returns the error text where result would return the value.
		assertTrue(call(STORAGE, "getScheduleById", "nosuchid").getString("error").startsWith("Object not found"));
	}

	@Test
	public void theDateRangeMustIncludeTodayAndTheStartTime() throws Exception {
		String t = task("1;");
		// A range ending five days ago excludes today; the next case starts in five days, outside
		// a range of yesterday to tomorrow.
		JSONObject past = call(STORAGE, "creatTimeSchedule", "s", "S", "d", t, false, "0", "0", "", "0", "0", "MIN", "0 * * * * ?",
				true, "admin", "", "", "SCHEDULES", true, day(-10), day(-5));
		assertEquals("The date range must include today", past.getString("error"));
		JSONObject late = call(STORAGE, "creatTimeSchedule", "s", "S", "d", t, false, "0", "0", day(5), "8", "0", "DAY", "0 0 8 * * ?",
				true, "admin", "", "", "SCHEDULES", true, day(-1), day(1));
		assertEquals("The date range must include the start time", late.getString("error"));
	}

	@Test
	public void activationStoresTheJobInQuartzAndDeactivationRemovesIt() throws Exception {
		String id = schedule(task("1;"), 0, "DAY", "0 0 8 * * ?");
		assertEquals(true, result(SDK, "active", id));
		assertEquals("ACTIVE", status(id));
		// Activation writes a trigger named "trigger" + id and an Activate log whose detail starts
		// with the next run time.
		assertEquals(1, query("select trigger_name from qrtz_triggers where trigger_name = ?", "trigger" + id).size());
		assertTrue(((String) query("select c_detail from t_schedulelog where c_scheduleid = ? and c_type = 'Activate'", id).get(0)[0]).startsWith("Next run time"));
		assertTrue(listed(id, "getAllSchedules").getString("nextInfo").endsWith("08:00"));
		result(SDK, "reactive", id);
		assertEquals("ACTIVE", status(id));
		result(SDK, "deactive", id);
		assertEquals("DEACTIVE", status(id));
		// Deactivation also removes the job row, not only the trigger.
		assertEquals(0, query("select job_name from qrtz_job_details where job_name = ?", "schedulejob" + id).size());
		result(SDK, "setScheduleStatus", id, "ACTIVE");
		assertEquals("ACTIVE", status(id));
		result(SDK, "setScheduleStatus", id, "DEACTIVE");
		assertEquals("DEACTIVE", status(id));
	}

	@Test
	public void anActiveScheduleFiresOnItsTimetableAndAgainAfterARestart() throws Exception {
		// A cron firing every second, so 2.5 s of waiting is enough for at least one logged run.
		String id = schedule(task("context.put('m', 1);"), 0, "MIN", "* * * * * ?");
		result(SDK, "active", id);
		Thread.sleep(2500);
		assertTrue(query("select c_id from t_schedulelog where c_scheduleid = ? and c_type = 'Execute'", id).size() >= 1);
		assertTrue(logs("t_tasklog", id) >= 1);
		assertTrue(listed(id, "getAllSchedulesWithPurviewType", "READ").getString("lastInfo").contains("Execute succeeded"));
		// The old scheduler is kept to check that shutdown really stopped it. afterStartup must
		// bring the active schedule back, since the task log keeps growing afterwards.
		org.quartz.Scheduler stopped = quartz();
		ScheduleTaskModule.getInstance().shutdown();
		assertTrue(stopped.isShutdown());
		ScheduleTaskModule.getInstance().afterStartup();
		int before = logs("t_tasklog", id);
		Thread.sleep(2500);
		assertTrue(logs("t_tasklog", id) > before);
		// Deactivated so the every-second job stops running in later tests.
		result(SDK, "deactive", id);
	}

	@Test
	public void runNowRunsTheTasksAndKeepsTheStatus() throws Exception {
		String id = schedule(task("context.put('m', 1);"), 0, "DAY", "0 0 8 * * ?");
		// The run is polled for up to about 5 s. The extra 300 ms confirms that a second run does
		// not follow, and the status stays DEACTIVE because the schedule was never activated.
		assertEquals(true, result(SDK, "run", id));
		for (int i = 0; i < 50 && logs("t_tasklog", id) == 0; i++)
			Thread.sleep(100);
		Thread.sleep(300);
		assertEquals(1, logs("t_tasklog", id));
		assertEquals("DEACTIVE", status(id));
	}

	@Test
	public void jobStatusFollowsSuccessFailureAndRetries() throws Exception {
		String ok = schedule(task("1;"), 0, "MIN", "0 * * * * ?");
		result(SDK, "active", ok);
		fire(ok, "normal", true);
		assertEquals("ACTIVE", status(ok));
		fire(ok, "normal", false);
		assertEquals("DEACTIVE", status(ok));

		// A throwing first task marks the run HANG, and the task after it is logged as skipped.
		// With retry count 0 the schedule stays ACTIVE.
		String bad = task("throw 'boom';"), after = task("2;");
		String noRetry = schedule(bad + "," + after, 0, "MIN", "0 * * * * ?");
		result(SDK, "active", noRetry);
		fire(noRetry, "normal", true);
		assertEquals("ACTIVE", status(noRetry));
		assertEquals("HANG", query("select c_runstatus from t_schedulelog where c_scheduleid = ? and c_type = 'Execute'", noRetry).get(0)[0]);
		assertEquals("The previous task failed, this task is skipped",
				query("select c_detail from t_tasklog where c_scheduleid = ? and c_taskid = ?", noRetry, after).get(0)[0]);

		// A ONCE schedule ends DEACTIVE after its failing run, even though the trigger could fire
		// again.
		String once = schedule(bad, 0, "ONCE", "0 0 0 1 1 ? 2099");
		result(SDK, "active", once);
		fire(once, "normal", true);
		assertEquals("DEACTIVE", status(once));

		// Retry count 1 moves a failure to RETRY and adds a trigger in RetryGroup. The direct
		// updates to t_schedule set the status each following fire starts from.
		String retry = schedule(bad, 1, "MIN", "0 * * * * ?");
		result(SDK, "active", retry);
		fire(retry, "normal", true);
		assertEquals("RETRY", status(retry));
		assertNotNull(quartz().getTrigger("trigger" + retry, "RetryGroup"));
		query("update t_schedule set c_status = 'ACTIVE' where c_scheduleid = ?", retry);
		fire(retry, "normal", true);
		assertEquals("ACTIVE", status(retry));
		query("update t_schedule set c_status = 'RETRY' where c_scheduleid = ?", retry);
		// A final retry run puts the schedule back to ACTIVE and removes the retry trigger. Three
		// fires of one task give 3 task logs.
		fire(retry, "retry", false);
		assertEquals("ACTIVE", status(retry));
		assertNull(quartz().getTrigger("trigger" + retry, "RetryGroup"));
		assertEquals(3, logs("t_tasklog", retry));
		result(SDK, "deactive", retry);
	}

	@Test
	public void logsAreFilteredAndDeleted() throws Exception {
		String name = "Logged" + System.nanoTime();
		String t = task("1;");
		// A timetable that does not fire during the test, so only the run below is logged.
		String id = (String) result(STORAGE, "creatTimeSchedule", "s", name, "d", t, false, "0", "0", "", "0", "0", "MIN",
				"0 0 0 1 1 ? 2099", true, "admin", "", "", "SCHEDULES", false, "", "");
		result(SDK, "active", id);
		fire(id, "normal", true);
		// A range wide enough to hold every entry this test writes.
		String from = "2000-01-01 00:00", to = "2100-01-01 00:00";
		JSONArray all = (JSONArray) result(SDK, "getScheduleLog", "All", "TIME", from, to, name, "");
		// Two entries in total: the activation log and the one Execute log from the fire.
		assertEquals(2, all.length());
		JSONArray executed = (JSONArray) result(SDK, "getScheduleLog", "Execute", "TIME", from, to, name, "");
		assertEquals(1, executed.length());
		// The last argument filters by task name: "T" matches the generated task name, and "no
		// such task" matches nothing.
		assertEquals(0, ((JSONArray) result(SDK, "getScheduleLog", "All", "TIME", from, to, name, "no such task")).length());
		assertEquals(1, ((JSONArray) result(SDK, "getScheduleLog", "All", "TIME", from, to, name, "T")).length());
		assertEquals(0, ((JSONArray) result(SDK, "getScheduleLog", "All", "TIME", "2000-01-01 00:00", "2000-01-02 00:00", name, "")).length());
		assertEquals(1, ((JSONArray) result(SDK, "getTaskLog", executed.getJSONObject(0).getString("id"))).length());
		// A date that does not parse makes both delete methods answer -1.
		assertEquals(-1, ScheduleLogModule.getInstance().delete("bad", to));
		assertEquals(-1, ScheduleLogModule.getInstance().deleteTaskExecuteLog(from, "bad"));
		result(SDK, "deactive", id);
		// The schedule is deactivated first. deleteScheduleLog counts every entry in the range,
		// not only this schedule's, hence the lower bound.
		assertTrue(Integer.parseInt((String) result(SDK, "deleteScheduleLog", from, to)) >= 3);
		assertEquals(0, logs("t_schedulelog", id) + logs("t_tasklog", id));
	}
}
