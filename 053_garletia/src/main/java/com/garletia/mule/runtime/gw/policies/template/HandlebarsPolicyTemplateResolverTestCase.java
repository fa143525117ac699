/*
 * Checks that the Handlebars-based resolver fills a policy template file with a configuration map
 * and produces the expected text, comparing each result against a stored classpath resource. setUp
 * creates a mocked PolicyTemplate pointing at /templates/template.xml and a fresh empty map before
 * every test. Each test adds map entries, may repoint the mock at another template file, calls
 * resolve, and then compares the output. Some tests compare exact strings, while others compare
 * XML with whitespace ignored through XMLUnit's global setting.
 */
package com.garletia.mule.runtime.gw.policies.template;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.custommonkey.xmlunit.XMLAssert.assertXMLEqual;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateResolverException;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.resolver.HandlebarsPolicyTemplateResolver;
import com.garletia.mule.runtime.gw.policies.template.resolver.PolicyTemplateResolver;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.custommonkey.xmlunit.XMLUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.TemporaryFolder;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.xml.sax.SAXException;

public class HandlebarsPolicyTemplateResolverTestCase extends AbstractMuleTestCase {

  /**
   * Sample data that the tests put under the "items" key, together with ITEM_2; each item carries
   * a name, a price and two features.
   */
  private static final Item ITEM = new Item("Item 1", "$19.99",
                                            Arrays.asList(new Feature("New!"), new Feature("Awesome!")));

  private static final Item ITEM_2 = new Item("Item 2", "$29.99",
                                              Arrays.asList(new Feature("Old."), new Feature("Ugly.")));

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * none() expects no exception, so any exception escaping resolve fails the test.
   */
  @Rule
  public ExpectedException expectedException = none();

  /**
   * Rebuilt in setUp, so entries added by one test never reach another.
   */
  private Map<String, Object> configurationData;
  /**
   * A mock rather than a real template; the equals-helper tests restub its getTemplateFile to
   * switch the source file.
   */
  private PolicyTemplate template;
  private PolicyTemplateResolver policyTemplateResolver;

  @Before
  public void setUp() throws IOException, URISyntaxException {
    configurationData = new HashMap<>();
    // Turns the classpath URL into a File through its path, so the template is read from wherever
    // the test resources sit on disk.
    File templateFile = new File(getClass().getResource("/templates/template.xml").getFile());
    template = mock(PolicyTemplate.class);
    // These stubs are what the resolver sees of the template; the mock returns only the file and
    // the key.
    when(template.getTemplateFile()).thenReturn(templateFile);
    when(template.getKey()).thenReturn(POLICY_TEMPLATE_KEY);
    PolicyTemplateProvider templateProvider = mock(PolicyTemplateProvider.class);
    when(templateProvider.provide(POLICY_TEMPLATE_KEY)).thenReturn(template);
    policyTemplateResolver = new HandlebarsPolicyTemplateResolver();
    // A static, process-wide XMLUnit flag; it affects only the assertXMLEqual checks, not the
    // exact-string assertThat comparisons.
    XMLUnit.setIgnoreWhitespace(true);
  }

  @Test
  public void resolveTemplate() throws IOException, PolicyTemplateResolverException {
    // Both items and boolean true are supplied here, and resolved-template.xml is the output
    // expected for exactly this input.
    configurationData.put("items", Arrays.asList(ITEM, ITEM_2));
    configurationData.put("boolean", true);
    String resolvedTemplate = policyTemplateResolver.resolve(template, configurationData);

    // Exact string equality, so every character of the resource file must match, whitespace and
    // line endings included.
    assertThat(resolvedTemplate, is(IOUtils.toString(getClass().getResourceAsStream("/templates/resolved-template.xml"),
                                                     StandardCharsets.UTF_8)));
  }

  @Test
  public void resolveTemplateWithEqualsHelperA() throws IOException, PolicyTemplateResolverException, SAXException {
    final File templateFile = new File(getClass().getResource("/templates/template-with-equals-helper.xml").getFile());
    // The later stubbing replaces the one from setUp for this test only, because the mock is
    // recreated before each test.
    when(template.getTemplateFile()).thenReturn(templateFile);

    // "A", "B" and "C" each have their own expected resource, so the output of this template
    // depends on this value.
    configurationData.put("value", "A");
    String resolvedTemplate = policyTemplateResolver.resolve(template, configurationData);

    // Compared as XML, so differences in indentation between the output and the resource do not
    // fail the test.
    assertXMLEqual(resolvedTemplate, IOUtils.toString(getClass().getResourceAsStream(
        "/templates/resolved-template-with-equals-helper-a.xml"), StandardCharsets.UTF_8));
  }

  @Test
  public void resolveTemplateWithEqualsHelperB() throws IOException, PolicyTemplateResolverException, SAXException {
    final File templateFile = new File(getClass().getResource("/templates/template-with-equals-helper.xml").getFile());
    when(template.getTemplateFile()).thenReturn(templateFile);

    // Same template as the A case; only the value and the expected file differ.
    configurationData.put("value", "B");
    String resolvedTemplate = policyTemplateResolver.resolve(template, configurationData);

    assertXMLEqual(resolvedTemplate, IOUtils.toString(getClass().getResourceAsStream(
        "/templates/resolved-template-with-equals-helper-b.xml"), StandardCharsets.UTF_8));
  }

  @Test
  public void resolveTemplateWithEqualsHelperC() throws IOException, PolicyTemplateResolverException, SAXException {
    final File templateFile = new File(getClass().getResource("/templates/template-with-equals-helper.xml").getFile());
    when(template.getTemplateFile()).thenReturn(templateFile);

    // Third value, checked against its own expected file in the same way.
    configurationData.put("value", "C");
    String resolvedTemplate = policyTemplateResolver.resolve(template, configurationData);

    assertXMLEqual(resolvedTemplate, IOUtils.toString(getClass().getResourceAsStream(
        "/templates/resolved-template-with-equals-helper-c.xml"), StandardCharsets.UTF_8));
  }


  @Test
  public void parseTemplateWithUnusedScope() throws IOException, PolicyTemplateResolverException {
    //unused scope should be simply ignored.
    configurationData.put("items", Arrays.asList(ITEM, ITEM_2));
    // This extra key is the only difference from resolveTemplate, and the expected file is the
    // same, so an extra map entry must leave the output unchanged.
    configurationData.put("unusedScope", "value");
    configurationData.put("boolean", true);
    String resolvedTemplate = policyTemplateResolver.resolve(template, configurationData);

    assertThat(resolvedTemplate, is(IOUtils.toString(getClass().getResourceAsStream("/templates/resolved-template.xml"),
                                                     UTF_8)));
  }

  @Test
  public void parseTemplateWithTemplateVarsNotEvaluated() throws IOException, PolicyTemplateResolverException {
    //unused scope should be simply ignored.
    configurationData.put("unusedScope", "value");
    // Neither "items" nor "boolean" is present, so the expected output is empty-template.xml
    // instead of resolved-template.xml.
    String resolvedTemplate = policyTemplateResolver.resolve(template, configurationData);

    assertThat(resolvedTemplate, is(IOUtils.toString(getClass().getResourceAsStream("/templates/empty-template.xml"),
                                                     StandardCharsets.UTF_8)));
  }

  /**
   * Plain holder whose public getters are the only access to its fields, giving the template a
   * name, a price and a feature list for each entry.
   */
  static class Item {

    private List<Feature> features;
    private String name;
    private String price;

    Item(String name, String price, List<Feature> features) {
      this.name = name;
      this.price = price;
      this.features = features;
    }

    public String getName() {
      return name;
    }

    public String getPrice() {
      return price;
    }

    public List<Feature> getFeatures() {
      return features;
    }
  }

  /**
   * Single-value holder used for the feature lists inside Item, read only through getDescription.
   */
  static class Feature {

    private String description;

    Feature(String description) {
      this.description = description;
    }

    public String getDescription() {
      return description;
    }
  }
}
