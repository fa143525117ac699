/*
 * Properties panel for a bean input format: it shows the bean's Java type read-only, a trim
 * checkbox and an error policy editor. createControls builds the widgets, open fills them from the
 * format properties, and save compares them against those properties. save only adds change
 * commands to the caller's compound command for values that differ, so nothing is applied until
 * the caller runs it. open writes into the widgets, so it needs createControls to have run first.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.ErrorPolicyEditor;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeTrimStringsCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;
import com.garletia.mule.datamapper.ui.graph.impl.IBeanFormatInputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.mule.tooling.utils.eventbus.EventBus;

@SuppressWarnings("restriction")
public class BeanInputPropertiesEditor<T extends IBeanFormatInputProperties>
		extends AbstractPropertiesEditor<T> {

	private Label typeLabel;

	private Text typeViewer;

	private ErrorPolicyEditor errorPolicyEditor;

	private Button trim;

	public BeanInputPropertiesEditor(Composite parent, int style,
			CommandStack stack, IDataMapperFlow flow, EventBus bus) {
		super(parent, style, flow, bus);
	}

	/**
	 * After super.open, copies the Java type, error policy, max error count and trim flag from
	 * getFormatProperties() into the widgets.
	 */
	@Override
	public void open(IMetadataAccessor<T> infoRepository) {
		super.open(infoRepository);
		typeViewer.setText(computeBeanTypeName());
		errorPolicyEditor.setSelectedPolicy(getFormatProperties()
				.getErrorPolicy());
		errorPolicyEditor.setSelectedMaxErrorCount(getFormatProperties()
				.getMaxErrorCount());
		// Refresh after both setters so the editor shows the policy and count just set.
		errorPolicyEditor.refresh();
		trim.setSelection(getFormatProperties().isTrim());
	}

	private String computeBeanTypeName() {
		return getFormatProperties().getJavaType();
	}

	@Override
	public void refreshUI() {
		errorPolicyEditor.refresh();
	}

	protected boolean isInputPropertiesEditor() {
		return true;
	}

	/**
	 * After the superclass controls, adds the labelled trim checkbox, a read-only Bean Class field
	 * and an error policy editor that spans two columns of this composite's grid.
	 */
	@Override
	protected void createControls(WidgetUtils widgetUtils) {
		super.createControls(widgetUtils);

		Composite parent = this;

		trim = widgetUtils.createComponentWithLabel(Button.class, this,
				"Trim", "Trim the fields content", SWT.CHECK);
		// typeViewer
		typeLabel = new Label(parent, SWT.SINGLE);
		typeLabel.setText("Bean Class");
		typeViewer = new Text(parent, SWT.BORDER);
		typeViewer.setLayoutData(new GridData(768));
		// Display only: save never reads this field, so the type cannot be changed here.
		typeViewer.setEditable(false);

		// errorPolicy
		errorPolicyEditor = new ErrorPolicyEditor(parent);
		GridData errorPolicyLayoutData = new GridData(1808);
		errorPolicyLayoutData.horizontalSpan = 2;
		errorPolicyLayoutData.horizontalIndent = 0;
		errorPolicyEditor.setLayoutData(errorPolicyLayoutData);
	}

	/**
	 * Adds at most two commands. One error policy command is added when either the policy or the
	 * max count differs, and it carries both selected values together. One trim command is added
	 * when the checkbox differs from the stored flag. Always returns true.
	 */
	@Override
	public boolean save(CompoundCommand command) {
		IBeanFormatInputProperties info = getFormatProperties();
		if ((info.getErrorPolicy() != errorPolicyEditor.getSelectedPolicy())
				|| (info.getMaxErrorCount()) != errorPolicyEditor
						.getSelectedMaxErrorCount()) {

			command.add(new ChangeErrorPolicyCommand(info, errorPolicyEditor
					.getSelectedPolicy(), errorPolicyEditor
					.getSelectedMaxErrorCount()));
		}
		// The cast requires the format properties to also implement ITrimPropertyAware; otherwise
		// it throws ClassCastException.
		final ITrimPropertyAware trimProperty = (ITrimPropertyAware) getFormatProperties();
		final Boolean trimSelected = trim.getSelection();
		// The boxed values are compared with equals, so a command is added only when the flag
		// actually changes.
		if (!trimProperty.isTrim().equals(trimSelected)) {
			command.add(new ChangeTrimStringsCommand(trimProperty, trimSelected));
		}

		return true;
	}
}
