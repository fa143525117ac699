/*
 * Represents an XPath as a chain of steps linked to their parents, where each step is an element,
 * an attribute or a function. getExpression builds the slash path from the root down, toString
 * puts a {namespaceURI=prefix,...} block gathered from the steps in front of it, and fromString
 * parses that format back into a chain. equals and hashCode compare only the attribute flag, the
 * QName and the parent chain, so prefix and function text play no part. makeXPathRelatveTo
 * rewrites a target path string relative to a step's expression.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.model;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.primitive.ExString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Class representing an xpath to some element in XML file
 * 
 */
public class XPath {

  /**
   * Whether this element is an attribute
   */
  private boolean attribute;

  /**
   * Parent xpath element, null if this element is root
   */
  private XPath parentPath;

  /**
   * Name of this element
   */
  private QName name;

  /**
   * Namespace prefix used in xpath
   */
  private String prefix;

  /**
   * Set only for function steps, which print this text in place of a prefixed name when they have
   * a parent.
   */
  private String function;

  /**
   * Constructor.
   * 
   * @param name QName of this xpath element
   */
  public XPath(QName name, String prefix) {
    if (name == null) {
      throw new NullPointerException("name is null");
    }

    this.name = name;
    this.setPrefix(prefix);
  }

  /**
   * Constructor.
   * 
   * @param parentPath xpath parent element, can be null if building root element
   * @param name QName of this xpath element
   */
  public XPath(XPath parentPath, QName name, String prefix) {
    this(parentPath, name, prefix, false);
  }

  public XPath(XPath parentPath, QName name, String prefix, boolean attribute) {
    // Attributes need a parent, since the attribute prefix rule compares against the parent's
    // namespace.
    if (parentPath == null && attribute == true) {
      throw new NullPointerException("null parent for attribute");
    }

    this.parentPath = parentPath;
    this.name = name;
    this.setPrefix(prefix);
    this.attribute = attribute;
  }

  /**
   * Creates a function step with no name, prefix or attribute flag; fromString sets a name
   * afterwards from the token.
   */
  public XPath(XPath parentPath, String function) {
    this.parentPath = parentPath;
    this.function = function;
  }

  /**
   * Get pure xpath expression, without namespace mapping. Element of each qualified name is expected to be written with
   * prefix, that need to be mapped explicitly to namespaces.
   * 
   * @return xpath string
   */
  public String getExpression() {
    StringBuilder sb = new StringBuilder();
    if (parentPath != null) {
      sb.append(parentPath.getExpression());
    }
    // Every step adds a leading slash, so root a with prefix ns, child b with prefix ns and
    // attribute id gives /ns:a/ns:b/@id.
    sb.append('/');
    if (this.attribute) {
      sb.append('@');
    }
    sb.append(getLastPathElementName());
    return sb.toString();
  }

  public String getLastPathElementName() {
    StringBuilder sb = new StringBuilder();
    if (parentPath != null && function != null) {
      sb.append(function);
    } else {
      if (attribute) {
        // An attribute gets a prefix only when its namespace differs from its parent's; an id
        // attribute with empty namespace under an element in urn:x differs, but its empty prefix
        // adds nothing, giving id.
        if (!name.getNamespaceURI().equals(parentPath.name.getNamespaceURI())) {
          String prefix = getPrefix();
          if (!prefix.isEmpty()) {
            sb.append(prefix);
            sb.append(':');
          }
        }
      } else {
        String prefix = getPrefix();
        if (!StringUtils.isEmpty(prefix)) {
          sb.append(prefix);
          sb.append(':');
        }
      }
      sb.append(name.getLocalPart());
    }
    return sb.toString();
  }

  /**
   * @return the prefix
   */
  public String getPrefix() {
    return prefix;
  }

  /**
   * Get QName of this element.
   * 
   * @return name
   */
  public QName getName() {
    return name;
  }

  public QName getNameWithPrefix() {
    if (!StringUtils.isEmpty(getPrefix())) {
      return new QName(this.name.getNamespaceURI(), this.name.getLocalPart(), getPrefix());
    } else {
      return getName();
    }
  }

  /**
   * @param name the name to set
   */
  public void setName(QName name) {
    this.name = name;
  }

  public String getFunction() {
    return function;
  }

  /**
   * Get parent xpath, can be null.
   * 
   * @return parentPath
   */
  public XPath getParentPath() {
    return parentPath;
  }

  public boolean isFunction() {
    if (function != null) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isAttribute() {
    return attribute;
  }

  /**
   * String representation of xpath includes information about namespace bindings.
   * 
   * {namespaceURI1=prefix1,namespaceURI2=prefix2}xpath
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{");

    // Walks from this step up to the root, so bindings are listed leaf first; a prefix is recorded
    // only for the first step using it, and a step with neither prefix nor namespace is skipped.
    // For element ns:a in urn:x with attribute id, the result is {urn:x=ns}/ns:a/@id.
    Set<String> serializedPrefixes = new HashSet<String>();
    boolean needComma = false;
    XPath currentElement = this;
    while (currentElement != null) {
      String currentPrefix = StringUtils.isEmpty(currentElement.getPrefix()) ? "" : currentElement.getPrefix();
      if ((!currentPrefix.isEmpty() || (currentElement.getName() != null
          && !currentElement.getName().getNamespaceURI().isEmpty())) && serializedPrefixes.add(currentPrefix)) {
        if (needComma) {
          sb.append(',');
        } else {
          needComma = true;
        }
        sb.append(currentElement.getName().getNamespaceURI());
        sb.append('=');
        sb.append(currentPrefix);
      }
      currentElement = currentElement.getParentPath();
    }

    sb.append("}");
    sb.append(getExpression());
    return sb.toString();
  }

  public ExString toExString() {
    return new ExString(toString());
  }

  public static XPath fromString(String value) {
    String expression;
    int leftBracketPos = value.indexOf('}');
    // Returns null when there is no closing brace or it is the first character; the binding text
    // runs from the second character up to that brace.
    if (leftBracketPos <= 0) {
      return null;
    } else {
      Map<String, String> namespaceBindings = new HashMap<String, String>();
      String mapping = value.substring(1, leftBracketPos);
      if (!mapping.isEmpty()) {
        // Each entry maps URI to prefix, as in urn:x=ns; urn:y= splits to one part and binds urn:y
        // to the empty prefix, a lone = splits to nothing and binds empty to empty, and entries
        // without = are ignored.
        for (String duplet : mapping.split(",")) {
          if (duplet.contains("=")) {

            String[] uriPrefix = duplet.split("=");
            if (uriPrefix.length == 0) {
              namespaceBindings.put("", "");
              continue;
            }
            if (uriPrefix.length == 1) {
              namespaceBindings.put(uriPrefix[0], "");
              continue;
            }
            namespaceBindings.put(uriPrefix[0], uriPrefix[1]);
          }
        }
      }

      expression = value.substring(leftBracketPos + 1);
      if (expression.startsWith("/")) {
        expression = expression.substring(1);
      }

      XPath xpath = null;

      // Parsing {urn:x=ns}/ns:a/@id yields element a in urn:x with prefix ns, then attribute id
      // with no namespace, matching what toString produced.
      for (String token : expression.split("/")) {

        // A token ending in ) becomes a function step, which carries no attribute flag even if it
        // began with @.
        boolean isFunction = token.endsWith(")");
        boolean isAttribute = token.startsWith("@");

        if (isAttribute) {
          token = token.substring(1);
        }
        if (isFunction) {
          xpath = new XPath(xpath, token);
          xpath.setName(new QName(token));
        } else {
          QName name = null;
          String prefix = null;
          // The [ selector is cut off only to find the prefix; the local part comes from the full
          // token, so ns:item[2] gets prefix ns and local part item[2].
          int selectorIndex = token.indexOf("[");
          String xpathElement = token;
          if (selectorIndex > -1) {
            xpathElement = token.substring(0, selectorIndex);
          }
          int prefixIndex = xpathElement.indexOf(":");
          if (prefixIndex > -1) {
            prefix = xpathElement.substring(0, prefixIndex);
            String uri = getUri(prefix, namespaceBindings);

            name = new QName(uri, token.substring(prefixIndex + 1));
          } else {
            // An unprefixed name takes the URI bound to the empty prefix as a default namespace
            // when there is one, otherwise no namespace.
            if (namespaceBindings.containsValue("")) {
              name = new QName(getUri("", namespaceBindings), token);
            } else {
              name = new QName(token);
            }
            prefix = "";
          }
          xpath = new XPath(xpath, name, prefix, isAttribute);
        }
      }

      return xpath;
    }
  }

  /**
   * Returns the namespace URI bound to the given prefix, or an empty string if there is none.
   */
  public static String getUri(String prefix, Map<String, String> namespaceBindings) {
    // The map is keyed by URI, so this is a reverse lookup; when several URIs share a prefix, the
    // one returned depends on HashMap iteration order.
    for (java.util.Map.Entry<String, String> entry : namespaceBindings.entrySet()) {
      if (prefix.equals(entry.getValue())) {
        return entry.getKey();
      }
    }
    return "";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode uses; the fields hashed are exactly those
    // equals compares.
    result = prime * result + (attribute ? 1231 : 1237);
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((parentPath == null) ? 0 : parentPath.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    XPath other = (XPath) obj;
    if (attribute != other.attribute)
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (parentPath == null) {
      if (other.parentPath != null)
        return false;
    } else if (!parentPath.equals(other.parentPath))
      return false;
    return true;
  }

  /**
   * Equal paths give an empty string; target /a/b/c with step /a/b gives /c; target /a with step
   * /a/b/c gives /../ plus one ../ per extra level, here /../../; unrelated paths are returned
   * unchanged.
   */
  public static String makeXPathRelatveTo(String targetXPath, XPath metadataXPath) {
    String relativeXpath = targetXPath;
    if (targetXPath == null || targetXPath.trim().isEmpty()) {
      return "";
    }
    if (isPathPrefix(targetXPath, metadataXPath.getExpression())) {
      relativeXpath = targetXPath.substring(metadataXPath.getExpression().length());
    } else if (isPathPrefix(metadataXPath.getExpression(), targetXPath)) {
      relativeXpath = "/../";
      while (metadataXPath.getParentPath() != null
          && !metadataXPath.getParentPath().getExpression().equals(targetXPath)) {
        relativeXpath += "../";
        metadataXPath = metadataXPath.getParentPath();
      }
    }
    return relativeXpath;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  private static boolean isPathPrefix(String path, String prefix) {
    // A match must end at a step boundary, so /a counts as a prefix of /a/b but not of /ab.
    return path.startsWith(prefix) && (path.length() == prefix.length() || prefix.endsWith("/")
        || path.charAt(prefix.length()) == '/');
  }
}
