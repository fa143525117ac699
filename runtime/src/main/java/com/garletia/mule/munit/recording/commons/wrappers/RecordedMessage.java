package com.garletia.mule.munit.recording.commons.wrappers;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Objects;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.config.i18n.CoreMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the full recorded version of a {@link Message}.
 */
public class RecordedMessage implements KryoSerializable {

  private static final transient Logger LOGGER = LoggerFactory.getLogger(RecordedMessage.class);

  private RecordedTypedValue payload;
  private RecordedTypedValue attributes;

  /**
   * Constructor
   * @param expressionLanguage the expression language to resolve the message value
   * @param message the message to be recorded
   */
  RecordedMessage(@NotNull final ExpressionLanguage expressionLanguage, @NotNull final Message message) {
    // Only the message is checked here; a null expression language is rejected inside
    // RecordedTypedValue.valueOf.
    requireNonNull(message, "The message may not be null");
    try {
      this.payload = RecordedTypedValue.valueOf(expressionLanguage, message.getPayload());
    } catch (MuleRuntimeException e) {
      // An "empty input" failure falls back to a null payload; any other failure is rethrown
      final String localizedError = e.getMessage().split("\n")[0];
      // Only the first line of the error text is matched, so a longer multi-line message still
      // counts when its first line says "empty input".
      if (localizedError.contains("empty input")) {
        LOGGER.warn(localizedError + " Using 'null' as default value.");
        // The fallback records the text "null" but keeps the payload's own media type.
        this.payload = RecordedTypedValue.valueOf(null,
                                                  new RecordedMediaType(message.getPayload().getDataType().getMediaType()));
      } else {
        LOGGER.error(e.getMessage());
        // Any other evaluation failure is logged and rethrown, wrapped with the payload text, so
        // no partial record is built.
        throw new MuleRuntimeException(CoreMessages.expressionEvaluationFailed(e.getMessage(),
                                                                               message.getPayload().toString()),
                                       e);
      }
    }

    // Attributes with a null value are stored as null, which getAttributes then reports as an
    // empty Optional.
    this.attributes = message.getAttributes().getValue() == null ? null
        : RecordedTypedValue.valueOf(expressionLanguage, message.getAttributes());
  }

  /**
   * This constructor is needed for Kryo deserialization
   */
  @SuppressWarnings("unused")
  private RecordedMessage() {}

  /**
   * @return the recorded version of the message payload
   */
  @NotNull
  public RecordedTypedValue getPayload() {
    return payload;
  }

  /**
   * @return the recorded version of the message attributes.
   * Present <b>only</b> when not <code>null</code>
   */
  @NotNull
  public Optional<RecordedTypedValue> getAttributes() {
    return Optional.ofNullable(attributes);
  }

  /**
   * @return a textual representation of the record
   */
  @Override
  public String toString() {
    return getAttributes().isPresent() ? format("Message {payload: %s, attributes: %s}", getPayload(), getAttributes().get())
        : format("Message {payload: %s}", getPayload());
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean equals(final Object object) {
    if (!(object instanceof RecordedMessage)) {
      return false;
    }

    // This identity check runs after the type check, so null and foreign types return false before
    // it.
    if (object == this) {
      return true;
    }

    final RecordedMessage that = (RecordedMessage) object;
    return Objects.equals(this.payload, that.payload)
        && Objects.equals(this.attributes, that.attributes);
  }

  /**
   * @inheritDoc
   */
  @Override
  public int hashCode() {
    return Objects.hash(payload, attributes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void write(final Kryo kryo, final Output output) {
    // Payload and attributes are written with their class, so the concrete subclass is restored
    // and a null attributes field round-trips.
    kryo.writeClassAndObject(output, payload);
    kryo.writeClassAndObject(output, attributes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void read(final Kryo kryo, final Input input) {
    // Reads must stay in the same order as write: payload first, then attributes.
    payload = (RecordedTypedValue) kryo.readClassAndObject(input);
    attributes = (RecordedTypedValue) kryo.readClassAndObject(input);
  }

}
