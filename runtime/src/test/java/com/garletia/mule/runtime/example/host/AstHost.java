package com.garletia.mule.runtime.example.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

/**
 * The host's part for the deploy-time validations: an app's configuration as components with parameters and children
 * (what the host parses from the XML), the execution paths of a flow (operations in order, scopes, and routers whose
 * routes are alternatives), and the type of an expression: a bare reference to a binding gives that binding's type, any
 * other expression a computed value.
 */
public final class AstHost {

  private AstHost() {}

  /**
   * The component gets an empty location until locate is called on it or on an ancestor.
   */
  public static Component component(String namespace, String name, ComponentType type) {
    return new Component(ComponentIdentifier.builder().namespace(namespace).name(name).build(), type);
  }

  /** The model of a connected operation that streams its result. */
  public static final ConnectableComponentModel STREAMING_OPERATION = new ConnectableComponentModel() {

    @Override
    public String getName() {
      return "streaming-operation";
    }

    @Override
    public boolean supportsStreaming() {
      return true;
    }

    @Override
    public boolean requiresConnection() {
      return true;
    }
  };

  /**
   * Each call returns a new stream over the same components, so the artifact can be walked more
   * than once.
   */
  public static ArtifactAst artifact(ComponentAst... topLevel) {
    return () -> Stream.of(topLevel);
  }

  public static final class Component implements ComponentAst {

    private final ComponentIdentifier identifier;
    private final ComponentType type;
    private String id;
    /**
     * Empty root and path until locate.
     */
    private Location location = new Location("", "");
    /**
     * Models of any type; getModel returns the first one added that is an instance of the
     * requested class.
     */
    private final List<Object> models = new ArrayList<>();
    private final List<Param> params = new ArrayList<>();
    private final List<Component> children = new ArrayList<>();

    Component(ComponentIdentifier identifier, ComponentType type) {
      this.identifier = identifier;
      this.type = type;
    }

    public Component id(String id) {
      this.id = id;
      return this;
    }

    public Component model(Object model) {
      models.add(model);
      return this;
    }

    /** An expression parameter. */
    public Component expression(String group, String name, String expression) {
      // Expressions are held on the left of the Either and fixed values on the right; the role
      // tells validations how the parameter is used.
      params.add(new Param(group, name, Either.left(expression), ParameterRole.BEHAVIOUR));
      return this;
    }

    /** A content parameter given an expression. */
    public Component content(String group, String name, String expression) {
      params.add(new Param(group, name, Either.left(expression), ParameterRole.CONTENT));
      return this;
    }

    /** A fixed-value parameter (text, a child component or a list of them). */
    public Component value(String group, String name, Object value) {
      params.add(new Param(group, name, Either.right(value), ParameterRole.BEHAVIOUR));
      return this;
    }

    /**
     * Order matters: it sets the child indexes that locate writes into paths.
     */
    public Component children(Component... children) {
      this.children.addAll(List.of(children));
      return this;
    }

    /** Gives this component and its children their locations, the children of a flow-like one under "processors". */
    public Component locate(String root, String path) {
      // Every child path is the parent path plus its index, whatever the component type.
      // locate("example", "example") gives the second child's first child "example/1/0".
      this.location = new Location(root, path);
      for (int i = 0; i < children.size(); i++) {
        children.get(i).locate(root, path + "/" + i);
      }
      return this;
    }

    @Override
    public ComponentIdentifier getIdentifier() {
      return identifier;
    }

    @Override
    public ComponentType getComponentType() {
      return type;
    }

    @Override
    public ComponentLocation getLocation() {
      return location;
    }

    @Override
    public Optional<String> getComponentId() {
      return Optional.ofNullable(id);
    }

    @Override
    public <M> Optional<M> getModel(Class<M> modelClass) {
      return models.stream().filter(modelClass::isInstance).map(modelClass::cast).findFirst();
    }

    @Override
    public ComponentParameterAst getParameter(String groupName, String paramName) {
      // Returns null, not an empty parameter, when nothing matches; with duplicates, the first one
      // added wins.
      return params.stream().filter(p -> p.group.equals(groupName) && p.name.equals(paramName)).findFirst().orElse(null);
    }

    @Override
    public Collection<ComponentParameterAst> getParameters() {
      // A copy, so callers cannot add to or remove from this component's parameters.
      return new ArrayList<>(params);
    }

    @Override
    public Stream<ComponentAst> directChildrenStream() {
      return children.stream().map(ComponentAst.class::cast);
    }

    @Override
    public Stream<ComponentAst> recursiveStream() {
      // Pre-order: this component first, then each child's whole subtree in the order the children
      // were added.
      return Stream.concat(Stream.of(this), children.stream().flatMap(Component::recursiveStream));
    }

    @Override
    public String toString() {
      return identifier + "@" + location.getLocation();
    }
  }

  private static final class Param implements ComponentParameterAst {

    private final String group;
    private final String name;
    private final Either<String, Object> value;
    private final ParameterModel model;

    /**
     * The model answers only the parameter's name and role.
     */
    Param(String group, String name, Either<String, Object> value, ParameterRole role) {
      this.group = group;
      this.name = name;
      this.value = value;
      this.model = new ParameterModel() {

        @Override
        public String getName() {
          return name;
        }

        @Override
        public ParameterRole getRole() {
          return role;
        }
      };
    }

    @Override
    public ParameterModel getModel() {
      return model;
    }

    @Override
    public <T> Either<String, T> getValue() {
      // Unchecked: the caller's T must match the stored value, or the cast fails where the value
      // is used.
      return (Either<String, T>) value;
    }
  }

  private static final class Location implements ComponentLocation {

    private final String root;
    private final String path;

    Location(String root, String path) {
      this.root = root;
      this.path = path;
    }

    @Override
    public String getLocation() {
      return path;
    }

    @Override
    public String getRootContainerName() {
      return root;
    }

    @Override
    public boolean equals(Object o) {
      // Equality and hash use only the path; two locations with different roots but the same path
      // are equal.
      return o instanceof Location && Objects.equals(path, ((Location) o).path);
    }

    @Override
    public int hashCode() {
      return path.hashCode();
    }
  }

  /** The execution paths of a flow. */
  public static final ChainExecutionPathTreeFactory CFG = flow -> new Node(flow);

  private static final class Node implements ChainExecutionPathTree {

    private final ComponentAst component;

    Node(ComponentAst component) {
      this.component = component;
    }

    @Override
    public ComponentAst getComponentAst() {
      return component;
    }

    @Override
    public void accept(ChainExecutionPathTreeVisitor visitor) {
      // Visits only direct children; nested levels are reached through scopes and routes in visit.
      component.directChildrenStream().forEach(child -> visit(child, visitor));
    }

    private static void visit(ComponentAst child, ChainExecutionPathTreeVisitor visitor) {
      Node node = new Node(child);
      switch (child.getComponentType()) {
        case SOURCE:
          visitor.visitSource(node);
          break;
        case OPERATION:
          // A flow-ref is started and finished at once, with no descent into the referenced flow.
          if ("flow-ref".equals(child.getIdentifier().getName())) {
            visitor.visitReferencedOperation(node);
            visitor.finishReferencedOperation(node);
          } else {
            visitor.visitSimpleOperation(node);
          }
          break;
        case SCOPE:
          // A scope's contents are visited only if the visitor asks for them; scopeFinished is
          // called either way.
          if (visitor.visitScope(node)) {
            node.accept(visitor);
          }
          visitor.scopeFinished(node);
          break;
        case ROUTER:
          if (visitor.visitRouter(node)) {
            // Each route is a separate alternative path. innerRouteFinished is called even when
            // the route's contents were skipped, and routerFinished even when the routes were.
            child.directChildrenStream().forEach(route -> {
              Node routeNode = new Node(route);
              if (visitor.innerRouteStarted(routeNode)) {
                routeNode.accept(visitor);
              }
              visitor.innerRouteFinished(routeNode);
            });
          }
          visitor.routerFinished(node);
          break;
        // Other types here, such as a route or a nested flow, contribute no path step.
        default:
          break;
      }
    }
  }

  /** A bare binding reference keeps the binding's type; any other expression computes a new (text) value. */
  public static final ExpressionLanguageMetadataService METADATA = (bindings, expression, callback) -> {
    String e = expression.trim();
    if (e.startsWith("vars.")) {
      Optional<MetadataType> vars = bindings.lookup("vars");
      if (vars.isPresent() && vars.get() instanceof ObjectType) {
        // 5 is the length of "vars.", so "vars.count" looks up the field "count". An unknown field
        // yields a string type.
        String name = e.substring(5);
        return ((ObjectType) vars.get()).getFields().stream().filter(f -> f.getKeyName().equals(name))
            .map(f -> f.getValue()).findFirst().orElse(text());
      }
    }
    // Other expressions must match a binding name exactly: "payload" keeps the payload's type,
    // while "payload.a" or "#[payload]" computes a string.
    return bindings.lookup(e).orElse(text());
  };

  private static MetadataType text() {
    // A new Java string type on each call.
    return BaseTypeBuilder.create(MetadataFormat.JAVA).stringType().build();
  }
}
