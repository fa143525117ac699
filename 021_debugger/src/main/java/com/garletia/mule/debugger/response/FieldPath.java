/*
 * Names a field reached from a root expression through an ordered chain of child nodes, written as
 * slash-separated text. fromString parses that text, and addChild extends a path by returning a
 * new FieldPath with a copied list, so intermediate paths keep their own elements.
 */
package com.garletia.mule.debugger.response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FieldPath implements Serializable
{
    public static final String PATH_SEPARATOR = "/";

    private static final long serialVersionUID = 3147795132969576366L;

    private String rootExpression;
    private ArrayList<FieldNode> orderedPathElements;

    public FieldPath(String rootExpression)
    {
        this.rootExpression = rootExpression;
        this.orderedPathElements = new ArrayList<FieldNode>();
    }

    public String getRootExpression()
    {
        return rootExpression;
    }

    public List<FieldNode> getOrderedPathElements()
    {
        return orderedPathElements;
    }

    public FieldPath addChild(FieldNode child)
    {
        // Copying first leaves this path's list untouched: extending "a" once with "b" and once
        // with "c" gives two separate paths.
        ArrayList<FieldNode> fieldNodePaths = new ArrayList<FieldNode>(this.orderedPathElements);
        fieldNodePaths.add(child);

        return new FieldPath(this.rootExpression, fieldNodePaths);
    }

    /**
     * Keeps the given list itself rather than a copy; addChild relies on this by passing in its
     * newly made list.
     */
    public FieldPath(String rootExpression, ArrayList<FieldNode> orderedPathElements)
    {
        this.rootExpression = rootExpression;
        this.orderedPathElements = orderedPathElements;
    }

    @Override
    public String toString()
    {
        return "FieldPath{" +
                   "name='" + rootExpression + '\'' +
                   ", orderedPathElements=" + orderedPathElements +
                   '}';
    }

    public static FieldPath fromString(String path)
    {
        // StringTokenizer skips empty tokens, so "/payload//x/" gives root "payload" and the
        // single child "x".
        StringTokenizer tokenizer = new StringTokenizer(path, FieldPath.PATH_SEPARATOR);
        FieldPath result = null;
        while (tokenizer.hasMoreTokens())
        {
            if (result == null)
            {
                result = new FieldPath(tokenizer.nextToken());
            }
            else
            {
                result = result.addChild(new FieldNode(tokenizer.nextToken()));
            }
        }
        // Null when the text has no tokens, as with "" or "/".
        return result;
    }
}
