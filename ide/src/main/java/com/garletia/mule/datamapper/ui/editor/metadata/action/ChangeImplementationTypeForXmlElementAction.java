/*
 * Offers to replace the type of an XML element, identified by its XPath element, with a subtype
 * from the schemas behind the current metadata. isEnabled and run resolve the data source through
 * the accessor. They handle either a metadata model carrying an XmlMetaDataModel, read as schema
 * input streams, or an XML-based definition, read as schema file URLs. run collects subtypes of
 * the XPath element's type plus the schemas' global elements. It then opens a dialog whose
 * presenter also receives the element XPath, the metadata node, the command stack and the event
 * bus.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.TreeModelUtils;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeForXmlElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.properties.IXMLFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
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

public class ChangeImplementationTypeForXmlElementAction extends Action {

	private IMetadataAccessor<IMappingFormatProperties> accessor;
	private GraphMetadata metadataToBeReplaced;
	private CommandStack commandStack;
	private EventBus eventBus;
	private IDataMapperFlow dataMapper;
	private MetadataType metadataType;
	/**
	 * Supplies the schema type whose subtypes are offered, and is also handed to the presenter.
	 */
	private MetadataXPathElement elementXPath;

	public ChangeImplementationTypeForXmlElementAction(CommandStack commandStack, EventBus eventBus, IDataMapperFlow dataMapper,
			MetadataType type, IMetadataAccessor<IMappingFormatProperties> accessor, GraphMetadata metadataToBeReplaced,
			MetadataXPathElement elementXPath) {
		this.commandStack = commandStack;
		this.eventBus = eventBus;
		this.dataMapper = dataMapper;
		metadataType = type;
		this.accessor = accessor;
		this.metadataToBeReplaced = metadataToBeReplaced;
		this.elementXPath = elementXPath;
		super.setText("Change Element Type...");
	}

	@Override
	public boolean isEnabled() {
		// Unlike the list variant, enablement depends only on the data source kind, not on a
		// schema type. It is true for an XmlMetaDataModel payload or an XML-based definition, and
		// false otherwise, including for null.
		IMetadataDataSourceDefinition metadataDataSourceDefinition = getDataSourceDefinition();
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
		// The type to look up comes from the XPath element rather than from the metadata node.
		QName schemaQType = elementXPath.getType();
		IMetadataDataSourceDefinition metadataDataSourceDefinition = getDataSourceDefinition();
		if (metadataDataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
			MetaDataModel metaDataModel = ((MetaDataModelDataSourceDefinition) metadataDataSourceDefinition).getPayload();
			// The cast assumes an XmlMetaDataModel payload, which isEnabled reports as the only
			// enabled case for this source kind.
			XmlMetaDataModel xmlModel = (XmlMetaDataModel) metaDataModel;
			List<InputStream> schemas = xmlModel.getSchemas();
			// There is no empty check here; an empty subtype list is still passed on to the
			// presenter.
			List<SchemaType> subTypeOf = TreeModelUtils.getSubTypeOf(schemas, schemaQType);
			// schemas is reassigned from a new getSchemas call and is only used to size the array
			// below.
			schemas = xmlModel.getSchemas();
			SchemaGlobalElement[] globalElements = SchemaUtils.getGlobalElements(
				xmlModel.getSchemas().toArray(new InputStream[schemas.size()]), false);

			WidgetUtils widgetUtils = new WidgetUtils();
			EditorDialogPanel<ChangeImplementationTypeMetadataEditor> dialog =
				widgetUtils.<ChangeImplementationTypeMetadataEditor, ChangeImplementationTypeForXmlElementPresenter> createEditorDialog(
					ChangeImplementationTypeMetadataEditor.class, new ChangeImplementationTypeForXmlElementPresenter(commandStack, eventBus,
							dataMapper, metadataType, accessor, subTypeOf, globalElements, metadataToBeReplaced, elementXPath),
					"Select the implementation Type", "");
			// The return code of open is not read here.
			dialog.open();
		} else if (metadataDataSourceDefinition instanceof XmlBasedMetadataDataSourceDefinition) {
			String[] schemaFilePaths = ((XmlBasedMetadataDataSourceDefinition) metadataDataSourceDefinition).getSchemaFilePaths();
			URL[] schemaUrls = new URL[schemaFilePaths.length];
			// Converts each path to a file URL. A MalformedURLException is swallowed and leaves
			// that entry null in the array passed to both lookups.
			for (int i = 0; i < schemaFilePaths.length; i++) {
				try {
					schemaUrls[i] = new File(schemaFilePaths[i]).toURI().toURL();
				} catch (MalformedURLException e) {
					//ignore
				}
			}
			List<SchemaType> subTypeOf = TreeModelUtils.getSubTypeOf(schemaUrls, schemaQType);
			SchemaGlobalElement[] globalElements = SchemaUtils.getGlobalElements(schemaUrls, false);

			WidgetUtils widgetUtils = new WidgetUtils();
			EditorDialogPanel<ChangeImplementationTypeMetadataEditor> dialog =
				widgetUtils.<ChangeImplementationTypeMetadataEditor, ChangeImplementationTypeForXmlElementPresenter> createEditorDialog(
					ChangeImplementationTypeMetadataEditor.class, new ChangeImplementationTypeForXmlElementPresenter(commandStack, eventBus, dataMapper,
							metadataType, accessor, subTypeOf, globalElements, metadataToBeReplaced, elementXPath),
					"Select the implementation Type", "");
			dialog.open();
		} else {
			// Any other definition, including null, leaves the model unchanged.
			return;
		}
	}

	/**
	 * Casts the accessor's format properties to IXMLFormatProperties, so non-XML formats throw
	 * ClassCastException. It is called afresh on each isEnabled and run.
	 */
	protected IMetadataDataSourceDefinition getDataSourceDefinition() {
		IXMLFormatProperties mappingFormatProperties = (IXMLFormatProperties) accessor.getMappingFormatProperties();
		IMetadataDataSourceDefinition metadataDataSourceDefinition = mappingFormatProperties.getDataSourceDefinition();
		return metadataDataSourceDefinition;
	}

}
