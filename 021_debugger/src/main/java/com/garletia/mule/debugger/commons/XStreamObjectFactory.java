/*
 * Stores a value as XStream XML and rebuilds it by parsing that XML, so each createObject returns
 * a new object graph rather than the original object.
 */
package com.garletia.mule.debugger.commons;

import com.thoughtworks.xstream.XStream;

public class XStreamObjectFactory implements IObjectFactory<Object>
{
    private String content;

    public XStreamObjectFactory(Object content)
    {
        super();
        updateObject(content);
    }

    @Override
    public Object createObject()
    {
        return new XStream().fromXML(content);
    }

    @Override
    public void updateObject(Object content)
    {
        this.content = new XStream().toXML(content);
    }
}
