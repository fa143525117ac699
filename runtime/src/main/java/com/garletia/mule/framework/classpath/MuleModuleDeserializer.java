/*
 * Gson deserializer that turns one JSON module entry into a MuleModule. It reads the name and four
 * string arrays, each as a set, and a list of exported services. Each service pairs an interface
 * name with a resource URL. The services are parsed inline here rather than through the context.
 */
package com.garletia.mule.framework.classpath;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.mule.runtime.container.api.MuleModule;
import org.mule.runtime.jpms.api.MuleContainerModule;
import org.mule.runtime.module.artifact.api.classloader.ExportedService;

public class MuleModuleDeserializer implements JsonDeserializer<MuleContainerModule> {

    @Override
    public MuleContainerModule deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();

        // Every key read in this method must be present. For a missing key, get or getAsJsonArray
        // returns null, and the chained call or the later forEach throws a NullPointerException.
        final String name = jsonObject.get("name").getAsString();
        // Because each array goes into a HashSet, duplicate entries collapse to one and their
        // order is not kept.
        final Set<String> exportedPackages = jsonArrayToSet(jsonObject.getAsJsonArray("exportedPackages"));
        final Set<String> exportedPaths = jsonArrayToSet(jsonObject.getAsJsonArray("exportedPaths"));
        final Set<String> privilegedExportedPackages = jsonArrayToSet(jsonObject.getAsJsonArray("privilegedExportedPackages"));
        final Set<String> privilegedArtifacts = jsonArrayToSet(jsonObject.getAsJsonArray("privilegedArtifacts"));
        final List<ExportedService> exportedServices = new ArrayList<>();
        final JsonArray exportedServicesArray = jsonObject.getAsJsonArray("exportedServices");
        exportedServicesArray.forEach(exportedService -> {
            final JsonObject exportedServiceObject = exportedService.getAsJsonObject();
            String serviceInterface = exportedServiceObject.get("serviceInterface").getAsString();
            String resource = exportedServiceObject.get("resource").getAsString();
            try {
                // The resource string must parse as a URL with a protocol the JVM knows. Otherwise
                // the checked MalformedURLException is wrapped in an unchecked one, since the
                // forEach lambda cannot throw it.
                exportedServices.add(new ExportedService(serviceInterface, new URL(resource)));
            } catch (MalformedURLException e) {
                throw new RuntimeException("Unable to create service resource URL", e);
            }
        });

        return new MuleModule(name, exportedPackages, exportedPaths, privilegedExportedPackages, privilegedArtifacts, exportedServices);
    }

    /**
     * Each element must be readable as a string. A JSON null or a nested object makes getAsString
     * throw.
     */
    private Set<String> jsonArrayToSet(JsonArray jsonArray) {
        final Set<String> exportedPackages = new HashSet<>();
        jsonArray.forEach(exportedPackage -> {
            exportedPackages.add(exportedPackage.getAsString());
        });
        return exportedPackages;
    }
}
