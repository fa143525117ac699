/*
 * Keeps the arrow widget's content current by reloading it whenever the selected association
 * changes or a mapping's code is modified. start registers both listeners on the given bus. It
 * must be called after the widget exists, and each call adds another pair of listeners.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IMappingCodeChangedListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.widget.ArrowComposite;

import org.mule.tooling.utils.eventbus.EventBus;

public class MappingArrowUpdaterService {

	private ArrowComposite arrow;

	public MappingArrowUpdaterService(ArrowComposite arrow){
		this.arrow = arrow;
	}
	
	public void start(EventBus bus){
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED,new IAssociationSelectionListener(){
			@Override
			public void onAssociationUnselected(IMetadataAssociation mapping) {
				arrow.reload();
			}
			@Override
			public void onAssociationSelected(IMetadataAssociation mapping) {
				arrow.reload();
			}
		},Integer.MAX_VALUE);
		
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_CODE_CHANGED,new IMappingCodeChangedListener(){
						@Override
			public void onMappingCodeModified(IMetadataAssociation association) {
				arrow.reload();
			}
		},Integer.MAX_VALUE);
		
	
	}
	
	
	
}
