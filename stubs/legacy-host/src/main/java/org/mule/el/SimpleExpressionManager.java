// Stand-in for the older-generation host's org.mule.el.SimpleExpressionManager: called members only.
package org.mule.el;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

/**
 * A plain expression language: "#[...]" evaluates payload, payload['key'] (or payload.key) of a map payload, message.id,
 * message.inboundProperties['name'], message.outboundProperties['name'] and flowVars['name'] (or
 * flowVars.name); parse() replaces each #[...] in a template by its value.
 */
public class SimpleExpressionManager implements ExpressionManager {
    private static final Pattern EXPRESSION = Pattern.compile("#\\[((?:[^\\[\\]]|\\[[^\\]]*\\])*)\\]");
    private static final Pattern PAYLOAD_ENTRY = Pattern.compile("payload(?:\\['([^']*)'\\]|\\.(\\w+))");
    private static final Pattern PROPERTY = Pattern.compile("(message\\.inboundProperties|message\\.outboundProperties|flowVars)(?:\\['([^']*)'\\]|\\.(\\w+))");

    public boolean isExpression(String expression) { return expression != null && expression.contains("#["); }
    public boolean isValidExpression(String expression) {
        Matcher m = EXPRESSION.matcher(expression);
        boolean any = false;
        while (m.find()) {
            any = true;
            String e = m.group(1).trim();
            if (!e.equals("payload") && !e.equals("message.id") && !PROPERTY.matcher(e).matches() && !PAYLOAD_ENTRY.matcher(e).matches()) return false;
        }
        return any;
    }
    public Object evaluate(String expression, MuleMessage message) {
        String e = expression.trim();
        if (e.startsWith("#[") && e.endsWith("]")) e = e.substring(2, e.length() - 1).trim();
        if (e.equals("payload")) return message.getPayload();
        if (e.equals("message.id")) return message.getUniqueId();
        Matcher entry = PAYLOAD_ENTRY.matcher(e);
        if (entry.matches()) return ((java.util.Map<?, ?>) message.getPayload()).get(entry.group(1) != null ? entry.group(1) : entry.group(2));
        Matcher p = PROPERTY.matcher(e);
        if (!p.matches()) throw new IllegalArgumentException("Unsupported expression: " + expression);
        String name = p.group(2) != null ? p.group(2) : p.group(3);
        switch (p.group(1)) {
            case "message.inboundProperties": return message.getInboundProperty(name);
            case "message.outboundProperties": return message.getOutboundProperty(name);
            default: return message.getInvocationProperty(name);
        }
    }
    /** Sets the target the expression names: the payload, an outbound property or a flow variable. */
    public void enrich(String expression, org.mule.api.MuleEvent event, Object value) {
        String e = expression.trim();
        if (e.startsWith("#[") && e.endsWith("]")) e = e.substring(2, e.length() - 1).trim();
        MuleMessage message = event.getMessage();
        if (e.equals("payload")) { message.setPayload(value); return; }
        Matcher p = PROPERTY.matcher(e);
        if (!p.matches() || p.group(1).equals("message.inboundProperties")) throw new IllegalArgumentException("Unsupported enricher target: " + expression);
        String name = p.group(2) != null ? p.group(2) : p.group(3);
        if (p.group(1).equals("message.outboundProperties")) message.setOutboundProperty(name, value);
        else message.setInvocationProperty(name, value);
    }
    public String parse(String template, MuleMessage message) {
        Matcher m = EXPRESSION.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(evaluate(m.group(0), message))));
        m.appendTail(out);
        return out.toString();
    }
}
