/*
 * Lets a JFace table edit the name, key flag and type of the fields of one simple lookup table.
 * getValue reads a field's current value for the cell editor, and modify turns the edited value
 * into a command run on the shared GEF command stack. Results go out on the event bus: a refused
 * name fires an event carrying an error message, and an accepted edit fires one that clears the
 * shown error.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.ILookupErrorListener;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeKeyLookupFieldCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeNameLookupFieldCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeTypeLookupFieldCommand;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;
import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class LookupFieldCellModifier implements ICellModifier {

	private final CommandStack stack;
	private final ISimpleLookupTable model;
	private EventBus bus;

	/**
	 * Event that makes each lookup error listener on the bus remove the error it shows.
	 */
	private class ClearLookupErrorEvent implements IEvent<ILookupErrorListener> {

		@Override
		public EventType<ILookupErrorListener> getAssociatedType() {
			return DataMapperEventTypes.ON_LOOKUP_ERROR;
		}

		@Override
		public void dispatch(ILookupErrorListener handler) {
			handler.clearError();
		}

	}

	/**
	 * Event that makes lookup error listeners display the message it carries.
	 */
	private class DisplayLookupErrorEvent implements IEvent<ILookupErrorListener> {

		private String errorDescription;

		public DisplayLookupErrorEvent(String errorDescription) {
			this.errorDescription = errorDescription;
		}

		@Override
		public EventType<ILookupErrorListener> getAssociatedType() {
			return DataMapperEventTypes.ON_LOOKUP_ERROR;
		}

		@Override
		public void dispatch(ILookupErrorListener handler) {
			handler.displayError(errorDescription);
		}

	}

	public LookupFieldCellModifier(ISimpleLookupTable model, CommandStack stack, EventBus eventBus) {
		this.model = model;
		this.stack = stack;
		this.bus = eventBus;
	}

	/**
	 * Every property of every row is editable; values are checked in modify instead.
	 */
	@Override
	public boolean canModify(Object element, String property) {
		return true;
	}

	@Override
	public Object getValue(Object element, String property) {
		ILookupField field = (ILookupField) element;
		// The name and type property strings are column properties declared by LookupsListEditor,
		// while the key flag uses the literal property "key".
		if (property.equals(LookupsListEditor.KEY_NAME_COLUMN)) {
			return field.getName();
		} else if (property.equals("key")) {
			return field.isKey();
		} else if (property.equals(LookupsListEditor.KEY_TYPE_COLUMN)) {
			IMetadataType type = field.getType();
			// The type goes to the cell editor as an index, and modify later turns that index back
			// into a type through SimpleMetadataFieldType.values().
			return SimpleMetadataFieldType.indexOf(type);
		}

		return null;

	}

	@Override
	public void modify(Object element, String property, Object value) {
		// Unlike getValue, modify receives the table item that wraps the row, so the field is read
		// from the item's data.
		TableItem item = (TableItem) element;
		ILookupField field = (ILookupField) item.getData();

		if (property.equals(LookupsListEditor.KEY_NAME_COLUMN)) {
			String newName = String.valueOf(value);
			// A blank name is refused with an error, and no command runs, so the field keeps its
			// old name.
			if (!StringUtils.isBlank(newName)) {
				changeNotDuplicatedNames(field, newName);
			} else {
				bus.fireEvent(new DisplayLookupErrorEvent("Field names cannot be empty."));
			}
		} else if (property.equals("key")) {
			stack.execute(new ChangeKeyLookupFieldCommand(field, (Boolean) value));
		} else if (property.equals(LookupsListEditor.KEY_TYPE_COLUMN)) {
			// The edited value is a position in SimpleMetadataFieldType.values(); for example, 0
			// selects the first declared type.
			IMetadataType type = SimpleMetadataFieldType.values()[(Integer) value];
			stack.execute(new ChangeTypeLookupFieldCommand(field, type));
			bus.fireEvent(new ClearLookupErrorEvent());
		}
	}

	private void changeNotDuplicatedNames(ILookupField field, String newName) {
		// Setting the same name again runs no command but still clears any error left by an
		// earlier bad edit.
		if (!field.getName().equals(newName)) {
			if (!isDuplicatedName(newName)) {
				stack.execute(new ChangeNameLookupFieldCommand(field, newName));
				bus.fireEvent(new ClearLookupErrorEvent());
			} else {
				bus.fireEvent(new DisplayLookupErrorEvent("Field names should be uniques. Please select another field name"));
			}
		} else {
			bus.fireEvent(new ClearLookupErrorEvent());
		}
	}

	/**
	 * Names are compared without case against every field of the model, including the one being
	 * renamed, so renaming "code" to "Code" passes the exact check above but is refused here.
	 */
	private boolean isDuplicatedName(String newName) {
		List<ILookupField> fields = getModel().getFields();
		for (ILookupField field : fields) {
			if (field.getName().equalsIgnoreCase(newName)) {
				return true;
			}
		}
		return false;
	}

	public ISimpleLookupTable getModel() {
		return model;
	}
}
