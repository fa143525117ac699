/*
 * Draws curved arrows across this canvas that join items in a left and a right tree viewer, and
 * lets the user pick them with the mouse. reload asks the content provider for arrow data for the
 * input and sorts it by z-index. Each paint clears the hit list, finds each endpoint's tree item,
 * works out its y position and draws a clipped curve with a triangular head, storing five guide
 * points for each arrow. The mouse listener tests those stored points for hits, and each selection
 * change notifies the registered listeners and redraws. Scrolling, expanding, collapsing and
 * resizing also redraw, so the arrows follow the trees.
 */
package com.garletia.mule.datamapper.ui.widget;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ArrowComposite extends Composite implements PaintListener {

	public static final int SELECTION_THRESHOLD = 8;

	/**
	 * Display.getCurrent returns null on a thread without a display, so this class must first be
	 * loaded on the UI thread.
	 */
	public static final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	public static final Color BLUE = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);

	/**
	 * The arrowhead is a triangle 10 pixels long and 8 pixels tall, with its tip at the right
	 * edge.
	 */
	private static final int ARROW_END_WIDTH = 10;
	private static final int ARROW_END_HALF_HEIGHT = 4;

	private ResourceTreeViewer leftViewer;
	private ResourceTreeViewer rightViewer;
	private IArrowContentProvider contentProvider;
	private IArrowStyleProvider styleProvider;
	/**
	 * Hit-test list, rebuilt on every paint from what was drawn, in paint order.
	 */
	private List<ArrowItem> arrows;
	private List<IArrowSelectionListener> selectionListener;
	private ArrowComposite.ArrowItem selectedObject;
	/**
	 * Arrow data from the last reload, sorted by ascending z-index; painting reads it without
	 * asking the provider again.
	 */
	private List<IArrowData> arrowsList;
	/**
	 * Kept so that selectDefaultArrow can restore it later.
	 */
	private ArrowComposite.ArrowItem defaultArrow;
	private Object intput;
	
	private MouseArrowListener listener= new MouseArrowListener();
	private int marginHeight;
	
	public ArrowComposite(Composite parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		// Both viewers are still null here, so these calls only reach the early return in
		// registerTreeListeners.
		setLeftViewer(leftViewer);
		setRightViewer(rightViewer);
		arrowsList = new ArrayList<IArrowData>();
		setArrows(new ArrayList<ArrowComposite.ArrowItem>());
		selectionListener = new ArrayList<IArrowSelectionListener>();
		marginHeight = 0;
		registerListeners();
	}
		
	
	public void setSelectionable(boolean selectionable) {
		// Removing first means repeated calls with true never register the listener twice; with
		// false, arrows cannot be picked or hovered.
		removeMouseListener(listener);
		removeMouseMoveListener(listener);
		if(selectionable) {
			addMouseListener(listener);
			addMouseMoveListener(listener);
		}
	}


	public int getMarginHeight() {
		return marginHeight;
	}

	public void setMarginHeight(int marginHeight) {
		this.marginHeight = marginHeight;
	}

	public void registerListeners() {
		addPaintListener(this);
		addControlListener(new ControlListener() {
			public void controlResized(ControlEvent e) {
				redraw();
			}
			
			public void controlMoved(ControlEvent e) {
				redraw();
			}
		});
	}
	
	
	/**
	 * Listeners attach only once both viewers are set, and each setter calls this, so they are
	 * attached on the second of the two calls.
	 */
	public void registerTreeListeners() {
		if(getLeftViewer() == null || getRightViewer() == null) return;
		
		
		SelectionListener scrollbarListener = new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				redraw();
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				redraw();	
			}
		};
		getLeftViewer().getTree().getVerticalBar().addSelectionListener(scrollbarListener);
		getRightViewer().getTree().getVerticalBar().addSelectionListener(scrollbarListener);
		ITreeViewerListener collapseListener = new ITreeViewerListener() {
			
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				redraw();
			}
			
			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				redraw();
				
			}
		};
		getLeftViewer().addTreeListener(collapseListener);
		getRightViewer().addTreeListener(collapseListener);
		// Only the left tree also gets a plain SWT tree listener, on top of the viewer-level one
		// above.
		getLeftViewer().getTree().addTreeListener(new TreeListener() {
			@Override
			public void treeExpanded(TreeEvent e) {
				redraw();
			}
			
			@Override
			public void treeCollapsed(TreeEvent e) {
				redraw();
			}
		});
		
	}
	
	/**
	 * Matches by model element only, and returns null when that element got no entry in the last
	 * paint, because the list is rebuilt on each paint.
	 */
	public  ArrowComposite.ArrowItem searchArrowItem(Object model) {
		for (ArrowComposite.ArrowItem arrow : getArrows()) {
			if(arrow.getElement().equals(model)) {
				return arrow;
			}
		}
		return null;
	}

	public void addSelectionListener(IArrowSelectionListener listener) {
		selectionListener.add(listener);
	}

	@Override
	public void paintControl(PaintEvent pe) {
		// Clearing before painting keeps hit testing in step with the screen; arrows that are
		// clipped away still get an entry, but with no points, so they can never be hit.
		getArrows().clear();
		doPaint(pe);		
	}

	public void reload() {
		if(getIntput() != null) {
			// A content provider is needed whenever an input is set. Collections.sort is stable,
			// so arrows with equal z-index keep the provider's order; lower z-index is painted
			// first, so higher values end up on top.
			arrowsList = getContentProvider().getData(getIntput());
			Collections.sort(arrowsList, new Comparator<IArrowData>() {
				@Override
				public int compare(IArrowData o1, IArrowData o2) {
					return new Integer(o1.getZ_index()).compareTo(o2.getZ_index());
				}
			});
			redraw();
		}
	}
	
	protected void doPaint(PaintEvent pe) {
		// Nothing is drawn without a content provider, even if data from an earlier reload is
		// still held.
		if(getContentProvider() == null) return;
		
		for (IArrowData arrowData : arrowsList) {
			// Arrows missing an endpoint, or whose endpoint is not found in its tree, are skipped
			// and get no hit entry.
			if(arrowData.getArrowSourceElement() == null || arrowData.getArrowTargetElement() == null)
				continue;
			
			TreeItem leftItem = getLeftViewer().findResource(arrowData.getArrowSourceElement());
			TreeItem rightItem = getRightViewer().findResource(arrowData.getArrowTargetElement());

			if(leftItem != null && rightItem != null) {
				int yLeft = getYAxis(leftItem, true);
				int yRight = getYAxis(rightItem, false);
				// paint
				boolean selected = getSelectedObject() != null && arrowData.getElement().equals(getSelectedObject().getElement());
				int lineType = SWT.LINE_SOLID;
				Color color = BLACK;
				// Without a style provider, every arrow is solid black.
				if(getStyleProvider() != null) {
					lineType = getStyleProvider().getStyle(arrowData.getElement());
					color = getStyleProvider().getColor(arrowData.getElement());
				}
				Point[] points = paintArrow(color, lineType, pe, yLeft, yRight, selected);
				getArrows().add(
					new ArrowItem(arrowData.getElement(), points)
				);
			}
		}
	}
	
	/**
	 * Paints an arrow from a point to another (x0, y0) -> (x1, y1)
	 */
	private Point[] paintArrow(Color color, int lineStyle, PaintEvent pe, int y0, int y1, boolean selected) {
		// The curve spans the whole width of this canvas, from its left edge to its right edge.
		int x0 = 0;
		int x1 = getBounds().width;
		// maxY is the left tree's bottom and bounds both ends, while each top limit is that end's
		// tree top plus its header height.
		int maxY = getLeftViewer().getTree().getBounds().y + getLeftViewer().getTree().getBounds().height;
		int minRightY = getRightViewer().getTree().getBounds().y + getRightViewer().getTree().getHeaderHeight();
		int minLeftY = getLeftViewer().getTree().getBounds().y + getLeftViewer().getTree().getHeaderHeight ();
		// if outside the tree , not paint.
		if((y0 > maxY && y1 < minRightY) || (y1 > maxY && y0 < minLeftY)
			|| (y0 > maxY && y1 > maxY) || (y0 < minLeftY && y1 < minRightY)) {
			return new Point[0];
		}
		
		// if the line start /(ends) outside the left /(right) tree
		// draw until the limit, otherwise , travel all allowed
		y0 = (y0 > maxY) ? maxY : y0;
		y1 = (y1 > maxY) ? maxY : y1;
		y0 = (y0 < minLeftY) ? minLeftY : y0;
		y1 = (y1 < minRightY) ? minRightY : y1;
		
		
		
		
		// The margin is added after clamping, so it also shifts ends that were clamped.
		y0 += marginHeight;
		y1 += marginHeight;
		
		
		GC gc = pe.gc;
		gc.setAntialias(SWT.ON);

		pe.gc.setBackground(color);
		pe.gc.setForeground(color);
		pe.gc.setLineStyle(lineStyle);
		// Width 0 asks the GC for its thinnest line, so selected arrows stand out at 2 pixels.
		if(selected)
			pe.gc.setLineWidth(2);
		else
			pe.gc.setLineWidth(0);

		// don't supress the end of arrow
		int finalX = x1 - ARROW_END_WIDTH;
		// With width 310: finalX is 300, cx0 is 100, x2 is 150 and cx1 is 200; with y0 20 and y1
		// 80, y2 is 50, halfway between them.
		int cx0 = (finalX - x0) / 3;
		int x2 = (finalX - x0) / 2;
		int y2 = y0 - (y0 - y1) / 2;
		int cx1 = finalX - x0 - cx0;
		// The points are the start, both control points, the joint and the head tip; hit testing
		// treats them as a polyline that approximates the curve.
		Point[]result = new Point[5];
		result[0] = new Point(x0, y0);
		result[1] = new Point(cx0, y0);
		result[2] = new Point(x2, y2);
		result[3] = new Point(cx1, y1);
		result[4] = new Point(x1, y1);
		
		// Two quadratic segments meet at (x2, y2); each control point shares the y of its outer
		// end, so the curve leaves and arrives horizontally in an S shape.
		Path path = new Path(Display.getCurrent());
		path.moveTo(x0, y0);
		path.quadTo(cx0, y0, x2, y2);
		path.quadTo(cx1, y1, finalX, y1);
		gc.drawPath(path);
		// A Path holds a native resource, so it is disposed right after drawing.
		path.dispose();

		// A selected head grows by one pixel each way; with y1 80 and width 310 the triangle is
		// (300,84), (300,76), (310,80), or (299,85), (299,75), (310,80) when selected.
		int increment = selected ? 1 : 0;
		pe.gc.fillPolygon(new int[] {
				x1 - (ARROW_END_WIDTH + increment), y1 + (ARROW_END_HALF_HEIGHT + increment),
				x1 - (ARROW_END_WIDTH + increment), y1 - (ARROW_END_HALF_HEIGHT + increment),
				x1, y1
			});
		return result;
	}
	
	/**
	 * Computes the y coordinate of the given TreeItem, or of its nearest
	 * visible ancestor if it is hidden inside a collapsed parent.
	 * @param treeItem the item to detect the position of
	 * @param side true if left side, false if right side
	 * @return the y coordinate the endpoint of the arrow needs to be set
	 */
	private int getYAxis(TreeItem treeItem, boolean side) {
		
		TreeItem nearestVisibleItem = getNearestVisibleParentItem(treeItem);
		Tree tree;
		if(side) {
			tree = getLeftViewer().getTree();
		}
		else {
			tree = getRightViewer().getTree();
		}
		
		int yAxis = (int) (nearestVisibleItem.getBounds().y 
					- nearestVisibleItem.getParent().getClientArea().y 
					+ tree.getHeaderHeight() 
					+ tree.getItemHeight() * 0.5 
					+ 2 * tree.getGridLineWidth());

		return  yAxis;
	}

	private TreeItem getNearestVisibleParentItem(TreeItem treeItem) {
		TreeItem nearestVisibleItem = treeItem;
		TreeItem currentItem = treeItem;
		// Every collapsed ancestor overwrites the result on the climb to the root, so the
		// outermost one wins: if the root and a child are both collapsed above the item, the root
		// is returned. An item with no collapsed ancestor is returned as is.
		while (currentItem.getParentItem() != null) {
			if (!currentItem.getParentItem().getExpanded()) {
				nearestVisibleItem = currentItem.getParentItem();
			}
			
			currentItem = currentItem.getParentItem();
		}
		return nearestVisibleItem;
	}
	
	private void setSelectedObject(ArrowComposite.ArrowItem object) {
		selectedObject = object;
	}
	
	public  ArrowComposite.ArrowItem getSelectedObject() {
		return selectedObject;
	}



	/**
	 * Selects the given Item
	 * @param itemHited
	 */
	public void setDefaultArrow(ArrowComposite.ArrowItem itemHited) {
		defaultArrow = itemHited;
		// The argument must not be null, because selectArrowItem calls equals on it.
		selectArrowItem(defaultArrow);
	}
	
	/**
	 * Selects the default arrow
	 */
	public void selectDefaultArrow() {
		// Unlike selectArrowItem, this always notifies and redraws, and it clears the selection
		// when no default was set.
		doSelectArrowItem(defaultArrow);
	}
	
	
	/**
	 * Sets an item to be selected and redraw if necessary
	 *
	 */
	public void selectArrowItem(ArrowComposite.ArrowItem itemHited) {
		// Equality is by model element, so reselecting the same element does nothing.
		if(!itemHited.equals(getSelectedObject()))
			doSelectArrowItem(itemHited);
	}

	private void doSelectArrowItem(ArrowComposite.ArrowItem itemHited) {
		// Listeners hear the unselect of the old item before the select of the new one; a null
		// item only clears the selection.
		ArrowComposite.ArrowItem oldSelected = getSelectedObject();
		setSelectedObject(itemHited);
		if(oldSelected != null) {
			for (IArrowSelectionListener listener : selectionListener) {
				listener.onArrowUnselected(oldSelected);
			}
		}
		if(itemHited != null) {
			for (IArrowSelectionListener listener : selectionListener) {
				listener.onArrowSelected(itemHited);
			}
		}
		redraw();
	}
	
	public void setArrows(List<ArrowComposite.ArrowItem> arrows) {
		this.arrows = arrows;
	}

	public List<ArrowComposite.ArrowItem> getArrows() {
		return arrows;
	}

	public void setLeftViewer(ResourceTreeViewer leftViewer) {
		this.leftViewer = leftViewer;
		registerTreeListeners();
	}

	public ResourceTreeViewer getLeftViewer() {
		return leftViewer;
	}

	public void setRightViewer(ResourceTreeViewer rightViewer) {
		this.rightViewer = rightViewer;
		registerTreeListeners();
	}

	public ResourceTreeViewer getRightViewer() {
		return rightViewer;
	}

	public void setContentProvider(IArrowContentProvider dataProvider) {
		this.contentProvider = dataProvider;
	}

	public IArrowContentProvider getContentProvider() {
		return contentProvider;
	}

	public void setIntput(Object intput) {
		this.intput = intput;
	}

	public Object getIntput() {
		return intput;
	}


	public void setStyleProvider(IArrowStyleProvider styleProvider) {
		this.styleProvider = styleProvider;
	}

	public IArrowStyleProvider getStyleProvider() {
		return styleProvider;
	}
	
	/**
	 * listener an the canvas arrows
	 */
	private final class MouseArrowListener implements MouseListener, MouseMoveListener {
		
		/**
		 * It is compared with squared distances, so an arrow is picked when the pointer is within
		 * about 9.5 pixels of its guide polyline.
		 */
		private static final int AREA_THRESHOLD = 90;
		private boolean handCursor = false;

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			ArrowComposite.ArrowItem itemHited = checkSomeItemClicked(e);
			if(itemHited != null) {
				for (IArrowSelectionListener listener : selectionListener) {
					listener.onArrowDoubleClicked(itemHited);
				}
			}
		}
		
		@Override
		public void mouseDown(MouseEvent e) {
			ArrowComposite.ArrowItem itemHited = checkSomeItemClicked(e);
			// Clicking empty space passes null, which clears the selection; clicking the selected
			// arrow again fires unselect and then select.
			doSelectArrowItem(itemHited);
		}
		
		/**
		 * Returns the first arrow hit exactly, which has the lowest z-index, or else the closest
		 * one within the threshold; on a tie the earlier arrow stays.
		 */
		public ArrowComposite.ArrowItem checkSomeItemClicked(MouseEvent e) {
			ArrowComposite.ArrowItem result = null;
			double shortDistance = Integer.MAX_VALUE;
			for (ArrowComposite.ArrowItem item : getArrows()) {
				double distance = checkItemClicked(e, item);				
				if(distance == 0)
					return item;
				else if(distance < AREA_THRESHOLD && distance < shortDistance) {
					shortDistance = distance;
					result = item;
				}				
			}
			return result;
		}
		
		public double checkItemClicked(MouseEvent e, ArrowComposite.ArrowItem item) {
			double result = Double.MAX_VALUE;
			Point[]linePoints = item.getPoints();
			// An arrow with fewer than two points keeps Double.MAX_VALUE and can never be picked.
			for(int i = 1; i < linePoints.length; i++) {
				double distance = Math.abs(Line2D.ptSegDistSq(linePoints[i-1].x, linePoints[i-1].y, linePoints[i].x, linePoints[i].y, e.x, e.y));
				if(distance < result)
					result = distance;
			}
			return result;
		}
		
		@Override
		public void mouseUp(MouseEvent e) {

		}
		
		@Override
		public void mouseMove(MouseEvent e) {
			boolean needsRedraw = false;
			ArrowComposite.ArrowItem item = checkSomeItemClicked(e);
			if(item != null) {
				// handCursor makes the cursor change only on entering or leaving an arrow, not on
				// every move.
				if(!handCursor) {
					setCursor( new Cursor(getDisplay(), SWT.CURSOR_HAND));
					handCursor = true;
				}
			} else if(item == null && handCursor) {
					setCursor( new Cursor(getDisplay(), SWT.CURSOR_ARROW));
					handCursor = false;
			}
			
			if(needsRedraw)
				redraw();
		}


	}
	
	/**
	 * Pairs a model element with the guide points from its last paint; equality and hash use only
	 * the element, so items from different paints compare equal.
	 */
	public static class ArrowItem {

		private Object element;
		private Point[] points;

		public ArrowItem(Object element, Point[] points) {
			this.element = element;
			this.points = points;
		}

		public Object getElement() {
			return element;
		}

		public Point[] getPoints() {
			return points;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((element == null) ? 0 : element.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof ArrowItem))
				return false;
			ArrowItem other = (ArrowItem) obj;
			if (element == null) {
				if (other.element != null)
					return false;
			} else if (!element.equals(other.element))
				return false;
			return true;
		}
	}
}
