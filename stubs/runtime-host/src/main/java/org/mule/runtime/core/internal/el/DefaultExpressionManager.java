// Stand-in for the runtime host's expression language: a small language that reads "#[...]" expressions over
// payload, vars, attributes and error, with literals, comparisons, and/or/not, + - * / mod, field access,
// sizeOf(x), isEmpty(x), and calls to functions that global binding contexts bring (e.g. Batch::getFirstError()).
package org.mule.runtime.core.internal.el;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.el.ExpressionModule;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;

public class DefaultExpressionManager implements ExpressionManager {

  private final List<BindingContext> globalBindings = new CopyOnWriteArrayList<>();

  @Override
  public void addGlobalBindings(BindingContext bindingContext) {
    globalBindings.add(bindingContext);
  }

  @Override
  public boolean isExpression(String expression) {
    return expression != null && expression.trim().startsWith("#[") && expression.trim().endsWith("]");
  }

  @Override
  public boolean isValid(String expression) {
    try {
      Parser p = new Parser(strip(expression), null);
      p.parseExpression(false);
      p.expectEnd();
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  @Override
  public TypedValue<?> evaluate(String expression, CoreEvent event) {
    return evaluate(expression, eventBindings(event));
  }

  @Override
  public TypedValue<?> evaluate(String expression, BindingContext context) {
    BindingContext.Builder all = BindingContext.builder();
    globalBindings.forEach(all::addAll);
    all.addAll(context);
    BindingContext bindings = all.build();
    Parser p = new Parser(strip(expression), bindings);
    Object value = p.parseExpression(true);
    p.expectEnd();
    return value instanceof TypedValue ? (TypedValue<?>) value : TypedValue.of(value);
  }

  @Override
  public boolean evaluateBoolean(String expression, CoreEvent event, ComponentLocation location) {
    Object value = evaluate(expression, event).getValue();
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof String) {
      return Boolean.parseBoolean((String) value);
    }
    return false;
  }

  /** The bindings an expression over an event sees. */
  public static BindingContext eventBindings(CoreEvent event) {
    return BindingContext.builder()
        .addBinding("payload", event.getMessage().getPayload())
        .addBinding("attributes", event.getMessage().getAttributes())
        .addBinding("vars", TypedValue.of(event.getVariables()))
        .addBinding("error", TypedValue.of(event.getError().orElse(null)))
        .addBinding("correlationId", TypedValue.of(event.getContext().getCorrelationId()))
        .build();
  }

  private static String strip(String expression) {
    String e = expression.trim();
    if (e.startsWith("#[") && e.endsWith("]")) {
      e = e.substring(2, e.length() - 1);
    }
    return e.trim();
  }

  /** Recursive-descent reader; with evaluate false it only checks the syntax. */
  private static final class Parser {

    private final String s;
    private final BindingContext bindings;
    private int pos;

    Parser(String s, BindingContext bindings) {
      this.s = s;
      this.bindings = bindings;
    }

    void expectEnd() {
      skip();
      if (pos < s.length()) {
        throw new IllegalArgumentException("Unexpected '" + s.substring(pos) + "' in " + s);
      }
    }

    Object parseExpression(boolean ev) {
      Object left = parseAnd(ev);
      while (word("or")) {
        Object right = parseAnd(ev);
        left = ev ? (truthy(left) || truthy(right)) : null;
      }
      return left;
    }

    Object parseAnd(boolean ev) {
      Object left = parseNot(ev);
      while (word("and")) {
        Object right = parseNot(ev);
        left = ev ? (truthy(left) && truthy(right)) : null;
      }
      return left;
    }

    Object parseNot(boolean ev) {
      if (word("not")) {
        Object v = parseNot(ev);
        return ev ? !truthy(v) : null;
      }
      return parseComparison(ev);
    }

    Object parseComparison(boolean ev) {
      Object left = parseAdditive(ev);
      for (String op : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
        if (symbol(op)) {
          Object right = parseAdditive(ev);
          return ev ? compare(op, value(left), value(right)) : null;
        }
      }
      return left;
    }

    Object parseAdditive(boolean ev) {
      Object left = parseTerm(ev);
      while (true) {
        if (symbol("+")) {
          Object r = value(parseTerm(ev));
          Object l = value(left);
          left = !ev ? null : (l instanceof Number && r instanceof Number) ? num(((Number) l).doubleValue() + ((Number) r).doubleValue())
              : String.valueOf(l) + r;
        } else if (symbol("-")) {
          Object r = value(parseTerm(ev));
          left = ev ? num(((Number) value(left)).doubleValue() - ((Number) r).doubleValue()) : null;
        } else {
          return left;
        }
      }
    }

    Object parseTerm(boolean ev) {
      Object left = parseUnary(ev);
      while (true) {
        if (symbol("*")) {
          Object r = value(parseUnary(ev));
          left = ev ? num(((Number) value(left)).doubleValue() * ((Number) r).doubleValue()) : null;
        } else if (symbol("/")) {
          Object r = value(parseUnary(ev));
          left = ev ? num(((Number) value(left)).doubleValue() / ((Number) r).doubleValue()) : null;
        } else if (word("mod")) {
          Object r = value(parseUnary(ev));
          left = ev ? num(((Number) value(left)).doubleValue() % ((Number) r).doubleValue()) : null;
        } else {
          return left;
        }
      }
    }

    Object parseUnary(boolean ev) {
      if (symbol("-")) {
        Object v = value(parsePostfix(ev));
        return ev ? num(-((Number) v).doubleValue()) : null;
      }
      return parsePostfix(ev);
    }

    Object parsePostfix(boolean ev) {
      Object v = parsePrimary(ev);
      while (true) {
        if (symbol(".")) {
          String name = identifier();
          v = ev ? field(value(v), name) : null;
        } else if (symbol("[")) {
          Object key = value(parseExpression(ev));
          expect("]");
          v = ev ? index(value(v), key) : null;
        } else {
          return v;
        }
      }
    }

    Object parsePrimary(boolean ev) {
      skip();
      if (pos >= s.length()) {
        throw new IllegalArgumentException("Unexpected end of expression");
      }
      char c = s.charAt(pos);
      if (c == '(') {
        pos++;
        Object v = parseExpression(ev);
        expect(")");
        return v;
      }
      if (c == '\'' || c == '"') {
        int end = s.indexOf(c, pos + 1);
        if (end < 0) {
          throw new IllegalArgumentException("Unclosed string in " + s);
        }
        String str = s.substring(pos + 1, end);
        pos = end + 1;
        return str;
      }
      if (Character.isDigit(c)) {
        int start = pos;
        while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
          pos++;
        }
        return num(Double.parseDouble(s.substring(start, pos)));
      }
      String name = identifier();
      if (symbol("::")) {
        String fn = identifier();
        List<Object> args = arguments(ev);
        return ev ? callModule(name, fn, args) : null;
      }
      switch (name) {
        case "true":
          return true;
        case "false":
          return false;
        case "null":
          return null;
        default:
      }
      skip();
      if (pos < s.length() && s.charAt(pos) == '(') {
        List<Object> args = arguments(ev);
        return ev ? callBuiltIn(name, args) : null;
      }
      if (!ev) {
        return null;
      }
      return bindings.lookup(name).map(TypedValue::getValue)
          .orElseThrow(() -> new IllegalArgumentException("Unknown identifier '" + name + "'"));
    }

    List<Object> arguments(boolean ev) {
      expect("(");
      List<Object> args = new ArrayList<>();
      if (!symbol(")")) {
        do {
          args.add(value(parseExpression(ev)));
        } while (symbol(","));
        expect(")");
      }
      return args;
    }

    Object callModule(String module, String name, List<Object> args) {
      for (ExpressionModule m : bindings.modules()) {
        String[] ns = m.namespace().getElements();
        if (ns[ns.length - 1].equals(module)) {
          Optional<TypedValue> f = m.lookup(name);
          if (f.isPresent() && f.get().getValue() instanceof ExpressionFunction) {
            return ((ExpressionFunction) f.get().getValue()).call(args.toArray(), bindings);
          }
        }
      }
      throw new IllegalArgumentException("Unknown function " + module + "::" + name);
    }

    Object callBuiltIn(String name, List<Object> args) {
      Object a = args.isEmpty() ? null : args.get(0);
      switch (name) {
        case "sizeOf":
          return a instanceof Collection ? ((Collection<?>) a).size()
              : a instanceof Map ? ((Map<?, ?>) a).size() : a instanceof String ? ((String) a).length() : 0;
        case "isEmpty":
          return a == null || (a instanceof Collection && ((Collection<?>) a).isEmpty())
              || (a instanceof Map && ((Map<?, ?>) a).isEmpty()) || "".equals(a);
        case "upper":
          return a == null ? null : a.toString().toUpperCase();
        default:
          Optional<TypedValue> f = bindings.lookup(name);
          if (f.isPresent() && f.get().getValue() instanceof ExpressionFunction) {
            return ((ExpressionFunction) f.get().getValue()).call(args.toArray(), bindings);
          }
          throw new IllegalArgumentException("Unknown function " + name);
      }
    }

    Object field(Object target, String name) {
      if (target == null) {
        return null;
      }
      if (target instanceof Map) {
        return value(((Map<?, ?>) target).get(name));
      }
      try {
        String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
          return target.getClass().getMethod(getter).invoke(target);
        } catch (NoSuchMethodException e) {
          return target.getClass().getMethod("is" + getter.substring(3)).invoke(target);
        }
      } catch (ReflectiveOperationException e) {
        return null;
      }
    }

    Object index(Object target, Object key) {
      if (target instanceof List && key instanceof Number) {
        List<?> l = (List<?>) target;
        int i = ((Number) key).intValue();
        return i >= 0 && i < l.size() ? value(l.get(i)) : null;
      }
      return field(target, String.valueOf(key));
    }

    String identifier() {
      skip();
      int start = pos;
      while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
        pos++;
      }
      if (start == pos) {
        throw new IllegalArgumentException("Identifier expected at " + pos + " in " + s);
      }
      return s.substring(start, pos);
    }

    boolean word(String w) {
      skip();
      if (s.startsWith(w, pos) && (pos + w.length() == s.length() || !Character.isLetterOrDigit(s.charAt(pos + w.length())))) {
        pos += w.length();
        return true;
      }
      return false;
    }

    boolean symbol(String sym) {
      skip();
      if (s.startsWith(sym, pos)) {
        if (sym.equals("<") || sym.equals(">")) {
          if (s.startsWith("=", pos + 1)) {
            return false;
          }
        }
        if (sym.equals("-") && pos + 1 < s.length() && s.charAt(pos + 1) == '>') {
          return false;
        }
        pos += sym.length();
        return true;
      }
      return false;
    }

    void expect(String sym) {
      if (!symbol(sym)) {
        throw new IllegalArgumentException("'" + sym + "' expected at " + pos + " in " + s);
      }
    }

    void skip() {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
    }
  }

  private static Object value(Object o) {
    return o instanceof TypedValue ? ((TypedValue<?>) o).getValue() : o;
  }

  private static boolean truthy(Object o) {
    Object v = value(o);
    return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
  }

  private static Object num(double d) {
    return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? (Object) (int) d : (Object) d;
  }

  private static boolean compare(String op, Object l, Object r) {
    if (l instanceof Number && r instanceof Number) {
      return test(op, Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue()));
    }
    if (op.equals("==")) {
      return Objects.equals(l == null ? null : l.toString(), r == null ? null : r.toString());
    }
    if (op.equals("!=")) {
      return !Objects.equals(l == null ? null : l.toString(), r == null ? null : r.toString());
    }
    return l != null && r != null && test(op, l.toString().compareTo(r.toString()));
  }

  private static boolean test(String op, int c) {
    switch (op) {
      case "==":
        return c == 0;
      case "!=":
        return c != 0;
      case "<":
        return c < 0;
      case ">":
        return c > 0;
      case "<=":
        return c <= 0;
      default:
        return c >= 0;
    }
  }
}
