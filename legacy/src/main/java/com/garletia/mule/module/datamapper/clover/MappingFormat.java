package com.garletia.mule.module.datamapper.clover;

import org.aldetec.graph.Node;

/**
 * Input and output formats of a mapping graph, known by the type of the graph's reader and writer nodes.
 */
public enum MappingFormat
{
    /**
     * Graphs are matched by exact node type strings. A writer of any other type matches no
     * constant, and the engine's lookups then return null.
     */
    CSV("DATA_READER", "DATA_WRITER", "text/csv"),
    XML("XML_READER", "EXT_XML_WRITER", "text/xml");

    private final String readerType;
    private final String writerType;
    private final String contentType;

    MappingFormat(String readerType, String writerType, String contentType)
    {
        this.readerType = readerType;
        this.writerType = writerType;
        this.contentType = contentType;
    }

    public String getReaderType()
    {
        return readerType;
    }

    public String getWriterType()
    {
        return writerType;
    }

    public String getContentType()
    {
        return contentType;
    }

    /**
     * Both formats are written as text to a stream.
     */
    public boolean isFileBased()
    {
        // True for both constants, so DefaultGraphExecutor streams either format through a byte
        // pipe.
        return true;
    }

    /**
     * The charset the node reads or writes with.
     */
    public String getEncoding(Node node)
    {
        return node.getAttribute("charset");
    }
}
