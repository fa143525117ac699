package com.garletia.mule.runtime.gw.policies.template.resolver;

import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;
import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Options;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;

/**
 * Fills a policy template file (a Handlebars template) with the policy's configuration. Besides the built-in helpers,
 * {{#equals a b}}...{{else}}...{{/equals}} renders its block when both values are equal.
 */
public class HandlebarsPolicyTemplateResolver implements PolicyTemplateResolver {

  private final Handlebars handlebars = new Handlebars();

  public HandlebarsPolicyTemplateResolver() {
    // Both sides are compared as strings, so 5 and "5" match. A missing parameter becomes "null"
    // and matches a null value.
    handlebars.registerHelper("equals", (Object context, Options options) -> Objects
        .equals(String.valueOf(context), String.valueOf(options.param(0, null))) ? options.fn() : options.inverse());
  }

  @Override
  public String resolve(PolicyTemplate template, Map<String, Object> parameters) throws PolicyTemplateResolverException {
    try {
      // The whole file is read and decoded as UTF-8 on every call.
      String source = new String(Files.readAllBytes(template.getTemplateFile().toPath()), StandardCharsets.UTF_8);
      return handlebars.compileInline(source).apply(parameters);
    } catch (IOException | RuntimeException e) {
      // RuntimeException is caught too, so Handlebars parse or render errors reach callers as this
      // checked exception.
      throw new PolicyTemplateResolverException("Error resolving policy template " + template.getKey(), e);
    }
  }
}
