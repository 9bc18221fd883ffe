/*
 * Exercises the scheduled-task service through the TestHost entry points. STORAGE calls create,
 * update and read tasks of six types, and the test checks each one against its t_task row and its
 * t_restree node. SDK calls test-run self-defined scripts, show the script each task type would
 * run, cancel a running test and check the helper lookups. `result` is compared directly with the
 * call's answer, while `call` gives the whole JSON reply, whose "result" key holds that answer.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.call;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TaskJobsTest {
	/**
	 * JUnit gives each test its own new folder, which holds the source file and output folder of
	 * the script test and the folders that validateDir checks.
	 */
	@TempDir
	Path dir;

	@Test
	public void tasksOfEveryTypeAreSavedUpdatedAndQueried() throws Exception {
		// The empty parameter setting passed to every export task.
		JSONArray none = new JSONArray();
		String[] ids = {
				(String) result(STORAGE, "creatSelfDefineTask", "s", "S", "d", "context.put('a', 1);", "TASKS"),
				(String) result(STORAGE, "createFillDataTask", "f", "F", "d", "DS", "PUBLIC", "T1", "TASKS"),
				(String) result(STORAGE, "createExportReportTask", "e", "E", "d", "SALES", "CSV", "{}", none, "FILE", "{path:'/tmp/'}", false, "TASKS"),
				(String) result(STORAGE, "createExportReportsTask", "es", "ES", "d", "SALES,FREE", "CSV", "{}", none, "FILE", "{path:'/tmp/'}", false, "TASKS"),
				(String) result(STORAGE, "createExportPageTask", "p", "P", "d", "PAGE1", "HTML", "{}", none, "FILE", "{path:'/tmp/'}", false, "TASKS"),
				(String) result(STORAGE, "createOfflinePageTask", "o", "O", "d", "PAGE1,PAGE2", "FILE", "{path:'/tmp/'}", "{}", "TASKS") };
		String[] types = { "SELFDEFINE", "FILLDATA", "EXPORTREPORT", "EXPORTREPORTS", "EXPORTPAGE", "OFFLINEPAGE" };
		// For each task there are three checks: the stored c_type, the tree parent, and the type
		// reported by queryTaskById.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(types[i], query("select c_type from t_task where c_taskid = ?", ids[i]).get(0)[0]);
			assertEquals("TASKS", query("select c_pid from t_restree where c_resid = ?", ids[i]).get(0)[0]);
			assertEquals(types[i], ((JSONObject) result(STORAGE, "queryTaskById", ids[i])).getString("type"));
		}
		result(STORAGE, "updateSelfDefineTask", ids[0], "s", "S2", "d2", "context.put('b', 2);");
		assertEquals("context.put('b', 2);", ((JSONObject) result(STORAGE, "queryTaskById", ids[0])).getString("templateScript"));
		result(STORAGE, "updateFillDataTask", ids[1], "f", "F2", "d", "DS", "PUBLIC", "T2");
		assertEquals("T2", ((JSONObject) result(STORAGE, "queryTaskById", ids[1])).getString("tableid"));
		result(STORAGE, "updateExportReportTask", ids[2], "e", "E2", "d", "FREE", "CSV", "{}", none, "FILE", "{}", false);
		result(STORAGE, "updateExportReportsTask", ids[3], "es", "ES2", "d", "SALES", "CSV", "{}", none, "FILE", "{}", false);
		result(STORAGE, "updateExportPageTask", ids[4], "p", "P2", "d", "PAGE2", "HTML", "{}", none, "FILE", "{}", false);
		result(STORAGE, "updateOfflinePageTask", ids[5], "o", "O2", "d", "PAGE2", "FILE", "{}", "{}");
		// The tree node's alias must follow the task's alias. For ids[0] it is compared with the
		// literal S2. For the others it is compared with c_alias read from t_task.
		for (String id : ids)
			assertEquals(id.equals(ids[0]) ? "S2" : query("select c_alias from t_task where c_taskid = ?", id).get(0)[0],
					query("select c_resalias from t_restree where c_resid = ?", id).get(0)[0]);
		assertEquals("PAGE2", ((JSONObject) result(STORAGE, "queryTaskById", ids[4])).getString("reportId"));
	}

	@Test
	public void selfDefineTestRunExecutesTheScriptWithItsRoutines() throws Exception {
		File src = Files.writeString(dir.resolve("a.txt"), "hello").toFile();
		String script = "context.put('n', 1); execute('sendToFile', {file: new java.io.File('" + src.getPath()
				+ "'), sendSetting: {path: '" + dir.resolve("out") + "/', filename: context.get('userName') + '.txt'}});";
		JSONArray answer = (JSONArray) result(SDK, "testSelfDefineTask", "t", "T", "d", script, "admin");
		// Element 0 is "true" on success. Element 2 is passed as the failure message, so the error
		// text appears if the run fails.
		assertEquals("true", answer.getString(0), answer.getString(2));
		assertEquals("hello", Files.readString(dir.resolve("out/admin.txt")));
		// The script is shown exactly as it was given.
		assertEquals(script, result(SDK, "showSelfDefineTaskScript", "t", "T", "d", script, "admin"));
	}

	@Test
	public void selfDefineTestRunNamesTheLineAndColumnOfASyntaxError() throws Exception {
		JSONArray answer = (JSONArray) result(SDK, "testSelfDefineTask", "t", "T", "d", "var a = 1;\nvar b = ;", "admin");
		assertEquals("false", answer.getString(0));
		assertTrue(answer.getString(2).contains("line 2, column 9"), answer.getString(2));
	}

	@Test
	public void aLongTestRunIsCancelledFromTheSameSession() throws Exception {
		call(SDK, "validateDir", "/");
		// Runs the test in another thread because the call blocks until the script ends, which
		// would take 30 seconds.
		CompletableFuture<JSONObject> run = CompletableFuture.supplyAsync(() -> {
			try {
				return call(SDK, "testSelfDefineTask", "t", "T", "d", "java.lang.Thread.sleep(30000);", "admin");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Gives the run time to start before it is cancelled.
		Thread.sleep(2000);
		// Once cancelled, the blocked run returns early with "false" and the message checked
		// below.
		call(SDK, "cancleRunningTask");
		JSONArray answer = run.get().getJSONArray("result");
		assertEquals("false", answer.getString(0));
		assertEquals("Task execution is suspended", answer.getString(2));
	}

	@Test
	public void everyTaskTypeShowsTheScriptItWouldRun() throws Exception {
		// A parameter setting of three strings, passed to each export script.
		JSONArray setting = new JSONArray().put("region").put("S").put("South");
		assertTrue(((String) result(SDK, "showFillDataTaskScript", "f", "F", "d", "DS", "PUBLIC", "T1", "admin")).contains("T1"));
		// The report id must appear quoted in the generated script.
		assertTrue(((String) result(SDK, "showExportReportTaskScript", "e", "E", "d", "SALES", "CSV", "{}", setting, "FILE", "{}", false, "admin")).contains("\"SALES\""));
		assertTrue(((String) result(SDK, "showExportReportsTaskScript", "e", "E", "d", "SALES,FREE", "CSV", "{}", setting, "FILE", "{}", false, "admin")).contains("FREE"));
		assertTrue(((String) result(SDK, "showExportPageTaskScript", "p", "P", "d", "PAGE1", "HTML", "{}", setting, "FILE", "{}", false, "admin")).contains("PAGE1"));
		// The offline page script takes no parameter setting and no user.
		assertTrue(((String) result(SDK, "showOfflinePageTaskScript", "o", "O", "d", "PAGE1,PAGE2", "FILE", "{}", "{}")).contains("offlinePage"));
	}

	@Test
	public void helpersValidateFoldersAndFindCatalogElements() throws Exception {
		assertEquals("true", result(SDK, "validateDir", dir.toString()));
		// The answers are the strings "true" and "false", and a folder that does not exist gives
		// "false".
		assertEquals("false", result(SDK, "validateDir", dir.resolve("none").toString()));
		// The empty id yields no element, so three ids give two. The second element is PAGE1, of
		// type PAGE.
		JSONArray elements = (JSONArray) result(SDK, "getCatalogElementsByIds", new JSONArray().put("SALES").put("").put("PAGE1"));
		assertEquals(2, elements.length());
		assertEquals("PAGE", elements.getJSONObject(1).getString("type"));
	}
}
