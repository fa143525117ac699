// Stand-in for the host test kit compiler helper.
package org.mule.tck.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public final class CompilerUtils {

  private CompilerUtils() {}

  /**
   * Compiles one source file (against the test class path) and returns its class file.
   */
  public static class SingleClassCompiler {

    public File compile(File source) {
      try {
        Path classes = Files.createTempDirectory("compiler");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler.run(null, null, null, "-nowarn", "-d", classes.toString(), "-cp", System.getProperty("java.class.path"),
                         source.getAbsolutePath()) != 0) {
          throw new IllegalStateException("Cannot compile " + source);
        }
        String className = source.getName().replaceAll("\\.java$", ".class");
        try (Stream<Path> files = Files.walk(classes)) {
          return files.filter(file -> file.getFileName().toString().equals(className)).findFirst()
              .orElseThrow(() -> new IllegalStateException("No class compiled from " + source)).toFile();
        }
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  /**
   * Compiles sources (against the test class path plus the given jars) into a jar in a temporary folder.
   */
  public static class JarCompiler {

    private final List<Path> sources = new ArrayList<>();
    private final List<Path> dependencies = new ArrayList<>();
    private int targetJavaVersion = 17;

    public JarCompiler targetJavaVersion(int version) {
      this.targetJavaVersion = version;
      return this;
    }

    public JarCompiler compiling(Path... sources) {
      this.sources.addAll(List.of(sources));
      return this;
    }

    public JarCompiler dependingOn(Path... jars) {
      this.dependencies.addAll(List.of(jars));
      return this;
    }

    public Path compile(String jarName) {
      try {
        Path work = Files.createTempDirectory("compiler");
        Path classes = Files.createDirectories(work.resolve("classes"));
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        dependencies.forEach(jar -> classPath.append(java.io.File.pathSeparator).append(jar));
        List<String> arguments = new ArrayList<>(List.of("-nowarn", "-source", String.valueOf(targetJavaVersion), "-target",
                                                         String.valueOf(targetJavaVersion), "-d", classes.toString(),
                                                         "-cp", classPath.toString()));
        sources.forEach(source -> arguments.add(source.toString()));
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler.run(null, null, null, arguments.toArray(new String[0])) != 0) {
          throw new IllegalStateException("Cannot compile " + sources);
        }
        Path jar = work.resolve(jarName);
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarStream = new JarOutputStream(out);
            Stream<Path> files = Files.walk(classes)) {
          for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
            jarStream.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
            Files.copy(file, jarStream);
            jarStream.closeEntry();
          }
        }
        return jar;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
