/*
 * Builds a two-column panel with three radio choices for where one side's metadata comes from: a
 * sample file, a copy of the opposite side's structure, or a user-defined tree. Selecting a choice
 * enables its sub-panel, disables the others, installs a matching metadataGeneratorStrategy and
 * calls notifyChange, so the registered ModifyListener can re-check completeness. generateMetadata
 * and isComplete both delegate to whichever strategy is current. Subclasses supply the sample-file
 * panel, its strategy, the presenter and the editor dialog. The copy path reads the opposite
 * panel's metadata in a cancellable progress dialog and loads the result into the shared
 * presenter.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElementUtils;
import com.garletia.mule.datamapper.ui.editor.metadata.action.TreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;
import com.garletia.mule.datamapper.ui.utils.ObjectHolder;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * T is the editor widget type that the user-defined presenter works with.
 */
public abstract class BaseMetadataPropertiesPanel<T extends Composite > extends Composite
		implements IMetadataFormatPropertiesPanel {

	/**
	 * Equals 1024 * 1024 bytes; checkFileSize warns only when a sample is strictly larger, so a
	 * file of exactly 1,048,576 bytes passes silently.
	 */
	public static final long RECOMMENDABLE_SIZE = 1024 * 1024l; // 1 Mb.
	/**
	 * Matches the comma that openMultipleFileDialog places between selected paths.
	 */
	public static final String MULTI_FILE_PATH_SEPARATOR = ",";
	protected IMetadataFactoryAccessor metadataFactoryAccessor;
	protected IMuleProjectAccessor projectAccessor;

	protected Text sampleTextFilePath;
	protected ITreeMetadataEditorPresenter<T> userDefinedMetadataPresenter;
	/**
	 * Strategy chosen by the radio buttons; it starts as the from-example strategy and is replaced
	 * on each selection.
	 */
	protected IMetadataGeneratorStrategy metadataGeneratorStrategy;
	/**
	 * Listener stored by setModifyListener and fired by notifyChange.
	 */
	private ModifyListener listener;
	protected IMappingFormat format;
	private Button cloneMetadata;
	/**
	 * May hold several comma-joined paths, or null after a cancelled single-file dialog.
	 */
	private String selectedSampleFilePath;
	private IOpositeMetadataFormatPropertiesPanelAccessor oppositeFormatAccessor;
	protected SelectionListener userDefinedListener;
	protected MetadataType metadataType;

	public BaseMetadataPropertiesPanel(Composite parent, int style,
			IMetadataFactoryAccessor metadataFactoryAccessor,
			IMuleProjectAccessor projectAccessor, IMappingFormat format,
			MetadataType type) {
		super(parent, style);
		this.format = format;
		this.metadataFactoryAccessor = metadataFactoryAccessor;
		this.projectAccessor = projectAccessor;
		this.metadataType = type;
		// Fields are assigned before createFields, which reads metadataType for a button label and
		// calls subclass hooks that use format.
		setLayout(new GridLayout(2, false));
		createFields(this);

	}
 

	/**
	 * Builds no widgets and assigns no fields, so the strategy, the presenter and the text field
	 * stay null.
	 */
	public BaseMetadataPropertiesPanel(Composite parent, int style) {
		super(parent, style);
		
	}

	/**
	 * Lays out three radio buttons, each followed by its sub-panel. SWT treats radio buttons that
	 * share a parent as one group, so selecting one deselects the others. createUserDefined sets
	 * userDefinedMetadataPresenter, which the user-defined strategy later reads.
	 */
	private final void createFields(final Composite composite) {
		
		final WidgetUtils widgetUtils = new WidgetUtils();
		Button example = new Button(composite, SWT.RADIO);
		example.setText("From Example");
		example.setSelection(true);
		GridData fromExampleLayoutData = new GridData();
		fromExampleLayoutData.verticalAlignment = SWT.CENTER;
		fromExampleLayoutData.horizontalSpan = 2;
		example.setLayoutData(fromExampleLayoutData);
		// The subclass supplies the sample-file controls, which span both columns.
		final Composite fromExample = createFromExamplePanel(composite);
		GridData fromExampleCompositeGridData = new GridData(GridData.FILL_HORIZONTAL);
		fromExampleCompositeGridData.horizontalSpan = 2;
		fromExample.setLayoutData(fromExampleCompositeGridData);

		Button fromOpposite = new Button(composite, SWT.RADIO);
		// The label names the other side: an Input panel offers "From output", and any other type
		// offers "From Input".
		fromOpposite.setText(metadataType==MetadataType.Input?"From output":"From Input");
		GridData fromOppositeData = new GridData();
		fromOppositeData.verticalAlignment = SWT.CENTER;
		fromOpposite.setLayoutData(fromOppositeData);

		final Composite fromOpposteContainer = createFromOpposite(composite);
		fromOpposteContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button userDefined = new Button(composite, SWT.RADIO);
		userDefined.setText("User Defined");
		GridData exampleLayoutData = new GridData();
		exampleLayoutData.verticalAlignment = SWT.CENTER;
		example.setLayoutData(exampleLayoutData);

		final Composite createUserDefined = createUserDefined(composite);
		createUserDefined.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The initial strategy matches the preselected From Example button.
		metadataGeneratorStrategy = createFromExampleMetadataGeneratorStrategy();

		// Each radio handler enables its own sub-panel, disables the other two, installs the
		// matching strategy and then notifies the listener.
		example.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				enableFromExamplePanel(widgetUtils, fromExample);
				widgetUtils.disable(createUserDefined);
				widgetUtils.disable(fromOpposteContainer);
				metadataGeneratorStrategy = createFromExampleMetadataGeneratorStrategy();
				notifyChange();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		// Stored in a protected field so subclasses can reach it; a default selection goes to the
		// same handler.
		userDefinedListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				disableFromExamplePane(widgetUtils, fromExample);
				widgetUtils.disable(fromOpposteContainer);
				widgetUtils.enable(createUserDefined);
				metadataGeneratorStrategy = createUserDefinedMetadataGeneratorStrategy();
				notifyChange();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		};
		userDefined.addSelectionListener(userDefinedListener);
		fromOpposite.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				disableFromExamplePane(widgetUtils, fromExample);
				widgetUtils.enable(fromOpposteContainer);
				widgetUtils.disable(createUserDefined);
				// Copying from the opposite side uses the user-defined strategy, because the
				// copied tree is loaded into the same presenter through setRootElement.
				metadataGeneratorStrategy = createUserDefinedMetadataGeneratorStrategy();
				notifyChange();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		// Calling setSelection does not fire the listeners, so the initial enabled state is
		// applied here by hand.
		enableFromExamplePanel(widgetUtils, fromExample);
		widgetUtils.disable(createUserDefined);
		widgetUtils.disable(fromOpposteContainer);

	}

	/**
	 * Copy Structure converts the opposite panel's metadata into a tree for this panel's
	 * presenter, and the "..." button opens the same editor as the User Defined choice.
	 */
	protected Composite createFromOpposite(Composite composite) {
		Composite fromOpposite = new Composite(composite, SWT.NONE);
		fromOpposite.setLayout(new WidgetUtils().createNoBorderGridLayout(2,
				false));
		setCloneMetadata(new Button(fromOpposite, SWT.NONE));
		getCloneMetadata().setText("Copy Structure");
		getCloneMetadata().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		getCloneMetadata().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				// oppositeFormatAccessor comes from setOpositeEditorAccessor, and the copy runs
				// only when the opposite panel reports itself complete.
				final IMetadataFormatPropertiesPanel formatProperties = oppositeFormatAccessor
						.getFormatProperties();
				if (formatProperties != null && formatProperties.isComplete()) {
					// Lets the opposite panel prepare before its metadata is generated.
					formatProperties.beforeGenerateMetadata();
					 
                    // Carries the result from the background runnable back to this handler; it
                    // stays empty on cancel or failure.
                    final ObjectHolder<TreeMetadataElement> result = new ObjectHolder<TreeMetadataElement>();

                    final ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
                    try {
                            // With run(true, true, ...) the work runs off the UI thread and can be
                            // cancelled, and this call returns only after the work ends.
                            progressDialog.run(true, true, new IRunnableWithProgress() {
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    public void run(final IProgressMonitor monitor)
			                            throws java.lang.reflect.InvocationTargetException,
			                            InterruptedException {
                                          
                                            try {
                                                    // cloneMetadata throws CancellationException when
                                                    // the monitor is cancelled; catching it here leaves
                                                    // result unset, so nothing is loaded.
                                                    result.set(cloneMetadata(monitor, formatProperties));
                                            } catch (CancellationException ex) {
                                            	// Happens when the user cancel the progress dialog
                                            }

                                    }
                            });
                    } catch (Exception ex) {
                    	// Any exception from the run is shown to the user and logged, and result
                    	// then stays empty.
                    	WidgetUtils.showException("Could not Perform 'Generate Default'", "Could not Generate Metadata From Opposite.\n There was an error while trying to generate metadata from opposite accessor.\n Please Check: \n" +
                    			"\u2022 The files you provided is wellformed.\n" +
                    			"\u2022 Metadata you trying to copy from is valid. \n" +
                    			"\u2022 If using groovy script, check your script is valid." , ex);
                    	Activator.logError("Could not Perform 'Generate Default'.", ex);
                    }
                    // The copied tree is loaded only when the holder reports a value; a null root
                    // from cloneMetadata is never set.
                    if(result.notNull()){
                    	setRootElement(result.get());
                    }
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		Button open = new Button(fromOpposite, SWT.NONE);
		open.setText("...");

		open.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Opens the subclass editor, then notifies because the tree may have changed.
				openUserDefinedMetadataEditor();
				notifyChange();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		return fromOpposite;
	}

	protected Composite createUserDefined(Composite composite) {
		WidgetUtils widgetUtils = new WidgetUtils();
		// The presenter is created here during construction and is shared by both the user-defined
		// and the copy strategies and by setRootElement.
		userDefinedMetadataPresenter = createUserDefinedMetadataEditorPresenter();
		Composite userDefined = new Composite(composite, SWT.NONE);
		userDefined.setBackgroundMode(SWT.INHERIT_FORCE);
		userDefined
				.setLayout(widgetUtils.createNoBorderGridLayout(1, true));
		userDefined.setLayoutData(new GridData(GridData.FILL_BOTH));

		Button open = new Button(userDefined, SWT.NONE);
		open.setText("Create/Edit Structure...");
		open.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		open.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				openUserDefinedMetadataEditor();
				notifyChange();

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		return userDefined;
	}

	@Override
	public void setOpositeEditorAccessor(
			IOpositeMetadataFormatPropertiesPanelAccessor accessor) {
		// The copy button is made visible only for a non-null accessor, but a null accessor is
		// still stored.
		if (accessor != null) {
			getCloneMetadata().setVisible(true);
		}
		oppositeFormatAccessor = accessor;
	}

	/**
	 * Open Single File Dialog which allow a user to select a file from its
	 * hard-drive.
	 * 
	 * @param filterNames
	 *            names of the filters to be shown
	 * @param extensions
	 *            extensions of the filters
	 * @return the selected sample file path
	 */
	public String openFileDialog(String[] filterNames, String[] extensions) {

		// The dialog starts in the project folder on disk. A cancelled dialog returns null, which
		// is stored but not written to the text field.
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setFilterPath(getProjectLocation());
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(extensions);

		setSampleFilePath(dialog.open());
		if (getSampleFilePath() != null)
			sampleTextFilePath.setText(getSampleFilePath());
		 

		return getSampleFilePath();

	}

	/**
	 * Open Multiple File Dialog which allow a user to select more than one file
	 * from its hard-drive.
	 * 
	 * @param filterNames
	 *            names of the filters to be shown.
	 * @param extensions
	 *            extensions of the filters
	 * @return the selected file paths, separated by commas
	 */
	public String openMultipleFileDialog(String[] filterNames,
			String[] extensions) {

		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN
				| SWT.MULTI);
		dialog.setFilterPath(getProjectLocation());
		dialog.setFilterNames(filterNames);
		dialog.setFilterExtensions(extensions);
		dialog.open();
		String[] fileNames = dialog.getFileNames();
		String path = "";
		// Joins filterPath + separator + name for each file with commas; for example, folder /p
		// with a.xml and b.xml gives "/p/a.xml,/p/b.xml".
		for (String fileName : fileNames) {

			if (path.isEmpty())
				path = dialog.getFilterPath() + File.separator + fileName;

			else
				path = path + ","
						+ (dialog.getFilterPath() + File.separator + fileName);

		}

		// With no file names, path stays the empty string; it is stored and written to the text
		// field, since only null is skipped.
		setSampleFilePath(path);
		if (getSampleFilePath() != null)
			sampleTextFilePath.setText(getSampleFilePath());
		 

		return getSampleFilePath();

	}

	public void setCloneMetadata(Button cloneMetadata) {
		this.cloneMetadata = cloneMetadata;
	}

	public Button getCloneMetadata() {
		return cloneMetadata;
	}

	@Override
	public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
		// Delegates to the strategy chosen by the radio buttons.
		return metadataGeneratorStrategy.generateMetadata(progresMonitor);
	}
	
	
	protected String getProjectLocation() {
		// The project root's OS path, used as the dialogs' starting folder.
		return getProject().getLocation().toOSString();
	}

	protected IProject getProject() {
		return projectAccessor.getMuleProject().getJavaProject().getProject();
	}

	@Override
	public final boolean isComplete() {
		// Final, so completeness always comes from the current strategy; for example, the
		// user-defined strategy needs a root with at least one child.
		return metadataGeneratorStrategy.isComplete();
	}

	@Override
	public void removeModifyListener(ModifyListener listener) {

	}

	@Override
	public void setModifyListener(ModifyListener listener) {
		// Also attached to the sample path field, so typing fires the listener as well as
		// notifyChange.
		this.listener = listener;
		sampleTextFilePath.addModifyListener(listener);
	}

	public void setRootElement(TreeMetadataElement rootElement) {
		// Replaces the user-defined tree, for example with a copy of the opposite structure, and
		// notifies because completeness may change.
		userDefinedMetadataPresenter.setRoot(rootElement);
		notifyChange();
	}

	@Override
	public String getSampleAbsoluteFilePath() {

		// Resolves the stored path against the project through FilePathUtils.
		return FilePathUtils.toAbsolutePath(getSampleFilePath(),
				getProject());
	}

	public void setSampleFilePath(String selectedFile) {
		selectedSampleFilePath = selectedFile;

	}

	public String getSampleFilePath() {
		return selectedSampleFilePath;
	}

	/**
	 * It checks if the sample file has a recommendable size if not
	 * then show a dialog with the warning confirmation
	 */
	protected void checkFileSize() {
		// Only informs the user: when the sample exists and exceeds RECOMMENDABLE_SIZE, a dialog
		// opens and the caller continues once it is closed. For example, a 2 MB file shows the
		// dialog, and a missing file shows nothing.
		if (getSampleAbsoluteFilePath() != null) {
			final File testFile = new File(getSampleAbsoluteFilePath());
			if (testFile.exists() && testFile.length() > RECOMMENDABLE_SIZE) {
				MessageDialog
						.openInformation(
								Display.getCurrent().getActiveShell(),
								"Sample File is too long",
 
								"We recommend a file size lower than 1MB in order to run the preview execution well. Otherwise you could have performance issues.\n"
										+ "If file size is higher than 1MB then you have to setup the preview example file by hand in the preview panel.");
			}

		}
	}

	protected void notifyChange() {
		// The listener receives null in place of a ModifyEvent.
		if (listener != null)
			listener.modifyText(null);
	}

	/**
	 * Called from createFields during construction, before subclass field initializers run, so
	 * implementations can rely only on fields set by this class's constructor.
	 */
	protected abstract ITreeMetadataEditorPresenter<T> createUserDefinedMetadataEditorPresenter();

	protected abstract Composite createFromExamplePanel(Composite composite);

	/**
	 * Called during construction and again on each From Example selection, so each selection gets
	 * a new strategy.
	 */
	protected abstract IMetadataGeneratorStrategy createFromExampleMetadataGeneratorStrategy();

	protected abstract void openUserDefinedMetadataEditor();

	/**
	 * Called on each User Defined or From output/Input selection.
	 */
	protected abstract IMetadataGeneratorStrategy createUserDefinedMetadataGeneratorStrategy();


	

	/**
	 * Clone metadata from other format and build a {@link TreeMetadataElement} instance
	 * that contains it.
	 * 
	 * @param monitor progress monitor to notify longs operation.
	 * @param formatProperties properties of another metadata format.
	 * @return {@link TreeMetadataElement} instance that contains the cloned metadata.
	 */
	@SuppressWarnings("unchecked")
	protected TreeMetadataElement cloneMetadata(final IProgressMonitor monitor, final IMetadataFormatPropertiesPanel formatProperties) {
		// Reports 3 of 10 units before reading and 7 more after building nodes. Returns null when
		// no tree nodes are built.
		TreeMetadataElement rootElement = null;
		monitor.beginTask("Reading opposite data structure.", 10);
		monitor.worked(3);
		final List<GraphMetadata> generateMetadata = formatProperties.generateMetadata(monitor);
		// The cancel check comes before node building, and the caller treats the exception as a
		// silent cancel.
		if (monitor.isCanceled()) {
			throw new CancellationException();
		}
		final MetadataTreeNode[] createTreeMetadata = new MetadataTreeNodeBuilder().createTreeMetadata(generateMetadata, monitor);
		monitor.setTaskName("Duplicating data strucutre.");
		// Only the first node is converted; any further nodes are ignored.
		if (createTreeMetadata.length > 0) {
			
				// Uses this panel's own format, not the opposite one, to choose between a tree
				// element and a flat element.
				if (format.getFactory().createMappingFormatSupports().supportTreeFormat()) {
					monitor.worked(7);
					rootElement = TreeMetadataElementUtils.toTreeElement(createTreeMetadata[0]);
				} else {
					monitor.worked(7);
					rootElement = (TreeMetadataElementUtils.toFlatElement(createTreeMetadata[0]));
				}
		 
		}
		monitor.done();
		return rootElement;
	}


	@Override
	public String getMetadataName() {
		
		// The metadata name is the format label.
		return format.getLabel();
	}


	@Override
	public void beforeGenerateMetadata() {
		// Nothing by default
		
	}


	/**
	 * Subclasses can override this to change how the sample-file panel is enabled.
	 */
	protected void enableFromExamplePanel(WidgetUtils widgetUtils, Composite fromExample) {
		widgetUtils.enable(fromExample);
		
	}


	protected void disableFromExamplePane(WidgetUtils widgetUtils, Composite fromExample) {
		widgetUtils.disable(fromExample);		
	}

	/**
	 * Reads the presenter's root on each call, so edits made after construction are seen.
	 */
	protected static class UserDefinedMetadataGenerator<T extends Composite> implements  IMetadataGeneratorStrategy {
		private  ITreeMetadataEditorPresenter<T> metadataPresenter;

		public UserDefinedMetadataGenerator(ITreeMetadataEditorPresenter<T> metadataPresenter) {
			this.metadataPresenter = metadataPresenter;

		}

		@Override
		public List<GraphMetadata> generateMetadata(IProgressMonitor progresMonitor) {
			// The progress monitor is not passed on; generation works from the presenter's current
			// root.
			return new TreeMetadataGenerator(new DefaultTreeMetadataFactoryImpl(new MetadataFactory())).generateMetadata(metadataPresenter.getRoot());
		}

		
		public boolean isComplete() {
			TreeMetadataElement root = metadataPresenter.getRoot();
			// A null root, or a root with zero children, gives false.
			if (root != null && root.getChildren().length > 0) {
				return true;
			}
			return false;
		}
	}

}
