package com.evnetro.helpers;

import in.ureport.flowrunner.models.FlowAction;
import in.ureport.flowrunner.models.FlowActionSet;
import in.ureport.flowrunner.models.FlowDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a RapidPro flow definition.
 */
public class FlowManager {

    /**
     * The uuid of the node the flow starts at.
     */
    public static String getEntryFlowActionSet(FlowDefinition flowDefinition) {
        return flowDefinition.getEntry();
    }

    /**
     * Follows the action sets from entry through their destinations, stopping at the first node
     * that is not an action set (a rule set waits for an answer), and returns those holding an
     * action of the given type, in flow order.
     */
    public static List<FlowActionSet> getFlowActionSetListForType(FlowDefinition flowDefinition, String entry, String type) {
        List<FlowActionSet> result = new ArrayList<>();
        List<FlowActionSet> visited = new ArrayList<>();
        FlowActionSet flowActionSet = flowDefinition.getActionSet(entry);
        while (flowActionSet != null && !visited.contains(flowActionSet)) {
            visited.add(flowActionSet);
            for (FlowAction flowAction : flowActionSet.getActions()) {
                if (type.equals(flowAction.getType())) {
                    result.add(flowActionSet);
                    break;
                }
            }
            flowActionSet = flowDefinition.getActionSet(flowActionSet.getDestination());
        }
        return result;
    }
}
