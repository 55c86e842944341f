/**
 * Stand-in for the flowrunner library's FlowAction: its type ("reply" sends a message) and the
 * message by language code ("msg").
 */
package in.ureport.flowrunner.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class FlowAction implements Serializable {

    private String type;
    @SerializedName("msg")
    private Map<String, String> message;

    public String getType() {
        return type;
    }

    public Map<String, String> getMessage() {
        return message;
    }
}
