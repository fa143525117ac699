/*
 * Supplies preview values for the fields of one side of the selected mapping, input or output as
 * fixed at construction, read from files the last preview run wrote. Event-bus listeners keep the
 * shared state current: selecting or unselecting an association sets the mapping, a finished
 * preview stores its result, and opening a flow clears the result; each of them drops the cached
 * record. getFieldPreviewValue reads the first record for the side's edge once, caches it, and
 * answers later lookups from that cache until one of those events resets it.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.MetadataException;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IPreviewExecutedListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataAssociationAdaptor;

import java.io.File;
import java.io.IOException;

import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.tape.DataRecordTape;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Analyze the data source preview result.
 * 
 */
public class PreviewResultAnalyzer {
	private MetadataType metadataType;
	private EventBus bus;
	private PreviewResult result;
	private IMetadataAssociation mapping;
	
	/**
	 * First record of the current edge's file; null forces a reread on the next lookup.
	 */
	private DataRecord dataRecord;
	
	public PreviewResultAnalyzer(EventBus bus, MetadataType metadataType) {
		this.bus = bus;
		this.metadataType = metadataType;
		// register with priority lower than standard to trigger all the listeners before starting reading data from the tape
		this.bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {
			public void onAssociationUnselected(IMetadataAssociation mapping) {
				dataRecord = null;
				setMapping(null);
			}
			public void onAssociationSelected(IMetadataAssociation mapping) {
				dataRecord = null;
				setMapping(mapping);
			}	
		}, Integer.MIN_VALUE);
		
		this.bus.registerListener(DataMapperEventTypes.ON_PREVIEW_EXECUTED, new IPreviewExecutedListener() {

			@Override
			public void onPreviewExecuted(PreviewResult result) {
				// Clearing first drops the record cached from the previous run.
				clear();
				setResult(result);
			}
			
		}, 0);
		
		this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				clear();
				
			}	
		});
	}
	
	/**
	 * Needs a result, a selected mapping, and a field whose parent is this side's metadata by
	 * identity; getFieldPreviewValue depends on the first two being non-null.
	 */
	public boolean isEnabled(FieldMetadata field) {
		if (result != null)
			if (mapping != null)
				if (field.getParentMetadata() == getMetadata()) 
					return true;
		return false;
	}
	
	/**
	 * Get preview value of given field.
	 */
	public Object getFieldPreviewValue(FieldMetadata field) {
		File previewDirectory = result.getPreviewDirectory();
		try {
			if (dataRecord == null) {
				DataRecordMetadata rdFileMeta = new DataRecordMetadata("recordOrdinal", DataRecordMetadata.DELIMITED_RECORD);
				rdFileMeta.addField(new DataFieldMetadata("ordinal", DataFieldMetadata.INTEGER_FIELD, ";"));
				DataRecord recordOrdinal = new DataRecord(rdFileMeta);
				recordOrdinal.init();
				
				int i = 0;
				File file;
				// Tries 0-<edgeId>.dbg through 4-<edgeId>.dbg and keeps the first that exists; for
				// edge E1 with only 2-E1.dbg present, the loop stops with i at 3.
				do {
					file = new File(previewDirectory, "" + i + "-"
							+ getEdgeId() + ".dbg");
					i++;
				} while (!file.exists() && i < 5);
				// With none of the five present it answers an empty string and caches nothing, so
				// the search repeats on the next call.
				if (!file.exists()) {
					return "";
				}
				
				String absolutePath = file.getAbsolutePath();
				DataRecordTape recordTape = new DataRecordTape(absolutePath, false, false);
				recordTape.open();
				recordTape.addDataChunk();
				recordTape.rewind(false);
				
				DataRecordMetadata metadata = getMetadata().getMetadata();
				dataRecord = new DataRecord(metadata);
				dataRecord.init();
				// The ordinal is read from the tape first, and the data record is read only when
				// the ordinal is not -1; a failed read leaves the record as initialized, yet it is
				// still cached.
				if (recordTape.get(recordOrdinal)) {
					if (!recordOrdinal.getField(0).getValue().equals(-1)) {
						try {
							recordTape.get(dataRecord);
						} catch (Exception e) {
						}
					}
				}
				recordTape.close();
			}
			
			String fieldName = field.getName().toString();
			// A field not in this side's record metadata gives null.
			if (!dataRecord.getMetadata().getFieldNamesMap().containsKey(fieldName))
				return null;
			
			DataField fieldValue = dataRecord.getField(fieldName);
			return fieldValue != null ? fieldValue.getValue() : null;
			
		} catch (IOException e) {
			e.printStackTrace();
			
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			
			throw new RuntimeException(e);
		} catch (MetadataException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	private GraphMetadata getMetadata() {
		return this.metadataType == MetadataType.Input ? getMapping().getInput() : getMapping().getOutput();
	}
	
	public String getEdgeId() {
		// The mapping must be a MetadataAssociationAdaptor; the chosen side's connector id names
		// the preview files.
		MetadataAssociationAdaptor currentMapping = (MetadataAssociationAdaptor) getMapping();
		
		return this.metadataType == MetadataType.Input ? currentMapping.getInputConnector().getId() : currentMapping.getOutputConnector().getId();
	}

	public PreviewResult getResult() {
		return result;
	}

	public void setResult(PreviewResult result) {
		this.result = result;
	}

	public IMetadataAssociation getMapping() {
		return mapping;
	}

	public void setMapping(IMetadataAssociation mapping) {
		this.mapping = mapping;
	}
	
	public void clear() {
		this.result = null;
		this.dataRecord = null;
	}
}
