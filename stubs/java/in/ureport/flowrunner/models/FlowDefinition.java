/**
 * Stand-in for the flowrunner library's FlowDefinition: a RapidPro flow definition (base_language,
 * entry, action_sets, rule_sets, metadata) mapped by Gson, plus the contact the flow runs for.
 */
package in.ureport.flowrunner.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FlowDefinition implements Serializable {

    @SerializedName("base_language")
    private String baseLanguage;
    private String entry;
    @SerializedName("action_sets")
    private List<FlowActionSet> actionSets;
    @SerializedName("rule_sets")
    private List<FlowRuleset> ruleSets;
    private Metadata metadata;
    private FlowContact contact;

    public String getBaseLanguage() {
        return baseLanguage;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public FlowContact getContact() {
        return contact;
    }

    public void setContact(FlowContact contact) {
        this.contact = contact;
    }

    public String getUuid() {
        return metadata.uuid;
    }

    public int getRevision() {
        return metadata.revision;
    }

    /**
     * The action set with this uuid, or null.
     */
    public FlowActionSet getActionSet(String uuid) {
        for (FlowActionSet flowActionSet : actionSets) {
            if (flowActionSet.getUuid().equals(uuid)) {
                return flowActionSet;
            }
        }
        return null;
    }

    /**
     * The rule set with this uuid, or null.
     */
    public FlowRuleset getRuleset(String uuid) {
        for (FlowRuleset flowRuleset : ruleSets) {
            if (flowRuleset.getUuid().equals(uuid)) {
                return flowRuleset;
            }
        }
        return null;
    }

    private static class Metadata implements Serializable {
        private String uuid;
        private int revision;
    }
}
