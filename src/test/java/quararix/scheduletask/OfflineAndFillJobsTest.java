/*
 * Tests two task kinds: offline copies of pages written into a folder, and fill-data tasks that
 * rebuild temporary tables from their definitions. Each kind runs once directly through the SDK's
 * test call and once stored and fired inside a schedule through ScheduleJobsTest.fire. Offline
 * output goes into the per-test temp directory, where the task creates a single folder. Fill
 * results are read back with SQL against t_tmp_totals and t_tmp_big.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OfflineAndFillJobsTest {
	@TempDir
	Path dir;

	/**
	 * The nanoTime suffix keeps schedule names unique across calls. The daily cron never matters,
	 * because fire runs the job directly.
	 */
	static String schedule(String task) throws Exception {
		return (String) result(STORAGE, "creatTimeSchedule", "s", "S" + System.nanoTime(), "d", task, false, "0", "0", "", "0", "0",
				"DAY", "0 0 8 * * ?", true, "admin", "", "", "SCHEDULES", false, "", "");
	}

	/**
	 * Relies on the task having made exactly one entry in the fresh temp directory.
	 */
	File onlyFolder() {
		return dir.toFile().listFiles()[0];
	}

	@Test
	public void offlineCopiesOfEachPageAreMadeAndSentToTheFolder() throws Exception {
		// The trailing slash is kept because the task writes under this path.
		String send = "{\"path\":\"" + dir + "/\"}";
		// Only PAGE1 gets the region parameter, so its copy is named with _South while PAGE2's
		// copy has no suffix.
		JSONArray answer = (JSONArray) result(SDK, "testOfflinePageTaskScript", "o", "Offline", "d", "PAGE1,PAGE2", "FILE", send,
				"{\"PAGE1\":[{\"id\":\"region\",\"value\":\"S\",\"displayValue\":\"South\"}]}", "admin");
		assertEquals("true", answer.getString(0), answer.getString(2));
		File folder = onlyFolder();
		String[] copies = folder.list();
		// File.list has no fixed order, so the names are sorted before they are compared.
		Arrays.sort(copies);
		assertEquals(Arrays.asList("Sales page_South.mht", "Totals page.mht"), Arrays.asList(copies));
		assertTrue(Files.readString(folder.toPath().resolve("Sales page_South.mht")).contains("<td>Plums</td>"));

		// One unknown page id makes the whole answer false, and the message names the page that
		// failed.
		JSONArray failed = (JSONArray) result(SDK, "testOfflinePageTaskScript", "o", "Offline", "d", "PAGE1,NOPE", "FILE", send, "", "admin");
		assertEquals("false", failed.getString(0));
		assertTrue(failed.getString(2).contains("Making the offline copy of the page failed: NOPE"), failed.getString(2));
	}

	@Test
	public void anOfflinePageTaskRunsInsideASchedule() throws Exception {
		String task = (String) result(STORAGE, "createOfflinePageTask", "o", "Offline", "d", "PAGE2", "FILE", "{\"path\":\"" + dir + "/\"}", "", "TASKS");
		ScheduleJobsTest.fire(schedule(task), "once", true);
		assertEquals("Totals page.mht", onlyFolder().list()[0]);
	}

	/**
	 * One row holding the row count and the total sum of the table.
	 */
	static Object[] totals() throws Exception {
		return query("select count(*), sum(c_total) from t_tmp_totals").get(0);
	}

	@Test
	public void fillDataReplacesTheTableRowsWithWhatItsDefinitionGives() throws Exception {
		// Emptying the table first makes the count reflect only this fill.
		query("delete from t_tmp_totals");
		assertEquals("true", ((JSONArray) result(SDK, "testFillDataTask", "f", "Fill", "d", "DS", "PUBLIC", "TOTALS", "admin")).getString(0));
		assertEquals(2, ((Number) totals()[0]).intValue());
		long before = ((Number) totals()[1]).longValue();
		// A Figs sale of 7 added to t_sales must raise the refilled sum from before to before + 7,
		// which shows the table is recomputed from its source. The row is deleted afterwards so
		// other tests see the original sales.
		query("insert into t_sales values('S', 'Figs', 7)");
		String task = (String) result(STORAGE, "createFillDataTask", "f", "Fill", "d", "DS", "PUBLIC", "TOTALS", "TASKS");
		ScheduleJobsTest.fire(schedule(task), "once", true);
		assertEquals(before + 7, ((Number) totals()[1]).longValue());
		query("delete from t_sales where c_product = 'Figs'");

		// The BIG definition yields two products, which the row count checks after the table is
		// emptied.
		query("delete from t_tmp_big");
		result(SDK, "testFillDataTask", "f", "Fill", "d", "DS", "PUBLIC", "BIG", "admin");
		assertEquals(2, query("select c_product from t_tmp_big").size());

		// An unknown table name makes the answer false, with a message ending in the missing name.
		JSONArray failed = (JSONArray) result(SDK, "testFillDataTask", "f", "Fill", "d", "DS", "PUBLIC", "NOPE", "admin");
		assertEquals("false", failed.getString(0));
		assertTrue(failed.getString(2).endsWith("No temporary table NOPE"), failed.getString(2));
	}
}
