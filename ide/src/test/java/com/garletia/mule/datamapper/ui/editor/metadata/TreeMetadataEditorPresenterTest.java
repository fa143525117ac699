package com.garletia.mule.datamapper.ui.editor.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garletia.mule.datamapper.ui.example.IdeHost;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

/**
 * The element tree of the metadata editors: the type column's combo, in the plug-in's framework (IdeHost; needs a
 * display).
 */
public class TreeMetadataEditorPresenterTest {

	@BeforeClass
	public static void startIde() throws Exception {
		IdeHost.start(new File("target/editor-test"));
	}

	@Test
	public void typeComboClosedWithoutAChoiceKeepsTheType() throws Exception {
		IdeHost.call(getClass().getName(), "closeTypeCombo");
	}

	public static void closeTypeCombo() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TreeMetadataEditorPresenter.TypeElementEditingSupport support = new TreeMetadataEditorPresenter.TypeElementEditingSupport(
					new TreeViewer(shell), MappingFormat.CSV);
			// an element whose type CSV does not list: the combo opens on no entry and closes as it opened
			TreeMetadataElement element = new TreeMetadataElement(ElementMetadataType.get(), new QName("order"));
			CellEditor combo = support.getCellEditor(element);
			combo.setValue(support.getValue(element));
			support.setValue(element, combo.getValue());
			assertSame(ElementMetadataType.get(), element.getType());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void nonAdjacentSelectedSiblingsMoveOnePlaceEach() throws Exception {
		IdeHost.call(getClass().getName(), "moveNonAdjacent");
	}

	public static void moveNonAdjacent() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TreeMetadataEditorPresenter<TreeMetadataEditor> presenter = new TreeMetadataEditorPresenter<TreeMetadataEditor>(MappingFormat.CSV);
			TreeMetadataElement a = field("a"), b = field("b"), c = field("c"), d = field("d");
			presenter.getElements().addAll(Arrays.asList(a, b, c, d));
			TreeViewer viewer = new TreeViewer(shell, SWT.MULTI);
			viewer.setContentProvider(new TreeMetadataEditorContentProvider());
			viewer.setInput(presenter.getElements());
			// b and d selected (ctrl-click): up takes each past the unselected one above it, down back again
			viewer.setSelection(new StructuredSelection(Arrays.asList(b, d)));
			presenter.createMoveUpAction(viewer).onActionPerform();
			assertEquals(Arrays.asList(b, a, d, c), presenter.getElements());
			presenter.createMoveDownAction(viewer).onActionPerform();
			assertEquals(Arrays.asList(a, b, c, d), presenter.getElements());
		} finally {
			shell.dispose();
		}
	}

	private static TreeMetadataElement field(String name) {
		return new TreeMetadataElement(SimpleMetadataFieldType.String, new QName(name));
	}
}
