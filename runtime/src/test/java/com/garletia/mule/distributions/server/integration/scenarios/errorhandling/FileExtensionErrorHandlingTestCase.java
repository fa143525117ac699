/*
 * Integration tests that deploy a file-extension Mule application to a standalone server, drive
 * its file operations through query parameters of a GET to /file-operations, and check that each
 * provoked error comes back as HTTP 500 and is also recorded in audit_table, which is read back
 * through /db-select. Class loading starts a Derby server, installs the application artifact and
 * deploys it with the database URL, driver class and a working directory passed as -M-D options.
 * The application's /test-env-setup endpoint is polled before the class, /test-setup before every
 * test and /test-env-teardown after the class, then the database is stopped. Most tests chain
 * default parameters for the operations that come before the one under test (list, create
 * directory, copy, move, rename, read, write, delete), then set that operation's own parameters to
 * the failing values. Expected messages hold absolute paths under the deployed application
 * directory, escaped for Windows backslashes.
 */
package com.garletia.mule.distributions.server.integration.scenarios.errorhandling;

import static com.garletia.mule.distributions.server.AbstractEeAppControl.builderWithDefaultConfig;
import static com.garletia.mule.distributions.server.util.HttpUtils.Get;
import static com.garletia.mule.distributions.utils.IntegrationTestsUtils.generateRandomString;
import static org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.CombinableMatcher.both;
import static org.junit.Assume.assumeThat;
import static org.mule.test.http.functional.matcher.HttpResponseContentStringMatcher.body;
import static org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher.hasStatusCode;

import com.jayway.awaitility.Awaitility;
import com.garletia.mule.distributions.utils.IntegrationTestsUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Issue;
import io.qameta.allure.Step;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.utils.URIBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.extension.file.common.api.exceptions.FileError;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Stories({@Story("Transform Message"), @Story("Error Handling"), @Story("File Extension")})
public class FileExtensionErrorHandlingTestCase extends AbstractMuleTestCase
{
    private static final int DEPLOY_TIMEOUT = 180;
    // The port comes back as a string so it can be handed to the server unchanged as
    // -M-Dhttp.port; HTTP_PORT below parses the same value, so the deployed application and the
    // test client always agree on the port.
    private static final String httpPort = new DynamicPort("http.port").getValue();
    private static final String SCHEME = "http";
    private static final String HOST = "localhost";
    // Integer.valueOf throws NumberFormatException during class initialisation if the dynamic port
    // value is not numeric, which fails the whole class before anything is deployed.
    private static final int HTTP_PORT = Integer.valueOf(httpPort);
    private static final int dbPort = new DynamicPort("db.port").getNumber();
    // StringUtils.isEmpty is true for both a missing and an empty db.url property; in that case
    // the embedded Derby server supplies the driver class and URI, otherwise the db.* system
    // properties do.
    private static final boolean isEmbedded = StringUtils.isEmpty(System.getProperty("db.url"));
    // Static fields initialise in textual order, so the server is started here, before the
    // ClassRule further down deploys the application that connects to it. It is started whether or
    // not isEmbedded holds; testEnvironmentTeardown stops it.
    private static final DerbyServer database = new DerbyServer(dbPort).start();
    private static final String driverClass = isEmbedded ? database.getDriverClass() : System.getProperty("db.driver.class");
    // The database name defaults to the simple class name and only feeds the embedded URI; with an
    // external db.url it is not used.
    private static final String name = System.getProperty("db.name", FileExtensionErrorHandlingTestCase.class.getSimpleName());
    private static final String url = isEmbedded ? database.getUri(name) : System.getProperty("db.url");

    // Returns a new builder on every call, so a path or parameter set for one request (for example
    // /db-select?from=audit_table) never carries over to the next.
    private static URIBuilder newBaseUriBuilder()
    {
        return new URIBuilder().setScheme(SCHEME)
            .setHost(HOST)
            .setPort(HTTP_PORT);
    }

    // Used as both the Maven artifact id and the install name; it must be assigned before
    // applicationDescriptor and applicationArtifact below read it, which the textual order
    // guarantees.
    private static String APPLICATION = "file-extension";

    // getArtifactFileName of this descriptor names the deployed application directory, the working
    // directory passed to the server, the application log attached after each test and the root
    // used to build expected paths, so all of these agree only while every one of them goes
    // through this one descriptor.
    private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
        .setGroupId("test")
        .setArtifactId(APPLICATION)
        .setVersion("1.0.0")
        .setClassifier("mule-application")
        .build();

    // Runs during static initialisation; the returned file's absolute path is what the ClassRule
    // deploys, so this line must stay above the standalone field.
    private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

    // As a class rule the deployment happens once for the whole class and wraps the @BeforeClass
    // and @AfterClass methods, so the application is already up when the setup endpoint is polled
    // and still up when the teardown endpoint is called. The database URL is wrapped in quotes so
    // it reaches the server as one value; workingDir is the relative path apps/<artifact file
    // name>, the same directory getTestResourcesRoot resolves under Mule home, and the expected
    // messages show relative request paths resolving against it.
    @ClassRule
    public static MuleDeployment standalone = builderWithDefaultConfig()
        .withApplications(applicationArtifact.getAbsolutePath())
        .withProperty("-M-Dhttp.port", httpPort)
        .withProperty("-M-Ddb.url", "\"" + url + "\"")
        .withProperty("-M-Ddriver.class", driverClass)
        .withProperty("-M-DworkingDir",
                      Paths.get("apps", applicationDescriptor.getArtifactFileName()).toString())

        .timeout(DEPLOY_TIMEOUT)
        .deploy();

    // A fresh folder per test, removed after it; the permission tests create their forbidden or
    // read-only entries here and pass absolute paths, since the application directory is shared by
    // all tests.
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @BeforeClass
    public static void testEnvironmentSetup() throws Exception
    {
        // Awaitility retries the GET until the returned response matches hasStatusCode(200),
        // giving up with an exception after 30 seconds, which fails the class before any test
        // runs.
        Awaitility.await()
            .atMost(30, TimeUnit.SECONDS)
            .until(() -> Get(newBaseUriBuilder().setPath("/test-env-setup").build()).execute().returnResponse(),
                   hasStatusCode(HttpStatus.SC_OK));
    }

    @Before
    public void testSetup() throws Exception
    {
        // Polled before every test with the same 30 second limit; JUnit 4 gives no fixed order
        // between this method and attachProperties, so neither may depend on the other having run.
        Awaitility.await()
            .atMost(30, TimeUnit.SECONDS)
            .until(() -> Get(newBaseUriBuilder().setPath("/test-setup").build()).execute().returnResponse(),
                   hasStatusCode(HttpStatus.SC_OK));
    }

    @AfterClass
    public static void testEnvironmentTeardown() throws Exception
    {
        // The teardown endpoint is called while the application is still deployed, because the
        // class rule only undeploys after the @AfterClass methods finish.
        Awaitility.await()
            .atMost(30, TimeUnit.SECONDS)
            .until(() -> Get(newBaseUriBuilder().setPath("/test-env-teardown").build()).execute().returnResponse(),
                   hasStatusCode(HttpStatus.SC_OK));

        // Reached only after the teardown request answered 200; the application's last database
        // access therefore happens before the Derby server goes away.
        database.stop();
    }

    @Before
    public void attachProperties()
    {
        standalone.attachProperties();
    }

    // @After methods run even when the test failed, so the server log and the application log are
    // attached for failing cases too.
    @After
    public void attachLogs()
    {
        standalone.attachServerLog();
        // The application log is looked up by the same artifact file name the application was
        // deployed under.
        standalone.attachAppLog(applicationDescriptor.getArtifactFileName());
    }

    private String getTestResourcesRoot()
    {
        // Builds the absolute application directory, e.g. <Mule home>/apps/<artifact file name>;
        // tests prefix relative request paths with it to predict the full path the application
        // reports, and createDirectory uses it as a directory that surely exists.
        return getPath(standalone.getMuleHome(), "apps", applicationDescriptor.getArtifactFileName());
    }

    // Inner (non-static) class so it can call the outer getPath; it wraps a URIBuilder preset to
    // /file-operations and only collects query parameters, which the application reads as
    // operation inputs. Each setDefault...Parameters method fills one operation with values
    // expected to succeed, and noErrorsAlongAllFileOperations shows the full set yields 200.
    private class FileOperationsURIBuilder
    {
        /**
         * Scheme, host and port match newBaseUriBuilder, but this builder is separate, so
         * parameters added here never reach the audit-table query.
         */
        private URIBuilder builder =
            new URIBuilder().setScheme(SCHEME)
                .setHost(HOST)
                .setPort(HTTP_PORT)
                .setPath("/file-operations");

        public FileOperationsURIBuilder setPath(String path)
        {
            // URIBuilder.setPath replaces the preset /file-operations path rather than appending
            // to it.
            this.builder.setPath(path);

            return this;
        }

        public FileOperationsURIBuilder setParameter(String param, String value)
        {
            // URIBuilder.setParameter removes any existing value with the same name before adding,
            // so a call after a setDefault...Parameters method overrides that default instead of
            // sending the name twice.
            this.builder.setParameter(param, value);

            return this;
        }

        public FileOperationsURIBuilder setParameter(String param, Charset charset)
        {
            // Charset.toString returns the charset's canonical name, so StandardCharsets.UTF_8 is
            // sent as "UTF-8", the same text the read and write defaults send.
            this.builder.setParameter(param, charset.toString());

            return this;
        }

        public FileOperationsURIBuilder setDefaultListParameters()
        {
            // Lists the working directory "." non-recursively with a glob that matches names
            // containing a 1 or a 2 and ending in .html, e.g. page1.html but not page3.html.
            this.builder.setParameter("listDirectoryPath", ".")
                .setParameter("listRecursive", "false")
                .setParameter("listMatcherFilenamePattern", "*[1-2]*.html");

            return this;
        }

        public FileOperationsURIBuilder setDefaultCreateDirectoryParameters()
        {
            // getPath joins with the platform separator, so the value is
            // create-directory/<generated>.json on Unix and create-directory\<generated>.json on
            // Windows; the name comes from generateRandomString on each call.
            this.builder.setParameter("createDirectoryDirectoryPath", getPath("create-directory", generateRandomString() + ".json"));

            return this;
        }

        public FileOperationsURIBuilder setDefaultCopyParameters()
        {
            // Copies copy/file.json into copy/to with overwrite on and parent creation off, so
            // copy/to must already exist in the application directory; the copy is renamed to a
            // generateRandomString value.
            this.builder.setParameter("copySourcePath", getPath("copy", "file.json"))
                .setParameter("copyTargetPath", getPath("copy", "to"))
                .setParameter("copyOverwrite", "true")
                .setParameter("copyCreateParentDirectories", "false")
                .setParameter("copyRenameTo", generateRandomString());

            return this;
        }

        public FileOperationsURIBuilder setDefaultMoveParameters()
        {
            // Same shape as the copy defaults, applied to move/file.json and the move/to
            // directory.
            this.builder.setParameter("moveSourcePath", getPath("move", "file.json"))
                .setParameter("moveTargetPath", getPath("move", "to"))
                .setParameter("moveOverwrite", "true")
                .setParameter("moveCreateParentDirectories", "false")
                .setParameter("moveRenameTo", generateRandomString());

            return this;
        }

        public FileOperationsURIBuilder setDefaultRenameParameters()
        {
            // String.format("%s", s) returns s unchanged, so the rename target is just the
            // generated string; overwrite is off.
            this.builder.setParameter("renamePath", getPath("rename", "file.json"))
                .setParameter("renameTo", String.format("%s", generateRandomString()))
                .setParameter("renameOverwrite", "false");

            return this;
        }

        public FileOperationsURIBuilder setDefaultReadParameters()
        {
            // Reads read/file.json without a lock as JSON in UTF-8.
            this.builder.setParameter("readPath", getPath("read", "file.json"))
                .setParameter("readLock", "false")
                .setParameter("readOutputMimeType", "application/json")
                .setParameter("readOutputEncoding", StandardCharsets.UTF_8.toString());

            return this;
        }

        public FileOperationsURIBuilder setDefaultWriteParameters()
        {
            // OVERWRITE mode with parent creation off, so the write/ directory must already exist
            // for the generated file name to be written.
            this.builder.setParameter("writePath", getPath("write", generateRandomString() + ".json"))
                .setParameter("writeMode", "OVERWRITE")
                .setParameter("writeCreateParentDirectories", "false")
                .setParameter("writeEncoding", StandardCharsets.UTF_8.toString());

            return this;
        }

        public FileOperationsURIBuilder setDefaulDeleteParameters()
        {
            // Relative delete path, resolved by the application against its working directory like
            // the other defaults.
            this.builder.setParameter("deletePath", getPath("delete", "file.json"));

            return this;
        }

        public URI build() throws Exception
        {
            // Builds from the current parameter state and may throw URISyntaxException; the
            // builder is left intact, so building again yields the same URI.
            return this.builder.build();
        }
    }

    @Step("Assert Internal Server Error")
    private void assertInternalServerError(URI request) throws Exception
    {
        // Sends the request that triggers the failing operation; it must come before
        // assertErrorWasHandled, because the audit row being checked is produced by this request.
        assertThat(Get(request).execute().returnResponse(), hasStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR));
    }

    @Step("Assert that error was handled")
    private void assertErrorWasHandled(ErrorTypeDefinition errorTypeDefinition, String description) throws Exception
    {
        // A separate GET that returns the contents of audit_table; no parameter narrows it to the
        // current test, so the rows from earlier tests of the class are in the body too.
        URI selectFromAuditTable = newBaseUriBuilder()
            .setPath("/db-select")
            .setParameter("from", "audit_table")
            .build();

        String errorType;

        // Prefixes the type with its namespace, e.g. FileError.ILLEGAL_PATH gives "FILE:" followed
        // by its getType() and MuleErrors.EXPRESSION gives "MULE:" followed by its getType(),
        // which is the form the audit table is searched for.
        if (errorTypeDefinition instanceof FileError)
        {
            errorType = "FILE:" + errorTypeDefinition.getType();
        }
        else if (errorTypeDefinition instanceof MuleErrors)
        {
            errorType = "MULE:" + errorTypeDefinition.getType();
        }
        else
        {
            // Any other ErrorTypeDefinition ends here before a request is sent; a null argument
            // does too, since instanceof is false for null.
            throw new IllegalArgumentException();
        }

        // Requires a 200 from the select and both substrings somewhere in the body; the two
        // strings are matched independently, not within one row.
        assertThat(Get(selectFromAuditTable).execute().returnResponse(),
                   both(hasStatusCode(HttpStatus.SC_OK)).and(body(both(containsString(errorType)).and(containsString(description)))));
    }

    @Test
    @Description("List operation file access denied error if no read permissions for directory")
    public void listFileAccessDeniedErrorIfNoReadPermissionsForDirectory() throws Exception
    {
        // assumeThat marks the test as skipped rather than failed on Windows, so the permission
        // trick below is only exercised on other systems.
        assumeThat(IS_OS_WINDOWS, is(false));

        File forbiddenDirectory = temporaryFolder.newFolder("forbiddenDirectory" + IntegrationTestsUtils.generateRandomString());
        // Removing read permission from the directory is what makes the application's listing
        // attempt end in ACCESS_DENIED.
        forbiddenDirectory.setReadable(false);
        String path = forbiddenDirectory.getAbsolutePath();

        // The absolute temporary path goes through escape so that on Windows its backslashes
        // appear doubled, matching how the path is compared against the audit body.
        String errorDescription = String.format("Could not list files from directory '%s' because access was denied by the operating system",
                                                escape(path));
        // No defaults are chained here because list is the operation under test; its recursive
        // flag is set to true in this case.
        URI request = new FileOperationsURIBuilder()
            .setParameter("listDirectoryPath", path)
            .setParameter("listRecursive", "true")
            .setParameter("listMatcherFilenamePattern", "*[1-2]*.html")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ACCESS_DENIED, errorDescription);
    }

    @Test
    @Description("List operation illegal path error if path is not a directory")
    public void listIllegalPathErrorIfPathIsNotADirectory() throws Exception
    {
        // file.json is passed as a relative path and the expected text contains no path at all, so
        // only the fixed phrase and the ILLEGAL_PATH type are matched.
        String errorDescription = "Only directories can be listed";
        URI request = new FileOperationsURIBuilder()
            .setParameter("listDirectoryPath", "file.json")
            .setParameter("listRecursive", "false")
            .setParameter("listMatcherFilenamePattern", "*[1-2]*.html")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("List operation illegal path error if path doesn't exist")
    public void listIllegalPathErrorIfPathDoesntExist() throws Exception
    {
        String nonexistentDirectoryPath = "nonexistent";
        // The expected path is the application directory plus "nonexistent", e.g. <Mule
        // home>/apps/<artifact>/nonexistent, which is how the relative listDirectoryPath is
        // reported.
        String errorDescription = String.format("Path '%s' doesn't exist", escape(getPath(getTestResourcesRoot(),
                                                                                          nonexistentDirectoryPath)));
        URI request = new FileOperationsURIBuilder()
            .setParameter("listDirectoryPath", nonexistentDirectoryPath)
            .setParameter("listRecursive", "false")
            .setParameter("listMatcherFilenamePattern", "*[1-2]*.html")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("List operation error if path is null")
    @Issue("MULE-12770")
    @Ignore("MULE-12770")
    public void listErrorIfPathIsNull() throws Exception
    {
        String errorDescription = "TBD";
        // listDirectoryPath is left out entirely, so the query carries no such parameter at all.
        URI request = new FileOperationsURIBuilder()
            .setParameter("listRecursive", "false")
            .setParameter("listMatcherFilenamePattern", "*[1-2]*.html")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(null, errorDescription);
    }

    @Test
    @Description("Create directory operation file already exists error if directory already exists")
    public void createDirectoryFileAlreadyExistsErrorIfDirectoryAlreadyExists() throws Exception
    {
        // The application's own directory always exists while it is deployed, so asking to create
        // it yields FILE_ALREADY_EXISTS with that path in the message.
        String path = getTestResourcesRoot();
        String errorDescription = String.format("Directory '%s' already exists",
                                                escape(path));
        // List defaults come first so the list step receives valid input and the create directory
        // step is the first to fail.
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setParameter("createDirectoryDirectoryPath", path)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Create directory operation illegal path error if path is blank")
    public void createDirectoryIllegalPathErrorIfPathIsBlank() throws Exception
    {
        String errorDescription = "directory path cannot be null nor blank";
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setParameter("createDirectoryDirectoryPath", "")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Copy operation illegal path error if sourcePath is blank")
    public void copyIllegalPathErrorIfSourcePathIsBlank() throws Exception
    {
        String errorDescription = "source path cannot be null nor blank";
        // List and create directory defaults precede the copy parameters; only the blank source
        // path is meant to fail.
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setParameter("copySourcePath", "")
            .setParameter("copyTargetPath", getPath("copy", "newDirectory"))
            .setParameter("copyOverwrite", "false")
            .setParameter("copyCreateParentDirectories", "true")
            .setParameter("copyRenameTo", "renamedTo")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Copy operation file already exists error if targetPath already exists and overwrite is false")
    public void copyFileAlreadyExistsIfTargetPathAlreadyExistsAndOverwriteIsFalse() throws Exception
    {
        String fileName = "file.json";
        String sourcePath = getPath("copy", fileName);
        // The target is the source file's own directory, so copying file.json without a rename
        // lands on copy/file.json itself; the expected path is <root>/copy/file.json.
        String targetPath = "copy";
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath, fileName);
        String errorDescription = String.format("'%s' already exists. Set the 'overwrite' parameter to 'true' to perform the "
                                                + "operation anyway",
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setParameter("copySourcePath", sourcePath)
            .setParameter("copyTargetPath", targetPath)
            .setParameter("copyOverwrite", "false")
            .setParameter("copyCreateParentDirectories", "false")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Copy operation illegal path error if targetPath doesn't exist and createParentDirectories is false")
    public void copyIllegalPathIfTargetPathIsNonExistentDirectoryAndCreateParentDirectoriesIsFalse() throws Exception
    {
        String fileName = "file.json";
        String sourcePath = getPath("copy", fileName);
        String targetPath = getPath("copy", " nonExistentDirectory");
        String fullSourcePath = getPath(getTestResourcesRoot(), sourcePath);
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath);
        // The message names both sides as absolute paths under the application directory, each
        // escaped for Windows separators.
        String errorDescription = String.format("Can't copy '%s' to '%s' because the destination path doesn't exist",
                                                escape(fullSourcePath),
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setParameter("copySourcePath", sourcePath)
            .setParameter("copyTargetPath", targetPath)
            .setParameter("copyOverwrite", "false")
            .setParameter("copyCreateParentDirectories", "false")
            .setParameter("copyRenameTo", "someName.json")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Copy operation file already exists error if renameTo filename already exists and overwrite is false")
    public void copyFileAlreadyExistsErrorIfRenameToFilenameThatAlreadyExistsAndOverwriteIsFalse() throws Exception
    {
        String fileName = "file.json";
        String sourcePath = getPath("copy", fileName);
        String targetPath = getPath("copy", "to");
        // copy/to/anExistingFile.json has to exist in the deployed application for the rename with
        // overwrite off to collide.
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath, "anExistingFile.json");
        String errorDescription = String.format("'%s' already exists. Set the 'overwrite' parameter to 'true' to perform the "
                                                + "operation anyway",
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setParameter("copySourcePath", sourcePath)
            .setParameter("copyTargetPath", targetPath)
            .setParameter("copyOverwrite", "false")
            .setParameter("copyCreateParentDirectories", "false")
            .setParameter("copyRenameTo", "anExistingFile.json")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Copy operation mule expression error if overwrite is not boolean")
    @Ignore("EE-7462")
    public void copyMuleExpressionErrorIfOverwriteIsNotBoolean() throws Exception
    {
        String copyOverwriteValue = "nonBooleanValue";
        // Each \\\" in the literal yields a backslash followed by a double quote in the expected
        // text, so the match looks for escaped quotes around the expression.
        String errorDescription = String.format("Unable to convert '%s' with class 'java.lang.String' to class 'boolean', while "
                                                + "writing Java at copyOverwrite.\\\" evaluating expression: \\\"%s\\\"",
                                                copyOverwriteValue,
                                                "vars.copyOverwrite");
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setParameter("copySourcePath", "patients.json")
            .setParameter("copyTargetPath", "newDirectory")
            .setParameter("copyOverwrite", copyOverwriteValue)
            .setParameter("copyCreateParentDirectories", "true")
            .setParameter("copyRenameTo", "renamedTo")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(MuleErrors.EXPRESSION, errorDescription);
    }

    @Test
    @Description("Move operation error if file already exists and no renameTo filename is provided and overwrite is false")
    public void moveErrorIfFileAlreadyExistsNoRenameToIsProvidedAndOverwriteIsFalse() throws Exception
    {
        String sourcePath = getPath("move", "file.json");
        String targetPath = "move";
        // With target "move" the destination equals the source's own location, so the expected
        // path is <root>/move/file.json, the same as the source.
        String fullTargetPath = getPath(getTestResourcesRoot(), sourcePath);
        String errorDescription = String.format("'%s' already exists. Set the 'overwrite' parameter to 'true' to perform the "
                                                + "operation anyway",
                                                escape(fullTargetPath));
        // Copy defaults are chained as well, since move follows copy in the sequence of
        // operations.
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setParameter("moveSourcePath", sourcePath)
            .setParameter("moveTargetPath", targetPath)
            .setParameter("moveOverwrite", "false")
            .setParameter("moveCreateParentDirectories", "false")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Move operation file already exists error if targetPath already exists and overwrite is false")
    public void moveFileAlreadyExistsErrorIfTargetPathAlreadyExistsAndOverwriteIsFalse() throws Exception
    {
        String sourcePath = getPath("move", "file.json");
        // Here the target path already ends in the file name, so the collision path is
        // <root>/move/to/anExistingFile.json.
        String targetPath = getPath("move", "to", "anExistingFile.json");
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath);
        String errorDescription = String.format("'%s' already exists. Set the 'overwrite' parameter to 'true' to perform the "
                                                + "operation anyway",
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setParameter("moveSourcePath", sourcePath)
            .setParameter("moveTargetPath", targetPath)
            .setParameter("moveOverwrite", "false")
            .setParameter("moveCreateParentDirectories", "false")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Move operation file already exists error if renameTo filename already exists and overwrite is false")
    public void moveFileAlreadyExistsErrorIfRenameToFileAlreadyExistsAndOverwriteIsFalse() throws Exception
    {
        String sourcePath = getPath("move", "file.json");
        String targetPath = getPath("move", "to");
        String renameTo = "anExistingFile.json";
        // The expected collision path is the target directory plus the rename value,
        // <root>/move/to/anExistingFile.json.
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath, renameTo);
        String errorDescription = String.format("'%s' already exists. Set the 'overwrite' parameter to 'true' to perform the "
                                                + "operation anyway",
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setParameter("moveSourcePath", sourcePath)
            .setParameter("moveTargetPath", targetPath)
            .setParameter("moveOverwrite", "false")
            .setParameter("moveCreateParentDirectories", "false")
            .setParameter("moveRenameTo", renameTo)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Move operation illegal path error if path directory doesn't exist and createParentDirectories is false")
    public void moveIllegalPathErrorIfTargetPathIsNonExistentDirectoryAndCreateParentDirectoriesIsFalse() throws Exception
    {
        String fileName = "file.json";
        String sourcePath = getPath("move", fileName);
        String targetPath = getPath("move", "nonExistentDirectory");
        String fullSourcePath = getPath(getTestResourcesRoot(), sourcePath);
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath);
        // The rename value patients.json does not appear in the message; the missing destination
        // directory is what fails.
        String errorDescription = String.format("Can't move '%s' to '%s' because the destination path doesn't exist",
                                                escape(fullSourcePath),
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setParameter("moveSourcePath", sourcePath)
            .setParameter("moveTargetPath", targetPath)
            .setParameter("moveOverwrite", "false")
            .setParameter("moveCreateParentDirectories", "false")
            .setParameter("moveRenameTo", "patients.json")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Move operation file already exists error if file is renamed to an already existing file and overwrite is false")
    public void moveFileAlreadyExistsErrorIfFileIsRenamedToAlreadyExistingFileNameAndOverwriteIsFalse() throws Exception
    {
        String fileName = "file.json";
        String existingFileName = "anExistingFile.json";
        String sourcePath = getPath("move", fileName);
        String targetPath = getPath("move", "to");
        // Built the same way as in the previous test: target directory plus the existing file name
        // used as renameTo.
        String fullTargetPath = getPath(getTestResourcesRoot(), targetPath, existingFileName);
        String errorDescription = String.format("'%s' already exists. Set the 'overwrite' parameter to 'true' to perform the "
                                                + "operation anyway",
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setParameter("moveSourcePath", sourcePath)
            .setParameter("moveTargetPath", targetPath)
            .setParameter("moveOverwrite", "false")
            .setParameter("moveCreateParentDirectories", "false")
            .setParameter("moveRenameTo", existingFileName)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Ignore("MULE-12910")
    @Issue("MULE-12910")
    @Test
    @Description("Rename operation error if path is non writable directory")
    public void renameErrorIfPathIsNonWritableDirectory() throws Exception
    {
        File nonWritableDirectory = temporaryFolder.newFolder("nonWritableDirectory" + IntegrationTestsUtils.generateRandomString());
        // The directory is made non-writable before its absolute path is sent as renamePath.
        nonWritableDirectory.setWritable(false);
        String path = nonWritableDirectory.getAbsolutePath();
        String errorDescription = String.format("'%s' because access was denied by the operating system.", path);
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setParameter("renamePath", path)
            .setParameter("renameTo", "anotherFolderName")
            .setParameter("renameOverwrite", "true")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ACCESS_DENIED, errorDescription);
    }

    @Test
    @Description("Rename operation illegal path error if file on path doesn't exist")
    public void renameIllegalPathErrorIfPathFileDoesntExists() throws Exception
    {
        String path = getPath("rename", "non-existent-file.json");
        String fullPath = getPath(getTestResourcesRoot(), path);
        // The relative rename/non-existent-file.json is reported as
        // <root>/rename/non-existent-file.json.
        String errorDescription = String.format("Path '%s' doesn't exist", escape(fullPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setParameter("renamePath", path)
            .setParameter("renameTo", "someName.json")
            .setParameter("renameOverwrite", "true")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Rename operation illegal path error if renameTo contains file separator characters")
    public void renameIllegalPathErrorIfRenameToContainsFileSeparatorCharacters() throws Exception
    {
        String renamePath = getPath("rename", "file.json");
        String renameTo = getPath("rename", "to", "newName.json");
        String errorDescription = String.format("'to' parameter of rename operation should not contain any file separator "
                                                + "character but '%s' was received",
                                                escape(renameTo));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setParameter("renamePath", renamePath)
            .setParameter("renameTo", renameTo)
            .setParameter("renameOverwrite", "true")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Rename operation file already exists error if file on path already exists and overwrite is false")
    public void renameFileAlreadyExistsErrorIfPathFileAlreadyExistsAndOverwriteFalse() throws Exception
    {
        String renamePath = getPath("rename", "file.json");
        String renameTo = "anotherFile.json";
        String fullSourcePath = getPath(getTestResourcesRoot(), renamePath);
        // The rename target lives in the same directory as the source, so the expected collision
        // is <root>/rename/anotherFile.json, which has to exist already.
        String fullTargetPath = getPath(getTestResourcesRoot(), "rename", renameTo);
        String errorDescription = String.format("'%s' cannot be renamed because '%s' already exists",
                                                escape(fullSourcePath),
                                                escape(fullTargetPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setParameter("renamePath", renamePath)
            .setParameter("renameTo", renameTo)
            .setParameter("renameOverwrite", "false")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Read operation illegal path error if path is a directory")
    public void readIllegalPathErrorIfPathIsADirectory() throws Exception
    {
        // The application directory is passed as the read path, so the read hits a directory and
        // fails with ILLEGAL_PATH.
        String readPath = getTestResourcesRoot();
        String errorDescription = String.format("Cannot read path '%s' since it's a directory",
                                                escape(readPath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setParameter("readPath", readPath)
            .setParameter("readLock", "false")
            .setParameter("readOutputMimeType", "text/plain")
            .setParameter("readOutputEncoding", "application/json")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Read operation illegal path error if file in path doesn't exist")
    public void readIllegalPathErrorIfFileInPathDoesntExist() throws Exception
    {
        String fileName = "not-there.txt";
        // The relative not-there.txt is reported as <root>/not-there.txt.
        String errorDescription = String.format("Path '%s' doesn't exist", escape(getPath(getTestResourcesRoot(), fileName)));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setParameter("readPath", fileName)
            .setParameter("readLock", "false")
            .setParameter("readOutputMimeType", "application/json")
            .setParameter("readOutputEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Read operation file access denied error if lock true and not enough permissions")
    public void readFileAccessDeniedErrorIfLockTrueAndNotEnoughPermissions() throws Exception
    {
        // The file is created in the temporary folder and made read-only; the read is then
        // requested with readLock true, which the expected ACCESS_DENIED message ties to missing
        // permissions.
        File nonWritableFile = temporaryFolder.newFile("nonWritableFile" + IntegrationTestsUtils.generateRandomString());
        nonWritableFile.setWritable(false);
        String path = nonWritableFile.getAbsolutePath();
        String errorDescription = String.format("Access to path '%s' denied by the operating system",
                                                escape(path));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setParameter("readPath", path)
            .setParameter("readLock", "true")
            .setParameter("readOutputMimeType", "application/json")
            .setParameter("readOutputEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ACCESS_DENIED, errorDescription);
    }

    @Issue("MULE-12910")
    @Ignore("MULE-12910")
    @Test
    @Description("Read operation illegal path error if path is null")
    public void readIllegalPathErrorIfPathIsNull() throws Exception
    {
        String errorDescription = String.format("Cannot read path '%s' since it's a directory",
                                                getTestResourcesRoot());
        // readPath is left out of the query while the other read parameters are sent.
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setParameter("readLock", "false")
            .setParameter("readOutputMimeType", "text/plain")
            .setParameter("readOutputEncoding", "application/json")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Issue("MULE-12910")
    @Ignore("MULE-12910")
    @Test
    @Description("Read operation error if output mimeType not valid")
    public void readErrorIfOutputMimeTypeNotValid() throws Exception
    {
        String errorDescription = "TBD";
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setParameter("readPath", getPath("read", "file.json"))
            .setParameter("readLock", "false")
            .setParameter("readOutputMimeType", "invalid")
            .setParameter("readOutputEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(null, errorDescription);
    }

    @Ignore("MULE-12909")
    @Test
    @Description("Read operation error if output mimeType not valid")
    public void readOutputEncodingNotValid() throws Exception
    {
        String errorDescription = "TBD";
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setParameter("readPath", "patients.json")
            .setParameter("readLock", "false")
            .setParameter("readOutputMimeType", "text/plain")
            .setParameter("readOutputEncoding", "invalid")
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(null, errorDescription);
    }

    @Ignore("MULE-12910")
    @Test
    @Description("Write operation error if path is a directory and mode is overwrite")
    public void writeErrorIfPathIsADirectoryAndModeOverwrite() throws Exception
    {
        // write/to is used as the write path in OVERWRITE mode.
        String writePath = getPath("write", "to");
        String errorDescription = String.format("Exception was found writing to file '%s'",
                                                escape(getPath(getTestResourcesRoot(), writePath)));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setParameter("writePath", writePath)
            .setParameter("writeMode", "OVERWRITE")
            .setParameter("writeCreateParentDirectories", "false")
            .setParameter("writeEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(null, errorDescription);
    }

    @Test
    @Description("Write operation file already exists error if file in path already exists and mode CREATE_NEW")
    public void writeFileAlreadyExistsErrorIfFileInPathAlreadyExistsAndModeCreateNew() throws Exception
    {
        String writePath = getPath("write", "file.json");
        // String.format without arguments returns the text unchanged; only this closing sentence
        // of the message is matched, so no path needs escaping.
        String errorDescription = String.format("Use a different write mode or point to a path which doesn't exist");
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setParameter("writePath", writePath)
            .setParameter("writeMode", "CREATE_NEW")
            .setParameter("writeCreateParentDirectories", "false")
            .setParameter("writeEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.FILE_ALREADY_EXISTS, errorDescription);
    }

    @Test
    @Description("Write operation illegal path error if createParentDirectories is false and mode APPEND")
    public void writeIllegalPathErrorIfCreateParentDirectoriesIsFalseAndModeAppend() throws Exception
    {
        // The parent folder does not exist and parent creation is off; this test and the two after
        // it send the same path and expect the same message, differing only in writeMode (APPEND,
        // OVERWRITE, CREATE_NEW).
        String writePath = getPath("write", "nonExistentFolder", "newFile.json");
        String path = getPath(getTestResourcesRoot(), writePath);
        String errorDescription = String.format("Cannot write to file '%s' because path to it doesn't exist. Consider setting the "
                                                + "'createParentDirectories' attribute to 'true'",
                                                escape(path));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setParameter("writePath", writePath)
            .setParameter("writeMode", "APPEND")
            .setParameter("writeCreateParentDirectories", "false")
            .setParameter("writeEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Write operation illegal path error if createParentDirectories is false and mode OVERWRITE")
    public void writeIllegalPathErrorIfCreateParentDirectoriesIsFalseAndModeOverwrite() throws Exception
    {
        String writePath = getPath("write", "nonExistentFolder", "newFile.json");
        String path = getPath(getTestResourcesRoot(), writePath);
        String errorDescription = String.format("Cannot write to file '%s' because path to it doesn't exist. Consider setting the "
                                                + "'createParentDirectories' attribute to 'true'",
                                                escape(path));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setParameter("writePath", writePath)
            .setParameter("writeMode", "OVERWRITE")
            .setParameter("writeCreateParentDirectories", "false")
            .setParameter("writeEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Write operation illegal path error if createParentDirectories is false and mode CREATE_NEW")
    public void writeIllegalPathErrorIfCreateParentDirectoriesIsFalseAndModeCreateNew() throws Exception
    {
        String writePath = getPath("write", "nonExistentFolder", "newFile.json");
        String path = getPath(getTestResourcesRoot(), writePath);
        String errorDescription = String.format("Cannot write to file '%s' because path to it doesn't exist. Consider setting the "
                                                + "'createParentDirectories' attribute to 'true'",
                                                escape(path));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setParameter("writePath", writePath)
            .setParameter("writeMode", "CREATE_NEW")
            .setParameter("writeCreateParentDirectories", "false")
            .setParameter("writeEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Write operation mule expression error if mode is lowercase")
    @Ignore("EE-7462")
    public void writeMuleExpressionErrorIfModeIsLowercase() throws Exception
    {
        // The mode is sent in lowercase, so the expected text is a conversion failure to
        // FileWriteMode rather than a file error.
        String writeMode = "overwrite";
        String errorDescription = String.format("Unable to convert '%s' with class 'java.lang.String' to class 'FileWriteMode', while "
                                                + "writing Java at writeMode.\\\" evaluating expression: \\\"vars.writeMode\\\"",
                                                writeMode);
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setParameter("writePath", getPath("write", "to"))
            .setParameter("writeMode", writeMode)
            .setParameter("writeCreateParentDirectories", "false")
            .setParameter("writeEncoding", StandardCharsets.UTF_8)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(MuleErrors.EXPRESSION, errorDescription);
    }

    @Test
    @Description("Delete operation illegal path error if file in path doesn't exist")
    public void deleteIllegalPathErrorIfFileInPathDoesntExist() throws Exception
    {
        String fileName = "not-there.txt";
        // Unlike the other tests, the delete path is sent already absolute, so the expected
        // message uses it exactly as sent, only escaped.
        String deletePath = getPath(getTestResourcesRoot(), fileName);
        String errorDescription = String.format("Path '%s' doesn't exist", escape(deletePath));
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setDefaultWriteParameters()
            .setParameter("deletePath", deletePath)
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ILLEGAL_PATH, errorDescription);
    }

    @Test
    @Description("Delete operation file access denied error if file in path is in forbidden directory")
    public void deleteFileAccessDeniedErrorIfFileInPathIntoForbiddenDirectory() throws Exception
    {
        // Skipped on Windows for the same reason as the listing test.
        assumeThat(IS_OS_WINDOWS, is(false));

        File forbiddenDirectory = temporaryFolder.newFolder("forbiddenDirectory" + IntegrationTestsUtils.generateRandomString());
        // The path sent for deletion is the unreadable directory itself, and the expected message
        // names that same absolute path.
        forbiddenDirectory.setReadable(false);
        String errorDescription = String.format("Could not delete file '%s' because access was denied by the operating system",
                                                escape(forbiddenDirectory.getAbsolutePath()));
        // All operations before delete receive their defaults so that delete is the step that
        // fails.
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setDefaultWriteParameters()
            .setParameter("deletePath", forbiddenDirectory.getAbsolutePath())
            .build();

        assertInternalServerError(request);
        assertErrorWasHandled(FileError.ACCESS_DENIED, errorDescription);
    }

    @Test
    @Description("File integration scenario with completely parametrized operations. No errors should be triggered with its "
                 + "parameters")
    public void noErrorsAlongAllFileOperations() throws Exception
    {
        // Every operation gets its defaults, and only the 200 status is checked; nothing is read
        // from the audit table.
        URI request = new FileOperationsURIBuilder()
            .setDefaultListParameters()
            .setDefaultCreateDirectoryParameters()
            .setDefaultCopyParameters()
            .setDefaultMoveParameters()
            .setDefaultRenameParameters()
            .setDefaultReadParameters()
            .setDefaultWriteParameters()
            .setDefaulDeleteParameters()
            .build();
        assertThat(Get(request).execute().returnResponse(), hasStatusCode(HttpStatus.SC_OK));
    }

    public int getTestTimeoutSecs()
    {
        // Reports the per-test time limit in seconds as the shared medium value from
        // EeDistributionTestsUtils.
        return EeDistributionTestsUtils.MEDIUM_TIMEOUT_TEST_SECS;
    }

    private String getPath(String first, String... more)
    {
        // Joins the parts with the platform separator, e.g. getPath("move", "to",
        // "anExistingFile.json") gives move/to/anExistingFile.json on Unix and
        // move\to\anExistingFile.json on Windows.
        return Paths.get(first, more).toString();
    }

    private String escape(String path)
    {
        // Only on Windows each backslash is doubled, e.g. C:\apps\x becomes C:\\apps\\x, to match
        // how paths are compared in the audit body; on other systems the path is returned
        // unchanged.
        return IS_OS_WINDOWS ? path.replace("\\", "\\\\") : path;
    }
}
