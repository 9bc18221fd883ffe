/*
 * Tests custom tasks, whose definition names a Java class, and the older definitions that have no
 * version attribute. Legacy tasks are made by rewriting a stored definition in place with
 * makeLegacy. Each task is run by firing a schedule once, and its result is read back from the
 * task log's detail column.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.call;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class CustomAndLegacyJobsTest {
	@TempDir
	Path dir;

	/**
	 * Builds a version 2.0 definition that runs SampleCustomTask with the script as an attribute,
	 * so the script must hold no double quote.
	 */
	String xml(String script) {
		return "<task classname=\"" + SampleCustomTask.class.getName() + "\" version=\"2.0\" script=\"" + script + "\"/>";
	}

	static String detail(String scheduleId) throws Exception {
		// Reads the detail of the first task log row of the schedule, so it suits schedules with
		// one task.
		return (String) query("select c_detail from t_tasklog where c_scheduleid = ?", scheduleId).get(0)[0];
	}

	@Test
	public void customTasksAreSavedQueriedTestedAndScheduled() throws Exception {
		String script = "context.put('message', 'custom ran');";
		String id = (String) result(STORAGE, "createCustomTask", "c", "Custom", "d", xml(script), "TASKS");
		assertEquals("CUSTOM", ((JSONObject) result(STORAGE, "queryTaskById", id)).getString("type"));
		result(STORAGE, "updateCustomTask", id, "c", "Custom 2", "d", xml("context.put('message', 'updated');"));
		assertEquals("Custom 2", query("select c_alias from t_task where c_taskid = ?", id).get(0)[0]);
		assertEquals("context.put('message', 'updated');", result(SDK, "showCustomTaskScript", xml("context.put('message', 'updated');")));
		JSONArray answer = (JSONArray) result(SDK, "testCustomTask", "c", "Custom", "d", xml(script), "admin");
		// Element 0 is the success flag and element 2 is the message the script put into the
		// context.
		assertEquals(Arrays.asList("true", "custom ran"), Arrays.asList(answer.getString(0), answer.getString(2)));
		String schedule = OfflineAndFillJobsTest.schedule(id);
		ScheduleJobsTest.fire(schedule, "once", true);
		// The schedule runs the stored, updated definition, not the first script.
		assertEquals("updated", detail(schedule));
	}

	@Test
	public void aMissingClassAnswersClassNotFoundWithTheXml() throws Exception {
		String xml = "<task classname=\"no.such.Task\"/>";
		String error = call(SDK, "testCustomTask", "c", "C", "d", xml, "admin").getString("error");
		// The message starts with a fixed prefix and ends with the definition XML.
		assertTrue(error.startsWith("Class not found: ") && error.endsWith(xml), error);
	}

	/** Turns a stored task into the 1.0 definition an older server left: no version, the template. */
	static void makeLegacy(String taskId, String template) throws Exception {
		// Drops the version attribute and swaps the CDATA script for the template. (?s) lets the
		// pattern cross lines, and the lazy .*? stops at the first closing CDATA. A $ or backslash
		// in the template would be read as a replacement reference.
		String xml = ((String) query("select c_detail from t_task where c_taskid = ?", taskId).get(0)[0])
				.replace(" version=\"2.0\"", "").replaceAll("(?s)<script><!\\[CDATA\\[.*?\\]\\]></script>", "<script><![CDATA[" + template + "]]></script>");
		query("update t_task set c_detail = ? where c_taskid = ?", xml, taskId);
	}

	@Test
	public void legacyDefinitionsRunTheirTemplatesThroughTheComponents() throws Exception {
		JSONArray none = new JSONArray();
		// Each legacy task gets the template of its component: a CSV report to a folder, a report
		// by mail, a page export and a data fill.
		String report = (String) result(STORAGE, "createExportReportTask", "l", "Legacy report", "d", "SALES", "CSV", "{pathId:'', delimiter:';'}",
				new JSONArray().put("region").put("S").put("South"), "FILE", dir + "/", false, "TASKS");
		makeLegacy(report, "new ExportReportComponentEx(connector, context).doExportReport();");
		String mailed = (String) result(STORAGE, "createExportReportTask", "l", "Legacy mail", "d", "SALES", "CSV", "{}", none,
				"EMAIL", "{mailList:'legacy@localhost', doZip:false}", false, "TASKS");
		makeLegacy(mailed, "new ExportReportComponentEx(connector, context).doExportReport();");
		String page = (String) result(STORAGE, "createExportPageTask", "l", "Legacy page", "d", "PAGE2", "MHT", "{}", none, "FILE",
				dir + "/", false, "TASKS");
		makeLegacy(page, "new ExportPageComponentEx(connector, context).doExportPage();");
		String fill = (String) result(STORAGE, "createFillDataTask", "l", "Legacy fill", "d", "DS", "PUBLIC", "BIG", "TASKS");
		makeLegacy(fill, "new ETLComponentEx(connector, context).fillTableData();");

		// A local SMTP server on port 25 catches the mailed report while the schedule runs.
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			String schedule = OfflineAndFillJobsTest.schedule(report + "," + mailed + "," + page + "," + fill);
			ScheduleJobsTest.fire(schedule, "once", true);
			// Waits up to 5000 ms for one incoming message.
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
		} finally {
			smtp.stop();
		}
		assertTrue(Files.readString(dir.resolve("Sales_South.csv")).contains("Plums;45"));
		assertTrue(Files.exists(dir.resolve("Totals page.mht")));
		// Each legacy task writes its component's message to its own log row.
		assertTrue(((String) query("select c_detail from t_tasklog where c_taskid = ?", report).get(0)[0]).startsWith("Report sent successfully"));
		assertEquals("Report sent successfully,Send mail", query("select c_detail from t_tasklog where c_taskid = ?", mailed).get(0)[0]);
		assertEquals("Data fill of temporary table  BIG succeeded", query("select c_detail from t_tasklog where c_taskid = ?", fill).get(0)[0]);

		// Saving a legacy task through the update call keeps its template-based definition, which
		// now names report FREE.
		result(STORAGE, "updateExportReportTask", report, "l", "Legacy again", "d", "FREE", "CSV", "{}", none, "FILE", dir + "/", false);
		String saved = (String) query("select c_detail from t_task where c_taskid = ?", report).get(0)[0];
		assertTrue(saved.contains("<task>"));
		assertTrue(saved.contains("new ExportReportComponentEx(connector, context).doExportReport();") && saved.contains("FREE"));
	}
}
