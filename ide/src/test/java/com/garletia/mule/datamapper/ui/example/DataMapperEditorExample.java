package com.garletia.mule.datamapper.ui.example;

import java.io.File;

/**
 * The example of the data-mapper editor: starts the IDE's part (IdeHost) and opens the editor on a .grf file in
 * a shell. Arguments: the .grf file (default: the example mapping of the test resources), then optionally a PNG
 * file: with it the example saves a picture of the open editor there and exits; without it it runs until the
 * shell is closed.
 */
public class DataMapperEditorExample {

	public static void main(String[] args) throws Exception {
		String grf = args.length > 0 ? args[0] : "ide/src/test/resources/example/people.grf";
		IdeHost.start(new File("ide/target/example"));
		try {
			// The call goes through IdeHost so show runs inside the framework, with the plug-in's
			// class loader. A null picture path means the example runs until the shell is closed.
			IdeHost.call(DataMapperEditorExample.class.getName(), "show", new File(grf).getAbsolutePath(), args.length > 1 ? args[1] : null);
		} finally {
			// This runs in finally so the framework shuts down even when show throws.
			IdeHost.stop();
		}
	}

	/**
	 * Inside the framework: opens the editor, prints what its trees show and the preview (or the editor's error page
	 * on a file it cannot read), then waits or takes the picture.
	 */
	public static void show(String grf, String png) throws Exception {
		EditorSession session = EditorSession.open(grf);
		if (session.errorMessage() != null) {
			System.out.println("error page: " + session.errorMessage());
		} else {
			System.out.println("mappings: " + session.editor().getDataMapperFlow().getMappings().size());
			for (java.util.List<String> tree : session.treeTexts()) {
				System.out.println("tree: " + tree);
			}
			// the preview runs when the mapping opens (its sample file is there and "update preview on save" is on)
			session.waitFor(() -> !session.editor().getPreviewPanel().getTextViewer().getText().isEmpty(), 20000);
			System.out.println("preview:\n" + session.editor().getPreviewPanel().getTextViewer().getText());
		}
		// With a picture path, the session is closed after the picture, so main returns and the
		// framework stops.
		if (png != null) {
			session.screenshot(png);
			session.close();
		} else {
			session.run();
		}
	}
}
