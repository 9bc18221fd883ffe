/*
 * Tests report and page export through the SDK's test methods, which run a task once as admin and
 * send the files into a per-test temporary folder. It also covers the script components, the
 * routines, file naming, the index iterator and workbook merging. Expected contents come from the
 * host's sample reports. Region S holds Apples 200, Pears 60 and Plums 45. Region N holds Apples
 * 120 and Pears 80.
 */
package quararix.scheduletask;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static quararix.framework.TestHost.SDK;
import static quararix.framework.TestHost.STORAGE;
import static quararix.framework.TestHost.query;
import static quararix.framework.TestHost.result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quararix.scheduletask.component.ExcelMergeUtil;
import quararix.scheduletask.routine.IParamValue;
import quararix.scheduletask.routine.impl.IndexIterator;
import quararix.scheduletask.routine.impl.ResourceHandleFactory;
import quararix.sdk.ClientConnector;

public class ExportJobsTest {
	@TempDir
	Path dir;

	/**
	 * Packs strings into a JSON array; a parameter setting is an id, a value and a display value.
	 */
	static JSONArray setting(String... values) {
		return new JSONArray(Arrays.asList(values));
	}

	/**
	 * Runs an export once without saving a task and sends it to dir. The answer array holds the
	 * success flag at 0 and a message at 2.
	 */
	JSONArray testExport(String reportId, String type, String exportSetting, JSONArray params, boolean everyParam) throws Exception {
		return (JSONArray) result(SDK, "testExportReportTask", "e", "Export", "d", reportId, type, exportSetting, params, "FILE",
				"{path:'" + dir + "/'}", everyParam, "admin");
	}

	String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	/**
	 * The constructor reads the whole stream, so the stream can close before the workbook is used.
	 */
	static HSSFWorkbook workbook(File file) throws Exception {
		try (FileInputStream in = new FileInputStream(file)) {
			return new HSSFWorkbook(in);
		}
	}

	@Test
	public void aReportIsExportedToAFolderInEachType() throws Exception {
		// A saved task must keep the report id in its stored definition.
		String id = (String) result(STORAGE, "createExportReportTask", "e", "Export", "d", "SALES", "CSV", "{delimiter:';'}",
				setting("region", "S", "South"), "FILE", "{path:'" + dir + "/'}", false, "TASKS");
		assertEquals(1, query("select c_taskid from t_task where c_taskid = ? and c_detail like '%SALES%'", id).size());
		assertEquals("true", testExport("SALES", "CSV", "{delimiter:';'}", setting("region", "S", "South"), false).getString(0));
		// File names join the alias and the display value, here Sales and South. The ';' delimiter
		// applies to the header and to every row.
		assertEquals("PRODUCT;AMOUNT\nApples;200\nPears;60\nPlums;45\n", read("Sales_South.csv"));
		assertEquals("true", testExport("SALES", "CSV", "{folderDepth:1}", setting("region", "S", "South"), false).getString(0));
		// With paramValueTypeInReportName VALUE, the name takes the value S instead of South.
		testExport("SALES", "CSV", "{paramValueTypeInReportName:'VALUE'}", setting("region", "S", "South"), false);
		assertTrue(read("Sales_S.csv").contains("Plums"));
		testExport("SALES", "TXT", "{delimiter:'|'}", setting("region", "N", "North"), false);
		assertEquals("PRODUCT|AMOUNT\nApples|120\nPears|80\n", read("Sales_North.txt"));
		testExport("SALES", "HTML", "{}", setting("region", "N", "North"), false);
		assertTrue(read("Sales_North.html").contains("<tr><td>Pears</td><td>80</td></tr>"));
		testExport("SALES", "PDF", "{}", setting("region", "N", "North"), false);
		assertTrue(read("Sales_North.pdf").contains("Apples\t120"));
		testExport("SALES", "EXCEL", "{}", setting("region", "S", "South"), false);
		HSSFWorkbook wb = workbook(dir.resolve("Sales_South.xls").toFile());
		// A header row plus South's three product rows make four rows.
		assertEquals(4, wb.getSheetAt(0).getLastRowNum() + 1);
		assertEquals(45.0, wb.getSheetAt(0).getRow(3).getCell(1).getNumericCellValue());
		// Each run also leaves a Task_e_ entry in freequery_report under the working directory.
		assertTrue(new File("freequery_report").list((d, n) -> n.startsWith("Task_e_")).length > 0);
	}

	@Test
	public void everyParamWritesOneFilePerStandbyValueAndSendsTheFolder() throws Exception {
		// $Enumeration values$ with byEveryParam true expands the region into each standby value,
		// giving one file per value.
		result(SDK, "testExportReportTask", "every", "Every", "d", "SALES", "CSV", "{}", setting("region", "$Enumeration values$", ""),
				"FILE", "{path:'" + dir + "/'}", true, "admin");
		// The temporary folder is new for each test, so its first entry is the run's Task_every_
		// folder.
		File folder = dir.toFile().listFiles()[0];
		assertTrue(folder.getName().startsWith("Task_every_"));
		List<String> names = new ArrayList<String>(Arrays.asList(folder.list()));
		// The list is sorted because File.list gives no fixed order.
		names.sort(null);
		assertEquals(Arrays.asList("Sales_North.csv", "Sales_South.csv"), names);
		assertTrue(Files.readString(folder.toPath().resolve("Sales_North.csv")).contains("Pears,80"));
	}

	@Test
	public void aStaticExportSavesTheReportWithItsRowsIntoANewCatalogFolder() throws Exception {
		// Counted first because earlier tests on the shared host may already have made folders
		// under REPORTS.
		int before = query("select c_resid from t_restree where c_pid = 'REPORTS'").size();
		testExport("SALES", "STATIC", "{pathId:'REPORTS'}", setting("region", "S", "South"), false);
		// Ordered newest first, so element 0 is the folder this export made.
		List<Object[]> folders = query("select c_resid from t_restree where c_pid = 'REPORTS' and c_restype = 'DEFAULT_TREENODE' order by c_created desc");
		assertEquals(before + 1, query("select c_resid from t_restree where c_pid = 'REPORTS'").size());
		Object[] copy = query("select c_resid, c_restype, c_define from t_restree where c_pid = ?", folders.get(0)[0]).get(0);
		assertEquals("SIMPLE_REPORT", copy[1]);
		// The copy stores the exported rows in its own definition.
		assertTrue(((String) copy[2]).contains("[\"Plums\",45]"));
		testExport((String) copy[0], "CSV", "{}", new JSONArray(), false);
		// Exporting the copy with no parameter values still gives South's rows, captured when the
		// copy was saved.
		assertTrue(read("Sales_South_North.csv").endsWith("Plums,45\n"));
	}

	@Test
	public void eachKindOfReportOpensTakesParameterValuesAndExports() throws Exception {
		// Each row holds a report id, a parameter id, a value, the expected file name, and a line
		// the file must contain, or null to skip that check.
		String[][] kinds = { { "FREE", "region", "N", "Free sales_N", "Pears,80" },
				{ "METRIC", "min", "100", "Metric sales_100.xls", null }, { "OLAP", "product", "Pears", "Sales analysis_Pears.csv", "S,Pears,60" },
				{ "DASH", "region", "S", "Sales dashboard_S.html", "<td>Plums</td>" }, { "MAP", "min", "100", "Sales map_100.html", "<td>S</td><td>200</td>" },
				{ "SS", "region", "N", "Sales sheet_N.csv", "Apples,120" } };
		for (String[] k : kinds) {
			// The export type follows the expected extension; names without .xls or .html export
			// as CSV.
			String type = k[3].endsWith(".xls") ? "EXCEL" : k[3].endsWith(".html") ? "HTML" : "CSV";
			// The display value is empty, so the file name takes the value, as in Free sales_N.
			assertEquals("true", testExport(k[0], type, "{}", setting(k[1], k[2], ""), false).getString(0), k[0]);
			if (k[4] != null)
				assertTrue(read(k[3]).contains(k[4]), k[0]);
		}
		assertEquals("true", testExport("OLAP", "WORD2003", "{}", setting("product", "Plums", ""), false).getString(0));
		assertTrue(read("Sales analysis_Plums.doc").contains("Plums"));
		HSSFWorkbook wb = workbook(dir.resolve("Metric sales_100.xls").toFile());
		assertEquals("N", wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
		assertEquals(120.0, wb.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue());
	}

	@Test
	public void severalReportsAndAPageAreExportedAndSent() throws Exception {
		// Both report ids go as one comma-separated string, and each is exported to its own file.
		result(SDK, "testExportReportsTask", "es", "Exports", "d", "SALES,OLAP", "CSV", "{}", setting("region", "S", "South"), "FILE",
				"{path:'" + dir + "/'}", false, "admin");
		assertTrue(read("Sales_North.csv").contains("Pears,80"));
		assertTrue(read("Sales analysis_Apples.csv").contains("N,Apples,120"));
		result(SDK, "testExportReportsTask", "es", "Exports", "d", "SALES,OLAP", "CSV", "{}", new JSONArray(), "sendToFiles",
				"{path:'" + dir + "/custom/'}", false, "admin");
		// With sendToFiles, both files land in the custom folder.
		assertEquals(2, dir.resolve("custom").toFile().list().length);
		result(SDK, "testExportPageTask", "p", "Page", "d", "PAGE1", "MHT", "{}", setting("region", "S", "South"), "FILE",
				"{path:'" + dir + "/'}", false, "admin");
		assertTrue(read("Sales page_South.mht").contains("<td>Plums</td><td>45</td>"));
		JSONArray noSetting = (JSONArray) result(SDK, "testExportPageTask", "p", "Page", "d", "PAGE2", "HTML", "", new JSONArray(), "FILE",
				"{path:'" + dir + "/'}", false, "admin");
		// An empty export setting and no parameter values must still succeed; the message is shown
		// if it fails.
		assertEquals("true", noSetting.getString(0), noSetting.getString(2));
	}

	@Test
	public void aScriptMergesSeveralReportsIntoOneWorkbook() throws Exception {
		// The script adds three reports plus one target path and file name; the merged workbook
		// gets one sheet per report.
		String script = "var c = new Packages.quararix.scheduletask.component.ExportReportToSingleFileComponent(connector, context);\n"
				+ "c.addReportInfo('SALES', [['region', 'S', 'South']], false);\nc.addReportInfo('FREE', [], false);\n"
				+ "c.addReportInfo('DASH', [], false);\nc.setSendFilePath('" + dir.resolve("new") + "');\nc.setSendFileName('all');\nc.doExportReport();";
		assertEquals("true", ((JSONArray) result(SDK, "testSelfDefineTask", "m", "Merge", "d", script, "admin")).getString(0));
		HSSFWorkbook wb = workbook(dir.resolve("new/all.xls").toFile());
		assertEquals(3, wb.getNumberOfSheets());
		// Row 3 of the first sheet is South's last product, Plums.
		assertEquals("Plums", wb.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
		script = "var c = new Packages.quararix.scheduletask.component.ExportReportToSingleFileComponent(connector, context);\n"
				+ "c.addReportInfo('METRIC', [['min', 100, '100 $1 more']], false);\nc.setSendFilePath('" + dir.resolve("new") + "');\n"
				+ "c.setSendFileName('m_%GETPARAMVALUE_Minimum');\nc.doExportReport();";
		assertEquals("true", ((JSONArray) result(SDK, "testSelfDefineTask", "m", "Merge", "d", script, "admin")).getString(0));
		assertTrue(dir.resolve("new/m_100 $1 more.xls").toFile().exists());
	}

	@Test
	public void componentsKeepDefaultValuesAndTakePlainPathsOrNoParameterSettings() throws Exception {
		String c = "Packages.quararix.scheduletask.component.";
		// Each parameter row is an id, a value and a display value; $Default value$ in both keeps
		// the report's own default.
		String script = "var list = new java.util.ArrayList(); list.add(new java.lang.String('region,$Default value$,$Default value$').split(','));\n"
				+ "var p = new " + c + "ExportPageComponent(connector, 'PAGE1', 'pg'); p.setReportParam(true, list); p.exportPage('MHT', '{}');\n"
				+ "execute('sendToFile', {file: p.getFile(), sendSetting: {path: '" + dir + "/pg/'}});\n"
				+ "var r = new " + c + "ExportReportComponent(connector, 'SALES', 'rp'); r.setReportParam(true, list); r.exportReport('CSV', '{}', new java.util.HashMap());\n"
				+ "execute('sendToFile', {file: r.getFile(), sendSetting: {path: '" + dir + "/rp/'}});\n"
				+ "new " + c + "ExportReportComponent(connector, 'SALES', 'np').exportReport('STATIC', '{pathId:\"REPORTS\"}', new java.util.HashMap());\n"
				+ "new " + c + "ExportReportComponent(connector, 'SALES', 'id').exportReport('STATIC', 'REPORTS', new java.util.HashMap());";
		int before = query("select c_resid from t_restree where c_pid = 'REPORTS'").size();
		JSONArray answer = (JSONArray) result(SDK, "testSelfDefineTask", "c", "Components", "d", script, "admin");
		assertEquals("true", answer.getString(0), answer.getString(2));
		StringBuilder written = new StringBuilder();
		for (Path f : Files.walk(dir).filter(Files::isRegularFile).toList())
			written.append(Files.readString(f));
		// Pears 80 is North's row, so the page and the report ran with North as the default
		// region.
		assertTrue(written.toString().contains("<td>Pears</td><td>80</td>"), written.toString());
		assertTrue(written.toString().contains("Pears,80"), written.toString());
		assertEquals(before + 2, query("select c_resid from t_restree where c_pid = 'REPORTS'").size());
	}

	@Test
	public void scriptsCallTheRoutinesByName() throws Exception {
		// The routines chain through their outputs. openResource gives a handle and
		// enumerateParamValues an iterator over every region value. exportResource gives a folder
		// of files, and three send styles then take that folder.
		String script = "var h = execute('openResource', {connector: connector, reportId: 'SALES'}).resourceHandle;\n"
				+ "var values = execute('enumerateParamValues', {resourceHandle: h, byEveryParam: true, paramsSetting: [{id: 'region', value: '$Enumeration values$', displayValue: ''}]});\n"
				+ "var out = execute('exportResource', {connector: connector, resourceHandle: h, paramSettingIterator: values.paramValues, exportType: 'CSV', exportSetting: {}, taskName: 'routines'});\n"
				+ "execute('sendToFiles', {files: [out.folder], sendSetting: {path: '" + dir + "/'}});\n"
				+ "execute('sendToFile', {file: out.folder, sendSetting: {path: '" + dir + "/one/'}});\n"
				+ "execute('sendToFiles', {files: out.folder.listFiles(), sendSetting: {path: '" + dir + "/many/', filename: 'x.csv'}});\n"
				+ "var f = new Packages.quararix.scheduletask.component.SendFileComponent(connector, 'FILE', '" + dir + "/twice/', 't');\n"
				+ "f.sendFile(out.folder); f.sendFile(out.folder);";
		JSONArray answer = (JSONArray) result(SDK, "testSelfDefineTask", "r", "Routines", "d", script, "admin");
		assertEquals("true", answer.getString(0), answer.getString(2));
		// sendToFile delivers the folder as a directory under one, and that directory holds the
		// two region files.
		assertEquals(2, dir.resolve("one").toFile().listFiles()[0].list().length);
		// Passing the folder's files one by one still sends two files, even though a single
		// filename is given.
		assertEquals(2, dir.resolve("many").toFile().list().length);
	}

	@Test
	public void schedulesLogInAsTheirUserOrFailWithAConnectError() throws Exception {
		String task = (String) result(STORAGE, "createExportReportTask", "e", "Login", "d", "SALES", "CSV", "{}",
				setting("region", "N", "North"), "FILE", "{path:'" + dir + "/'}", false, "TASKS");
		// The right password runs the export; a wrong one must leave the login failure message in
		// the task log.
		for (String pwd : new String[] { "alice", "wrong" }) {
			String id = (String) result(STORAGE, "creatTimeSchedule", "s", "Login " + pwd, "d", task, false, "0", "0", "", "0", "0",
					"DAY", "0 0 8 * * ?", false, "admin", "alice", pwd, "SCHEDULES", false, "", "");
			ScheduleJobsTest.fire(id, "once", true);
			String detail = (String) query("select c_detail from t_tasklog where c_scheduleid = ?", id).get(0)[0];
			// The message is expected exactly when the password is wrong.
			assertEquals(pwd.equals("wrong"), detail.contains("Connecting to the application server failed: User \"alice\" failed to log in"), detail);
		}
		assertTrue(read("Sales_North.csv").contains("Apples,120"));
	}

	@Test
	public void indexIteratorCountsThroughEveryCombinationLastPositionFastest() {
		// Sizes 2 and 3 give 2 times 3, that is 6, index arrays. The last position cycles from 0
		// to 2 before the first one moves.
		IndexIterator it = new IndexIterator(new int[] { 2, 3 });
		List<String> seen = new ArrayList<String>();
		while (it.hasNext())
			seen.add(Arrays.toString(it.next()));
		assertEquals(Arrays.asList("[0, 0]", "[0, 1]", "[0, 2]", "[1, 0]", "[1, 1]", "[1, 2]"), seen);
		// No positions, or any size of zero, gives no combination.
		assertFalse(new IndexIterator(new int[0]).hasNext());
		assertFalse(new IndexIterator(new int[] { 2, 0 }).hasNext());
	}

	@Test
	public void adapterFileNamesTakeTheAliasAndTheParameterValues() throws Exception {
		// Calls the endpoint first so the shared host is running before a connector is opened
		// in-process.
		result(SDK, "validateDir", "/");
		ClientConnector connector = new ClientConnector(null);
		connector.open("admin", "admin");
		var handle = ResourceHandleFactory.createResourceHandle(connector, "SALES");
		IParamValue value = new IParamValue() {
			public String getId() { return "region"; }
			public String getValue() { return "a/b:c"; }
			public String getDisplayValue() { return "North/East"; }
		};
		handle.setFileNameSufParams(true);
		// Characters unfit for file names are dropped, so North/East gives NorthEast.
		assertEquals("Sales_NorthEast", handle.makeResourceName(List.of(value), "SIMPLE_REPORT", null, null));
		// With VALUE, a/b:c gives ab_c: the slash is dropped and the colon becomes an underscore.
		assertEquals("Sales_ab_c", handle.makeResourceName(List.of(value), "SIMPLE_REPORT", "VALUE", null));
		IParamValue noDisplay = new IParamValue() {
			public String getId() { return "region"; }
			public String getValue() { return "S"; }
			public String getDisplayValue() { return null; }
		};
		// A null display value falls back to the value S.
		assertEquals("Sales_S", handle.makeResourceName(List.of(noDisplay), "SIMPLE_REPORT", null, null));
		handle.setFileNameSufParams(false);
		// With suffixes off, the name is the alias alone.
		assertEquals("Sales", handle.makeResourceName(List.of(value), "SIMPLE_REPORT", null, null));
		handle.close();
	}

	@Test
	public void mergingCopiesSheetsAndPictures() throws Exception {
		HSSFWorkbook source = new HSSFWorkbook();
		source.createSheet("one").createRow(0).createCell(0).setCellValue("x");
		// The picture bytes come from a classpath resource and are compared byte for byte after
		// the merge.
		byte[] png = Files.readAllBytes(Path.of(getClass().getResource("/quararix/scheduletask/ScheduleTaskErrorCode.properties").toURI()));
		int picture = source.addPicture(png, HSSFWorkbook.PICTURE_TYPE_PNG);
		HSSFPatriarch drawing = source.getSheetAt(0).createDrawingPatriarch();
		// The two anchors span columns 1 to 3 and 4 to 5, both over rows 2 to 4 of sheet one.
		drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 2, (short) 3, 4), picture);
		drawing.createPicture(new HSSFClientAnchor(0, 0, 0, 0, (short) 4, 2, (short) 5, 4), picture);
		source.createSheet("two");
		HSSFRow row = source.getSheetAt(0).getRow(0);
		row.createCell(2).setCellFormula("\"a\"&\"b\"");
		source.getSheetAt(0).createRow(1).createCell(1).setCellValue("wide");
		source.getSheetAt(0).setColumnWidth(1, 3000);
		HSSFCellStyle fill = source.createCellStyle();
		fill.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		fill.setFillForegroundColor(HSSFColor.RED.index);
		row.getCell(0).setCellStyle(fill);
		// Caches the formula result ab so the copy can be read without evaluating the formula.
		HSSFFormulaEvaluator.evaluateAllFormulaCells(source);
		File file = dir.resolve("src.xls").toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			source.write(out);
		}
		HSSFWorkbook target = new HSSFWorkbook();
		ExcelMergeUtil merge = new ExcelMergeUtil();
		// Each copy appends the file's two sheets, so two copies give four.
		merge.copyFile(file, target);
		merge.copyFile(file, target);
		assertEquals(4, target.getNumberOfSheets());
		// Sheet 2 is the first sheet of the second copy.
		assertEquals("x", target.getSheetAt(2).getRow(0).getCell(0).getStringCellValue());
		assertEquals("ab", target.getSheetAt(0).getRow(0).getCell(2).getStringCellValue());
		assertEquals(3000, target.getSheetAt(0).getColumnWidth(1));
		assertEquals(HSSFColor.RED.index, target.getSheetAt(0).getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
		// Both pictures of sheet one arrive, while the copy of sheet two has a drawing with no
		// shapes.
		assertEquals(2, target.getSheetAt(0).getDrawingPatriarch().getChildren().size());
		assertEquals(0, target.getSheetAt(1).getDrawingPatriarch().getChildren().size());
		assertArrayEquals(png, target.getAllPictures().get(0).getData());
		// The first anchor was made with col1 set to 1.
		assertEquals(1, new quararix.scheduletask.component.ExcelPictureData.ExcelPictureData().getPictures(source.getSheetAt(0)).get(0).getCol1());
	}
}
