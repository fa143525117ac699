// Stand-in for org.mule.tooling.properties.editor.MultiPagePropertiesEditor (the IDE that hosts the data-mapping editor):
// the properties view's editor of several pages for a flow element: the subclass adds its pages (addPages); open
// gives every page the element, project and configuration editor, builds a tab per page, and calls setup and onOpen.
package org.mule.tooling.properties.editor;

public class MultiPagePropertiesEditor<T> {
  private final java.util.List<Object> pages = new java.util.ArrayList<>();
  private final java.util.List<String> titles = new java.util.ArrayList<>();
  private final java.util.List<org.eclipse.jface.resource.ImageDescriptor> images = new java.util.ArrayList<>();
  private final org.mule.tooling.utils.eventbus.EventBus bus = new org.mule.tooling.utils.eventbus.EventBus();
  private final Title title = new Title();
  private org.eclipse.swt.custom.CTabFolder folder;
  private Object element;
  private boolean opened;
  private org.mule.tooling.core.model.IMuleProject project;
  private org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor editor;

  public java.lang.Object addPage(java.lang.Object page, org.eclipse.jface.resource.ImageDescriptor image, java.lang.String title) {
    pages.add(page);
    images.add(image);
    titles.add(title);
    return null;
  }
  public java.lang.Object addPage(org.mule.tooling.properties.editor.IPropertiesEditor page, org.eclipse.jface.resource.ImageDescriptor image, java.lang.String title) {
    return addPage((Object) page, image, title);
  }
  protected void addPages() {  }

  /** Shows the element in the given parent: the pages as tabs, the first one selected. */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public org.eclipse.swt.widgets.Control open(org.eclipse.swt.widgets.Composite parent, Object element, org.mule.tooling.core.model.IMuleProject project,
      org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor editor) {
    this.element = element;
    this.project = project;
    this.editor = editor;
    addPages();
    folder = new org.eclipse.swt.custom.CTabFolder(parent, org.eclipse.swt.SWT.BOTTOM | org.eclipse.swt.SWT.BORDER);
    for (int i = 0; i < pages.size(); i++) {
      org.eclipse.swt.custom.CTabItem tab = new org.eclipse.swt.custom.CTabItem(folder, org.eclipse.swt.SWT.NONE);
      tab.setText(titles.get(i));
      if (pages.get(i) instanceof IPropertiesEditor) {
        IPropertiesEditor page = (IPropertiesEditor) pages.get(i);
        page.setTitleHandler(title);
        page.setMuleProject(project);
        page.setEditor(editor);
        page.setEditElement((org.mule.tooling.messageflow.editpart.PatternEditPart) element);
        org.eclipse.swt.widgets.Composite body = new org.eclipse.swt.widgets.Composite(folder, org.eclipse.swt.SWT.NONE);
        body.setLayout(new org.eclipse.swt.layout.GridLayout());
        page.createControl(body);
        tab.setControl(body);
      }
    }
    folder.setSelection(0);
    setup();
    onOpen();
    opened = true;
    return folder;
  }

  /** The pages' onOpen. */
  @SuppressWarnings("rawtypes")
  protected void onOpen() {
    for (Object page : pages) { if (page instanceof IPropertiesEditor) { ((IPropertiesEditor) page).onOpen(); } }
  }

  /** The pages' onClose. */
  @SuppressWarnings("rawtypes")
  protected void onClose() {
    for (Object page : pages) { if (page instanceof IPropertiesEditor) { ((IPropertiesEditor) page).onClose(); } }
  }

  /** Closes the view: the pages' onClose (when it was opened), then the tabs go. */
  public void close() {
    if (opened) { onClose(); }
    opened = false;
    if (folder != null && !folder.isDisposed()) { folder.dispose(); }
  }

  protected void closeSelectedEditor() {
    Object page = getSelectedPage();
    if (page instanceof IPropertiesEditor) { ((IPropertiesEditor<?>) page).onClose(); }
  }
  protected void doShowPage(java.lang.Object page) {
    int index = pages.indexOf(page);
    if (index >= 0 && folder != null) { folder.setSelection(index); }
  }
  public org.mule.tooling.utils.eventbus.EventBus getBus() { return bus; }
  public org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor getEditor() { return editor; }
  /** The page at the given index. */
  public java.lang.Object getEditor(int index) { return pages.get(index); }
  public java.lang.Object getElement() { return element; }
  public java.util.List<Object> getPages() { return pages; }
  public org.mule.tooling.core.model.IMuleProject getProject() { return project; }
  public java.lang.Object getSelectedPage() { return folder == null || folder.getSelectionIndex() < 0 ? null : pages.get(folder.getSelectionIndex()); }
  public org.mule.tooling.properties.editor.IPropertiesTitle getTitleHandler() { return title; }
  public boolean handles(java.lang.Object p0) { return false; }
  protected void setup() {  }
  public boolean showDataSense() { return false; }

  /** The title area of the view: image, title and description. */
  public static class Title implements IPropertiesTitle {
    private String titleMessage;
    private String description;
    private org.eclipse.swt.graphics.Image image;
    public void setDescription(java.lang.String description) { this.description = description; }
    public void setImage(org.eclipse.swt.graphics.Image image) { this.image = image; }
    public void setTitleMessage(java.lang.String message) { this.titleMessage = message; }
    public String getDescription() { return description; }
    public org.eclipse.swt.graphics.Image getImage() { return image; }
    public String getTitleMessage() { return titleMessage; }
  }
}
