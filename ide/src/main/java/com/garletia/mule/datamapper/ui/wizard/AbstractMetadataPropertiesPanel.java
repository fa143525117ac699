/*
 * Binds the generic metadata properties panel to DefaultTreeMetadataEditor. The user-defined
 * structure is edited in a dialog through a DefaultTreeMetadataEditorPresenter built for the
 * panel's format. Metadata is then generated from that presenter's root element.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.swt.widgets.Composite;

public abstract  class AbstractMetadataPropertiesPanel extends BaseMetadataPropertiesPanel<DefaultTreeMetadataEditor >{


	
	

	public AbstractMetadataPropertiesPanel(Composite parent, int style,
			IMetadataFactoryAccessor metadataFactoryAccessor,
			IMuleProjectAccessor projectAccessor, IMappingFormat format,
			MetadataType type) {
		super(parent, style, metadataFactoryAccessor, projectAccessor,format,type);
		 
	}

	@Override
	protected ITreeMetadataEditorPresenter<DefaultTreeMetadataEditor> createUserDefinedMetadataEditorPresenter() {
		// Runs during the base constructor, after format has been assigned, so the presenter
		// receives the panel's format.
		return new DefaultTreeMetadataEditorPresenter<DefaultTreeMetadataEditor>(format);
	}
 

	@Override
	protected void openUserDefinedMetadataEditor() {
		// Dialog texts come from the format label; for example, a label "Record" gives the title
		// "Define the Record" and a message ending "children elements of the record.".
		final EditorDialogPanel<DefaultTreeMetadataEditor>  createEditorDialog = new WidgetUtils().createEditorDialog(DefaultTreeMetadataEditor.class, userDefinedMetadataPresenter, "Define the " + format.getLabel(), "Specify name and type and children elements of the " +format.getLabel().toLowerCase()+ ".");
		createEditorDialog.open();
		
	}

 

	@Override
	protected IMetadataGeneratorStrategy createUserDefinedMetadataGeneratorStrategy() {
		return new BaseMetadataPropertiesPanel.UserDefinedMetadataGenerator<DefaultTreeMetadataEditor>(userDefinedMetadataPresenter);
	}

	
	

}
