/*
 * Builds tree metadata from a map-shaped example file. The file is evaluated with GroovyUtils, the
 * resulting object is passed to MappingFormatMetadataFactory under the name "mapMetadata", and the
 * fields of each resulting GraphMetadata are sorted. The overload generateMetadata(MetaDataModel,
 * QName) turns list, defined-map and simple models into TreeMetadataElement nodes, and
 * addKeyChildElements recurses into each map key. That overload reads the progressMonitor field,
 * which only the file-based generateMetadata sets, so the file-based call must run first.
 * setProperties turns on in-memory caching for properties that are memory-cache-aware.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.GroovyUtils;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.IProgressMonitor;
import org.mule.common.metadata.DefinedMapMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.SimpleMetaDataModel;
import org.mule.common.metadata.datatype.DataType;

public class MapMetadataGenerator implements IMetadataGeneratorStrategy, IMappingFormatPropertiesModifier {

    private FileBasedMetadataDataSourceDefinition definition;
    private ITreeMetadataFactory metadataFactory;
    /**
     * Kept from the last file-based generation so the recursive tree overload can poll it for
     * cancellation.
     */
    private IProgressMonitor progressMonitor;

    public MapMetadataGenerator(FileBasedMetadataDataSourceDefinition definition,
            ITreeMetadataFactory metadataFactory) {
        this.definition = definition;
        this.metadataFactory = metadataFactory;
    }

    public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {

        this.progressMonitor = progressMonitor;
        // Starts as an empty list; because every exception is rethrown, the sort loop only ever
        // sees the factory's result.
        List<GraphMetadata> result = Collections.<GraphMetadata>emptyList();

        // generate
        try {

            String filePath = definition.getFilePath();

            // The evaluated value of the file, not its raw text, is the example that the map
            // metadata is built from.
            Object eval = GroovyUtils.eval(new File(filePath));
            result = new MappingFormatMetadataFactory().createMapMetadataFromExample(eval, "mapMetadata",
                    progressMonitor);

        } catch (Exception e) {
            // Any failure, including a missing file, is wrapped unchecked, with no dialog shown.
            throw new RuntimeException(e);
        }

        for (GraphMetadata graphMetadata : result) {
            TreeMetadataUtils.sortFields(graphMetadata);
        }

        return result;
    }

    private ITreeMetadataFactory getTreeMetadataFactory() {
        return metadataFactory;
    }

    public void setDataSourceDefinition(FileBasedMetadataDataSourceDefinition definition) {
        this.definition = definition;
    }

    /**
     * Only the presence of a definition is checked; the file path itself is not validated here.
     */
    public boolean isComplete() {
        if (definition != null) {
            return true;
        }
        return false;
    }

    public void setMetaDataModel(MetaDataModel model) {
        // input model is ignored, metadata is generated from the file
    }

    /**
     * Cancellation is checked on every visited model, so a cancel stops the recursion at the next
     * node with CancellationException. Models that are not list, defined-map or simple give null,
     * which addKeyChildElements skips.
     */
    public TreeMetadataElement generateMetadata(MetaDataModel dataModel, QName name) {
        if (progressMonitor.isCanceled()) {
            throw new CancellationException();
        }

        if (dataModel instanceof ListMetaDataModel) {
            ListMetaDataModel listModel = (ListMetaDataModel) dataModel;
            MetaDataModel elementModel = listModel.getElementModel();
            DataType dataType = elementModel.getDataType();
            // The list node's type wraps the element's data type; for example, a list of strings
            // becomes a ListMetadataType over String, and a list of maps becomes one over
            // ElementMetadataType. Only lists of maps get children; other lists stay leaf nodes.
            TreeMetadataElement parentElement = new TreeMetadataElement(
                    new ListMetadataType(asMetadataFieldType(dataType)), name);

            // a list of maps gets the keys of its element model as children
            if (elementModel instanceof DefinedMapMetaDataModel) {
                DefinedMapMetaDataModel mapModel = (DefinedMapMetaDataModel) elementModel;
                addKeyChildElements(mapModel, parentElement);
            }

            return parentElement;
        }

        if (dataModel instanceof DefinedMapMetaDataModel) {
            DefinedMapMetaDataModel mapModel = (DefinedMapMetaDataModel) dataModel;
            TreeMetadataElement parentElement = new TreeMetadataElement(
                    asMetadataFieldType(mapModel.getDataType()), name);

            addKeyChildElements(mapModel, parentElement);

            return parentElement;
        }

        if (dataModel instanceof SimpleMetaDataModel) {
            SimpleMetaDataModel simpleModel = (SimpleMetaDataModel) dataModel;
            DataType dataType = simpleModel.getDataType();
            TreeMetadataElement treeMetadataElement = new TreeMetadataElement(asMetadataFieldType(dataType),
                    name);
            // ENUM maps to String in asMetadataFieldType and gets no implementation class; every
            // other simple type records the model's implementation class.
            if (dataType != DataType.ENUM) {
                treeMetadataElement.setImplementationClass(simpleModel.getImplementationClass());
            }
            return treeMetadataElement;
        }

        return null;
    }

    /**
     * Each key's value model is turned into a child node named after the key. Keys whose value
     * model gives null are left out. The children are added in the key set's iteration order.
     */
    public void addKeyChildElements(DefinedMapMetaDataModel mapModel, TreeMetadataElement parentElement) {
        // add a child element for each key of the map
        Set<String> keys = mapModel.getKeys();
        for (Object key : keys) {
            MetaDataModel valueModel = mapModel.getValueMetaDataModel((String) key);
            // The key goes through QNameUtils.escapeName before it becomes the local part of the
            // child's QName.
            TreeMetadataElement generatedMetadata = generateMetadata(valueModel, new QName(QNameUtils
                    .escapeName((String) key)));
            if (generatedMetadata != null) {
                parentElement.addChild(generatedMetadata);
            }
        }
    }

    /**
     * Maps a DataType to the tree's field type. NUMBER and DOUBLE both give Number; ENUM and any
     * unlisted type give String; POJO and MAP give the element type; LIST gives a list type whose
     * element type is null. For example, DATE_TIME gives Calendar.
     */
    public static IMetadataType asMetadataFieldType(DataType dataType) {
        switch (dataType) {
        case BOOLEAN:
            return SimpleMetadataFieldType.Boolean;
        case NUMBER:
        case DOUBLE:
            return SimpleMetadataFieldType.Number;
        case INTEGER:
            return SimpleMetadataFieldType.Integer;
        case DECIMAL:
            return SimpleMetadataFieldType.Decimal;
        case STRING:
            return SimpleMetadataFieldType.String;
        case LONG:
            return SimpleMetadataFieldType.Long;
        case BYTE:
            return SimpleMetadataFieldType.Byte;
        case ENUM:
            return SimpleMetadataFieldType.String;
        case DATE:
            return SimpleMetadataFieldType.Date;
        case DATE_TIME:
            return SimpleMetadataFieldType.Calendar;
        case POJO:
            return ElementMetadataType.get();
        case LIST:
            return new ListMetadataType(null);
        case MAP:
            return ElementMetadataType.get();
        default:
            return SimpleMetadataFieldType.String;
        }
    }

    /**
     * Properties that are not memory-cache-aware are left unchanged.
     */
    public void setProperties(IMappingFormatProperties properties) {
        if (properties instanceof IMemoryCacheAware) {
            ((IMemoryCacheAware) properties).setInMemoryCache(true);
        }
    }
}
