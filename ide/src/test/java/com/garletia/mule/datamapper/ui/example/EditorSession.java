package com.garletia.mule.datamapper.ui.example;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.part.FileEditorInput;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.runtime.server.ServerDefinition;

import com.garletia.mule.datamapper.ui.editor.DataMapperEditor;
import com.garletia.mule.datamapper.ui.editor.DataMapperEditorPart;

/**
 * The IDE's part of opening a mapping, run inside the framework IdeHost starts: the mapping file goes into a
 * project of the workspace and the editor of .grf files (DataMapperEditorPart) opens it in a shell,
 * as the workbench opens an editor: init with its site and file input, then createPartControl.
 */
public final class EditorSession {

	public static final String EDITOR_ID = "com.garletia.mule.datamapper.ui.editor";

	/** The runtime version the example's project runs on. */
	public static final String RUNTIME_VERSION = "3.5.0";

	/** The runtime's libraries: the class path entries named by the system property datamapper.runtime.classpath. */
	static java.net.URL[] runtimeLibraries() throws java.net.MalformedURLException {
		List<java.net.URL> urls = new ArrayList<>();
		// An unset property gives no libraries. Empty entries are skipped, so "a.jar::b.jar" gives
		// two URLs where the path separator is ':'.
		String classPath = System.getProperty("datamapper.runtime.classpath", "");
		for (String entry : classPath.split(java.io.File.pathSeparator)) {
			if (!entry.isEmpty()) {
				urls.add(new java.io.File(entry).toURI().toURL());
			}
		}
		return urls.toArray(new java.net.URL[0]);
	}

	private final Shell shell;
	private final DataMapperEditorPart part;
	private final IFile file;

	private EditorSession(Shell shell, DataMapperEditorPart part, IFile file) {
		this.shell = shell;
		this.part = part;
		this.file = file;
	}

	/**
	 * Copies the mapping into the workspace project "example" (its folder "mappings"), with the files beside it as
	 * the project's test resources, and makes that project the IDE's design context.
	 */
	public static IFile prepareProject(String grfPath) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("example");
		// The project is made only on the first run. It is opened on every run because a newly
		// created project is closed.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		// the IDE's design context: the project being edited and the runtime it runs on
		MuleCorePlugin.getDesignContext().setMuleProject(new ExampleMuleProject(project, new ServerDefinition(RUNTIME_VERSION, runtimeLibraries())));
		Path source = Path.of(grfPath);
		IFile file = project.getFile("mappings/" + source.getFileName());
		create(file.getParent());
		// the mapping's sample data (the other files beside it) goes into the project's test resources
		java.io.File[] samples = source.toAbsolutePath().getParent().toFile().listFiles(f -> f.isFile() && !f.getName().endsWith(".grf"));
		for (java.io.File sample : samples == null ? new java.io.File[0] : samples) {
			IFile target = project.getFile("src/test/resources/" + sample.getName());
			create(target.getParent());
			write(target, Files.newInputStream(sample.toPath()));
		}
		write(file, new ByteArrayInputStream(Files.readAllBytes(source)));

		return file;
	}

	/** Puts the content into the workspace file, made or replaced. */
	private static void write(IFile file, InputStream content) throws CoreException {
		if (file.exists()) {
			// FORCE replaces the content even when the workspace's copy is out of sync with the
			// disk, as after an earlier run.
			file.setContents(content, IResource.FORCE, null);
		} else {
			file.create(content, true, null);
		}
	}

	/**
	 * Copies the mapping into the workspace project "example" and opens the editor on it; waits for the mapping, or
	 * for the error page on a file the editor cannot read.
	 */
	public static EditorSession open(String grfPath) throws Exception {
		EditorSession session = start(grfPath);
		// This returns after 30 s even if neither the flow nor the error page has come. Callers
		// check errorMessage and the flow themselves.
		session.waitFor(() -> session.editor().getDataMapperFlow() != null || session.errorMessage() != null, 30000);
		return session;
	}

	/** The message of the editor's error page while the editor shows it, else null. */
	public String errorMessage() {
		// The editor is expected to use a StackLayout. Its error page is a CLabel on top whose
		// first child is a composite, and that composite's first child is the CLabel with the
		// message.
		org.eclipse.swt.custom.StackLayout layout = (org.eclipse.swt.custom.StackLayout) editor().getLayout();
		if (!(layout.topControl instanceof org.eclipse.swt.custom.CLabel)) {
			return null;
		}
		Composite centered = (Composite) ((org.eclipse.swt.custom.CLabel) layout.topControl).getChildren()[0];
		return ((org.eclipse.swt.custom.CLabel) centered.getChildren()[0]).getText();
	}

	/** Copies the mapping into the workspace project "example" and starts opening the editor on it. */
	public static EditorSession start(String grfPath) throws Exception {
		Display display = Display.getDefault();
		IFile file = prepareProject(grfPath);
		Shell shell = new Shell(display);
		shell.setText(file.getName() + " - Data Mapper");
		shell.setLayout(new FillLayout());
		shell.setSize(1100, 700);
		DataMapperEditorPart part = new DataMapperEditorPart();
		// init comes before createPartControl, as in the workbench. editorSite also makes this
		// shell the window's shell and this part the active editor.
		part.init(ExampleWorkbench.host().editorSite(shell, part, EDITOR_ID), new FileEditorInput(file));
		part.createPartControl(shell);
		shell.open();
		return new EditorSession(shell, part, file);
	}

	private static void create(org.eclipse.core.resources.IContainer folder) throws CoreException {
		if (!folder.exists()) {
			// Parents are made first. The recursion stops at the project, which prepareProject has
			// already opened, so every container made here is a folder.
			create(folder.getParent());
			((org.eclipse.core.resources.IFolder) folder).create(true, true, null);
		}
	}

	public Shell getShell() {
		return shell;
	}

	public DataMapperEditorPart getPart() {
		return part;
	}

	public IFile getFile() {
		return file;
	}

	public DataMapperEditor editor() {
		// Only the shell's direct children are searched. This throws when createPartControl put no
		// DataMapperEditor there.
		for (Control control : shell.getChildren()) {
			if (control instanceof DataMapperEditor) {
				return (DataMapperEditor) control;
			}
		}
		throw new IllegalStateException("no editor in the shell");
	}

	/** The editor's event bus (its trees' bus). */
	public org.mule.tooling.utils.eventbus.EventBus bus() {
		return findBus(shell);
	}

	private static org.mule.tooling.utils.eventbus.EventBus findBus(Composite parent) {
		// The search is depth-first and returns the first tree editor's bus, or null when the
		// shell holds none.
		for (Control control : parent.getChildren()) {
			if (control instanceof com.garletia.mule.datamapper.ui.editor.association.AbstractTreeMetadataEditor) {
				return ((com.garletia.mule.datamapper.ui.editor.association.AbstractTreeMetadataEditor) control).getBus();
			}
			if (control instanceof Composite) {
				org.mule.tooling.utils.eventbus.EventBus bus = findBus((Composite) control);
				if (bus != null) {
					return bus;
				}
			}
		}
		return null;
	}

	/** Runs the display's events until the condition holds (or the time is up). */
	public boolean waitFor(BooleanSupplier condition, long millis) {
		Display display = shell.getDisplay();
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so a condition that already holds gives
		// true even with 0 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// When no event is pending, a 10 ms sleep is used instead of display.sleep.
			// display.sleep would block until an event arrives, but a job can make the condition
			// true without posting one.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the wait gives up with false.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return true;
	}

	/** Lets pending events and jobs run for the given time. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This waits at least millis, then until no job is running or scheduled, for at most 30 s
		// more. For example, settle(200) returns after 200 ms to 30.2 s.
		waitFor(() -> System.currentTimeMillis() > end && Job.getJobManager().isIdle(), millis + 30000);
		// Events the finished jobs posted to the display are then handled before returning.
		while (shell.getDisplay().readAndDispatch()) {
		}
	}

	/** Saves as the workbench's Save does and waits for the save job. */
	public void save() throws CoreException, InterruptedException {
		part.doSave(new NullProgressMonitor());
		// The 200 ms gives the save job time to be scheduled before the idle check.
		settle(200);
	}

	/** The texts of the items of each tree in the editor, a list per tree, children indented by two spaces. */
	public List<List<String>> treeTexts() {
		List<List<String>> result = new ArrayList<>();
		collectTrees(shell, result);
		return result;
	}

	private static void collectTrees(Composite parent, List<List<String>> result) {
		for (Control control : parent.getChildren()) {
			// Hidden trees are skipped, and a tree's own children are not searched for further
			// trees.
			if (control instanceof Tree && control.isVisible()) {
				List<String> texts = new ArrayList<>();
				for (TreeItem item : ((Tree) control).getItems()) {
					collectItems(item, "", texts);
				}
				result.add(texts);
			} else if (control instanceof Composite) {
				collectTrees((Composite) control, result);
			}
		}
	}

	private static void collectItems(TreeItem item, String indent, List<String> texts) {
		texts.add(indent + item.getText());
		// Each item is expanded as it is read, so the trees show fully open afterwards, also in a
		// picture.
		item.setExpanded(true);
		for (TreeItem child : item.getItems()) {
			collectItems(child, indent + "  ", texts);
		}
	}

	/** Writes a picture of the shell as PNG. */
	public void screenshot(String pngPath) {
		// Pending jobs and painting finish first, so the picture shows their results.
		settle(500);
		writePng(shell, pngPath);
	}

	/** Writes a picture of a shell as PNG. */
	static void writePng(Shell shell, String pngPath) {
		GC gc = new GC(shell);
		Image image = new Image(shell.getDisplay(), shell.getSize().x, shell.getSize().y);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(pngPath, SWT.IMAGE_PNG);
		image.dispose();
	}

	/** Runs the shell until the user closes it. */
	public void run() {
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/** Closes the editor once its jobs (the preview's run) are done and their results shown. */
	public void close() {
		if (!shell.isDisposed()) {
			// With 0 ms, this only waits for the jobs to be idle and for their events to run. The
			// part is disposed before its shell.
			settle(0);
			part.dispose();
			shell.dispose();
		}
	}
}
