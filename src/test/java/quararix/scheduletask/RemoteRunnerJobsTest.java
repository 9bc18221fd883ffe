/*
 * Tests the remote-mode runner agent and the SDK client connector against the test host's HTTP
 * controller on localhost. agent() starts the host and points the agent returned by getInstance at
 * a chosen URL. Schedule effects are checked both through the agent's answers and directly in the
 * trigger and task-log tables. With an unreachable URL, the agent answers an empty list and an
 * empty password without throwing.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.query;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import quararix.framework.TestHost;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.runneragent.RemoteRunnerAgent;
import quararix.scheduletask.schedule.ScheduleFactory;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.sdk.ClientConnector;
import quararix.sdk.ClientConnectorFactory;
import quararix.sdk.InvokeResult;

/** The agent of a server in remote mode, pointed at the test host's controller. */
public class RemoteRunnerJobsTest {
	static final String URL = "http://localhost:" + TestHost.PORT + "/quararix";

	/**
	 * The host is started before the agent is pointed at it, so the URL answers. The agent comes
	 * from getInstance and is repointed on every call.
	 */
	static RemoteRunnerAgent agent(String url) throws Exception {
		TestHost.start();
		RemoteRunnerAgent agent = RemoteRunnerAgent.getInstance();
		agent.setRemoteServer(url);
		return agent;
	}

	@Test
	public void schedulesAreActivatedRunListedAndDeactivatedOnTheRemoteServer() throws Exception {
		String task = ScheduleJobsTest.task("context.put('remote', 1);");
		// Arguments "0", "1", "", "12", "30" give retry count 0, retry interval 1, no start date
		// and a start time of 12:30, which the listing check below reads back.
		String id = (String) TestHost.result(TestHost.STORAGE, "creatTimeSchedule", "s", "Remote", "d", task, false, "0", "1", "", "12", "30",
				"DAY", "0 0 8 * * ?", true, "admin", "", "", "SCHEDULES", false, "", "");
		RemoteRunnerAgent agent = agent(URL);
		// Every agent call reloads the schedule through ScheduleFactory, so it sees the stored
		// state after the previous call.
		agent.activateSchedule(ScheduleFactory.load(id));
		assertEquals("ACTIVE", ScheduleJobsTest.status(id));
		assertEquals(1, query("select trigger_name from qrtz_triggers where trigger_name = ?", "trigger" + id).size());
		List<ISchedule> listed = agent.getScheduleList();
		// The next run comes from the cron "0 0 8 * * ?", so nextInfo ends in 08:00, while
		// startTime keeps the 12:30 given at creation.
		assertTrue(listed.stream().anyMatch(s -> s.getId().equals(id) && s.getStatus() == ScheduleStatus.ACTIVE
				&& s.getRunTimeInfo().get("nextInfo").toString().endsWith("08:00")
				&& new SimpleDateFormat("HH:mm").format(((TimeScheduleBO) s).startTime).equals("12:30")));
		agent.reactivateSchedule(ScheduleFactory.load(id));
		// runNow does not wait for the run, so the test polls the task log up to 50 times at 100
		// ms, about 5 s.
		agent.runNow(ScheduleFactory.load(id));
		for (int i = 0; i < 50 && query("select c_id from t_tasklog where c_scheduleid = ?", id).isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, query("select c_id from t_tasklog where c_scheduleid = ?", id).size());
		agent.deactivateSchedule(ScheduleFactory.load(id));
		assertEquals("DEACTIVE", ScheduleJobsTest.status(id));
		// The remote server answers the same password that scheduleAdmin logs in with in the
		// connector test.
		assertEquals("PASSWORD_PLACEHOLDER", agent.getPassword());
	}

	@Test
	public void anUnreachableRemoteServerAnswersNothing() throws Exception {
		// No controller answers at this URL.
		RemoteRunnerAgent agent = agent("http://localhost:1/quararix");
		assertTrue(agent.getScheduleList().isEmpty());
		assertEquals("", agent.getPassword());
	}

	@Test
	public void aConnectorToAUrlLogsInAndInvokesThroughThatServer() throws Exception {
		TestHost.start();
		ClientConnector connector = ClientConnectorFactory.getClientConnector(URL);
		// test() checks that the server is reachable; openFromDB returns false for a wrong
		// password rather than throwing.
		assertTrue(connector.test());
		assertFalse(connector.openFromDB("scheduleAdmin", "wrong"));
		assertTrue(connector.openFromDB("scheduleAdmin", "PASSWORD_PLACEHOLDER"));
		assertTrue(connector.switchUser("alice"));
		InvokeResult table = connector.remoteInvoke("UnionDataService", "getTempTable", new Object[] { "BIG" });
		// The BIG temporary table is defined as a combined query.
		assertEquals("COMBINED_QUERY", ((JSONObject) table.getResult()).getString("resType"));
		// Invoking fillData on an unknown table reports failure instead of throwing.
		assertFalse(connector.remoteInvoke("UnionDataService", "fillData", new Object[] { "NOPE" }).isSucceed());
		// After close, even a call that would succeed on an open connection fails.
		connector.close();
		assertFalse(connector.remoteInvoke("UnionDataService", "fillData", new Object[] { "BIG" }).isSucceed());
	}
}
