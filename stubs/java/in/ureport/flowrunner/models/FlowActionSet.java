/**
 * Stand-in for the flowrunner library's FlowActionSet: a node of actions and the uuid of the
 * node that follows (null at the end of the flow).
 */
package in.ureport.flowrunner.models;

import java.io.Serializable;
import java.util.List;

public class FlowActionSet implements Serializable {

    private String uuid;
    private String destination;
    private List<FlowAction> actions;

    public String getUuid() {
        return uuid;
    }

    public String getDestination() {
        return destination;
    }

    public List<FlowAction> getActions() {
        return actions;
    }
}
