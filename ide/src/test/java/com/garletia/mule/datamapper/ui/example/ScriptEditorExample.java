package com.garletia.mule.datamapper.ui.example;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.mule.tooling.utils.eventbus.EventBus;

import com.garletia.mule.datamapper.ui.editor.association.script.ScriptEditor;

/**
 * Does the IDE's part for the script view of the mapping editor: opens a shell holding the
 * editor's ScriptEditor on an event bus and command stack of its own. With a file name argument
 * it saves a screenshot of the shell there and closes; otherwise it runs until the shell is
 * closed.
 */
public class ScriptEditorExample {

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Data mapping script");
		shell.setLayout(new FillLayout());
		new ScriptEditor(shell, SWT.NONE, new EventBus(), new CommandStack());
		shell.setSize(640, 400);
		shell.open();
		if (args.length > 0) {
			for (int i = 0; i < 50; i++) {
				while (display.readAndDispatch()) {
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			GC gc = new GC(shell);
			Image image = new Image(display, shell.getSize().x, shell.getSize().y);
			gc.copyArea(image, 0, 0);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(args[0], SWT.IMAGE_PNG);
			image.dispose();
		} else {
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		display.dispose();
	}
}
