package com.sap.conn.jco.rt;

// Stand-in for SAP JCo's function repository of a SAP system (library served by no registry): called members only.
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRepository;

/** Looks templates up in the SAP system and caches them. */
public class DefaultRepository implements JCoRepository {
    private final SapSystem system;
    private final Map<String, FunctionTemplate> cache = new ConcurrentHashMap<>();

    DefaultRepository(SapSystem system) { this.system = system; }

    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        FunctionTemplate t = cache.get(functionName);
        if (t == null) {
            t = system.functionTemplate(functionName);
            if (t != null) cache.put(functionName, t);
        }
        return t;
    }

    public String[] getCachedFunctionTemplateNames() { return cache.keySet().toArray(new String[0]); }

    public void removeFunctionTemplateFromCache(String functionName) { cache.remove(functionName); }

    public void clear() { cache.clear(); }
}
