/*
 * Walks a directory of compiled classes, picks files ending in "TestCase.class", and reads each
 * one's bytecode with ASM to collect the owner and name of every method call instruction. A class
 * that calls MuleFramework.builder and lacks PolyMuleIgnore is recorded by name, and main throws
 * once the walk ends, listing all recorded classes. Paths are relativized to the root so they
 * serve both as class loader resource names and as class names, so the root must be on this
 * class's classpath.
 */
package com.garletia.mule.framework.integration.tests.validation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolyMuleValidator {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolyMuleValidator.class);
  /**
   * Matched against owner plus "." plus method name, so every overload of builder counts, whatever
   * its descriptor.
   */
  private static final String FORBIDDEN_BUILDER_METHOD = "com.garletia.mule.framework.api.MuleFramework.builder";

  /**
   * args[0] is the root directory of the compiled tests and must be given.
   */
  public static void main(String[] args) throws IOException {
    final Path integrationTestsDir = Paths.get(args[0]);
    Set<String> invalidTests = new HashSet<>();

    // try-with-resources closes the directory stream that Files.walk holds open.
    try (Stream<Path> paths = Files.walk(integrationTestsDir)) {
      paths
          .filter(path -> path.toString().endsWith("TestCase.class"))
          .map(integrationTestsDir::relativize)
          .forEach(path -> validateMethodCalls(path, invalidTests));
    }

    // Failing through an exception stops the run; the set collapses repeated names.
    if (!invalidTests.isEmpty()) {
      throw new RuntimeException(
          "The following integration tests are using 'MuleFramework.builder()' instead of 'FrameworkBuilderResolver.get()':\n"
              + String.join("\n", invalidTests));
    }
  }

  public static void validateMethodCalls(Path path, Set<String> invalidTests) {
    LOGGER.debug("Validating method calls for {}", path);

    // The class is loaded only to read its annotations; a missing class becomes a
    // RuntimeException.
    Class<?> integrationTest = loadTestClass(path);
    if (integrationTest.isAnnotationPresent(PolyMuleIgnore.class)) {
      return;
    }
    // Resource names always use '/' regardless of the platform separator
    try (InputStream inputStream = PolyMuleValidator.class.getClassLoader()
        .getResourceAsStream(path.toString().replace(File.separatorChar, '/'))) {
      // getResourceAsStream returns null rather than throwing when the resource is absent.
      if (inputStream == null) {
        throw new IOException("Class not found: " + path);
      }
      ClassReader classReader = new ClassReader(inputStream);
      MethodCallVisitor visitor = new MethodCallVisitor();
      // Flags of 0 mean a full parse, so every method body reaches the visitor.
      classReader.accept(visitor, 0);

      if (visitor.getCalledMethods().contains(FORBIDDEN_BUILDER_METHOD)) {
        invalidTests.add(integrationTest.getName());
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed validating integration tests", e);
    }
  }

  private static class MethodCallVisitor extends ClassVisitor {

    private final Set<String> calledMethods = new HashSet<>();

    public MethodCallVisitor() {
      super(Opcodes.ASM9);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      return new MethodVisitor(Opcodes.ASM9) {

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
          // Owner is an internal name with slashes, e.g.
          // "com/garletia/mule/framework/api/MuleFramework" and "builder" become the forbidden
          // string.
          calledMethods.add(owner.replace('/', '.') + "." + name);
        }
      };
    }

    public Set<String> getCalledMethods() {
      return calledMethods;
    }
  }

  private static Class<?> loadTestClass(Path path) {
    try {
      // E.g. "a/b/FooTestCase.class" becomes "a.b.FooTestCase" before loading.
      return PolyMuleValidator.class.getClassLoader()
          .loadClass(path.toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""));
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
}
