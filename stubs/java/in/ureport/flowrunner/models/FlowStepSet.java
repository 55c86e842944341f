/**
 * Stand-in for the flowrunner library's FlowStepSet: the steps of one run of a flow by a contact,
 * posted to RapidPro's steps endpoint (flow, revision, contact, started, completed, steps with
 * node, arrived_on and, for answers, the rule picked). Times are UTC ISO 8601.
 */
package in.ureport.flowrunner.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FlowStepSet implements Serializable {

    private final String flow;
    private final int revision;
    private final String contact;
    private final String started;
    private boolean completed;
    private final List<Step> steps = new ArrayList<>();

    public FlowStepSet(String flow, int revision, String contact) {
        this.flow = flow;
        this.revision = revision;
        this.contact = contact;
        this.started = now();
    }

    public void addStep(String node) {
        steps.add(new Step(node, null));
    }

    public void addAnswer(String node, String ruleUuid, String category, String text) {
        steps.add(new Step(node, new StepRule(ruleUuid, category, text)));
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static class Step implements Serializable {
        private final String node;
        @SerializedName("arrived_on")
        private final String arrivedOn = now();
        private final StepRule rule;

        private Step(String node, StepRule rule) {
            this.node = node;
            this.rule = rule;
        }
    }

    private static class StepRule implements Serializable {
        private final String uuid;
        private final String category;
        private final String value;
        private final String text;

        private StepRule(String uuid, String category, String text) {
            this.uuid = uuid;
            this.category = category;
            this.value = text;
            this.text = text;
        }
    }
}
