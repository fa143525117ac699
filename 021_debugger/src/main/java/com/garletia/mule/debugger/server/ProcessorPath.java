/*
 * Wraps a processor path string and treats a template as matching whenever the path ends with it.
 */
package com.garletia.mule.debugger.server;

/**
 * Adapter for processor path processing
 */
public class ProcessorPath {

    private final String processorPath;

    public ProcessorPath(String processorPath){
        this.processorPath = processorPath;
    }

    public String getProcessorPath() {
        return processorPath;
    }

    public boolean matches(String processorPathTemplate){
        // Suffix test: path "main/processors/0/1" matches template "0/1" as well as the full path.
        return processorPath.endsWith(processorPathTemplate);
    }

    public boolean matches(ProcessorPath path){
        return matches(path.getProcessorPath());
    }
}
