/*
 * Abstract base for task components that holds one ClientConnector. Subclasses reach the connector
 * through the getter to make their remote calls; it is set either by the constructor or by the
 * setter.
 */
package quararix.scheduletask.component;

import quararix.scheduletask.ITaskComponent;
import quararix.sdk.ClientConnector;

public abstract class BaseComponent  implements  ITaskComponent{
    private ClientConnector clientConnector;

    /**
     * The connector stays null until setClientConnector is called.
     */
    public BaseComponent() {

    }

    public ClientConnector getClientConnector() {
        return clientConnector;
    }

    public void setClientConnector(ClientConnector clientConnector) {
        this.clientConnector = clientConnector;
    }

    public BaseComponent(ClientConnector clientConnector) {
        this.clientConnector = clientConnector;
    }
}
