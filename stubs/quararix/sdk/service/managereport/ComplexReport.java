// Stand-in for the report server SDK's open free (complex) report.
package quararix.sdk.service.managereport;

import quararix.sdk.ReportServer;

public class ComplexReport extends AbstractManageReport {
	ComplexReport(ReportServer.OpenReport report) {
		super(report);
	}
}
