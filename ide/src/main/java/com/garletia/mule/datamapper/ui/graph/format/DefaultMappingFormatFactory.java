/*
 * Turns one mapping format value into the format-specific pieces the data mapper needs: property
 * editors, property holders, metadata generators, reload generators, tree mapping producers,
 * wizard panels and preview settings. The only state is the format passed to the constructor, and
 * all but the two properties methods construct new objects on every call, so the create methods
 * can be called in any order and repeatedly. Most methods pass an anonymous visitor to
 * format.visit and collect the chosen object in a one-element array, because an anonymous class
 * cannot assign a local variable of its enclosing method; createOutputMappingProducer switches on
 * the enum directly instead. Several methods return null for formats whose callback assigns
 * nothing.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.tordarel.gui.model.ETLGraph;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.action.IFromOppositeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.action.TreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.action.XMLTreeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.BeanMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.CSVMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.FixedWidthMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.JSONMetaDataModelGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.JSONMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.MapMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.MetaDataModelGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.XMLMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.XlsMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.XmlMetaDataModelGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.editor.properties.IMappingFormatPropertiesEditor;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatComponent;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IPreviewPanelConfiguration;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.service.impl.BeanTreeReaderMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.DecodeNameTreeWriterMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.ITreeMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.JSONTreeReaderMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.MapTreeReaderMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.MapTreeWriterMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.TreeReaderMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.TreeWriterMappingProducer;
import com.garletia.mule.datamapper.ui.graph.service.impl.XMLTreeWriterMappingProducer;
import com.garletia.mule.datamapper.ui.wizard.BeanMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.CSVMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.FixedWidthMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFactoryAccessor;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFormatPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.IMuleProjectAccessor;
import com.garletia.mule.datamapper.ui.wizard.JSONMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.MapMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.XMLMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.XlsMetadataPropertiesPanel;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.utils.eventbus.EventBus;
import org.garletia.mule.metadata.IDataSenseService;

/**
 * Implements IMappingFormatFactory for the formats covered by the visitor callbacks below: Xls,
 * XML, Map, JSON, fixed width, CSV and Bean.
 */
public class DefaultMappingFormatFactory implements IMappingFormatFactory {

    /**
     * Format every method dispatches on; it is set only by the constructor and never reassigned,
     * so one factory keeps producing objects for the same format.
     */
    private MappingFormat format;

    /**
     * No null check is made here; a null format surfaces later as a NullPointerException when a
     * method calls format.visit or switches on it.
     */
    public DefaultMappingFormatFactory(MappingFormat format) {
        this.format = format;
    }

    /**
     * Does not read this.format: a fresh DefaultMappingFormatPropertiesEditorFactory picks the
     * editor from accessor.getFormat() and opens it on the accessor before it is returned.
     */
    @Override
    public IMappingFormatPropertiesEditor createInputMappingFormatPropertiesEditor(IMetadataAccessor<?> accessor,
            Composite parent, CommandStack stack, IDataMapperFlow flow, EventBus bus) {
        return new DefaultMappingFormatPropertiesEditorFactory().createInputPropertiesEditor(accessor, parent, stack, flow, bus);
    }

    /**
     * Output counterpart of the method above, with the same delegation but the output editor
     * classes.
     */
    @Override
    public IMappingFormatPropertiesEditor createOutputMappingFormatPropertiesEditor(IMetadataAccessor<?> accessor, Composite parent,
            CommandStack stack, IDataMapperFlow flow, EventBus bus) {
        return new DefaultMappingFormatPropertiesEditorFactory().createOutputPropertiesEditor(accessor, parent, stack, flow, bus);
    }

    /**
     * The support, component, action-factory and preview objects are each built from this.format
     * alone, with no other inputs.
     */
    @Override
    public IMappingFormatSupports createMappingFormatSupports() {
        return new DefaultMappingFormatSupport(this.format);
    }

    /**
     * Delegates to the static DefaultMappingFormatDataHandlerFactory, passing the format first and
     * the service before the graph, an argument order that differs from this method's own
     * parameters.
     */
    @Override
    public IMappingFormatProperties createInputMappingFormatProperties(ETLGraph graph, IDataSenseService service,
            IProject project) {
        return DefaultMappingFormatDataHandlerFactory.createFormatInputProperties(this.format, service, graph, project);
    }

    @Override
    public IMappingFormatProperties createOutputMappingFormatProperties(ETLGraph graph, IDataSenseService service,
            IProject project) {
        return DefaultMappingFormatDataHandlerFactory.createFormatOutputProperties(this.format, service, graph, project);
    }

    @Override
    public IMappingFormatComponent createMappingFormatComponent() {
        return new DefaultMappingFormatComponent(this.format);
    }

    @Override
    public IMetadataEditorActionFactory createMetadataEditorActionFactory() {
        return new MetadataEditorActionFactory(this.format);
    }

    /**
     * Picks a generator by format and, for XML, Map and JSON, also by the runtime class of
     * dataSourceDefinition. The project argument dmFlow reaches only the Bean generator, and
     * metadataType is used by Xls, fixed width, CSV and Bean but not by the XML, Map or JSON
     * branches.
     */
    @Override
    public IMetadataGeneratorStrategy createMetadataGenerator(final IMetadataDataSourceDefinition dataSourceDefinition,
            final IMuleProject dmFlow, final MetadataType metadataType) {
        // One-element holder written by the visitor callback; it stays null unless a callback
        // assigns it, and that null is what gets returned.
        final IMetadataGeneratorStrategy[] result = new IMetadataGeneratorStrategy[1];
        this.format.visit(new IMappingFormatVisitor() {

            @Override
            public void visitXls(MappingFormat format) {
                XlsMetadataGenerator metadataGenerator = new XlsMetadataGenerator();
                // Xls needs a file-based definition; any other definition type throws
                // ClassCastException here. This generator is configured through setters, so both
                // the definition and the metadata type are set before it is stored.
                metadataGenerator.setDataSourceDefinition((FileBasedMetadataDataSourceDefinition) dataSourceDefinition);
                metadataGenerator.setMetadataType(metadataType);
                result[0] = metadataGenerator;
            }

            @Override
            public void visitXML(MappingFormat format) {
                // Tested with instanceof rather than cast, so a definition of neither tested type
                // leaves result[0] null and the method returns null instead of throwing.
                if (dataSourceDefinition instanceof XmlBasedMetadataDataSourceDefinition) {
                    result[0] = new XMLMetadataGenerator((XmlBasedMetadataDataSourceDefinition) dataSourceDefinition);
                } else if (dataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
                    result[0] = new XmlMetaDataModelGeneratorStrategy((MetaDataModelDataSourceDefinition) dataSourceDefinition);
                }
            }


            @Override
            public void visitMap(MappingFormat format) {
                // Same pattern as XML: a file-based definition gets a MapMetadataGenerator backed
                // by a tree metadata factory, a model-based one gets
                // MetaDataModelGeneratorStrategy, and any other type yields null.
                if (dataSourceDefinition instanceof FileBasedMetadataDataSourceDefinition) {
                    result[0] =
                            new MapMetadataGenerator((FileBasedMetadataDataSourceDefinition) dataSourceDefinition,
                                    new DefaultTreeMetadataFactoryImpl(new MetadataFactory()));
                } else if (dataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
                    result[0] = new MetaDataModelGeneratorStrategy((MetaDataModelDataSourceDefinition) dataSourceDefinition);
                }
            }

            @Override
            public void visitJSON(MappingFormat format) {
                if (dataSourceDefinition instanceof FileBasedMetadataDataSourceDefinition) {
                    result[0] = new JSONMetadataGenerator((FileBasedMetadataDataSourceDefinition) dataSourceDefinition);
                } else if (dataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
                    result[0] = new JSONMetaDataModelGeneratorStrategy((MetaDataModelDataSourceDefinition) dataSourceDefinition);
                }
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {
                // Fixed width takes the metadata type in its constructor but the definition
                // through a setter; the cast throws ClassCastException for a definition that is
                // not file-based.
                FixedWidthMetadataGenerator metadataGenerator = new FixedWidthMetadataGenerator(metadataType);
                metadataGenerator.setDataSourceDefinition((FileBasedMetadataDataSourceDefinition) dataSourceDefinition);
                result[0] = metadataGenerator;
            }

            @Override
            public void visitCSV(MappingFormat format) {
                // Each CSV generator gets its own new MetadataFactory, and the same file-based
                // cast rule applies on the next statement.
                CSVMetadataGenerator metadataGenerator =
                        new CSVMetadataGenerator(metadataType, new MetadataFactory());
                metadataGenerator.setDataSourceDefinition((FileBasedMetadataDataSourceDefinition) dataSourceDefinition);
                result[0] = metadataGenerator;
            }

            @Override
            public void visitBean(MappingFormat format) {
                // Bean is the only branch that passes the definition uncast and the only one that
                // uses the project, so any definition type is accepted here.
                BeanMetadataGenerator metadataGenerator = new BeanMetadataGenerator(dataSourceDefinition, dmFlow, metadataType);
                result[0] = metadataGenerator;
            }
        });
        return result[0];
    }

    @Override
    public IPreviewPanelConfiguration createPreviewPanelConfiguration() {
        return new DefaultPreviewPanelConfiguration(this.format);
    }

    /**
     * Returns an IFromOppositeMetadataGenerator for the format, or null for Xls and Bean, whose
     * callbacks assign nothing. Only fixed width and CSV use the type argument, and unlike
     * createMetadataGenerator no data source definition is attached to the generators built here.
     */
    @Override
    public IFromOppositeMetadataGenerator createMetadataReloadGenerator(final MetadataType type) {
        final IFromOppositeMetadataGenerator[] result = new IFromOppositeMetadataGenerator[1];
        this.format.visit(new IMappingFormatVisitor() {
            @Override
            public void visitXls(MappingFormat format) {
            }

            @Override
            public void visitXML(MappingFormat format) {
                // XML gets its own XMLTreeMetadataGenerator, while Map and JSON below share the
                // plain TreeMetadataGenerator; each wraps a new DefaultTreeMetadataFactoryImpl
                // over a new MetadataFactory.
                result[0] = new XMLTreeMetadataGenerator(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()));
            }

            @Override
            public void visitMap(MappingFormat format) {
                result[0] = new TreeMetadataGenerator(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()));
            }

            @Override
            public void visitJSON(MappingFormat format) {
                result[0] = new TreeMetadataGenerator(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()));
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {
                // FixedWidthMetadataGenerator and CSVMetadataGenerator are the same classes
                // returned by createMetadataGenerator, so both are assignable to
                // IFromOppositeMetadataGenerator as well as IMetadataGeneratorStrategy.
                result[0] = new FixedWidthMetadataGenerator(type);
            }

            @Override
            public void visitCSV(MappingFormat format) {
                result[0] = new CSVMetadataGenerator(type, new MetadataFactory());
            }

            @Override
            public void visitBean(MappingFormat format) {
            }

        });
        return result[0];
    }

    /**
     * Returns a reader-side tree mapping producer for XML, Map, JSON and Bean; Xls, fixed width
     * and CSV leave the holder empty, so callers get null for those formats.
     */
    @Override
    public ITreeMappingProducer createInputMappingProducer() {
        final ITreeMappingProducer[] result = new ITreeMappingProducer[1];

        this.format.visit(new IMappingFormatVisitor() {

            @Override
            public void visitXls(MappingFormat format) {

            }

            // XML uses the generic tree reader with its constructor flag set to true, while Map,
            // JSON and Bean each have a dedicated reader class.
            @Override
            public void visitXML(MappingFormat format) {
                result[0] = new TreeReaderMappingProducer(true);
            }

            @Override
            public void visitMap(MappingFormat format) {
                result[0] = new MapTreeReaderMappingProducer();
            }

            @Override
            public void visitJSON(MappingFormat format) {
                result[0] = new JSONTreeReaderMappingProducer();
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {

            }

            @Override
            public void visitCSV(MappingFormat format) {

            }

            @Override
            public void visitBean(MappingFormat format) {
                result[0] = new BeanTreeReaderMappingProducer();
            }
        });

        return result[0];
    }

    /**
     * Unlike the other methods this switches on the enum, so a non-null format always gets a
     * producer and none returns null; XML, JSON and Map have dedicated writers, JSON through the
     * name-decoding writer.
     */
    @Override
    public ITreeMappingProducer createOutputMappingProducer() {
        switch (this.format) {
            case XML:
                return new XMLTreeWriterMappingProducer();
            case JSON:
                return new DecodeNameTreeWriterMappingProducer();
            case MAP:
                return new MapTreeWriterMappingProducer();
            // Xls, fixed width, CSV, Bean and any other enum value all fall through to the generic
            // TreeWriterMappingProducer.
            default:
                return new TreeWriterMappingProducer();
        }
    }

    /**
     * Creates the wizard panel for the format; parent, the metadata factory accessor, the project
     * accessor and type are passed unchanged to each panel, and each panel is constructed with 0
     * as its second argument.
     */
    @Override
    public IMetadataFormatPropertiesPanel createWizardMetadataEditor(final Composite parent, int style,
            final IMetadataFactoryAccessor metadataFactoryAccessor, final IMuleProjectAccessor muleProject,
            final MetadataType type) {
        final IMetadataFormatPropertiesPanel[] result = new IMetadataFormatPropertiesPanel[1];
        // Each of the seven callbacks assigns a panel, one class per format, so the holder is
        // filled whenever format.visit invokes one of them.
        this.format.visit(new IMappingFormatVisitor() {

            @Override
            public void visitXls(MappingFormat format) {
                result[0] = new XlsMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }

            @Override
            public void visitXML(MappingFormat format) {
                result[0] = new XMLMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }

            @Override
            public void visitMap(MappingFormat format) {
                result[0] = new MapMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }

            @Override
            public void visitJSON(MappingFormat format) {
                result[0] = new JSONMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {
                result[0] =
                        new FixedWidthMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }

            @Override
            public void visitCSV(MappingFormat format) {
                result[0] = new CSVMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }

            @Override
            public void visitBean(MappingFormat format) {
                result[0] = new BeanMetadataPropertiesPanel(parent, 0, metadataFactoryAccessor, muleProject, type);
            }
        });

        return result[0];
    }

}
