// Stand-in for the report server SDK's service of free and metric reports, opened by name.
package quararix.sdk.service.managereport;

import java.io.IOException;
import java.io.OutputStream;

import quararix.sdk.ClientConnector;
import quararix.sdk.ReportServer;

public class ManageReportService {
	public ManageReportService(ClientConnector connector) {
	}

	public AbstractManageReport openReportByName(String name) {
		ReportServer.OpenReport report = ReportServer.open(name, true);
		return "METRIC_REPORT".equals(report.type) ? new MetricReport(report) : new ComplexReport(report);
	}

	public void getData(String clientId) {
		ReportServer.get(clientId).execute();
	}

	public void refreshComplexReport(String clientId) {
		ReportServer.get(clientId).execute();
	}

	public void export(String clientId, String type, OutputStream out) throws IOException {
		ReportServer.get(clientId).export(type, ",", out);
	}

	public void exportExcel(String clientId, OutputStream out) throws IOException {
		ReportServer.get(clientId).export("EXCEL", ",", out);
	}

	public void closeReport(String clientId) {
		ReportServer.close(clientId);
	}
}
