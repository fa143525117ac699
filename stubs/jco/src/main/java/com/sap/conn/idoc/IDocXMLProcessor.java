package com.sap.conn.idoc;

// Stand-in for SAP IDoc's IDocXMLProcessor (library served by no registry): called members only.
import java.io.IOException;
import java.io.InputStream;

public interface IDocXMLProcessor {
    /** Fields the IDoc's metadata does not know are skipped instead of failing the parse. */
    int PARSE_IGNORE_UNKNOWN_FIELDS = 1;

    IDocDocumentList parse(IDocRepository repository, InputStream xml, int options) throws IDocParseException, IOException;

    String render(IDocDocument document, String encoding, int options);

    String render(IDocDocumentList documentList, String encoding, int options);
}
