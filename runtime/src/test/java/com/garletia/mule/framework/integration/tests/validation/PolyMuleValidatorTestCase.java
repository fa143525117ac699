package com.garletia.mule.framework.integration.tests.validation;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the validator's main on compiled integration tests, the way the build does: the compiled test folder is both
 * the argument and on the validator's class path.
 */
public class PolyMuleValidatorTestCase {

  // A package segment starting with "class" must survive the ".class" suffix being taken off the file name.
  private static final String PACKAGE = "org.example.classpath.it";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void directBuilderCallFailsAndIgnoredOrResolverTestsPass() throws Exception {
    Path tests = compile(resolverTest(), directBuilderTest(), ignoredDirectBuilderTest());

    // main is called by reflection, so a validation failure arrives wrapped in
    // InvocationTargetException and the report is in its cause.
    InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> validate(tests));

    String message = thrown.getCause().getMessage();
    assertThat(message, containsString("instead of 'FrameworkBuilderResolver.get()'"));
    assertThat(message, containsString(PACKAGE + ".DirectBuilderTestCase"));
    // IgnoredTestCase calls MuleFramework.builder() directly too, so its absence shows the
    // PolyMuleIgnore annotation makes the validator skip it.
    assertThat(message, not(containsString("IgnoredTestCase")));
    assertThat(message, not(containsString("ResolverTestCase")));
  }

  @Test
  public void testsUsingTheResolverPass() throws Exception {
    Path tests = compile(resolverTest(), ignoredDirectBuilderTest());

    validate(tests);

    // Proves the folder really held a compiled test, so passing does not come from validating an
    // empty folder.
    assertThat(Files.exists(tests.resolve("org/example/classpath/it/ResolverTestCase.class")), is(true));
  }

  private static String[] resolverTest() {
    return new String[] {"ResolverTestCase",
        "public class ResolverTestCase {\n"
            + "  public Object build() { return com.garletia.mule.framework.integration.builder.FrameworkBuilderResolver.get(); }\n"
            + "}\n"};
  }

  private static String[] directBuilderTest() {
    return new String[] {"DirectBuilderTestCase",
        "public class DirectBuilderTestCase {\n"
            + "  public Object build() { return com.garletia.mule.framework.api.MuleFramework.builder(); }\n"
            + "}\n"};
  }

  private static String[] ignoredDirectBuilderTest() {
    return new String[] {"IgnoredTestCase",
        "@com.garletia.mule.framework.integration.tests.validation.PolyMuleIgnore\n"
            + "public class IgnoredTestCase {\n"
            + "  public Object build() { return com.garletia.mule.framework.api.MuleFramework.builder(); }\n"
            + "}\n"};
  }

  private Path compile(String[]... sources) throws IOException {
    Path src = temp.newFolder().toPath();
    Path out = temp.newFolder().toPath();
    // The compile class path must hold PolyMuleIgnore, FrameworkBuilderResolver and MuleFramework,
    // which the sources refer to by name.
    List<String> args = new ArrayList<>(Arrays.asList("-d", out.toString(), "-cp", classPath()));
    for (String[] source : sources) {
      Path file = src.resolve(source[0] + ".java");
      // All sources sit flat in one folder under a prepended package line; -d still writes the
      // classes under org/example/classpath/it.
      Files.write(file, ("package " + PACKAGE + ";\n" + source[1]).getBytes(StandardCharsets.UTF_8));
      args.add(file.toString());
    }
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // An exit code of 0 means every source compiled. getSystemJavaCompiler returns null when the
    // running Java has no compiler.
    assertThat(compiler.run(null, null, null, args.toArray(new String[0])), is(0));
    return out;
  }

  /** Calls PolyMuleValidator.main in a class loader that holds the compiled tests and the project's classes. */
  private static void validate(Path tests) throws Exception {
    List<URL> urls = new ArrayList<>();
    urls.add(tests.toUri().toURL());
    for (String entry : classPath().split(File.pathSeparator)) {
      urls.add(Paths.get(entry).toUri().toURL());
    }
    // The parent is the platform loader, not the application loader, so the validator and the
    // classes it inspects load only from these URLs, compiled tests first.
    try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
      loader.loadClass(PolyMuleValidator.class.getName()).getMethod("main", String[].class)
          .invoke(null, (Object) new String[] {tests.toString()});
    }
  }

  private static String classPath() {
    // Under Surefire this property holds the full test class path; elsewhere the JVM's own class
    // path is used.
    return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
  }
}
