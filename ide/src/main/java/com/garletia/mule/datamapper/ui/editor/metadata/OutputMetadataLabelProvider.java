/*
 * Labels the output metadata tree and marks validation errors on it. The provider subscribes to
 * validated-flow events on the event bus and keeps the latest message list, which drives error
 * icons, red error tooltips and the tooltip text. When a node has no error, the tooltip shows the
 * script assigned to the field, and the font shows whether the current mapping uses that output
 * field.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IValidatedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.preview.PreviewResultAnalyzer;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.aldetec.ctl.ErrorMessage;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputMetadataLabelProvider extends MetadataLabelProvider implements IValidatedDataMapperFlowListener {

	/**
	 * Display.getCurrent() returns null off the UI thread, so this class must first be loaded on
	 * the SWT UI thread.
	 */
	public final static Color RED = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	private List<ValidationMessage> messages;
	
	public OutputMetadataLabelProvider(EventBus bus) {
		super(bus);
		bus.registerListener(DataMapperEventTypes.ON_VALIDATED_DATAMAPPER_FLOW, this);
		// Starts empty so getImage can loop over the messages before the first validation event
		// arrives.
		messages = new ArrayList<ValidationMessage>();
	}

	@Override
	protected GraphMetadata getMetadata() {
		return getCurrentMaping().getOutput();
	}
	
	public String getToolTipText(Object element) {
		TreeNode treeNode = (TreeNode) element;
		String exceptionToolTip = getExceptionToolTip(treeNode);
		// Error text takes precedence, and the script tooltip is used only when no message applies
		// to the node.
		return exceptionToolTip != null ? exceptionToolTip : getDefaultToolTipText(treeNode);
	}
	
	/**
	 * Only root metadata and field nodes can get error text. A root gathers every message: a
	 * message with a target field adds that field's name, and one without adds its error text. For
	 * example, errors on fields "id" and "name" give "This field/s contains error/s : id,name". A
	 * field uses the text of the first message that targets it.
	 */
	protected String getExceptionToolTip(TreeNode treeNode){
		if(getMessages() == null){
			return null;
		}
		Object value = treeNode.getValue();
		//Root Nodes
		if ((value instanceof GraphMetadata) && TreeMetadataUtils.isRootNode((GraphMetadata) value)) {
			String msgFormat = "This field/s contains error/s : ";
			String message ="";
			
			for (ValidationMessage valMessage : getMessages()) {
				if(valMessage.getTargetField() != null){
					if(!message.isEmpty()){
						message+=",";
					}
					message = message + valMessage.getTargetField().getName();
				}else{
					message = message + valMessage.getErrorMessage();
				}
			}
			
			if(!message.isEmpty()){
				return msgFormat + message;
			}
		//Field nodes
		} else if (value instanceof FieldMetadata){
			for (ValidationMessage valMessage : getMessages()) {
				if(valMessage.getTargetField() != null && valMessage.getTargetField().equals(value)){
					return valMessage.getErrorMessage();
				}
			}
		}
		return null;
	}
	
	/**
	 * Only field nodes with a current mapping get text, taken from the script analyzer's
	 * assignment code for that field; an empty assignment gives the no-script text, and any other
	 * case gives null.
	 */
	public String getDefaultToolTipText(TreeNode treeNode) {
		String toolTipText = null;
		Object value = treeNode.getValue();
		if (value instanceof FieldMetadata) {
			final FieldMetadata field = (FieldMetadata) value;
			if (getCurrentMaping() != null) {
				String exp = getCurrentMaping().getScriptAnalyzer().getAssignmentCode(field);
				toolTipText = exp.isEmpty() ? "No script assigned to this field." : "Assigned script : " + exp;
			}
		}
		return toolTipText;
	}
	
	public Color getToolTipForegroundColor(Object object) {
		String exceptionToolTip = getExceptionToolTip((TreeNode)object);
		// Red goes only with error tooltips; null is returned otherwise.
		return exceptionToolTip != null ? RED : null;
	}
	
	/**
	 * The first matching message decides the icon. Metadata nodes match only ERROR-level messages
	 * whose association output is that metadata, with separate icons for root and nested metadata.
	 * Field nodes match any message that targets them, whatever its level.
	 */
	public Image getImage(Object element) {
		TreeNode treeNode = (TreeNode) element;
		
		for (ValidationMessage valMessage : getMessages()) {
			if (valMessage.getType() == ErrorMessage.ErrorLevel.ERROR && (treeNode.getValue() instanceof GraphMetadata) && valMessage.getAssociation().getOutput().equals(treeNode.getValue())) {
				if (TreeMetadataUtils.isRootNode((GraphMetadata)treeNode.getValue())) {
					return DataMapperImages.get().getErrorImage("icons/element-16x16.gif");
				}else{
					return DataMapperImages.get().getErrorImage("icons/elementlist-16x16.png");
				}
			} else if((treeNode.getValue() instanceof FieldMetadata) && valMessage.getTargetField() != null && valMessage.getTargetField().equals(treeNode.getValue())){
				return DataMapperImages.get().getErrorImage("icons/attribute-16x16.png");
			}
		}
		
		return super.getImage(element);
	}
	
	/**
	 * With no current mapping, null is returned. Fields of the current output metadata are bold
	 * when no script uses them and italic when one does. Metadata nodes, output argument accessors
	 * and output arguments are bold, and every other value, including fields of other metadata, is
	 * italic.
	 */
	public Font getFont(Object element) {
		TreeNode treeNode = (TreeNode) element;

		if (getCurrentMaping() != null) {
			if (treeNode.getValue() instanceof FieldMetadata) {
				FieldMetadata fieldMetadata = (FieldMetadata) treeNode.getValue();
				if (fieldMetadata.getParentMetadata().equals(getMetadata())) {
					if (!getCurrentMaping().getScriptAnalyzer().isOutputFieldUsed((FieldMetadata) treeNode.getValue())) {
						return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
					} else {
						return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
					}
				}
			} else if (treeNode.getValue() instanceof GraphMetadata || treeNode.getValue() instanceof IOutputArgumentsAccessor || treeNode.getValue() instanceof OutputArgument) {
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			}
			return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
		}
		return null;
	}

	
	@Override
	public void onValidatedDataMapperFlow(List<ValidationMessage> messages) {
		// Only the stored list is replaced; nothing here causes a repaint.
		setMessages(messages);
	}

	public void setMessages(List<ValidationMessage> messages) {
		this.messages = messages;
	}
	
	public List<ValidationMessage> getMessages() {
		return messages;
	}

	@Override
	protected IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor() {
		// Returns null while no flow is set.
		return getFlow() != null? getFlow().getOutputMetadata() : null;
	}

	@Override
	protected PreviewResultAnalyzer createResultAnalyzer() {
		return new PreviewResultAnalyzer(bus, MetadataType.Output);
	}
}
