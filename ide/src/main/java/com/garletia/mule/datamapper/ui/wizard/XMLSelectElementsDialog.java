package com.garletia.mule.datamapper.ui.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

/**
 * Lets the user pick the elements of a schema's root element that the metadata keeps: a
 * check-box tree of the element paths, opened with the given paths checked.
 */
public class XMLSelectElementsDialog extends TitleAreaDialog {

	private final SchemaGlobalElement root;
	private final List<XPath> checked;
	private CheckboxTreeViewer viewer;

	public XMLSelectElementsDialog(Shell parentShell, SchemaGlobalElement root, XPath[] checkedElements) {
		super(parentShell);
		this.root = root;
		// Copies the given paths into a list of its own, so the caller's array is never changed. A
		// null array opens the dialog with nothing checked.
		this.checked = new ArrayList<XPath>(checkedElements == null ? new ArrayList<XPath>() : Arrays.asList(checkedElements));
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Select elements");
		setMessage("Check the elements the metadata should contain");
		viewer = new CheckboxTreeViewer(area, SWT.BORDER);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(new ElementContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ElementNode) element).path.getLastPathElementName();
			}
		});
		ElementNode rootNode = new ElementNode(new XPath(root.getName(), null), root.getType(), 0);
		// The input is an array because the content provider's getElements casts its input to
		// Object[].
		viewer.setInput(new ElementNode[] { rootNode });
		// Expands everything before checking, because the viewer can only check elements whose
		// tree items exist. MAX_DEPTH keeps this expansion finite.
		viewer.expandAll();
		// all() builds new node objects. They still match the viewer's items because node equality
		// compares only the path.
		for (ElementNode node : rootNode.all()) {
			viewer.setChecked(node, checked.contains(node.path));
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// The list is rebuilt only on OK. After Cancel, getCheckedElements still returns the paths
		// the dialog was opened with.
		checked.clear();
		for (Object element : viewer.getCheckedElements()) {
			checked.add(((ElementNode) element).path);
		}
		super.okPressed();
	}

	@Override
	protected Point getInitialSize() {
		return new Point(500, 600);
	}

	public XPath[] getCheckedElements() {
		return checked.toArray(new XPath[checked.size()]);
	}

	/** Deep schemas are cut at this depth, which also ends recursive types. */
	private static final int MAX_DEPTH = 10;

	private static class ElementNode {
		final XPath path;
		final SchemaType type;
		final int depth;

		ElementNode(XPath path, SchemaType type, int depth) {
			this.path = path;
			this.type = type;
			this.depth = depth;
		}

		/**
		 * Builds new nodes on every call, so callers get fresh objects each time. A null or simple
		 * type, or a node at MAX_DEPTH, has no children.
		 */
		List<ElementNode> children() {
			List<ElementNode> result = new ArrayList<ElementNode>();
			if (type != null && !type.isSimpleType() && depth < MAX_DEPTH) {
				for (SchemaProperty property : type.getElementProperties()) {
					QName name = property.getName();
					result.add(new ElementNode(new XPath(path, name, null), property.getType(), depth + 1));
				}
			}
			return result;
		}

		List<ElementNode> all() {
			List<ElementNode> result = new ArrayList<ElementNode>();
			result.add(this);
			for (ElementNode child : children()) {
				result.addAll(child.all());
			}
			return result;
		}

		/**
		 * Equality and the hash use only the path, so nodes rebuilt for the same path are
		 * interchangeable in the viewer and in the checked list.
		 */
		@Override
		public boolean equals(Object obj) {
			return obj instanceof ElementNode && path.equals(((ElementNode) obj).path);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}
	}

	private static class ElementContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return ((ElementNode) parentElement).children().toArray();
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			// Builds the whole child list just to test it for emptiness.
			return !((ElementNode) element).children().isEmpty();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}
	}
}
