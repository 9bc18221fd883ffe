// Stand-in for the report server SDK's spreadsheet report (see quararix.sdk.ReportServer).
package quararix.sdk.service.spreadsheetreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.ReportServer;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

/**
 * Forwards to the ReportServer.OpenReport that open sets and ignores the connector; doExport
 * passes on only type, delimiter and out.
 */
public class SSReport {
	private ReportServer.OpenReport report;

	public SSReport(ClientConnector connector) {
	}

	public void open(String id) {
		report = ReportServer.open(id, false);
	}

	public void close() {
		ReportServer.close(report.clientId);
	}

	public List<Parameter> getParamList() {
		return report.params;
	}

	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return report.standby(paramId);
	}

	public String getParamDefaultValueByPID(String paramId) {
		return report.param(paramId).getDisplayValue();
	}

	public void setParamValue(String paramId, String value, String displayValue) {
		report.setParamValue(paramId, value, displayValue);
	}

	public void doExport(String type, String delimiter, String rows, OutputStream out, String basePath,
			String valueType, String mode) throws IOException {
		report.export(type, delimiter, out);
	}
}
