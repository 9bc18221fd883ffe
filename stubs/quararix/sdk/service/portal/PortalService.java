// Stand-in for the report server SDK's service of pages (see quararix.sdk.ReportServer).
package quararix.sdk.service.portal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import quararix.sdk.ClientConnector;
import quararix.sdk.ReportServer;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

public class PortalService {
	public PortalService(ClientConnector connector) {
	}

	public String openEntirePage(String pageId) {
		return ReportServer.open(pageId, false).clientId;
	}

	public void closeEntirePage(String clientId) {
		ReportServer.close(clientId);
	}

	/** The parameters of the page with this id, as its definition gives them. */
	public List<Parameter> getParameters(String pageId) {
		ReportServer.OpenReport page = ReportServer.open(pageId, false);
		ReportServer.close(page.clientId);
		return page.params;
	}

	public List<NameValuePair> getParamStandbyValue(String clientId, String paramId) {
		return ReportServer.get(clientId).standby(paramId);
	}

	/** The display value of the parameter's default. */
	public String getParamDefaultValue(String clientId, String paramId) {
		return getParamDefaultValues(clientId, paramId).get(1);
	}

	/** The parameter's default value and its display value. */
	public List<String> getParamDefaultValues(String clientId, String paramId) {
		return ReportServer.get(clientId).defaultValues(paramId);
	}

	public void setParamValue(String clientId, String paramId, String value, String displayValue) {
		ReportServer.get(clientId).setParamValue(paramId, value, displayValue);
	}

	public void excuteAllQueryInPage(String clientId, String[] portletTypes) {
		ReportServer.get(clientId).execute();
	}

	public void doExport(String clientId, String type, int pageWidth, OutputStream out) throws IOException {
		ReportServer.get(clientId).export(type, ",", out);
	}
}
