// Stand-in for the reporting server's engine behind the SDK services: a report, page or dashboard
// is a node of t_restree whose c_define (JSON) holds a SQL query over the repository and its
// parameters {id, name, alias, default, standby:[{value, name}]}; the query takes the parameter
// values, in that order, as JDBC parameters. A static copy holds the rows it was dumped with.
// Exports write the rows the query gives: EXCEL as a workbook, CSV/TXT/DATAPACKAGE delimited,
// HTML/MHT as a table, PNG/JPG/JPEG as a picture of the table, any other format as plain text.
package quararix.sdk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;

import quararix.catalogtree.CatalogTreeModule;
import quararix.connectionpool.ConnectionPool;
import quararix.sdk.service.simplereport.Field;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public class ReportServer {
	private static final Map<String, OpenReport> openReports = new ConcurrentHashMap<String, OpenReport>();
	private static int clientIds = 0;

	/** Opens the report whose node has this id (or, byName, this name). */
	public static synchronized OpenReport open(String idOrName, boolean byName) {
		List<Object[]> rows = CatalogTreeModule.execute("select c_resid, c_resname, c_restype, c_define from t_restree where "
				+ (byName ? "c_resname" : "c_resid") + " = ? and c_define is not null", idOrName);
		if (rows.isEmpty())
			throw new IllegalArgumentException("No report: " + idOrName);
		Object[] r = rows.get(0);
		OpenReport report = new OpenReport("client" + (++clientIds), (String) r[0], (String) r[1], (String) r[2],
				new JSONObject((String) r[3]));
		openReports.put(report.clientId, report);
		return report;
	}

	public static OpenReport get(String clientId) {
		OpenReport report = openReports.get(clientId);
		if (report == null)
			throw new IllegalArgumentException("Report not open: " + clientId);
		return report;
	}

	public static void close(String clientId) {
		openReports.remove(clientId);
	}

	public static class OpenReport {
		public final String clientId, id, name, type;
		final JSONObject define;
		public final List<Parameter> params = new ArrayList<Parameter>();
		public String clientConfig;
		List<String> columns = new ArrayList<String>();
		List<String> columnTypes = new ArrayList<String>();
		List<Object[]> rows = new ArrayList<Object[]>();

		OpenReport(String clientId, String id, String name, String type, JSONObject define) {
			this.clientId = clientId;
			this.id = id;
			this.name = name;
			this.type = type;
			this.define = define;
			this.clientConfig = define.optString("clientConfig", "{}");
			JSONArray defs = define.optJSONArray("params");
			for (int i = 0; defs != null && i < defs.length(); i++) {
				JSONObject p = defs.getJSONObject(i);
				String dflt = p.optString("default", "");
				params.add(new Parameter(p.getString("id"), p.optString("name", p.getString("id")),
						p.optString("alias", p.optString("name", p.getString("id"))), dflt, display(p, dflt)));
			}
		}

		private static String display(JSONObject p, String value) {
			JSONArray standby = p.optJSONArray("standby");
			for (int i = 0; standby != null && i < standby.length(); i++)
				if (value.equals(standby.getJSONObject(i).getString("value")))
					return standby.getJSONObject(i).getString("name");
			return value;
		}

		public Parameter param(String pid) {
			for (Parameter p : params)
				if (p.getId().equals(pid) || p.getName().equals(pid))
					return p;
			throw new IllegalArgumentException("No parameter " + pid + " in report " + name);
		}

		public List<NameValuePair> standby(String pid) {
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			JSONArray standby = paramDefine(pid).optJSONArray("standby");
			for (int j = 0; standby != null && j < standby.length(); j++)
				values.add(new NameValuePair(standby.getJSONObject(j).getString("name"),
						standby.getJSONObject(j).getString("value")));
			return values;
		}

		/** The parameter's default value and its display value. */
		public List<String> defaultValues(String pid) {
			String value = param(pid).getDefaultValue();
			return java.util.Arrays.asList(value, display(paramDefine(pid), value));
		}

		public void setParamValue(String pid, String value, String displayValue) {
			param(pid).assign(value, displayValue == null ? display(paramDefine(pid), value) : displayValue);
		}

		public void setDefault(String pid) {
			Parameter p = param(pid);
			p.assign(p.getDefaultValue(), display(paramDefine(pid), p.getDefaultValue()));
		}

		private JSONObject paramDefine(String pid) {
			String id = param(pid).getId();
			JSONArray defs = define.getJSONArray("params");
			for (int i = 0; i < defs.length(); i++)
				if (defs.getJSONObject(i).getString("id").equals(id))
					return defs.getJSONObject(i);
			return null;
		}

		/** Runs the query with the parameter values set; answers the row count. */
		public int execute() {
			columns.clear();
			columnTypes.clear();
			rows.clear();
			if (define.has("rows")) {
				JSONArray cols = define.getJSONArray("columns"), data = define.getJSONArray("rows");
				for (int i = 0; i < cols.length(); i++) {
					columns.add(cols.getString(i));
					columnTypes.add("STRING");
				}
				for (int i = 0; i < data.length(); i++)
					rows.add(data.getJSONArray(i).toList().toArray());
				return rows.size();
			}
			try (Connection conn = ConnectionPool.getInstance().getConnection(null);
					PreparedStatement ps = conn.prepareStatement(define.getString("sql"))) {
				for (int i = 0; i < ps.getParameterMetaData().getParameterCount(); i++)
					ps.setString(i + 1, params.get(i).getValue());
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						columns.add(md.getColumnLabel(i));
						columnTypes.add(md.getColumnTypeName(i));
					}
					while (rs.next()) {
						Object[] row = new Object[columns.size()];
						for (int i = 0; i < row.length; i++)
							row[i] = rs.getObject(i + 1);
						rows.add(row);
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
			return rows.size();
		}

		public List<Field> fields() {
			execute();
			List<Field> fields = new ArrayList<Field>();
			for (int i = 0; i < columns.size(); i++)
				fields.add(new Field(columns.get(i), columnTypes.get(i)));
			return fields;
		}

		/** A copy of this report's definition as a new node of the folder. */
		public String cloneInto(String folderId, String newName, String alias, String desc) {
			String newId = quararix.util.UUIDGenerator.generate();
			CatalogTreeModule.execute("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_resdesc, c_define) values(?, ?, ?, ?, ?, 0, ?, ?)",
					newId, newName, alias, folderId, type, desc, define.toString());
			return newId;
		}

		/** Stores the rows this report gives now into the report reportId. */
		public void dumpTo(String reportId) {
			execute();
			JSONObject copy = new JSONObject(define.toString());
			copy.put("columns", new JSONArray(columns));
			JSONArray data = new JSONArray();
			for (Object[] row : rows)
				data.put(new JSONArray(row));
			copy.put("rows", data);
			CatalogTreeModule.execute("update t_restree set c_define = ? where c_resid = ?", copy.toString(), reportId);
		}

		/** Runs the query and writes its rows in the format. */
		public void export(String format, String delimiter, OutputStream out) throws IOException {
			execute();
			String f = format == null ? "" : format.toUpperCase();
			if (f.equals("EXCEL")) {
				HSSFWorkbook wb = new HSSFWorkbook();
				HSSFSheet sheet = wb.createSheet(name);
				HSSFRow header = sheet.createRow(0);
				for (int i = 0; i < columns.size(); i++)
					header.createCell(i).setCellValue(columns.get(i));
				for (int r = 0; r < rows.size(); r++) {
					HSSFRow row = sheet.createRow(r + 1);
					for (int i = 0; i < columns.size(); i++) {
						Object v = rows.get(r)[i];
						if (v instanceof Number)
							row.createCell(i).setCellValue(((Number) v).doubleValue());
						else
							row.createCell(i).setCellValue(v == null ? "" : v.toString());
					}
				}
				wb.write(out);
				return;
			}
			if (f.equals("PNG") || f.equals("JPG") || f.equals("JPEG")) {
				BufferedImage img = new BufferedImage(400, 20 * (rows.size() + 2), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				g.setColor(Color.BLACK);
				g.drawString(String.join("  ", columns), 5, 15);
				for (int r = 0; r < rows.size(); r++)
					g.drawString(line(rows.get(r), "  "), 5, 35 + 20 * r);
				g.dispose();
				ImageIO.write(img, f.equals("PNG") ? "png" : "jpg", out);
				return;
			}
			PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			if (f.equals("HTML") || f.equals("MHT")) {
				w.print("<html><body><table><tr><th>" + String.join("</th><th>", columns) + "</th></tr>");
				for (Object[] row : rows)
					w.print("<tr><td>" + line(row, "</td><td>") + "</td></tr>");
				w.print("</table></body></html>");
			} else {
				String d = f.equals("CSV") || f.equals("TXT") || f.equals("DATAPACKAGE")
						? (delimiter == null || delimiter.isEmpty() ? "," : delimiter) : "\t";
				w.println(String.join(d, columns));
				for (Object[] row : rows)
					w.println(line(row, d));
			}
			w.flush();
		}

		private static String line(Object[] row, String delimiter) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < row.length; i++)
				sb.append(i > 0 ? delimiter : "").append(row[i] == null ? "" : row[i]);
			return sb.toString();
		}
	}
}
