/*
 * Tests moving tasks and schedules between repositories as packages, and copying them. The package
 * test builds a folder holding three tasks and an active schedule, then exports it. It then
 * deletes every row it made and imports the XML back, checking ids, tree places, status and
 * trigger. A second import of the same XML must overwrite, not duplicate.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class CatalogPackageJobsTest {
	static final String TREE = "quararix.catalogtree.CatalogTreeModule";

	/**
	 * Makes a folder under parent, using name as both name and alias, and returns its new id.
	 */
	static String folder(String parent, String name) throws Exception {
		return ((JSONObject) result(TREE, "createFolder", parent, name, name, "", null, false)).getString("id");
	}

	@Test
	public void aFolderIsExportedAndImportedIntoAnEmptyRepositoryOnce() throws Exception {
		// The host is shared by all tests, so the nanosecond suffix keeps this folder's name apart
		// from folders made earlier.
		String folder = folder("TASKS", "package" + System.nanoTime());
		String target = folder(folder("REPORTS", "statics"), "target");
		String script = (String) result(STORAGE, "creatSelfDefineTask", "s", "Script", "d", "1;", folder);
		String fill = (String) result(STORAGE, "createFillDataTask", "f", "Fill", "d", "DS", "PUBLIC", "TOTALS", folder);
		String stat = (String) result(STORAGE, "createExportReportTask", "st", "Static", "d", "SALES", "STATIC", "{pathId:'" + target + "'}",
				new JSONArray(), "FILE", "{}", false, folder);
		// The schedule runs the script and fill tasks, whose ids are passed as one comma-separated
		// string.
		String schedule = (String) result(STORAGE, "creatTimeSchedule", "s", "Packaged", "d", script + "," + fill, false, "0", "0", "", "0", "0",
				"DAY", "0 0 8 * * ?", true, "admin", "", "", folder, false, "", "");
		// It is activated before export so that the package records status ACTIVE.
		result(SDK, "active", schedule);
		String xml = (String) result(TREE, "exportPackage", folder);
		assertTrue(xml.contains("<TASK id=\"" + script + "\"") && xml.contains("<define type=\"FILLDATA\">"), xml);
		assertTrue(xml.contains("<SCHEDULE id=\"" + schedule + "\"") && xml.contains("status=\"ACTIVE\""));
		assertTrue(xml.contains("staticDirName=\"REPORTS/statics/target/\""));

		// The schedule is deactivated, then every id is removed from the task, schedule and tree
		// tables, so the import lands where none of the exported ids exist.
		result(SDK, "deactive", schedule);
		for (String id : new String[] { script, fill, stat, schedule, folder, target }) {
			query("delete from t_task where c_taskid = ?", id);
			query("delete from t_schedule where c_scheduleid = ?", id);
			query("delete from t_restree where c_resid = ?", id);
		}
		// Import answers 4 here, matching the four children of the folder checked next.
		assertEquals(4, result(TREE, "importPackage", xml, "TASKS"));
		assertEquals(3, query("select c_taskid from t_task where c_taskid in (?, ?, ?)", script, fill, stat).size());
		assertEquals(4, query("select c_resid from t_restree where c_pid = ?", folder).size());
		assertEquals("ACTIVE", ScheduleJobsTest.status(schedule));
		assertEquals(script + "," + fill, query("select c_taskids from t_schedule where c_scheduleid = ?", schedule).get(0)[0]);
		assertEquals(1, query("select trigger_name from qrtz_triggers where trigger_name = ?", "trigger" + schedule).size());
		// The static target folder is rebuilt under a folder named statics, from the path stored
		// in staticDirName.
		assertEquals("statics", query("select r.c_resname from t_restree t join t_restree r on t.c_pid = r.c_resid where t.c_resid = ?", target).get(0)[0]);

		result(STORAGE, "updateSelfDefineTask", script, "s", "Changed", "d", "2;");
		// Importing again after the alias change returns the same count, keeps one row, and
		// restores the alias Script from the XML.
		assertEquals(4, result(TREE, "importPackage", xml, "TASKS"));
		assertEquals(1, query("select c_taskid from t_task where c_taskid = ?", script).size());
		assertEquals("Script", query("select c_resalias from t_restree where c_resid = ?", script).get(0)[0]);
		// The import activated the schedule again, so it is stopped here.
		result(SDK, "deactive", schedule);

		String bare = (String) result(TREE, "exportPackage", fill);
		query("delete from t_task where c_taskid = ?", fill);
		query("delete from t_restree where c_resid = ?", fill);
		// With a null parent the imported task is placed at the tree root, so its c_pid is null.
		assertEquals(1, result(TREE, "importPackage", bare, null));
		assertEquals(null, query("select c_pid from t_restree where c_resid = ?", fill).get(0)[0]);
	}

	@Test
	public void copiesOfATaskAndAScheduleGetNewIdsAndTheSameDefinition() throws Exception {
		String task = (String) result(STORAGE, "creatSelfDefineTask", "s", "Original", "d", "context.put('a', 1);", "TASKS");
		// The copy goes under TASKS with alias Copy and must get an id of its own.
		String copy = (String) result(TREE, "duplicate", task, "TASKS", "copy", "Copy", "copied");
		assertNotEquals(task, copy);
		JSONObject copied = (JSONObject) result(STORAGE, "queryTaskById", copy);
		assertEquals("context.put('a', 1);", copied.getString("templateScript"));
		assertEquals("Copy", copied.getString("alias"));
		assertEquals("TASKS", query("select c_pid from t_restree where c_resid = ?", copy).get(0)[0]);

		// This schedule has retry count 2 and a daily cron, and the copy must keep both.
		String schedule = ScheduleJobsTest.schedule(task, 2, "DAY", "0 0 8 * * ?");
		String scheduleCopy = (String) result(TREE, "duplicate", schedule, "SCHEDULES", "copy", "Schedule copy", "");
		JSONObject s = (JSONObject) result(STORAGE, "queryScheduleById", scheduleCopy);
		assertEquals("0 0 8 * * ?", s.getString("cron"));
		assertEquals(2, s.getInt("retrycount"));
		assertNotNull(query("select c_resid from t_restree where c_resid = ?", scheduleCopy).get(0)[0]);
	}
}
