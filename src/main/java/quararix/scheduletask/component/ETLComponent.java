/*
 * Runs fillData for one table id on the remote UnionDataService through the inherited connector
 * and reports whether that invocation succeeded.
 */
package quararix.scheduletask.component;

import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class ETLComponent extends BaseComponent {
    public ETLComponent(ClientConnector clientConnector) {
        super(clientConnector);
    }

    public boolean fillData(String tableId) {

        InvokeResult invokeResult = this.getClientConnector().remoteInvoke("UnionDataService", "fillData", new Object[]{
               tableId
        });
        return invokeResult.isSucceed();
    }
}
