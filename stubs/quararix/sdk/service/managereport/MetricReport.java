// Stand-in for the report server SDK's open metric report.
package quararix.sdk.service.managereport;

import quararix.sdk.ReportServer;

public class MetricReport extends AbstractManageReport {
	MetricReport(ReportServer.OpenReport report) {
		super(report);
	}
}
