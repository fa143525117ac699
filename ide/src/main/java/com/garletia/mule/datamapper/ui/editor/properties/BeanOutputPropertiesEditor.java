/*
 * Shows the bean output format settings: a read-only bean class name, a tab folder with binding
 * and factory editors, and a checkbox for caching data in memory. createControls builds the
 * widgets, and open and save read and write them, so it must run before either. open fills the
 * widgets from the metadata accessor's format properties. save appends to one CompoundCommand:
 * first a cache-change command, added only when the checkbox differs from the stored flag, then
 * whatever commands the factories and bindings objects add for themselves.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeInMemoryCacheCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.IBeanFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.mule.tooling.utils.eventbus.EventBus;

public class BeanOutputPropertiesEditor<T extends IBeanFormatOutputProperties> extends AbstractPropertiesEditor<T> {
    
    private BeanFactoryEditor mappingFactoryEditor;
    private BeanBindingEditor mappingBindingEditor;
    private Label typeLabel;
    private Text typeViewer;
    private Button memoryCache;
    

    
	public BeanOutputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, CommandStack stack, EventBus eventBus) {
		super(parent, style, flow, eventBus);
		
    }
	
	@Override
    protected void createControls(WidgetUtils widgetUtils) {
        
        // Two columns: the label and the type text share the first row, and the tab folder spans
        // both columns below them.
        this.setLayout(new GridLayout(2,false));
        setLayoutData(new GridData(GridData.FILL_BOTH));
        
        typeLabel = new Label(this, SWT.SINGLE);
    	typeLabel.setText("Bean Class");        
    	typeViewer = new Text(this, SWT.BORDER);
    	typeViewer.setLayoutData(new GridData(GridData.FILL_BOTH));
    	// The bean class is only displayed here; save never reads this field, so edits could not
    	// be stored anyway.
    	typeViewer.setEditable(false);     
    	
        final TabFolder editor = new TabFolder(this, SWT.NONE);
        GridData tabLayoutData = new GridData(GridData.FILL_BOTH);
        // Spanning two columns gives the tab folder a full row of its own instead of one grid
        // cell.
        tabLayoutData.horizontalSpan = 2;
        editor.setLayoutData(tabLayoutData);
        mappingBindingEditor = new BeanBindingEditor(editor, SWT.NONE);
        mappingBindingEditor.setLayoutData(new GridData(GridData.FILL_BOTH));
        mappingFactoryEditor = new BeanFactoryEditor(editor, SWT.NONE);
        mappingFactoryEditor.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Each TabItem shows a child editor that was already created with the folder as its
        // parent; setControl only links the tab to it.
        TabItem bindings = new TabItem(editor, SWT.NONE);  
        bindings.setText("Binding Definition");
        bindings.setControl( mappingBindingEditor );  
        
        TabItem factories = new TabItem(editor, SWT.NONE);  
        factories.setText("Factory Definition");         
        factories.setControl( mappingFactoryEditor );
        // Index 0 is the bindings tab, because it was created first.
        editor.setSelection(0);        
	
        memoryCache = widgetUtils.createComponentWithLabel(Button.class, this, "Cache Data in Memory", "If checked, DataMapper will cache the process data in memory, else it will cache the data in disk", SWT.CHECK);
        

    }
    
    @Override
    public void open(IMetadataAccessor<T> metadataAccessor) {
    	 super.open(metadataAccessor);
    	 // Runs after super.open so the type name comes from the accessor that was just opened.
    	 this.typeViewer.setText(computeBeanTypeName());
    	 IBeanFormatOutputProperties mappingHandler = (IBeanFormatOutputProperties)getMetadataAccessor().getMappingFormatProperties();
    	 	// The editors get the same factories and bindings objects that save later asks to
    	 	// write their own commands.
    	 	mappingFactoryEditor.setFactories(mappingHandler.getFactories());
         mappingBindingEditor.setBindings(mappingHandler.getBindings());
         boolean inMemoryCache = metadataAccessor.getMappingFormatProperties().isInMemoryCache();
         memoryCache.setSelection(inMemoryCache);
    }
    
    private String computeBeanTypeName(){
    	return ((IBeanFormatOutputProperties) this.getFormatProperties()).getJavaType();
    }
    
    
    
    @Override
    public boolean save(CompoundCommand command) {

    	//save in memory cache command             
        if(memoryCache.getSelection() != ((IBeanFormatOutputProperties)getFormatProperties()).isInMemoryCache()) {
        	// The command is added only on a real change, so saving an untouched form adds no
        	// cache command.
        	command.add(new ChangeInMemoryCacheCommand((IMemoryCacheAware) getFormatProperties(), memoryCache.getSelection()));
        }       
        
        IBeanFormatOutputProperties mappingHandler = (IBeanFormatOutputProperties)getMetadataAccessor().getMappingFormatProperties();
        // Factories and bindings add their commands to the same compound as the cache change, so
        // one execute or undo on the stack applies all of them together.
        mappingHandler.getFactories().save(command);
        mappingHandler.getBindings().save(command);
        // save reports success on every path; no input here makes it return false.
        return true;
    }
    
     
}
