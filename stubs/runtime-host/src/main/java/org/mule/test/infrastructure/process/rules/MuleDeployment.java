// Stand-in for the host test kit rule that starts a runtime distribution as an external process,
// deploys domains, applications and libraries into it, waits for them and stops it afterwards.
// Start arguments are the builder's properties (evaluated at start) plus every system property
// named mule.test.muleParam.<argument>. Attachments go to the Allure report.
package org.mule.test.infrastructure.process.rules;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import io.qameta.allure.Allure;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.rules.ExternalResource;
import org.mule.tck.probe.PollingProber;
import org.mule.tck.probe.Probe;
import org.mule.test.infrastructure.process.MuleProcessController;
import org.mule.test.infrastructure.process.MuleProcessControllerFactory;

public class MuleDeployment extends ExternalResource {

  private static final String MULE_PARAM_PREFIX = "mule.test.muleParam.";

  private final Builder settings;
  private MuleInstallation installation;
  private MuleProcessController mule;

  private MuleDeployment(Builder settings) {
    this.settings = settings;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** A builder holding the settings of the given deployment. */
  public static Builder builder(MuleDeployment deployment) {
    return new Builder(deployment.settings);
  }

  @Override
  protected void before() throws Throwable {
    installation = new MuleInstallation(settings.locationSuffix);
    installation.before();
    String muleHome = installation.getMuleHome();
    mule = settings.controllerFactory.create(muleHome, settings.timeoutSeconds * 1000);
    for (String library : settings.libraries) {
      FileUtils.copyFileToDirectory(new File(library), new File(muleHome, "lib/user"));
    }
    for (String domain : settings.domains) {
      copyInto(domain, new File(muleHome, "domains"));
    }
    for (String application : settings.applications) {
      mule.deploy(application);
    }
    mule.start(arguments());
    PollingProber prober = new PollingProber(settings.timeoutSeconds * 1000L, 1000);
    for (String domain : settings.domains) {
      String name = FilenameUtils.getBaseName(domain);
      prober.check(condition(() -> mule.isDomainDeployed(name), "Domain " + name + " not deployed"));
    }
    for (String application : settings.applications) {
      String name = FilenameUtils.getBaseName(application);
      prober.check(condition(() -> mule.isDeployed(name), "Application " + name + " not deployed"));
    }
  }

  @Override
  protected void after() {
    if (mule != null) {
      mule.stop();
    }
    installation.after();
  }

  private static Probe condition(BooleanSupplier condition, String failure) {
    return new Probe() {

      @Override
      public boolean isSatisfied() {
        return condition.getAsBoolean();
      }

      @Override
      public String describeFailure() {
        return failure;
      }
    };
  }

  private static void copyInto(String artifact, File folder) throws IOException {
    File file = new File(artifact);
    if (file.isDirectory()) {
      FileUtils.copyDirectoryToDirectory(file, folder);
    } else {
      FileUtils.copyFileToDirectory(file, folder);
    }
  }

  private String[] arguments() {
    List<String> arguments = new ArrayList<>();
    settings.properties.forEach((name, value) -> arguments.add(name + "=" + value.get()));
    System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(MULE_PARAM_PREFIX))
        .forEach(name -> arguments.add(name.substring(MULE_PARAM_PREFIX.length()) + "=" + System.getProperty(name)));
    arguments.addAll(settings.parameters);
    return arguments.toArray(new String[0]);
  }

  public String getMuleHome() {
    return installation.getMuleHome();
  }

  public void attachProperties() {
    StringBuilder text = new StringBuilder();
    for (String argument : arguments()) {
      text.append(argument).append(System.lineSeparator());
    }
    Allure.addAttachment("Properties", text.toString());
  }

  public void attachServerLog() {
    attachFile("Server log", new File(getMuleHome(), "logs/mule_ee.log"));
  }

  public void attachAppLog(String appName) {
    attachFile(appName + " log", new File(getMuleHome(), "logs/mule-app-" + appName + ".log"));
  }

  private static void attachFile(String name, File file) {
    try {
      if (file.isFile()) {
        Allure.addAttachment(name, FileUtils.readFileToString(file, UTF_8));
      }
    } catch (IOException e) {
      Allure.addAttachment(name, "Could not read " + file + ": " + e);
    }
  }

  public static class Builder {

    private final List<String> applications = new ArrayList<>();
    private final List<String> domains = new ArrayList<>();
    private final List<String> libraries = new ArrayList<>();
    private final List<String> parameters = new ArrayList<>();
    private final Map<String, Supplier<String>> properties = new LinkedHashMap<>();
    private int timeoutSeconds = 60;
    private String locationSuffix = "";
    private MuleProcessControllerFactory controllerFactory = new MuleProcessControllerFactory();

    Builder() {}

    Builder(Builder other) {
      applications.addAll(other.applications);
      domains.addAll(other.domains);
      libraries.addAll(other.libraries);
      parameters.addAll(other.parameters);
      properties.putAll(other.properties);
      timeoutSeconds = other.timeoutSeconds;
      locationSuffix = other.locationSuffix;
      controllerFactory = other.controllerFactory;
    }

    public Builder withApplications(String... applications) {
      this.applications.addAll(List.of(applications));
      return this;
    }

    public Builder withDomains(String... domains) {
      this.domains.addAll(List.of(domains));
      return this;
    }

    public Builder withLibraries(String... libraries) {
      this.libraries.addAll(List.of(libraries));
      return this;
    }

    public Builder withProperty(String property, String value) {
      properties.put(property, () -> value);
      return this;
    }

    public Builder withPropertyUsingLambda(String property, Supplier<String> value) {
      properties.put(property, value);
      return this;
    }

    public Builder withProperties(Map<String, String> properties) {
      properties.forEach(this::withProperty);
      return this;
    }

    /** Start arguments passed as they are, e.g. "-app", "name". */
    public Builder withParameters(String... parameters) {
      this.parameters.addAll(List.of(parameters));
      return this;
    }

    public Builder timeout(int seconds) {
      this.timeoutSeconds = seconds;
      return this;
    }

    public Builder locationSuffix(String locationSuffix) {
      this.locationSuffix = locationSuffix;
      return this;
    }

    public Builder withMuleProcessControllerFactory(MuleProcessControllerFactory controllerFactory) {
      this.controllerFactory = controllerFactory;
      return this;
    }

    public MuleDeployment deploy() {
      return new MuleDeployment(new Builder(this));
    }
  }
}
