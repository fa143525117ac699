/*
 * Builds graph metadata from XML schema files. The schema paths and the global element name come
 * from the XML data source definition; the schemas are parsed into global elements, a root is
 * chosen, and MappingFormatMetadataFactory creates the metadata, limited by the current tree
 * filter. openFilterEditor lets the user pick which elements to keep, pre-checking the XPaths
 * already in the existing metadata, and installs an XPathFilter that later generations use. When
 * no global elements or no root can be found, getSchemaInformation returns null and generation
 * returns an empty list.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.properties.IXMLFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IXMLFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.impl.Encoding;
import com.garletia.mule.datamapper.ui.utils.Pair;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.wizard.XMLSelectElementsDialog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.metadata.utils.SchemaUtils;
import org.mule.tooling.model.messageflow.util.ObjectHolder;

public class XMLMetadataGenerator implements IMetadataGeneratorStrategy,
        IMappingFormatPropertiesModifier, ITreeMetadataFilterAware {

    private XmlBasedMetadataDataSourceDefinition dataSourceDefinition;
    /**
     * Passed to the factory on each generation; it stays null until setTreeMetadataFilter or a
     * confirmed filter dialog sets it.
     */
    private ITreeMetadataFilter filter;

    public XMLMetadataGenerator(XmlBasedMetadataDataSourceDefinition dataSourceDefinition) {
        this.dataSourceDefinition = dataSourceDefinition;
    }

    public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
        // Stays empty when the schema information cannot be resolved.
        List<GraphMetadata> result = Collections.<GraphMetadata>emptyList();

        /* source tree */
        Pair<SchemaGlobalElement, SchemaGlobalElement[]> schemaInformation = getSchemaInformation();
        if (schemaInformation != null) {
            result = doGenerateMetadata(progressMonitor, schemaInformation.getLeft(),
                    schemaInformation.getRight());
        }

        return result;
    }

    /**
     * Each schema path becomes a file URL; one malformed URL aborts the whole lookup with a
     * RuntimeException instead of skipping that file. Returns null when no global elements are
     * found or no root matches.
     */
    protected Pair<SchemaGlobalElement, SchemaGlobalElement[]> getSchemaInformation() {
        String globalElement = getGlobalElement();
        String[] schemaFilePaths = getSchemaFilePath();
        URL[] schemaUrls = new URL[schemaFilePaths.length];
        for (int i = 0; i < schemaFilePaths.length; i++) {
            try {
                schemaUrls[i] = new File(schemaFilePaths[i]).toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }

        // getting the schema parsed and ready
        SchemaGlobalElement[] globalElementArray = SchemaUtils.getGlobalElements(schemaUrls, false);

        if (globalElementArray != null) {
            // QName.valueOf accepts either "{namespace}local" or a bare local name, so the stored
            // name must use one of these forms to match.
            SchemaGlobalElement rootElement = this.searchRootGlobalElement(globalElementArray,
                    QName.valueOf(globalElement));
            if (rootElement != null) {
                return new Pair<SchemaGlobalElement, SchemaGlobalElement[]>(rootElement,
                        globalElementArray);
            } else {
                // A missing root is only logged as a warning; the caller gets null and produces no
                // metadata.
                MuleCorePlugin.logWarning("No Global Element was found");
            }

        }

        return null;
    }

    protected String getGlobalElement() {
        return getXMLDataSourceDefinition().getGlobalElement();
    }

    protected String[] getSchemaFilePath() {
        return getXMLDataSourceDefinition().getSchemaFilePaths();
    }

    /**
     * Only checks that the path array exists; an empty array still counts as complete.
     */
    public boolean isComplete() {
        if (getSchemaFilePath() != null) {
            return true;
        }
        return false;
    }

    public XmlBasedMetadataDataSourceDefinition getXMLDataSourceDefinition() {
        return dataSourceDefinition;
    }

    protected List<GraphMetadata> doGenerateMetadata(IProgressMonitor progressMonitor,
            SchemaGlobalElement rootElement, SchemaGlobalElement[] globalElementArray) {
        // generate the metadata of the source tree
        return new MappingFormatMetadataFactory().createXMLMetadata(globalElementArray, rootElement,
                progressMonitor, filter);
    }

    /**
     * With exactly one global element, that element is returned whatever its name. Otherwise the
     * first element whose QName equals the requested one is returned, or null if none matches or
     * the array is empty. For example, globals {a, b} with root b give b, while a single global c
     * is returned even when b was requested.
     */
    protected SchemaGlobalElement searchRootGlobalElement(SchemaGlobalElement[] globalElements,
            QName rootElement) {
        SchemaGlobalElement defaultElement = null;
        if (globalElements.length == 1) {
            defaultElement = globalElements[0];
        } else {
            for (SchemaGlobalElement schemaGlobalElement : globalElements) {
                if (schemaGlobalElement.getName().equals(rootElement)) {
                    defaultElement = schemaGlobalElement;
                    break;
                }
            }
        }
        return defaultElement;
    }

    public void setProperties(IMappingFormatProperties properties) {
        // Assumes XML format properties; any other properties type fails this cast.
        IXMLFormatProperties xmlFormatProperties = (IXMLFormatProperties) properties;

        // initialise encoding
        xmlFormatProperties.setEncoding(Encoding.getDefault());
        // Only output properties get in-memory caching; the cast assumes they are also
        // memory-cache-aware.
        if (xmlFormatProperties instanceof IXMLFormatOutputProperties) {
            ((IMemoryCacheAware) xmlFormatProperties).setInMemoryCache(true);
        }
    }

    public void setTreeMetadataFilter(ITreeMetadataFilter filter) {
        this.filter = filter;
    }

    /**
     * Runs the dialog on the UI thread with syncExec, so the holder is set before the method
     * returns. Returns false when no schema information is found or the dialog is cancelled, and
     * true once a new filter is installed. The holder exists because the Runnable cannot assign a
     * local variable.
     */
    public boolean openFilterEditor(final IMetadataAccessor<IMappingFormatProperties> metadataAccesor) {
        final ObjectHolder<Boolean> result = new ObjectHolder<Boolean>(true);
        Display.getDefault().syncExec(new Runnable() {

            public void run() {
                // select the whitelist elements
                Pair<SchemaGlobalElement, SchemaGlobalElement[]> schemaInformation = getSchemaInformation();
                if (schemaInformation == null) {
                    result.set(false);
                    return;
                }
                Collection<XPath> elementsXPaths = getElementsXPaths(metadataAccesor);
                XMLSelectElementsDialog selectElementsDialog = new XMLSelectElementsDialog(Display
                        .getCurrent().getActiveShell(), schemaInformation.getLeft(), elementsXPaths
                        .toArray(new XPath[elementsXPaths.size()]));
                // The filter is replaced only on OK; cancelling keeps the previous filter.
                if (selectElementsDialog.open() == Window.OK) {
                    XPath[] preSelectedProperties = selectElementsDialog.getCheckedElements();
                    setTreeMetadataFilter(new XPathFilter(Arrays.asList(preSelectedProperties)));
                } else {
                    result.set(false);
                }
            }
        });

        return result.get();
    }

    /**
     * Collects the XPaths to pre-check: each metadata record's XPath with its ancestors, plus the
     * parent path of every non-internal field. For example, a field at /a/b/c adds /a/b. The set
     * drops duplicates.
     */
    public Collection<XPath> getElementsXPaths(IMetadataAccessor<IMappingFormatProperties> metadataAccesor) {
        /* adding existing values */
        Set<XPath> result = new HashSet<XPath>();
        List<GraphMetadata> graphMetadata = metadataAccesor.getGraphMetadata();
        for (GraphMetadata metadata : graphMetadata) {
            // adding the elements themselves
            addMetadataXPaths(result, metadata);

            // adding the parent xpaths of the fields
            List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
            for (FieldMetadata fieldMetadata : fields) {
                if (!TreeMetadataUtils.isInternalField(fieldMetadata)) {
                    XPath fieldXPath = TreeMetadataUtils.getFieldXPath(fieldMetadata);
                    if (!result.contains(fieldXPath.getParentPath())) {
                        result.add(fieldXPath.getParentPath());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks up the parent chain and stops at the root or at the first path already in the set. For
     * example, with /a already present, /a/b/c adds /a/b/c and /a/b and then stops.
     */
    protected void addMetadataXPaths(Set<XPath> result, GraphMetadata metadata) {
        XPath xPath = TreeMetadataUtils.getMetadataXPath(metadata);
        while (xPath != null && !result.contains(xPath)) {
            result.add(xPath);
            xPath = xPath.getParentPath();
        }
    }

}
