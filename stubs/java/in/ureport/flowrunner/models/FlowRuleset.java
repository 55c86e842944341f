/**
 * Stand-in for the flowrunner library's FlowRuleset: a node that waits for an answer and picks
 * the first of its rules whose test the answer passes. Tests: "true" (any answer) and
 * "contains_any" (any of the test's words, ignoring case).
 */
package in.ureport.flowrunner.models;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlowRuleset implements Serializable {

    private String uuid;
    private List<Rule> rules;

    public String getUuid() {
        return uuid;
    }

    /**
     * The first rule the answer passes, or null; the test words are read in the language, else
     * in the base language.
     */
    public Rule findRule(String answer, String language, String baseLanguage) {
        List<String> answerWords = words(answer);
        for (Rule rule : rules) {
            String type = rule.test.type;
            String test = Rule.localized(rule.test.test, language, baseLanguage);
            if ("true".equals(type)
                    || ("contains_any".equals(type) && !Collections.disjoint(answerWords, words(test)))) {
                return rule;
            }
        }
        return null;
    }

    private static List<String> words(String text) {
        return Arrays.asList(String.valueOf(text).toLowerCase(Locale.getDefault()).split("[^\\p{L}\\p{N}]+"));
    }

    public static class Rule implements Serializable {

        private String uuid;
        private Map<String, String> category;
        private String destination;
        private Test test;

        public String getUuid() {
            return uuid;
        }

        public String getCategory(String language, String baseLanguage) {
            return localized(category, language, baseLanguage);
        }

        public String getDestination() {
            return destination;
        }

        /**
         * A text given by language code, or a plain text.
         */
        static String localized(Object text, String language, String baseLanguage) {
            if (text instanceof Map) {
                Map<?, ?> byLanguage = (Map<?, ?>) text;
                Object value = byLanguage.get(language);
                return (String) (value != null ? value : byLanguage.get(baseLanguage));
            }
            return text != null ? text.toString() : null;
        }
    }

    private static class Test implements Serializable {
        private String type;
        private Object test;
    }
}
