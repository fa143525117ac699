/*
 * Immutable address of a value inside an inspected object graph: a root expression followed by
 * child nodes in parent-to-child order. Paths grow through addChild, which returns a new instance
 * and leaves the receiver untouched, and fromString builds one from slash-separated text. Equality
 * and hashing cover the root and the whole child list in order.
 */
package com.garletia.mule.debugger.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

public class FieldPath implements Serializable
{

    public static final String PATH_SEPARATOR = "/";
    private static final long serialVersionUID = 3147795132969576366L;
    /**
     * Expression that evaluates to the root object
     */
    private final String rootExpression;
    /**
     * A list of child nodes ordered by parent -> child relationship
     */
    private final List<FieldNode> orderedPathElements;

    public FieldPath(String rootExpression)
    {
        this.rootExpression = rootExpression;
        // A path that names only its root starts with an empty child list.
        this.orderedPathElements = Collections.emptyList();
    }

    public FieldPath(String rootExpression, List<FieldNode> orderedPathElements)
    {
        this.rootExpression = rootExpression;
        this.orderedPathElements = Collections.unmodifiableList(orderedPathElements);
    }

    public String getRootExpression()
    {
        return rootExpression;
    }

    public List<FieldNode> getOrderedPathElements()
    {
        return orderedPathElements;
    }

    /**
     * Copies the current elements into a fresh list before appending, so the receiver keeps its
     * own shorter path.
     */
    public FieldPath addChild(FieldNode child)
    {
        List<FieldNode> fieldNodePaths = new ArrayList<>(orderedPathElements);
        fieldNodePaths.add(child);
        return new FieldPath(rootExpression, fieldNodePaths);
    }

    @Override
    public String toString()
    {
        return "FieldPath{" +
               "name='" + rootExpression + '\'' +
               ", orderedPathElements=" + orderedPathElements +
               '}';
    }

    /**
     * The first token becomes the root expression and each later token a FieldNode child, so
     * "a/b/c" yields root "a" with children "b" then "c". StringTokenizer skips empty tokens, so
     * "/a//b" gives root "a" and the single child "b". Text with no tokens, such as "" or "/",
     * makes this return null.
     */
    public static FieldPath fromString(String path)
    {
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
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldPath fieldPath = (FieldPath) o;
        return Objects.equals(rootExpression, fieldPath.rootExpression) &&
               Objects.equals(orderedPathElements, fieldPath.orderedPathElements);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(rootExpression, orderedPathElements);
    }
}
