package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's AbapFunction (a function made from its template) (library served by no registry): called members only.
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

public class AbapFunction implements JCoFunction {
    private final FunctionTemplate template;
    private final DefaultRecord imports;
    private final DefaultRecord exports;
    private final DefaultRecord changing;
    private final DefaultRecord tables;

    AbapFunction(FunctionTemplate template) {
        this.template = template;
        imports = list(template.imports);
        exports = list(template.exports);
        changing = list(template.changing);
        tables = list(template.tables);
    }

    private static DefaultRecord list(RecordMetaData md) { return md == null ? null : new DefaultRecord(md, false); }

    public String getName() { return template.getName(); }
    public JCoParameterList getImportParameterList() { return imports; }
    public JCoParameterList getExportParameterList() { return exports; }
    public JCoParameterList getChangingParameterList() { return changing; }
    public JCoParameterList getTableParameterList() { return tables; }
    public AbapException[] getExceptionList() { return template.exceptions.toArray(new AbapException[0]); }

    FunctionTemplate getTemplate() { return template; }

    public void execute(JCoDestination destination) throws JCoException { execute(destination, null, null); }

    public void execute(JCoDestination destination, String tid) throws JCoException { execute(destination, tid, null); }

    public void execute(JCoDestination destination, String tid, String queueName) throws JCoException {
        DefaultDestination.of(destination).connect().execute(this, tid, queueName);
    }

    public String toXML() {
        StringBuilder b = new StringBuilder("<").append(getName()).append('>');
        for (DefaultRecord r : new DefaultRecord[] {imports, exports, changing, tables}) {
            if (r != null) b.append(r.toXML());
        }
        return b.append("</").append(getName()).append('>').toString();
    }
}
