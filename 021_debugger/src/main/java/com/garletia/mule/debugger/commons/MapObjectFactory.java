/*
 * Holds one value factory per key, and createObject builds a new HashMap by calling createObject
 * on every entry.
 */
package com.garletia.mule.debugger.commons;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class MapObjectFactory implements IObjectFactory<Map<String, Object>>
{
    private Map<String, IObjectFactory> content;

    public MapObjectFactory(Map<String, IObjectFactory> content)
    {
        // The map is kept by reference rather than copied, so later changes to it show up in the
        // next createObject call.
        this.content = content;
    }

    @Override
    public Map<String, Object> createObject()
    {
        HashMap<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, IObjectFactory> entry : content.entrySet())
        {
            result.put(entry.getKey(), entry.getValue().createObject());
        }
        return result;
    }

    @Override
    public void updateObject(Map<String, Object> content)
    {

    }
}
