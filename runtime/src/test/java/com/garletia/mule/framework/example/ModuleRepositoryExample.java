package com.garletia.mule.framework.example;

import com.garletia.mule.framework.classpath.ModuleRepositoryGenerator;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.mule.runtime.container.api.ModuleRepository;

/**
 * Example: writes module-repository.json for the modules on the class path into the folder given as argument, reads
 * it back and prints each module with the packages it exports.
 */
public class ModuleRepositoryExample {

  /**
   * Takes the output folder as its only argument; running with no argument fails here with
   * ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    File folder = new File(args[0]);
    new ModuleRepositoryGenerator().generate(folder);
    File json = new File(folder, ModuleRepositoryGenerator.MODULE_REPOSITORY_JSON);
    System.out.println("Wrote " + json);
    // Reads back the file just written, so the printed modules are what the JSON holds.
    try (InputStream in = Files.newInputStream(json.toPath())) {
      ModuleRepository repository = ModuleRepositoryGenerator.read(in);
      repository.getModules().forEach(module -> System.out.println(module.getName() + " exports "
          + module.getExportedPackages()));
    }
  }
}
