/**
 * Stand-in for the flowrunner library's TranslateManager: fills a message's @contact variables.
 */
package in.ureport.flowrunner.managers;

import in.ureport.flowrunner.models.FlowContact;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TranslateManager {

    private static final Pattern CONTACT_FIELD = Pattern.compile("@contact\\.(\\w+)");

    /**
     * "@contact.name" becomes the contact's name and "@contact.x" its field x; unknown fields (or
     * no contact) become empty text. "Hi @contact.name!" for Ana gives "Hi Ana!".
     */
    public static String translateContactFields(FlowContact contact, String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = CONTACT_FIELD.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = null;
            if (contact != null) {
                value = "name".equals(matcher.group(1)) ? contact.getName()
                        : contact.getFields() != null ? contact.getFields().get(matcher.group(1)) : null;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
