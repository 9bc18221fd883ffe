// Stand-in for the report server SDK's simple report (see quararix.sdk.ReportServer).
package quararix.sdk.service.simplereport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.ReportServer;

/**
 * Forwards each call to the ReportServer.OpenReport that open sets. The connector is ignored,
 * execute ignores rowNumber, cloneQuery ignores reportId, and each doExport ignores rows and every
 * argument after out.
 */
public class Report {
	private ReportServer.OpenReport report;

	public Report(ClientConnector connector) {
	}

	public void open(String id) {
		report = ReportServer.open(id, false);
	}

	public void close() {
		ReportServer.close(report.clientId);
	}

	public List<Parameter> getParameters() {
		return report.params;
	}

	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return report.standby(paramId);
	}

	public void setParamValue(String paramId, String value) {
		report.setParamValue(paramId, value, null);
	}

	public void setParamValue(String paramId, String value, String displayValue) {
		report.setParamValue(paramId, value, displayValue);
	}

	/** The query is run with the values set at each execute and export. */
	public void updateQuery() {
		report.execute();
	}

	public int execute(int rowNumber) {
		return report.execute();
	}

	public String getClientConfig() {
		return report.clientConfig;
	}

	public void setClientConfig(String config) {
		report.clientConfig = config;
	}

	public List<Field> getFields() {
		return report.fields();
	}

	public String cloneQuery(String reportId, String folderId, String name, String alias, String desc) {
		return report.cloneInto(folderId, name, alias, desc);
	}

	public void dump(String newReportId) {
		report.dumpTo(newReportId);
	}

	public void doExport(String type, String delimiter, String rows, OutputStream out) throws IOException {
		report.export(type, delimiter, out);
	}

	public void doExport(String type, String delimiter, String rows, OutputStream out, String basePath) throws IOException {
		report.export(type, delimiter, out);
	}

	public void doExport(String type, String delimiter, String rows, OutputStream out, String basePath,
			String valueType, String postData) throws IOException {
		report.export(type, delimiter, out);
	}
}
