/*
 * Lets a transport test be written against a Mule 3 style config: the config getters run each
 * original file through the migration tasks, write the migrated XML into a fresh temporary folder
 * and return the migrated names for the runtime to load. migrate builds one application model over
 * all inputs and runs each located task that applies to a Mule 4 application on it in turn. It
 * then writes the resulting documents, merges them with the project's other resources and adds the
 * folder to the region class loader so the names resolve as classpath resources. Subclasses name
 * their inputs by overriding getOriginalConfigFile or getOriginalConfigFiles.
 */
package com.garletia.mule.test.transport;

import static com.garletia.tools.migration.project.ProjectType.MULE_FOUR_APPLICATION;
import static java.lang.System.getProperties;
import static java.lang.Thread.currentThread;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static java.util.Collections.singletonList;

import com.garletia.mule.test.CompatibilityArtifactFunctionalTestCase;
import com.garletia.tools.migration.engine.MigrationTaskLocator;
import com.garletia.tools.migration.library.tools.MelToDwExpressionMigrator;
import com.garletia.tools.migration.project.ProjectType;
import com.garletia.tools.migration.project.model.ApplicationModel;
import com.garletia.tools.migration.report.DefaultMigrationReport;
import com.garletia.tools.migration.task.AbstractMigrationTask;
import com.garletia.tools.migration.xml.AdditionalNamespacesFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.tck.junit4.rule.SystemProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MigratedTransportArtifactFunctionalTestCase extends CompatibilityArtifactFunctionalTestCase
{

    private static final Logger LOGGER = LoggerFactory.getLogger(MigratedTransportArtifactFunctionalTestCase.class);

    /**
     * Static, so the explanatory warnings are skipped once the first migrate call in this class
     * loader has set it.
     */
    private static volatile boolean migrationRan = false;

    /**
     * Sets mule.test.mel.default to false for these tests, the opposite of the base class rule.
     */
    @Rule
    public SystemProperty melDefault = new SystemProperty("mule.test.mel.default", "false");

    /**
     * New for each test; each migrate call takes its own subfolder of it, and JUnit deletes it
     * after the test.
     */
    @Rule
    public TemporaryFolder migrationTmp = new TemporaryFolder();

    @Override
    protected final String getConfigFile()
    {
        // Runs a full migration on every call; null when the subclass names no single original
        // file.
        return getOriginalConfigFile() != null
                ? migrate(migrationTmp, getOriginalConfigFile())
                : null;
    }

    @Override
    protected final String[] getConfigFiles()
    {
        // Order is kept, so the migrated names line up one to one with getOriginalConfigFiles.
        return getOriginalConfigFiles() != null
                ? migrate(migrationTmp, asList(getOriginalConfigFiles())).toArray(new String[getOriginalConfigFiles().length])
                : null;
    }

    public static String migrate(final TemporaryFolder migrationTmp, final String originalConfigFile)
    {
        // Single-file form; for example "foo-config.xml" comes back as "migrated_foo-config.xml".
        return migrate(migrationTmp, singletonList(originalConfigFile)).get(0);
    }

    public static List<String> migrate(final TemporaryFolder migrationTmp, final List<String> originalConfigFiles)
    {
        if (!migrationRan) {
            LOGGER.warn("This tests runs the migration and stores the result in a temporary folder.");
            LOGGER.warn("In order to look at the migrated app, set the log level of this class to `DEBUG`");
            LOGGER.warn("or run the test with the `mule.test.migrationVerbose` system property set.");
            migrationRan = true;
        }

        // Report that logs only ERROR-level messages, as warnings, and keeps no entries; the other
        // interface methods do nothing.
        final DefaultMigrationReport migrationReport = new DefaultMigrationReport()
        {

            @Override
            public void report(Level level, Element element, Element elementToComment, String message, String... documentationLinks)
            {
                if (level == Level.ERROR)
                {
                    LOGGER.warn(message);
                }
            }

            @Override
            public List getReportEntries()
            {
                return emptyList();
            }

            // IGNORED INTERFACE METHODS

            @Override
            public void initialize(ProjectType projectType, String projectName)
            {
            }

            @Override
            public void addProcessedElements(int processedElements)
            {
            }
        };

        // The locator runs with the loader of AbstractMigrationTask as the thread context class
        // loader.
        final List<AbstractMigrationTask> migrationTasks = ClassUtils.withContextClassLoader(AbstractMigrationTask.class.getClassLoader(), () -> {
            final List<AbstractMigrationTask> innerMigrationTasks = new ArrayList<>();

            // The list must hold at least one task, since the first is removed below; an empty
            // result makes remove(0) throw IndexOutOfBoundsException.
            final MigrationTaskLocator migrationTaskLocator = new MigrationTaskLocator("3.8.*", "4.*.*");
            innerMigrationTasks.addAll(migrationTaskLocator.locate());

            // Skips the first located task
            innerMigrationTasks.remove(0);
            return innerMigrationTasks;
        });

        File migratorTargetFolder;
        try
        {
            // A separate folder per call, so several migrations in one test do not overwrite each
            // other.
            migratorTargetFolder = migrationTmp.newFolder();
        }
        catch (IOException e)
        {
            throw new MuleRuntimeException(e);
        }

        try
        {
            final List<Path> inputPaths = originalConfigFiles.stream()
                    .map(originalConfigFile -> {
                        // Resolves the name as a classpath resource or a file; Assert.fail throws
                        // an AssertionError, which is not an Exception, so it passes the outer
                        // catch unwrapped and fails the test.
                        final URL originalConfigUrl = IOUtils.getResourceAsUrl(originalConfigFile, MigratedTransportArtifactFunctionalTestCase.class, true, true);
                        if (originalConfigUrl == null) {
                            Assert.fail("No mule test config file found: " + originalConfigFile);
                        }

                        try
                        {
                            // The URL must map to a path that Paths.get can open, such as a file
                            // on disk.
                            return Paths.get(originalConfigUrl.toURI());
                        }
                        catch (URISyntaxException uriException)
                        {
                            throw new MuleRuntimeException(uriException);
                        }
                    }).collect(Collectors.toList());

            // The project base is the folder that holds log4j2-test.xml; its src/main/resources is
            // merged into the output further down.
            final Path basePath = Paths.get(IOUtils.getResourceAsUrl("log4j2-test.xml", MigratedTransportArtifactFunctionalTestCase.class, true, true).toURI()).getParent();

            // The source base is the first input's folder, so the input list must not be empty;
            // supported namespaces come from the located tasks.
            final ApplicationModel appModel = new ApplicationModel.ApplicationModelBuilder()
                    .withConfigurationFiles(inputPaths)
                    .withProjectBasePath(basePath)
                    .withSourceProjectBasePath(inputPaths.get(0).getParent())
                    .withSupportedNamespaces(AdditionalNamespacesFactory.getTasksDeclaredNamespaces(migrationTasks))
                    .withProjectType(MULE_FOUR_APPLICATION)
                    .build();

            final MelToDwExpressionMigrator expressionMigrator = new MelToDwExpressionMigrator(migrationReport, appModel);

            // Tasks run in located order against one model and one expression migrator, so each
            // task sees the document changes made by those before it.
            for (AbstractMigrationTask migrationTask : migrationTasks )
            {
                if (migrationTask.getApplicableProjectTypes().contains(MULE_FOUR_APPLICATION))
                {
                    if (LOGGER.isDebugEnabled() || getProperties().containsKey("mule.test.migrationVerbose")) {
                        LOGGER.warn("Executing migration task: " + migrationTask.getClass().getName());
                    }

                    migrationTask.setApplicationModel(appModel);
                    migrationTask.setExpressionMigrator(expressionMigrator);
                    migrationTask.execute(migrationReport);
                }
            }

            final File resourcesFolder = new File(migratorTargetFolder, "src/main/resources");

            for (Map.Entry<Path, Document> entry : appModel.getApplicationDocuments().entrySet())
            {
                final Document document = entry.getValue();
                final File outFile;

                if (inputPaths.stream().anyMatch(path -> path.getFileName().toString().equals(entry.getKey().getFileName().toString())))
                {
                    outFile = new File(resourcesFolder, entry.getKey().resolveSibling("migrated_" + entry.getKey().getFileName()).toString());
                }
                else
                {
                    outFile = new File(migratorTargetFolder, entry.getKey().toString());
                }

                // If the folders cannot be made, the error shows up as FileNotFoundException when
                // the stream opens.
                outFile.getParentFile().mkdirs();

                final XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());

                try (FileOutputStream out = new FileOutputStream(outFile))
                {
                    xmlOutputter.output(document, out);
                }
            }

            // Copies the migrated application ..
            FileUtils.copyDirectory(new File(migratorTargetFolder, "src/main/resources"), migratorTargetFolder);

            // .. then the additional and non migrated resources ..
            FileUtils.copyDirectory(new File(basePath.toFile(), "src/main/resources"), migratorTargetFolder);

            // ... and finally deletes the src folder after having copied the contents
            FileUtils.deleteDirectory(new File(migratorTargetFolder, "src"));

            // Makes the merged folder visible through the runtime's class loader, so the names
            // returned below load as resources.
            addPath(migratorTargetFolder);

            // Names are rebuilt from the originals, e.g. "http/foo.xml" becomes
            // "http/migrated_foo.xml".
            final List<String> migratedFileNames = originalConfigFiles.stream()
                    .map(originalConfigFile -> Paths.get(originalConfigFile).resolveSibling("migrated_" + Paths.get(originalConfigFile).getFileName()).toString())
                    .collect(Collectors.toList());

            if (LOGGER.isDebugEnabled() || getProperties().containsKey("mule.test.migrationVerbose")) {
                for (String migratedFileName : migratedFileNames) {
                    LOGGER.warn("Migration result: " + migratedFileName);
                    LOGGER.warn("--------------------------------------------------------------------------------");
                    // Read through the context class loader, whose parent serves the folder after
                    // addPath above.
                    LOGGER.warn(System.lineSeparator() + addLineNumbers(org.apache.commons.io.IOUtils.toString(currentThread().getContextClassLoader().getResourceAsStream(migratedFileName))));
                    LOGGER.warn("--------------------------------------------------------------------------------");
                }

                LOGGER.warn("Additional classpath resources: ");
                for (String resource : listResources(migratorTargetFolder.toURI())) {
                    LOGGER.warn("  - " + resource);
                }
                LOGGER.warn("--------------------------------------------------------------------------------");
            }

            return migratedFileNames;
        }
        catch (Exception e)
        {
            // Checked and runtime exceptions from the steps above come out wrapped in
            // MuleRuntimeException.
            throw new MuleRuntimeException(e);
        }
    }

    private static String addLineNumbers (final String s) {
        StringBuilder result = new StringBuilder();
        String[] lines = s.split("\\r?\\n");
        int i = 0;
        for (final String line : lines)
        {
            result.append(StringUtils.leftPad("" + ++i, 4) + " | " + line + System.lineSeparator());
        }

        return result.toString();
    }

    /**
     * Subclasses override one of these two to name their Mule 3 configs; if both stay null, the
     * final getters return null.
     */
    protected String getOriginalConfigFile()
    {
        return null;
    }

    protected String[] getOriginalConfigFiles()
    {
        return null;
    }

    /**
     * Builds a loader over the folder and reflectively calls addContent(ClassLoader, Set, Set) on
     * the context class loader's parent, passing that loader, an empty set and the folder's
     * resource paths. A parent without that method makes getMethod throw NoSuchMethodException.
     */
    public static void addPath (final File f) throws Exception {
        URLClassLoader migrationcl = new URLClassLoader(new URL[] {f.toURL()});

        final ClassLoader regionClassLoader = currentThread().getContextClassLoader().getParent();
        regionClassLoader.getClass()
                .getMethod("addContent", ClassLoader.class, Set.class, Set.class)
                .invoke(regionClassLoader, migrationcl, emptySet(), listResources(f.toURI()));
    }

    /**
     * Returns every file under the folder, searched recursively, as a path relative to it with '/'
     * separators, sorted by the TreeSet; for example /tmp/x/a/b.xml under /tmp/x gives "a/b.xml".
     */
    public static Set<String> listResources(URI library)
    {
        Set<String> resources = new TreeSet<>();
        final File libraryFile = new File(library);
        final Collection<File> files = FileUtils.listFiles(libraryFile, TrueFileFilter.TRUE, TrueFileFilter.INSTANCE);
        for (File classFile : files)
        {
            // The + 1 skips the separator after the folder's own path.
            String relativePath = classFile.getAbsolutePath().substring(libraryFile.getAbsolutePath().length() + 1);
            if (File.separatorChar == '/')
            {
                resources.add(relativePath);
                continue;
            }
            // On platforms whose separator is not '/', such as a backslash, it is swapped so the
            // names match classpath resource form.
            resources.add(relativePath.replace(File.separator, "/"));
        }

        return resources;
    }

}
