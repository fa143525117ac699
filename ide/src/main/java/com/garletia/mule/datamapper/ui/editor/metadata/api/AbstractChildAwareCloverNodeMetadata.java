/*
 * Base class for metadata tree nodes that own a mutable, ordered child list; nodes attached with
 * addChild show up in getChildren, and these nodes never report themselves as fields.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.api;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractChildAwareCloverNodeMetadata implements IDataMapperMetadata
{
    protected List<IDataMapperMetadata> children;

    public AbstractChildAwareCloverNodeMetadata()
    {
        this.children = new ArrayList<IDataMapperMetadata>();
    }

    @Override
    public List<IDataMapperMetadata> getChildren()
    {
        // Returns the field itself, not a copy, so later addChild calls are visible to earlier
        // callers.
        return children;
    }

    public final void addChild(final IDataMapperMetadata child)
    {
        this.children.add(child);
    }

    @Override
    public boolean isField()
    {
        return false;
    }
}
