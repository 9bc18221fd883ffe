// Stand-in for the report server SDK's dashboard; its picture is drawn at the size set.
package quararix.sdk.service.graphicreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.ReportServer;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public class GraphicReport {
	private ReportServer.OpenReport report;
	private String flashBasePath, width, height;

	public GraphicReport(ClientConnector connector) {
	}

	public String open(String id) {
		report = ReportServer.open(id, false);
		return report.clientId;
	}

	public void close(String clientId) {
		ReportServer.close(clientId);
	}

	public List<Parameter> getParameters() {
		return report.params;
	}

	public List<Parameter> getParams() {
		return report.params;
	}

	public List<NameValuePair> getParamStandbyValue(String paramId) {
		return report.standby(paramId);
	}

	public void setParamValue(String paramId, String value, String displayValue) {
		report.setParamValue(paramId, value, displayValue);
	}

	public void setFlashBasePath(String path) {
		flashBasePath = path;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void doExport(String type, OutputStream out) throws IOException {
		report.export(type, ",", out);
	}
}
