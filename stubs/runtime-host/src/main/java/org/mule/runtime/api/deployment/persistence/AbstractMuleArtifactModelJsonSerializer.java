// Stand-in for the runtime host's artifact model JSON (de)serializer.
package org.mule.runtime.api.deployment.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.mule.runtime.api.deployment.meta.AbstractMuleArtifactModel;

public abstract class AbstractMuleArtifactModelJsonSerializer<M extends AbstractMuleArtifactModel> {

  private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

  public String serialize(M model) {
    return gson.toJson(model);
  }

  public M deserialize(String json) {
    return gson.fromJson(json, getParameterizedClass());
  }

  protected abstract Class<M> getParameterizedClass();
}
