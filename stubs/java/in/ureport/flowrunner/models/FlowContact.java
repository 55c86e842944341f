/**
 * Stand-in for the flowrunner library's contact: a RapidPro contact's uuid, name and fields.
 */
package in.ureport.flowrunner.models;

import java.io.Serializable;
import java.util.Map;

public class FlowContact implements Serializable {

    private String uuid;
    private String name;
    private Map<String, String> fields;

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
