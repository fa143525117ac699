// Stand-in for org.aldetec.graph.runtime.GraphRuntimeContext (the ETL engine): settings of one graph run.
package org.aldetec.graph.runtime;

import java.util.Properties;

public class GraphRuntimeContext {
    private long runId;
    private ClassLoader classLoader;
    private Properties additionalProperties = new Properties();

    public long getRunId() { return runId; }
    public void setRunId(long runId) { this.runId = runId; }
    public ClassLoader getClassLoader() { return classLoader; }
    public void setClassLoader(ClassLoader classLoader) { this.classLoader = classLoader; }
    public Properties getAdditionalProperties() { return additionalProperties; }
    public void setAdditionalProperties(Properties properties) { this.additionalProperties = properties == null ? new Properties() : properties; }
}
