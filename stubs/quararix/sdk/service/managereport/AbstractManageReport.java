// Stand-in for the report server SDK's open free or metric report (see quararix.sdk.ReportServer).
package quararix.sdk.service.managereport;

import java.util.ArrayList;
import java.util.List;

import quararix.managereport.IParam;
import quararix.sdk.ReportServer;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public abstract class AbstractManageReport {
	final ReportServer.OpenReport report;

	AbstractManageReport(ReportServer.OpenReport report) {
		this.report = report;
	}

	public String getClientId() {
		return report.clientId;
	}

	public List<Parameter> getParameters() {
		return report.params;
	}

	public List<IParam> getParams() {
		return new ArrayList<IParam>(report.params);
	}

	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return report.standby(paramId);
	}

	public void setParamValue(String paramId, String value, String displayValue) {
		report.setParamValue(paramId, value, displayValue);
	}
}
