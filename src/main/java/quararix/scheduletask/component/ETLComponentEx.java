/*
 * Wraps fillData with a mutable context map shared with the caller. It reads the table id from the
 * "tableId" key and writes localized progress text under "message" before and after the remote
 * call, so the map's holder can show the status.
 */
package quararix.scheduletask.component;

import java.util.Map;

import quararix.sdk.ClientConnector;
import quararix.util.StringUtil;

public class ETLComponentEx extends ETLComponent {
    private Map context;

    public ETLComponentEx(ClientConnector clientConnector, Map context) {
        super(clientConnector);
        this.context = context;
    }


    public boolean fillTableData() {
        context.put("message", StringUtil.getLanguageValue("Preparetoperformfilldata"));
        String tableId = (String) context.get("tableId");
        boolean result = fillData(tableId);
        // The final message ends with the table id and a localized success or failure word.
        context.put("message", StringUtil.getLanguageValue("Datafilltemporarytable") + " " + tableId + " " + (result ? StringUtil.getLanguageValue("Successful") : StringUtil.getLanguageValue("Failed")));
        return result;
    }

}
