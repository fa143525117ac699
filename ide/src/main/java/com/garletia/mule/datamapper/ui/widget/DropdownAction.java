/*
 * A JFace drop-down action that gathers other actions into an SWT menu. addAction mirrors each
 * action as a menu item with its text and image, keeps the item's enabled state in step with the
 * action, and runs the action when the item is chosen. runWithEvent pops the menu up under the
 * toolbar item that fired it.
 */
package com.garletia.mule.datamapper.ui.widget;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DropdownAction extends Action {

	private ArrayList<Action> actions;
	private Menu menu;
	
	public DropdownAction(String text, Control parent){
		super(text, IAction.AS_DROP_DOWN_MENU);
		actions = new ArrayList<Action>();
		menu = new Menu(parent);
	}

	public void addAction(final Action action) {
		actions.add(action);
		final MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.setText(action.getText());
		ImageDescriptor imageDescriptor = action.getImageDescriptor();
		if(imageDescriptor != null) {
			menuItem.setImage(imageDescriptor.createImage());
		}
		action.addPropertyChangeListener(new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only changes to the enabled state are mirrored; text or image changes made later
				// do not reach the menu item.
				if(event.getProperty().equals("enabled")) {
					menuItem.setEnabled(action.isEnabled());
				}
			}
		});
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				action.run();
			}
		});
		menuItem.setEnabled(action.isEnabled());
	}
	
	@Override
	public void runWithEvent(Event event) {
		if(event.widget instanceof ToolItem) {
			ToolItem item = (ToolItem) event.widget;
			ToolBar toolBar = item.getParent();
			Rectangle rect = item.getBounds ();
			// The menu opens at the item's left x and at a y equal to the item's height in toolbar
			// coordinates, converted to screen coordinates; events not from a ToolItem do nothing.
			Point point = toolBar.toDisplay(new Point(rect.x, rect.height));
			menu.setLocation(point.x, point.y);
			menu.setVisible(true);
		}
}
}
