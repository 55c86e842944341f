/**
 * Stand-in for the flowrunner library's FlowFragment: runs a RapidPro flow definition as a chat,
 * with views built in code. From the entry, each action set's replies are shown (in the device's
 * language when the flow has it, else the base language, with @contact fields filled); a rule set
 * waits for a typed answer, which picks the rule and so the next node (onFlowResponse). When no
 * node follows, the run's steps go to onFlowFinished and a finish button calls onFinishedClick.
 */
package in.ureport.flowrunner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import in.ureport.flowrunner.managers.TranslateManager;
import in.ureport.flowrunner.models.FlowAction;
import in.ureport.flowrunner.models.FlowActionSet;
import in.ureport.flowrunner.models.FlowDefinition;
import in.ureport.flowrunner.models.FlowRuleset;
import in.ureport.flowrunner.models.FlowStepSet;

import java.util.Locale;
import java.util.Map;

public class FlowFragment extends Fragment {

    private static final String ARG_FLOW_DEFINITION = "flowDefinition";

    private FlowDefinition flowDefinition;
    private FlowListener flowListener;
    private String language;
    private FlowStepSet flowStepSet;
    private FlowRuleset currentRuleset;

    private LinearLayout messages;
    private LinearLayout answerBar;
    private EditText edtTxtAnswer;
    private Button btnFinish;

    public static FlowFragment newInstance(FlowDefinition flowDefinition) {
        FlowFragment flowFragment = new FlowFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FLOW_DEFINITION, flowDefinition);
        flowFragment.setArguments(args);
        return flowFragment;
    }

    public void setFlowListener(FlowListener flowListener) {
        this.flowListener = flowListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flowDefinition = (FlowDefinition) getArguments().getSerializable(ARG_FLOW_DEFINITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(context);
        messages = new LinearLayout(context);
        messages.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(messages);
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        answerBar = new LinearLayout(context);
        edtTxtAnswer = new EditText(context);
        answerBar.addView(edtTxtAnswer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button btnSend = new Button(context);
        btnSend.setText("Send");
        btnSend.setOnClickListener(onClickSend);
        answerBar.addView(btnSend);
        root.addView(answerBar);

        btnFinish = new Button(context);
        btnFinish.setText("Finish");
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flowListener != null) {
                    flowListener.onFinishedClick();
                }
            }
        });
        root.addView(btnFinish);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        language = flowDefinition.getBaseLanguage();
        String deviceLanguage = Locale.getDefault().getISO3Language();
        FlowActionSet entry = flowDefinition.getActionSet(flowDefinition.getEntry());
        if (!deviceLanguage.equals(language) && entry != null && !entry.getActions().isEmpty()
                && entry.getActions().get(0).getMessage().containsKey(deviceLanguage)) {
            language = deviceLanguage;
            if (flowListener != null) {
                flowListener.onFlowLanguageChanged(language);
            }
        }
        String contact = flowDefinition.getContact() != null ? flowDefinition.getContact().getUuid() : null;
        flowStepSet = new FlowStepSet(flowDefinition.getUuid(), flowDefinition.getRevision(), contact);
        moveTo(flowDefinition.getEntry());
    }

    /**
     * Shows the replies of the action sets from node on, then waits at the rule set that follows
     * or, when none does, finishes the run.
     */
    private void moveTo(String node) {
        FlowActionSet flowActionSet;
        while ((flowActionSet = flowDefinition.getActionSet(node)) != null) {
            flowStepSet.addStep(node);
            for (FlowAction flowAction : flowActionSet.getActions()) {
                if ("reply".equals(flowAction.getType())) {
                    addMessage(getText(flowAction.getMessage()), Gravity.START);
                }
            }
            node = flowActionSet.getDestination();
        }
        currentRuleset = flowDefinition.getRuleset(node);
        answerBar.setVisibility(currentRuleset != null ? View.VISIBLE : View.GONE);
        btnFinish.setVisibility(currentRuleset != null ? View.GONE : View.VISIBLE);
        if (currentRuleset == null) {
            flowStepSet.setCompleted(true);
            if (flowListener != null) {
                flowListener.onFlowFinished(flowStepSet);
            }
        }
    }

    private final View.OnClickListener onClickSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String answer = edtTxtAnswer.getText().toString().trim();
            if (answer.isEmpty()) {
                return;
            }
            edtTxtAnswer.setText("");
            addMessage(answer, Gravity.END);
            String baseLanguage = flowDefinition.getBaseLanguage();
            FlowRuleset.Rule rule = currentRuleset.findRule(answer, language, baseLanguage);
            if (rule != null) {
                flowStepSet.addAnswer(currentRuleset.getUuid(), rule.getUuid(), rule.getCategory(baseLanguage, baseLanguage), answer);
                if (flowListener != null) {
                    flowListener.onFlowResponse(currentRuleset);
                }
                moveTo(rule.getDestination());
            }
        }
    };

    private String getText(Map<String, String> message) {
        String text = message.containsKey(language) ? message.get(language) : message.get(flowDefinition.getBaseLanguage());
        return TranslateManager.translateContactFields(flowDefinition.getContact(), text);
    }

    private void addMessage(String text, int gravity) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setGravity(gravity);
        messages.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public interface FlowListener {
        void onFlowFinished(FlowStepSet flowStepSet);

        void onFlowResponse(FlowRuleset flowRuleset);

        void onFinishedClick();

        void onFlowLanguageChanged(String language);
    }
}
