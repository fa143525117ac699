package com.garletia.mule.debugger.util;

import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.streaming.object.CursorIterator;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.api.transformation.TransformationService;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.tooling.event.model.DataTypeModel;
import org.mule.tooling.event.model.ErrorModel;
import org.mule.tooling.event.model.MessageModel;
import org.mule.tooling.event.model.TypedValueModel;

public final class MuleEventTransformer {

	private static final Logger LOGGER = LogManager.getLogger(MuleEventTransformer.class);

	static final String EMPTY_PAYLOAD = "Empty Payload";
	static final String EXCLUDED_PAYLOAD = "Payload Excluded";
	static final MediaType[] TO_JSON_MEDIA_TYPES = { MediaType.APPLICATION_JAVA, MediaType.JSON, MediaType.ANY,
			MediaType.APPLICATION_JSON };

	/**
	 * Registry of mime types for which .toString() is used to represent the
	 * payload for display to the user. Other mime types (for instance, Java)
	 * result in the payload being represented by the name of its class.
	 */
	private static final List<MediaType> STRING_REPRESENTABLE_MIMETYPES = new ArrayList<>(Arrays.asList(
			MediaType.create("application", "javascript"),
			MediaType.APPLICATION_JSON,
			MediaType.APPLICATION_XML,
			MediaType.create("application", "csv"),
			MediaType.create("application", "rtf"),
			MediaType.create("application", "vnd.mozilla.xul+xml"),
			MediaType.create("application", "x-csh"),
			MediaType.create("application", "x-sh"),
			MediaType.create("application", "xml+html"),
			MediaType.create("application", "xml"),
			MediaType.create("image", "svg+xml"),
			MediaType.create("text", "calendar"),
			MediaType.create("text", "css"),
			MediaType.create("text", "csv"),
			MediaType.HTML,
			MediaType.XML,
			MediaType.TEXT));

	private static Gson gson = new GsonBuilder().create();

	/**
	 * Gets payload as a string.
	 * <p/>
	 * For payloads that can be represented as a string (depicted in
	 * STRING_REPRESENTABLE_MIMETYPES such as json), returns the string
	 * representation of the payload.
	 * <p/>
	 * For Java types, returns the class name.
	 * <p/>
	 * For empty payload, returns <code>EMPTY_PAYLOAD</code>, and for excluded
	 * payload returns <code>EXCLUDED_PAYLOAD</code>.
	 *
	 * @param muleMessage
	 *            the mule message containing the event.
	 * @param forcePayloadInclusion
	 *            Set to true to return the string representation of the
	 *            payload whatever its media type.
	 * @param isPayloadExcluded
	 *            true if the payload must not be included.
	 * @return the payload representation.
	 */
	public static String getPayloadAsString(Message muleMessage, boolean forcePayloadInclusion,
			boolean isPayloadExcluded) {
		if (isPayloadExcluded) {
			return EXCLUDED_PAYLOAD;
		} else {
			// Without forced inclusion, only media types whose primary type and subtype are listed
			// in STRING_REPRESENTABLE_MIMETYPES are shown by toString(); parameters are ignored.
			if (muleMessage.getPayload().getDataType() != null
					&& isStringRepresentable(muleMessage.getPayload().getDataType().getMediaType())
					|| forcePayloadInclusion) {
				TypedValue payload = muleMessage.getPayload();
				// Only a null payload is reported as empty.
				if (payload.getValue() != null) {
					return payload.getValue().toString();
				} else {
					return EMPTY_PAYLOAD;
				}
			} else {
				// For Java types
				TypedValue payload = muleMessage.getPayload();
				if (payload.getValue() != null) {
					// Non-string-representable payloads show only their class name, so their
					// content is never converted.
					return muleMessage.getPayload().getValue().getClass().getName();
				} else {
					return EMPTY_PAYLOAD;
				}
			}
		}
	}

	private static MessageModel buildMessageModel(Message message, TransformationService transformationService,
			long maxSize, Charset defaultCharsetForPojosAsJson) {
		if (message == null) {
			return null;
		}
		return MessageModel.builder()
				.withAttributes(getAttributes(message.getAttributes(), defaultCharsetForPojosAsJson))
				.withPayload(transformTypedValue(message.getPayload(), transformationService, maxSize,
						defaultCharsetForPojosAsJson))
				.build();
	}

	private static ErrorModel getErrorModel(Optional<org.mule.runtime.api.message.Error> errorOptional,
			TransformationService transformationService, long maxSize,
			Charset defaultCharsetForPojosAsJson) {
		// An absent error yields null rather than an empty model.
		return errorOptional.map(error -> {
			return ErrorModel.builder()
					.withDescription(error.getDescription())
					.withDetailedDescription(error.getDetailedDescription())
					.withType(error.getErrorType().getNamespace() + ":" + error.getErrorType().getIdentifier())
					.withExceptionType(error.getCause().getClass().getName())
					.withMessage(buildMessageModel(error.getErrorMessage(), transformationService, maxSize,
							defaultCharsetForPojosAsJson))
					.build();
		}).orElse(null);
	}

	private static TypedValueModel transformTypedValue(TypedValue typedValue,
			TransformationService transformationService, long maxSize, Charset defaultCharsetForPojosAsJson) {
		// A value is treated as a message collection either by its data type or just by being a
		// Collection of messages at runtime.
		if (DataType.MULE_MESSAGE_COLLECTION.isCompatibleWith(typedValue.getDataType())
				|| (typedValue.getValue() instanceof Collection<?>
						&& ((Collection<?>) typedValue.getValue()).stream().allMatch(Message.class::isInstance))) {
			List<TypedValueModel> childrens = new ArrayList<>();
			// The elements are expected to be messages; the cast is unchecked.
			for (Message child : (Collection<Message>) typedValue.getValue()) {
				childrens.add(transformTypedValue(child.getPayload(), transformationService, maxSize,
						defaultCharsetForPojosAsJson));
			}
			Charset charset = typedValue.getDataType().getMediaType().getCharset()
					.orElse(defaultCharsetForPojosAsJson);
			return TypedValueModel.builder()
					.withDataType(DataTypeModel.builder()
							.withMediaType(getTypedValueMediaType(typedValue, charset))
							.withType(getTypedValueDataType(typedValue))
							.asCollectionWithItemsType(childrens.isEmpty() ? Object.class.getName()
									: childrens.get(0).getDataType().getType())
							.build())
					.withContent(asJson(childrens, charset))
					.build();
		} else if (DataType.MULE_MESSAGE.isCompatibleWith(typedValue.getDataType())) {
			Charset charset = typedValue.getDataType().getMediaType().getCharset()
					.orElse(defaultCharsetForPojosAsJson);
			return TypedValueModel.builder()
					.withDataType(DataTypeModel.builder()
							.withMediaType(getTypedValueMediaType(typedValue, charset))
							.withType(getTypedValueDataType(typedValue))
							.build())
					.withContent(asJson(transformTypedValue(((Message) typedValue.getValue()).getPayload(),
							transformationService, maxSize, defaultCharsetForPojosAsJson), charset))
					.build();
		} else {
			return transformSimpleTypedValue(typedValue, transformationService, maxSize, defaultCharsetForPojosAsJson);
		}
	}

	private static TypedValueModel getAttributes(TypedValue attributes, Charset charset) {
		if (attributes == null) {
			// An actual null value is possible if the event is processed
			// asynchronously
			return null;
		}
		MediaType mediaType = attributes.getDataType().getMediaType();
		boolean toJson = false;
		for (MediaType type : TO_JSON_MEDIA_TYPES) {
			// Equality here includes media type parameters, so a media type carrying a charset
			// does not match these constants.
			toJson |= mediaType.equals(type);
		}

		// When the attribute value is null, the content stays null and the type is reported as
		// Object.
		String type = Object.class.getName();
		byte[] content = null;

		if (attributes.getValue() != null) {
			// Non-JSON attributes use toString() encoded with the platform default charset, not
			// the given charset.
			content = toJson ? asJson(attributes.getValue(), charset) : (attributes.getValue().toString())
					.getBytes();
			mediaType = toJson ? MediaType.create("application", "java", charset)
					: attributes.getDataType().getMediaType();
			type = attributes.getValue().getClass().getName();
		}

		return TypedValueModel.builder()
				.withContent(content)
				.withDataType(DataTypeModel.builder()
						.withMediaType(mediaType.toRfcString())
						.withType(type)
						.build())
				.build();
	}

	private static TypedValueModel transformSimpleTypedValue(TypedValue typedValue,
			TransformationService transformationService, long maxSize, Charset defaultCharsetForPojosAsJson) {
		// The charset declared on the media type wins; the default is used only when none is
		// declared.
		Charset charset = typedValue.getDataType().getMediaType().getCharset()
				.orElse(defaultCharsetForPojosAsJson);
		ByteArrayHolder byteArrayHolder = toByteArrayContent(typedValue, transformationService, maxSize,
				charset);
		return TypedValueModel.builder()
				.withContent(byteArrayHolder.getContent())
				.withTruncated(byteArrayHolder.isTruncated())
				.withDataType(DataTypeModel.builder()
						.withMediaType(getTypedValueMediaType(typedValue, charset))
						.withType(getTypedValueDataType(typedValue))
						.build())
				.build();
	}

	private static String getTypedValueMediaType(TypedValue typedValue, Charset charset) {
		MediaType mediaType = typedValue.getDataType().getMediaType();
		// Rebuilds the media type with only primary type, subtype and the resolved charset,
		// dropping any other parameters.
		return MediaType.create(mediaType.getPrimaryType(), mediaType.getSubType(), charset).toRfcString();
	}

	private static String getTypedValueDataType(TypedValue typedValue) {
		return typedValue.getDataType().getType().getName();
	}

	private static Map<String, TypedValueModel> toTypedValueVariables(Map<String, TypedValue> variables,
			TransformationService transformationService, long maxSize, Charset charset) {
		Map<String, TypedValueModel> result = new HashMap<>();
		// Each variable is transformed independently; the charset passed is only a fallback for
		// values without one.
		variables.forEach((name,
				value) -> result.put(name,
						transformTypedValue(value, transformationService, maxSize, charset)));
		return result;
	}

	private static byte[] asJson(Object object, Charset charset) {
		try {
			return gson.toJson(object).getBytes(charset);
		} catch (Exception e) {
			LOGGER.error("Could not serialize object of type: '{}' to JSON. Error: {}", object.getClass(),
					ExceptionUtils.getRootCauseMessage(e));
			LOGGER.debug(e);
			// On serialization failure the exception message is returned as the content, so
			// callers always get bytes, never an exception.
			return e.getMessage().getBytes(charset);
		}
	}

	/**
	 * Returns the bytes associated to the payload
	 * 
	 * @param typedValue             the payload
	 * @param transformationService  needed to serialize all the data
	 * @param maxPayloadSize         max payload size allowed to serialize
	 * @param defaultCharsetForJSON  charset used to encode the resulting text
	 * @return the payload bytes and whether they were truncated
	 */
	private static ByteArrayHolder toByteArrayContent(TypedValue typedValue,
			TransformationService transformationService, long maxPayloadSize, Charset defaultCharsetForJSON) {
		if (typedValue.getValue() == null) {
			return new ByteArrayHolder(null);
		}
		DataType dataType = typedValue.getDataType();
		if (dataType.equals(DataType.CURSOR_STREAM_PROVIDER)
				|| typedValue.getValue() instanceof CursorStreamProvider) {
			CursorStreamProvider cursorStreamProvider = (CursorStreamProvider) typedValue.getValue();
			return asByteArray(cursorStreamProvider.openCursor(), maxPayloadSize);
		} else if (dataType.equals(DataType.CURSOR_ITERATOR_PROVIDER)
				|| typedValue.getValue() instanceof CursorIteratorProvider) {
			CursorIteratorProvider cursorIteratorProvider = (CursorIteratorProvider) typedValue.getValue();
			return asByteArrayFromIterable(cursorIteratorProvider.openCursor(), maxPayloadSize, defaultCharsetForJSON);
		} else if (dataType.equals(DataType.BYTE_ARRAY) && dataType.getType() == byte[].class) {
			return new ByteArrayHolder((byte[]) typedValue.getValue());
		} else if (dataType.equals(DataType.INPUT_STREAM) || typedValue.getValue() instanceof InputStream) {
			// Input streams are represented only by their class name so the stream is never
			// consumed.
			return new ByteArrayHolder(typedValue.getValue().getClass().getName().getBytes(defaultCharsetForJSON));
		} else if (DataType.OBJECT.isCompatibleWith(typedValue.getDataType())
				&& !isStringRepresentable(typedValue.getDataType().getMediaType())) {
			return new ByteArrayHolder(asJson(typedValue.getValue(), defaultCharsetForJSON));
		} else {
			Message message = Message.builder()
					.payload(typedValue)
					.mediaType(typedValue.getDataType().getMediaType())
					.build();
			try {
				// Any other value goes through the transformation service to a String with the
				// same media type; on failure the exception message itself becomes the content.
				Message transformedToString = transformationService.transform(message,
						DataType.builder()
								.type(String.class)
								.mediaType(typedValue.getDataType().getMediaType())
								.build());
				return new ByteArrayHolder(((String) transformedToString.getPayload().getValue())
						.getBytes(defaultCharsetForJSON));
			} catch (Exception e) {
				LOGGER.error("Couldn't transform typedValue of type: {} and mediaType: {}",
						typedValue.getDataType().getType() + typedValue.getDataType().getMediaType().toRfcString(),
						ExceptionUtils.getRootCauseMessage(e));
				LOGGER.debug(e);
				return new ByteArrayHolder(e.getMessage().getBytes(defaultCharsetForJSON));
			}
		}
	}

	private static ByteArrayHolder asByteArray(CursorStream cursorStream, long maxSize) {
		try {
			BoundedInputStream boundedInputStream = new BoundedInputStream(cursorStream, maxSize);
			// The cursor must stay open after the bounded copy so the extra read below can probe
			// for remaining bytes; it is closed in the finally block instead.
			boundedInputStream.setPropagateClose(false);
			byte[] content = IOUtils.toByteArray(boundedInputStream);
			boolean truncated = false;
			try {
				// One extra byte is read past the bound: if the stream still yields data, the
				// content was cut at maxSize. A read failure leaves truncated false.
				truncated = cursorStream.read() != -1;
			} catch (IOException e) {
				// Do nothing
			}
			return new ByteArrayHolder(content, truncated);
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(cursorStream);
		}
	}

	private static boolean continueReading(int bytes, long maxPayloadSize) {
		// -1 means no limit; any other value is compared against the bytes counted so far.
		return maxPayloadSize == -1 || bytes < maxPayloadSize;
	}

	private static ByteArrayHolder asByteArrayFromIterable(CursorIterator cursorIterator, long maxSize,
			Charset charset) {
		try {
			int bytes = 0;
			List<Object> jsonObjects = new ArrayList<>();
			// The limit is checked before each element, so the last element taken may push the
			// total past maxSize; with maxSize 10 and elements of 8 bytes each, two elements (16
			// bytes) are kept. A maxSize of -1 reads everything.
			while (cursorIterator.hasNext() && continueReading(bytes, maxSize)) {
				Object obj = cursorIterator.next();
				// Each element is serialized here only to measure its size; the kept objects are
				// serialized again as one list below.
				byte[] newContent = asJson(obj, charset);
				jsonObjects.add(obj);
				bytes += newContent.length;
			}
			// Truncation is reported when the iterator still has elements after the loop stops,
			// whether it stopped on size or not.
			return new ByteArrayHolder(asJson(jsonObjects, charset), cursorIterator.hasNext());
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(cursorIterator);
		}
	}

	private static boolean isStringRepresentable(MediaType mediaType) {
		// Compares only primary type and subtype, so parameters such as charset are ignored.
		return STRING_REPRESENTABLE_MIMETYPES.stream().filter(m -> m.getPrimaryType().equals(mediaType.getPrimaryType())
				&& m.getSubType().equals(mediaType.getSubType())).findFirst().isPresent();
	}

	/**
	 * Returns the payload of a mule message; no copy is made.
	 *
	 * @param muleMessage
	 *            the message whose payload is returned.
	 * @return the payload of the message.
	 */
	public static Object clonePayload(Message muleMessage) {
		return muleMessage.getPayload();
	}

	/**
	 * Clones the payload supplied by the given supplier.
	 *
	 * @param executionClassLoader
	 *            class loader in which this is executed.
	 * @param muleMessageSupplier
	 *            supplier of the payload to clone.
	 * @param encoding
	 *            encoding to use in case of need.
	 * @return the cloned payload.
	 */
	private static Object cloneObject(ClassLoader executionClassLoader, MuleMessageSupplier muleMessageSupplier,
			String encoding) {
		try {

			Object clonedPayload = null;
			Object payload = muleMessageSupplier.getOriginal();

			// Serializable payloads are copied through Java serialization with the given class
			// loader so their classes resolve in that loader.
			if (payload instanceof Serializable) {
				clonedPayload = clone((Serializable) payload, executionClassLoader);
			} else if (payload instanceof InputStream) {

				clonedPayload = cloneStream(muleMessageSupplier, encoding);
			} else if (payload instanceof Reader) {

				clonedPayload = cloneReader(muleMessageSupplier, encoding);

			} else {

				// Hack, copy the payload through a JSON round trip of its class
				Gson gson = new Gson();
				String s = gson.toJson(payload);
				clonedPayload = gson.fromJson(s, payload.getClass());
			}
			return clonedPayload;

		} catch (Throwable e) {
			// Every failure, including Errors, is rethrown as an unchecked exception.
			throw new RuntimeException("Could not clone the mule message", e);
		}
	}

	/**
	 * Clones the reader of the message in a memory ByteArrayOutputStream.
	 *
	 * @param messageSupplier
	 *            supplier of the message that contains the reader to clone.
	 * @param encoding
	 *            the encoding to use on the message if necessary.
	 * @return the cloned reader, or null if cloning failed.
	 */
	private static Reader cloneReader(final MuleMessageSupplier messageSupplier, final String encoding) {
		InputStream clonedStream = cloneStream(new MuleMessageSupplier() {

			@Override
			public Object getOriginal() {
				// The reader is adapted to a stream so the stream cloning logic can be reused;
				// changeOriginal converts the result back to a reader.
				return new ReaderInputStream((Reader) messageSupplier.getOriginal(), encoding);
			}

			@Override
			public void changeOriginal(Object o) {
				messageSupplier.changeOriginal(new InputStreamReader((InputStream) o));

			}
		}, encoding);
		// A failed stream clone yields null here as well.
		return clonedStream == null ? null : new InputStreamReader(clonedStream);
	}

	/**
	 * Clones the stream of the message in a memory ByteArrayOutputStream.
	 *
	 * @param messageSupplier
	 *            supplier of the message that contains the stream to clone.
	 * @param encoding
	 *            the encoding to use on the message if necessary.
	 * @return the cloned stream, or null if cloning failed.
	 */
	private static InputStream cloneStream(MuleMessageSupplier messageSupplier, String encoding) {
		InputStream payload = null;

		// This will hold the data that was read before the exception happened
		// (if any).
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {

			payload = (InputStream) messageSupplier.getOriginal();
			// Reads the whole original payload into memory; this consumes the original stream.
			ByteStreams.copy(payload, outputStream);
			String clonedPayload = new String(outputStream.toByteArray(), encoding);

			// If it was possible to read the payload completely, we know that
			// new result InputStream was closed properly and all its resources
			// was freed. So we are safe to return the original one. Otherwise
			// we have to return the new InputStream with copied content from
			// the original (markSupported=true) or concatenated stream of
			// content and rest of the original stream (markSupported=false).
			// In last case we use the original stream that is not closed,
			// because fragment of it's was already read.
			if (payload.markSupported()) {
				// Rewinds the original when possible so it can still report what remains after the
				// copy.
				payload.reset();
			}
			// When nothing remains in the original, the message payload is replaced by the copied
			// bytes decoded as a String with the given encoding.
			if (payload.available() <= 0) {
				messageSupplier.changeOriginal(clonedPayload);
			}
			// The returned clone is a fresh in-memory stream over the copied bytes, independent of
			// the original.
			return ByteSource.wrap(outputStream.toByteArray()).openStream();
		} catch (IOException e) {
			LOGGER.debug("Exception while cloning stream.", e);

			// If we got exception, then we are going to concatenate already
			// copied content from outputStream and rest of the original
			// stream, and return null as cloned result.
			try {
				ByteSource outputSupplier = ByteSource.wrap(outputStream.toByteArray());
				// On a failed copy, the bytes already read are joined with whatever remains of the
				// original and put back as the message payload, so no data is lost; null is then
				// returned.
				ByteSource inputSupplier = ByteSource.wrap(ByteStreams.toByteArray(payload));
				ByteSource join = ByteSource.concat(outputSupplier, inputSupplier);
				messageSupplier.changeOriginal(join.openStream());
			} catch (IOException e1) {
				LOGGER.error("Unable to clone stream. Error: {}", ExceptionUtils.getRootCauseMessage(e1));
				LOGGER.debug("Exception during fallback after failure to clone stream.", e1);
			}
		} finally {

			try {
				if (payload != null) {
					// The original stream is always closed here, on success and on failure alike.
					payload.close();
				}
				outputStream.close();
			} catch (IOException e) {
				LOGGER.info("Exception attempting to close stream after cloning payload. Error: {}",
						ExceptionUtils.getRootCauseMessage(e));
				LOGGER.debug(e);
			}
		}
		return null;

	}

	/**
	 * Deep clones an object using Java serialization.
	 *
	 * @param obj
	 *            the serializable object to clone.
	 * @param classLoader
	 *            that loaded classes to be serialized.
	 * @return the clone of the object.
	 */
	private static <T extends Serializable> T clone(T obj, ClassLoader classLoader) {
		byte[] objectData = SerializationUtils.serialize(obj);
		ByteArrayInputStream bais = new ByteArrayInputStream(objectData);
		ClassLoaderObjectInputStream in = null;

		try {
			in = new ClassLoaderObjectInputStream(classLoader, bais);
			// The unchecked cast relies on serialization returning an object of the same class as
			// the input.
			return (T) in.readObject();
		} catch (ClassNotFoundException ex) {
			throw new SerializationException(ex);
		} catch (IOException ex) {
			throw new SerializationException(ex);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
				LOGGER.debug("Error closing stream.", ex);
			}
		}
	}

	/**
	 * Pairs payload bytes with a flag telling whether they were cut at the size limit; the single
	 * argument form means not truncated.
	 */
	private static class ByteArrayHolder {

		private byte[] content;
		private boolean truncated;

		public ByteArrayHolder(byte[] content) {
			this(content, false);
		}

		public ByteArrayHolder(byte[] content, boolean truncated) {
			this.content = content;
			this.truncated = truncated;
		}

		public byte[] getContent() {
			return content;
		}

		public boolean isTruncated() {
			return truncated;
		}

	}

	/**
	 * Gives access to a payload and lets cloning replace it once the original has been consumed.
	 */
	private interface MuleMessageSupplier {

		/**
		 * @return the original payload.
		 */
		Object getOriginal();

		/**
		 * Replaces the original payload.
		 *
		 * @param original
		 *            the new payload.
		 */
		void changeOriginal(Object original);

	}

}
