package com.garletia.mule.framework.classpath;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.mule.runtime.container.api.ModuleRepository;
import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.jpms.api.MuleContainerModule;
import org.mule.runtime.module.artifact.api.classloader.ExportedService;

/**
 * Writes the container modules found on the class path to {@code module-repository.json}, and reads that file back
 * into a {@link ModuleRepository} with {@link ModuleRepositoryDeserializer} and {@link MuleModuleDeserializer}.
 * <p>
 * A module is described by a {@code META-INF/mule-module.properties} resource: {@code name}, and comma separated
 * {@code artifact.export.classPackages}, {@code artifact.export.resources}, {@code artifact.privileged.classPackages},
 * {@code artifact.privileged.artifactIds} and {@code artifact.export.services} (entries
 * {@code serviceInterface:resourcePath}, the resource looked up on the class path).
 */
public class ModuleRepositoryGenerator {

  /**
   * generate writes this name and callers read it back through read, so both sides depend on it.
   */
  public static final String MODULE_REPOSITORY_JSON = "module-repository.json";
  private static final String MODULE_PROPERTIES = "META-INF/mule-module.properties";

  /**
   * @param outputFolder the folder to write {@code module-repository.json} into
   */
  public void generate(File outputFolder) throws IOException {
    // Modules appear in the order the class loader returns their descriptors.
    final JsonArray modules = new JsonArray();
    for (MuleContainerModule module : discoverModules()) {
      modules.add(toJson(module));
    }
    final JsonObject repository = new JsonObject();
    repository.add("modules", modules);

    // The result of mkdirs is not checked. If the folder is missing, opening the writer throws.
    outputFolder.mkdirs();
    try (Writer writer = Files.newBufferedWriter(new File(outputFolder, MODULE_REPOSITORY_JSON).toPath(),
                                                 StandardCharsets.UTF_8)) {
      // HTML escaping is off, so characters such as '=' or '<' in package names and URLs are
      // written literally.
      new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(repository, writer);
    }
  }

  /**
   * @param moduleRepositoryContent the content of a {@code module-repository.json}
   * @return the modules it describes
   */
  public static ModuleRepository read(InputStream moduleRepositoryContent) {
    // read understands only the layout that toJson writes, through these two deserializers.
    final Gson gson = new GsonBuilder()
        .registerTypeAdapter(ModuleRepository.class, new ModuleRepositoryDeserializer())
        .registerTypeAdapter(MuleContainerModule.class, new MuleModuleDeserializer())
        .create();
    return gson.fromJson(new InputStreamReader(moduleRepositoryContent, StandardCharsets.UTF_8), ModuleRepository.class);
  }

  private List<MuleContainerModule> discoverModules() throws IOException {
    final ClassLoader classLoader = ModuleRepositoryGenerator.class.getClassLoader();
    final List<MuleContainerModule> modules = new ArrayList<>();
    // getResources returns the descriptor from every jar that holds one, so each such jar yields
    // one module.
    final Enumeration<URL> descriptors = classLoader.getResources(MODULE_PROPERTIES);
    while (descriptors.hasMoreElements()) {
      final Properties properties = new Properties();
      try (InputStream in = descriptors.nextElement().openStream()) {
        properties.load(in);
      }
      final List<ExportedService> services = new ArrayList<>();
      for (String service : list(properties, "artifact.export.services")) {
        // The limit of 2 splits only at the first colon. For example, "a.B:META-INF/x:y" gives
        // "a.B" and "META-INF/x:y".
        final String[] parts = service.split(":", 2);
        final URL resource = classLoader.getResource(parts[1]);
        if (resource == null) {
          // One unresolvable service resource stops the whole generation.
          throw new IOException("Resource of exported service not found: " + parts[1]);
        }
        services.add(new ExportedService(parts[0], resource));
      }
      // getProperty returns null when the name key is absent.
      modules.add(new MuleModule(properties.getProperty("name"),
                                 set(properties, "artifact.export.classPackages"),
                                 set(properties, "artifact.export.resources"),
                                 set(properties, "artifact.privileged.classPackages"),
                                 set(properties, "artifact.privileged.artifactIds"),
                                 services));
    }
    return modules;
  }

  private static List<String> list(Properties properties, String key) {
    // A missing key counts as an empty value.
    final String value = properties.getProperty(key, "").trim();
    // Entries are trimmed and blank ones dropped. For example, "a, ,b" gives [a, b]. The list
    // returned is always mutable.
    return value.isEmpty() ? new ArrayList<>()
        : Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
  }

  private static Set<String> set(Properties properties, String key) {
    // Keeps first-seen order and drops duplicates, so the JSON order follows the properties file.
    return new LinkedHashSet<>(list(properties, key));
  }

  private static JsonObject toJson(MuleContainerModule module) {
    final JsonObject json = new JsonObject();
    json.addProperty("name", module.getName());
    json.add("exportedPackages", toJsonArray(module.getExportedPackages()));
    json.add("exportedPaths", toJsonArray(module.getExportedPaths()));
    json.add("privilegedExportedPackages", toJsonArray(module.getPrivilegedExportedPackages()));
    json.add("privilegedArtifacts", toJsonArray(module.getPrivilegedArtifacts()));
    final JsonArray services = new JsonArray();
    for (ExportedService service : module.getExportedServices()) {
      final JsonObject serviceJson = new JsonObject();
      serviceJson.addProperty("serviceInterface", service.getServiceInterface());
      // The resource is written as its URL text.
      serviceJson.addProperty("resource", service.getResource().toString());
      services.add(serviceJson);
    }
    json.add("exportedServices", services);
    return json;
  }

  private static JsonArray toJsonArray(Collection<String> values) {
    final JsonArray array = new JsonArray();
    values.forEach(array::add);
    return array;
  }
}
