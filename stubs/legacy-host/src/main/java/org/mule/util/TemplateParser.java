// Stand-in for the older-generation host's org.mule.util.TemplateParser: called members only.
package org.mule.util;

public class TemplateParser {
    private final PatternInfo style;

    private TemplateParser(PatternInfo style) { this.style = style; }

    /** Expressions written "#[...]". */
    public static TemplateParser createMuleStyleParser() { return new TemplateParser(new PatternInfo("#[", "]")); }

    public PatternInfo getStyle() { return style; }

    public static class PatternInfo {
        private final String prefix;
        private final String suffix;
        PatternInfo(String prefix, String suffix) { this.prefix = prefix; this.suffix = suffix; }
        public String getPrefix() { return prefix; }
        public String getSuffix() { return suffix; }
    }
}
