/*
 * Declares the event-bus keys for the data mapper editor. Each constant is an EventType built by
 * EventType.id from a string equal to the field's own name. Its type parameter fixes which
 * listener interface a handler registered under that key must implement, so a wrong pairing fails
 * at compile time. Event classes such as EditAssociationEvent return one of these constants from
 * getAssociatedType, and that is how a posted event finds its listeners. There is no instance
 * state; every member is a static final constant fixed when the class loads.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.editor.metadata.ICustomDelimiterEventHandler;

import org.mule.tooling.utils.eventbus.EventType;

/**
 * Holds only constants. Keep each id string equal to its field name, as every entry here does, and
 * give a new key an id that no other entry uses.
 */
public class DataMapperEventTypes {
    public static final EventType<IValidatedDataMapperFlowListener> ON_VALIDATED_DATAMAPPER_FLOW = EventType.id("ON_VALIDATED_DATAMAPPER_FLOW");
    public static final EventType<ISavedDataMapperFlowListener> ON_SAVED_DATAMAPPER_FLOW = EventType.id("ON_SAVED_DATAMAPPER_FLOW");
    public static final EventType<IOpenDataMapperFlowListener> ON_OPEN_DATAMAPPER_FLOW = EventType.id("ON_OPEN_DATAMAPPER_FLOW");
    public static final EventType<ICreateDataMapperFlowListener> ON_CREATE_DATAMAPPER_FLOW = EventType.id("ON_CREATE_DATAMAPPER_FLOW");
    public static final EventType<IMuleFlowProviderListener> ON_MULE_FLOW_PROVIDER_LOADED = EventType.id("ON_MULE_FLOW_PROVIDER_LOADED");
    public static final EventType<IClosedDataMapperFlowListener> ON_CLOSED_DATAMAPPER_FLOW = EventType.id("ON_CLOSED_DATAMAPPER_FLOW");
    public static final EventType<IInputArgumentListener> ON_INPUT_ARGUMENTS_LOADED = EventType.id("ON_INPUT_ARGUMENTS_LOADED");
    public static final EventType<IErrorThrownListener> ON_ERROR = EventType.id("ON_ERROR");
    public static final EventType<IAssociationSelectionListener> ON_ASSOCIATION_SELECTION_CHANGED = EventType.id("ON_ASSOCIATION_SELECTION_CHANGED");
    public static final EventType<IEditAssociationListener> ON_ASSOCIATION_EDITED = EventType.id("ON_ASSOCIATION_EDITED");
    /**
     * Target and source selection share ITreeMetadataElementSelectedListener, whose methods carry
     * no side argument. A handler that must know which side was selected therefore has to register
     * for each key separately.
     */
    public static final EventType<ITreeMetadataElementSelectedListener> ON_TARGET_METADATA_ELEMENT_SELECTED = EventType.id("ON_TARGET_METADATA_ELEMENT_SELECTED");
    public static final EventType<ITreeMetadataElementSelectedListener> ON_SOURCE_METADATA_ELEMENT_SELECTED = EventType.id("ON_SOURCE_METADATA_ELEMENT_SELECTED");
    public static final EventType<IRuleSelectionListener> ON_RULE_SELECTION_CHANGED = EventType.id("ON_RULE_SELECTION_CHANGED");
    public static final EventType<IEditMetadataRuleListener> ON_RULE_EDITED = EventType.id("ON_RULE_EDITED");
    public static final EventType<IAddMetadataRuleListener> ON_RULE_ADDED = EventType.id("ON_RULE_ADDED");
    public static final EventType<IRemoveMetadataRuleListener> ON_RULE_REMOVED = EventType.id("ON_RULE_REMOVED");
    public static final EventType<IPreviewExecutedListener> ON_PREVIEW_EXECUTED = EventType.id("ON_PREVIEW_EXECUTED");
    public static final EventType<IOpenAssociationAdvancedEditorListener> ON_OPEN_ASSOCIATION_EDITOR = EventType.id("ON_OPEN_ASSOCIATION_EDITOR");
    public static final EventType<IAddInputArgumentListener> ON_INPUT_ARGUMENT_ADDED = EventType.id("ON_INPUT_ARGUMENT_ADDED");
    public static final EventType<IAddOutputArgumentListener> ON_OUTPUT_ARGUMENT_ADDED = EventType.id("ON_OUTPUT_ARGUMENT_ADDED");
    public static final EventType<IAddMetadataFieldListener> ON_METADATA_FIELD_ADDED = EventType.id("ON_METADATA_FIELD_ADDED");
    public static final EventType<IEditMetadataFieldListener> ON_METADATA_FIELD_EDITED = EventType.id("ON_METADATA_FIELD_EDITED");
    public static final EventType<IRemoveMetadataFieldListener> ON_METADATA_FIELD_REMOVED = EventType.id("ON_METADATA_FIELD_REMOVED");
    public static final EventType<IRemoveInputArgumentListener> ON_INPUT_ARGUMENT_REMOVED = EventType.id("ON_INPUT_ARGUMENT_REMOVED");
    public static final EventType<IRemoveOutputArgumentListener> ON_OUTPUT_ARGUMENT_REMOVED = EventType.id("ON_OUTPUT_ARGUMENT_REMOVED");
    public static final EventType<IAddGraphMetadataListener> ON_METADATA_ADDED = EventType.id("ON_METADATA_ADDED");
    public static final EventType<IBulkAddGraphMetadataListener> ON_BULK_METADATA_ADDED = EventType.id("ON_BULK_METADATA_ADDED");
    public static final EventType<IBulkRemoveGraphMetadataListener> ON_BULK_METADATA_REMOVED = EventType.id("ON_BULK_METADATA_REMOVED");
    
    /**
     * Removes a single item, while the bulk keys just above deliver a List of GraphMetadata in one
     * call.
     */
    public static final EventType<IRemoveGraphMetadataListener> ON_METADATA_REMOVED = EventType.id("ON_METADATA_REMOVED");
    public static final EventType<IEditedGraphMetadataListener> ON_METADATA_EDITED = EventType.id("ON_METADATA_EDITED");
    public static final EventType<IAddLookupTableListener> ON_LOOKUP_ADDED = EventType.id("ON_LOOKUP_ADDED");
    public static final EventType<IRemoveLookupTableListener> ON_LOOKUP_REMOVED = EventType.id("ON_LOOKUP_REMOVED");
    public static final EventType<ILookupErrorListener> ON_LOOKUP_ERROR = EventType.id("ON_LOOKUP_ERROR");
    public static final EventType<IEditLookupTableListener> ON_LOOKUP_EDITED = EventType.id("ON_LOOKUP_EDITED");
    public static final EventType<IMappingCodeChangedListener> ON_MAPPING_CODE_CHANGED = EventType.id("ON_MAPPING_CODE_CHANGED");
    public static final EventType<IMappingEditorChangedListener> ON_MAPPING_EDITOR_CHANGED = EventType.id("ON_MAPPING_EDITOR_CHANGED");
    public static final EventType<IAddMetadataMappingListener> ON_METADATA_MAPPING_ADDED = EventType.id("ON_METADATA_MAPPING_ADDED");
    public static final EventType<IRemoveMetadataMappingListener> ON_METADATA_MAPPING_REMOVED = EventType.id("ON_METADATA_MAPPING_REMOVED");
    /**
     * Both delimiter keys use ICustomDelimiterEventHandler from the metadata package, so adding a
     * delimiter and selecting one reach the same handler type.
     */
    public static final EventType<ICustomDelimiterEventHandler> ON_CUSTOM_DELIMITER_ADDED = EventType.id("ON_CUSTOM_DELIMITER_ADDED");
    public static final EventType<ICustomDelimiterEventHandler> ON_DELIMITER_SELECTED = EventType.id("ON_DELIMITER_SELECTED");
}
