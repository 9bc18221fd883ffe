// Stand-in for the report server SDK's service of analysis (OLAP) reports.
package quararix.sdk.service.analysisreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import quararix.param.IParameter;
import quararix.sdk.ClientConnector;
import quararix.sdk.ReportServer;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public class AnalysisReportService {
	public AnalysisReportService(ClientConnector connector) {
	}

	public String openAnalysisReport(String id) {
		return ReportServer.open(id, false).clientId;
	}

	public void closeAnalysisReport(String clientId) {
		ReportServer.close(clientId);
	}

	public List<Parameter> getParameters(String clientId) {
		return ReportServer.get(clientId).params;
	}

	public IParameter getParameter(String clientId, String paramId) {
		return ReportServer.get(clientId).param(paramId);
	}

	public List<NameValuePair> getParamStandbyValue(String clientId, String paramId) {
		return ReportServer.get(clientId).standby(paramId);
	}

	/** The default value and its display value. */
	public List<String> getParameterDefaultValue(String clientId, String paramId) {
		return ReportServer.get(clientId).defaultValues(paramId);
	}

	public void setParamValue(String clientId, String paramId, String value, String displayValue) {
		ReportServer.get(clientId).setParamValue(paramId, value, displayValue);
	}

	public void setParameterValueAsDefault(String clientId, String paramId) {
		ReportServer.get(clientId).setDefault(paramId);
	}

	public void doExport(String clientId, String type, String delimiter, OutputStream out, String basePath) throws IOException {
		ReportServer.get(clientId).export(type, delimiter, out);
	}
}
