package com.garletia.mule.runtime.core.internal.processor;

/**
 * {@code ee:message}: the payload and attributes targets of a transform, either may be absent.
 */
public class MessageTransformation {

  /**
   * Either may stay null when its element is absent. TransformMessageProcessor skips null targets
   * and applies the payload before the attributes.
   */
  private SetPayloadTransformationTarget payloadTransformation;
  private SetAttributesTransformationTarget attributesTransformation;

  public SetPayloadTransformationTarget getPayloadTransformation() {
    return payloadTransformation;
  }

  public void setPayloadTransformation(SetPayloadTransformationTarget payloadTransformation) {
    this.payloadTransformation = payloadTransformation;
  }

  public SetAttributesTransformationTarget getAttributesTransformation() {
    return attributesTransformation;
  }

  public void setAttributesTransformation(SetAttributesTransformationTarget attributesTransformation) {
    this.attributesTransformation = attributesTransformation;
  }
}
