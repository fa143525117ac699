/*
 * Offers to replace the XML element type behind a tree metadata node with one of its schema
 * subtypes. isEnabled and run both resolve the data source definition through the accessor and
 * accept two kinds. One is a metadata model whose payload is an XmlMetaDataModel, with schemas
 * read as input streams. The other is an XML-based definition, whose schema file paths are turned
 * into URLs. run looks up subtypes of the node's schema type and the schemas' global elements,
 * then opens a dialog whose presenter receives these along with the command stack, event bus, flow
 * and accessor.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.TreeModelUtils;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeForListOfXmlPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.properties.IXMLFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.tooling.metadata.utils.SchemaUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeImplementationTypeForListOfXmlElementAction extends Action {

	private IMetadataAccessor<IMappingFormatProperties> accessor;
	private GraphMetadata metadataToBeReplaced;
	private CommandStack commandStack;
	private EventBus eventBus;
	private IDataMapperFlow dataMapper;
	/**
	 * Not read by this class itself; it is only passed on to the presenter.
	 */
	private MetadataType metadataType;

	public ChangeImplementationTypeForListOfXmlElementAction(CommandStack commandStack, EventBus eventBus, IDataMapperFlow dataMapper,
			MetadataType type, IMetadataAccessor<IMappingFormatProperties> accessor, GraphMetadata metadataToBeReplaced) {
		this.commandStack = commandStack;
		this.eventBus = eventBus;
		this.dataMapper = dataMapper;
		this.metadataType = type;
		this.accessor = accessor;
		this.metadataToBeReplaced = metadataToBeReplaced;
		super.setText("Change Element Type...");
	}

	@Override
	public boolean isEnabled() {
		// A node without a schema type disables the action. run reads the same type again without
		// a null check, so it relies on being reached only while enabled.
		QName schemaQType = TreeMetadataUtils.getSchemaType(metadataToBeReplaced);
		if (schemaQType == null) {
			return false;
		}
		IMetadataDataSourceDefinition metadataDataSourceDefinition = getDataSourceDefinition();
		// Enabled only for the two XML sources that run handles: an XmlMetaDataModel payload or an
		// XML-based definition. Any other definition, and null, fails both instanceof tests and
		// disables it.
		if (metadataDataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
			MetaDataModel metaDataModel = ((MetaDataModelDataSourceDefinition) metadataDataSourceDefinition).getPayload();
			if (metaDataModel instanceof XmlMetaDataModel) {
				return true;
			} else {
				return false;
			}
		} else if (metadataDataSourceDefinition instanceof XmlBasedMetadataDataSourceDefinition) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void run() {
		QName schemaQType = TreeMetadataUtils.getSchemaType(metadataToBeReplaced);
		IMetadataDataSourceDefinition metadataDataSourceDefinition = getDataSourceDefinition();
		if (metadataDataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
			MetaDataModel metaDataModel = ((MetaDataModelDataSourceDefinition) metadataDataSourceDefinition).getPayload();
			if (metaDataModel instanceof XmlMetaDataModel) {
				XmlMetaDataModel xmlModel = (XmlMetaDataModel) metaDataModel;
				List<InputStream> schemas = xmlModel.getSchemas();
				// When no subtype of the node's type exists in these schemas, the user is told so
				// and no dialog opens.
				List<SchemaType> subTypeOf = TreeModelUtils.getSubTypeOf(schemas, schemaQType);
				if (subTypeOf.isEmpty()) {
					showNoImplementationClassFound(schemaQType);
					return;
				}
				// Global elements are read from a fresh getSchemas list, not from the list already
				// handed to getSubTypeOf.
				SchemaGlobalElement[] globalElements = SchemaUtils.getGlobalElements(
					xmlModel.getSchemas().toArray(new InputStream[schemas.size()]), false);

				WidgetUtils widgetUtils = new WidgetUtils();
				EditorDialogPanel<ChangeImplementationTypeMetadataEditor> dialog =
					widgetUtils.<ChangeImplementationTypeMetadataEditor, ChangeImplementationTypeForListOfXmlPresenter> createEditorDialog(
						ChangeImplementationTypeMetadataEditor.class,
						new ChangeImplementationTypeForListOfXmlPresenter(commandStack, eventBus, dataMapper, metadataType, accessor,
								subTypeOf, globalElements, metadataToBeReplaced),
						"Select the implementation Type", "");
				// The return code of open is not read here, so anything that happens after
				// confirmation rests with the presenter built above.
				dialog.open();
			}
		} else if (metadataDataSourceDefinition instanceof XmlBasedMetadataDataSourceDefinition) {
			String[] schemaFilePaths = ((XmlBasedMetadataDataSourceDefinition) metadataDataSourceDefinition).getSchemaFilePaths();
			// Each schema file path becomes a file URL; a path whose conversion throws
			// MalformedURLException leaves its slot null.
			URL[] schemaUrls = new URL[schemaFilePaths.length];
			for (int i = 0; i < schemaFilePaths.length; i++) {
				try {
					schemaUrls[i] = new File(schemaFilePaths[i]).toURI().toURL();
				} catch (MalformedURLException e) {
					//ignore
				}
			}
			// Same empty-subtype check as the stream branch, here run against the URL schemas.
			List<SchemaType> subTypeOf = TreeModelUtils.getSubTypeOf(schemaUrls, schemaQType);
			if (subTypeOf.isEmpty()) {
				showNoImplementationClassFound(schemaQType);
				return;
			}
			SchemaGlobalElement[] globalElements = SchemaUtils.getGlobalElements(schemaUrls, false);

			WidgetUtils widgetUtils = new WidgetUtils();
			EditorDialogPanel<ChangeImplementationTypeMetadataEditor> dialog =
				widgetUtils.<ChangeImplementationTypeMetadataEditor, ChangeImplementationTypeForListOfXmlPresenter> createEditorDialog(
					ChangeImplementationTypeMetadataEditor.class, new ChangeImplementationTypeForListOfXmlPresenter(commandStack, eventBus, dataMapper,
							metadataType, accessor, subTypeOf, globalElements, metadataToBeReplaced), "Select the implementation Type", "");
			dialog.open();
		} else {
			// Any other definition, including null, does nothing.
			return;
		}
	}

	/**
	 * Shows an information box naming the schema type; called only when no subtype was found.
	 */
	protected void showNoImplementationClassFound(QName schemaQType) {
		WidgetUtils.showInformation("No implemtantion type found", "No implementation type was found for : '" + schemaQType.toString() + "'.");
	}

	/**
	 * Casts the accessor's format properties to IXMLFormatProperties, so a non-XML format throws
	 * ClassCastException. Both isEnabled and run call this on each use instead of caching the
	 * result.
	 */
	protected IMetadataDataSourceDefinition getDataSourceDefinition() {
		IXMLFormatProperties mappingFormatProperties = (IXMLFormatProperties) accessor.getMappingFormatProperties();
		IMetadataDataSourceDefinition metadataDataSourceDefinition = mappingFormatProperties.getDataSourceDefinition();
		return metadataDataSourceDefinition;
	}

}
