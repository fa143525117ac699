package com.garletia.mule.runtime.gw.policies.store;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateAssetException;
import com.garletia.mule.runtime.gw.policies.template.provider.PolicyTemplateAssets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class PolicyTemplateStore {

  /**
   * The ".jar" dot is unescaped and matches any character. Group 1 is everything before
   * "-mule-policy", so "a-b-mule-policy.jar" gives the name "a-b".
   */
  public static final Pattern POLICY_TEMPLATE_REGEX_PATTERN = Pattern.compile("(.*)-mule-policy.jar");
  public static final String POLICY_TEMPLATE_PATTERN = "%s-mule-policy.jar";
  /**
   * This pattern is not used by any method in this class.
   */
  public static final String POLICY_TEMPLATE_LIGHT_PATTERN = "%s-mule-policy-light-package.jar";
  public static final String POLICY_YAML_PATTERN = "%s.yaml";

  private final File templatesFolder;
  private final File templatesTempFolder;

  public PolicyTemplateStore() {
    this.templatesFolder = PolicyFolders.getPolicyTemplatesFolder();
    this.templatesTempFolder = PolicyFolders.getPolicyTemplatesTempFolder();
  }

  public void storeYaml(PolicyTemplateKey templateKey, InputStream yaml) {
    storeStream(yaml, getYamlFile(templateKey.getName()));
  }

  /**
   * Stores an external policy template in the policy templates folder
   *
   * @param templateKey key of the template to store
   * @param jar         policy template jar file
   */
  public void storeJar(PolicyTemplateKey templateKey, InputStream jar) {
    storeStream(jar, getJarFile(templateKey.getName()));
  }

  /**
   * Stores a policy template from an internal source in the policy templates temp folder.
   *
   * @param templateKey key of the template to store
   * @param jar         policy template jar file
   */
  public void storeInternalJar(PolicyTemplateKey templateKey, InputStream jar) {
    // Internal jars go to the temp folder, next to the exploded template folders, not to the
    // templates folder.
    storeStream(jar, getInternalJarFile(templateKey.getName()));

  }

  /**
   * Builds a {@link PolicyTemplateAssets} pointing to an internal template jar location
   *
   * @param templateKey key of the template to get the assets for
   * @return representation of the assets for the give template
   */
  public PolicyTemplateAssets getInternalTemplateAssets(PolicyTemplateKey templateKey) {
    String templateName = templateKey.getName();
    File templateFile = getInternalJarFile(templateName);
    // The exploded folder path is worked out from the name only; nothing here creates it or checks
    // that it exists.
    File templateExplodedFolder = getTemplateExplodedFolder(templateName);
    // No YAML spec is passed for internal templates, while external ones carry their YAML file.
    return new PolicyTemplateAssets(templateName, templateFile, templateExplodedFolder);
  }

  /**
   * Builds a {@link PolicyTemplateAssets} pointing to the external template jar location
   *
   * @param templateKey key of the template to get the assets for
   * @return representation of the assets for the give template
   */
  public PolicyTemplateAssets getTemplateAssets(PolicyTemplateKey templateKey) {
    String templateName = templateKey.getName();
    File templateFile = getJarFile(templateName);
    File yamlSpecFile = getYamlFile(templateName);
    File templateExplodedFolder = getTemplateExplodedFolder(templateName);
    return new PolicyTemplateAssets(templateName, templateFile, yamlSpecFile, templateExplodedFolder);
  }

  /**
   * It will return all the policy templates (external and internal)
   *
   * @return assets of all the policy templates stored and bundled together
   */
  public List<PolicyTemplateAssets> getAllTemplateAssets() {
    // The null extensions argument lists every file, and listing is recursive, so matching jars in
    // subfolders count too. Only the file name is kept, not the subfolder.
    Stream<String> templateNames = FileUtils.listFiles(templatesFolder, new RegexFileFilter(POLICY_TEMPLATE_REGEX_PATTERN), null)
        .stream()
        .map(file -> toTemplateName(file.getName()))
        .filter(Objects::nonNull);

    if (templatesTempFolder.exists()) {
      // Every subfolder of the temp folder counts as a template name, even when no jar for it is
      // in the templates folder.
      Stream<String> explodedTemplateNames = Arrays.stream(templatesTempFolder.listFiles(File::isDirectory)).map(File::getName);
      // distinct() collapses a template that is both stored as a jar and exploded into a single
      // asset entry.
      templateNames = Stream.concat(templateNames, explodedTemplateNames).distinct();
    }

    return templateNames
        .map(templateName -> new PolicyTemplateAssets(templateName, getJarFile(templateName),
                                                      getYamlFile(templateName), getTemplateExplodedFolder(templateName)))
        .collect(Collectors.toList());
  }

  private String toTemplateName(String name) {
    Matcher matcher = POLICY_TEMPLATE_REGEX_PATTERN.matcher(name);
    if (matcher.matches()) {
      return matcher.group(1);
    }
    return null;
  }

  private File getYamlFile(String templateName) {
    return new File(templatesFolder, String.format(POLICY_YAML_PATTERN, templateName));
  }

  private File getJarFile(String templateName) {
    return new File(templatesFolder, String.format(POLICY_TEMPLATE_PATTERN, templateName));
  }

  private File getInternalJarFile(String templateName) {
    return new File(templatesTempFolder, String.format(POLICY_TEMPLATE_PATTERN, templateName));
  }

  private File getTemplateExplodedFolder(String templateName) {
    return new File(templatesTempFolder, templateName);
  }

  private void storeStream(InputStream source, File target) {
    try {
      // The parent folders are created and any existing file is overwritten. The stream is
      // consumed, and closing it stays with the caller.
      FileUtils.copyInputStreamToFile(source, target);
    } catch (IOException e) {
      // IOException is wrapped in the unchecked PolicyTemplateAssetException, along with the
      // target path.
      throw new PolicyTemplateAssetException("Unexpected error storing file " + target, e);
    }
  }

}
