package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's function templates of the repository (defined by the test or example that plays the SAP system) (library served by no registry): called members only.
import java.util.ArrayList;
import java.util.List;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;

/** A function's parameter lists, the ABAP exceptions it declares and the code the SAP system runs for it. */
public class FunctionTemplate implements JCoFunctionTemplate {
    /** The SAP side of a function: reads the imports and fills exports and tables, or throws an ABAP exception. */
    public interface Implementation {
        void run(JCoFunction function) throws AbapException;
    }

    private final String name;
    RecordMetaData imports;
    RecordMetaData exports;
    RecordMetaData changing;
    RecordMetaData tables;
    final List<AbapException> exceptions = new ArrayList<>();
    Implementation implementation;

    public FunctionTemplate(String name) { this.name = name; }

    public String getName() { return name; }

    public FunctionTemplate imports(RecordMetaData md) { this.imports = md; return this; }
    public FunctionTemplate exports(RecordMetaData md) { this.exports = md; return this; }
    public FunctionTemplate changing(RecordMetaData md) { this.changing = md; return this; }
    public FunctionTemplate tables(RecordMetaData md) { this.tables = md; return this; }
    public FunctionTemplate exception(String key, String text) { exceptions.add(new AbapException(key, text)); return this; }
    public FunctionTemplate implementation(Implementation implementation) { this.implementation = implementation; return this; }

    public JCoFunction getFunction() { return new AbapFunction(this); }
}
