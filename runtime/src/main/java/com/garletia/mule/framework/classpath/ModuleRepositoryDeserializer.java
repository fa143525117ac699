/*
 * Gson deserializer that rebuilds a ModuleRepository from a JSON object whose "modules" array
 * holds one entry per container module. Each entry is passed back to the Gson context as a
 * MuleContainerModule, so whichever deserializer is registered for that type parses it.
 */
package com.garletia.mule.framework.classpath;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.container.api.ModuleRepository;
import org.mule.runtime.jpms.api.MuleContainerModule;

public class ModuleRepositoryDeserializer implements JsonDeserializer<ModuleRepository> {

    @Override
    public ModuleRepository deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();

        final List<MuleContainerModule> modules = new ArrayList<>();
        for (JsonElement jsonModuleElement : jsonObject.getAsJsonArray("modules")) {
            modules.add(context.deserialize(jsonModuleElement, MuleContainerModule.class));
        }

        // The repository is a lambda over the list built above, so every call hands back that same
        // list instance.
        return () -> modules;
    }
}
