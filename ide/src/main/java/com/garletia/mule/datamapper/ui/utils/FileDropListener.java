package com.garletia.mule.datamapper.ui.utils;

import java.io.File;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Text;

/**
 * Lets a file be dropped on a text field: the first dropped file is handed to
 * {@link #handleFile(File)}.
 */
public abstract class FileDropListener extends DropTargetAdapter {

	public FileDropListener(Text text) {
		// Only file transfers are accepted, as copy or default operations.
		DropTarget target = new DropTarget(text, DND.DROP_COPY | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		target.addDropListener(this);
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		// Any drag is shown as a copy, whatever the source proposed.
		event.detail = DND.DROP_COPY;
	}

	@Override
	public void drop(DropTargetEvent event) {
		// Only the first dropped path is used. An empty list or any other data is ignored.
		if (event.data instanceof String[] && ((String[]) event.data).length > 0) {
			handleFile(new File(((String[]) event.data)[0]));
		}
	}

	protected abstract void handleFile(File dropedFile);
}
