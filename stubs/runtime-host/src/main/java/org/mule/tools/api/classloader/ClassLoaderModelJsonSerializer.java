// Stand-in for the packager's ClassLoaderModelJsonSerializer: writes classloader-model.json into a folder.
package org.mule.tools.api.classloader;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.mule.tools.api.classloader.model.ClassLoaderModel;

public class ClassLoaderModelJsonSerializer {

  public static final String CLASSLOADER_MODEL_JSON = "classloader-model.json";

  public static File serializeToFile(ClassLoaderModel classLoaderModel, File destinationFolder, boolean prettyPrinting) {
    GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
    if (prettyPrinting) {
      builder.setPrettyPrinting();
    }
    Gson gson = builder.create();
    File destination = new File(destinationFolder, CLASSLOADER_MODEL_JSON);
    try {
      Files.createDirectories(destinationFolder.toPath());
      try (Writer writer = Files.newBufferedWriter(destination.toPath(), StandardCharsets.UTF_8)) {
        gson.toJson(classLoaderModel, writer);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return destination;
  }
}
