package com.garletia.mule.runtime.module.serialization.kryo.internal.serializers;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Serializes a {@link ReentrantReadWriteLock} as its read lock, sync and write lock, with either a FairSync or a NonfairSync
 * inner class, and reads both this format and the legacy one.
 */
public class ReentrantReadWriteLockSerializer extends Serializer<ReentrantReadWriteLock> {

  /**
   * These fixed byte sequences are written verbatim after CLASS_AND_NAME_ID. The reader skips by
   * their lengths, so changing any array changes how many bytes it skips.
   */
  private final static byte[] SERIALIZED_READ_LOCK_CLASS =
      new byte[] {106, 97, 118, 97, 46, 117, 116, 105, 108, 46, 99, 111, 110, 99, 117, 114, 114, 101, 110, 116, 46, 108, 111, 99,
          107, 115, 46, 82, 101, 101, 110, 116, 114, 97, 110, 116, 82, 101, 97, 100, 87, 114, 105, 116, 101, 76, 111, 99, 107, 36,
          82, 101, 97, 100, 76, 111, 99, -21};
  private final static byte[] SERIALIZED_WRITE_LOCK_CLASS =
      new byte[] {106, 97, 118, 97, 46, 117, 116, 105, 108, 46, 99, 111, 110, 99, 117, 114, 114, 101, 110, 116, 46, 108, 111, 99,
          107, 115, 46, 82, 101, 101, 110, 116, 114, 97, 110, 116, 82, 101, 97, 100, 87, 114, 105, 116, 101, 76, 111, 99, 107, 36,
          87, 114, 105, 116, 101, 76, 111, 99, -21};
  private final static byte[] SERIALIZED_FAIR_LOCK_CLASS =
      new byte[] {106, 97, 118, 97, 46, 117, 116, 105, 108, 46, 99, 111, 110, 99, 117, 114, 114, 101, 110, 116, 46, 108, 111, 99,
          107, 115, 46, 82, 101, 101, 110, 116, 114, 97, 110, 116, 82, 101, 97, 100, 87, 114, 105, 116, 101, 76, 111, 99, 107, 36,
          70, 97, 105, 114, 83, 121, 110, -29};
  private final static byte[] SERIALIZED_UNFAIR_LOCK_CLASS =
      new byte[] {106, 97, 118, 97, 46, 117, 116, 105, 108, 46, 99, 111, 110, 99, 117, 114, 114, 101, 110, 116, 46, 108, 111, 99,
          107, 115, 46, 82, 101, 101, 110, 116, 114, 97, 110, 116, 82, 101, 97, 100, 87, 114, 105, 116, 101, 76, 111, 99, 107, 36,
          78, 111, 110, 102, 97, 105, 114, 83, 121, 110, -29};
  /**
   * The nonfair sequence is this many bytes longer than the fair one. The reader first reads the
   * fair length, then skips this difference if the bytes do not match.
   */
  private static final int CLASSES_LENGTH_DIFFERENCE = SERIALIZED_UNFAIR_LOCK_CLASS.length - SERIALIZED_FAIR_LOCK_CLASS.length;

  public static final String PARSING_ERROR_MESSAGE = "Couldn't parse instance of ReentrantReadWriteLock";
  /**
   * The new format starts with varints 1 then 0. read uses that pair to tell it apart from the
   * legacy format.
   */
  private static final byte[] CLASS_AND_NAME_ID = {1, 0};
  private static final byte ARTIFACT_ID = -128;
  /**
   * This set and isInternalKryoInstance persist across read calls. A nameID seen before means its
   * class bytes are absent later in the stream, so legacy results depend on earlier reads made
   * with this instance.
   */
  private final Set<Integer> processNameID = new HashSet<>();

  // Flag which is enabled once an artifact id byte is detected while reading the legacy format
  private boolean isInternalKryoInstance = false;

  /**
   * Layout: the read lock with its own sync, then a standalone sync, then the write lock with its
   * own sync. Fairness is repeated in all three.
   */
  @Override
  public void write(Kryo kryo, Output output, ReentrantReadWriteLock lock) {
    writeInternalLock(output, SERIALIZED_READ_LOCK_CLASS, lock.isFair());
    writeSync(output, lock.isFair());
    writeInternalLock(output, SERIALIZED_WRITE_LOCK_CLASS, lock.isFair());
  }

  private void writeInternalLock(Output output, byte[] serializedReadLockClass, boolean isFair) {
    output.writeBytes(CLASS_AND_NAME_ID);
    output.writeBytes(serializedReadLockClass);
    // The reader expects exactly 1 here and throws IllegalStateException otherwise.
    output.writeVarInt(1, true);
    writeSync(output, isFair);
  }

  private void writeSync(Output output, boolean isFair) {
    output.writeBytes(CLASS_AND_NAME_ID);
    output.writeBytes(isFair ? SERIALIZED_FAIR_LOCK_CLASS : SERIALIZED_UNFAIR_LOCK_CLASS);
    output.writeVarInt(1, true);
    // This fixed-width 0 is read and discarded by the reader.
    output.writeInt(0, false);
  }

  @Override
  public ReentrantReadWriteLock read(Kryo kryo, Input input, Class<ReentrantReadWriteLock> type) {

    int initialPosition = input.position();
    // Both varints are consumed by the check, so the position is restored on either branch.
    if (input.readVarInt(true) == 1 && (input.readVarInt(true) == 0)) {
      input.setPosition(initialPosition);
      // Read Lock
      input.skip(CLASS_AND_NAME_ID.length);
      input.skip(SERIALIZED_READ_LOCK_CLASS.length);
      if (input.readVarInt(true) != 1) {
        throw new IllegalStateException(PARSING_ERROR_MESSAGE);
      }
      // Fairness is taken from the first sync. Later syncs are skipped using the length that
      // matches it.
      final boolean isFair = parseSyncSkipRemainingAndReturnIsFair(input);
      parseSync(input, isFair);
      // Write Lock
      input.skip(CLASS_AND_NAME_ID.length);
      input.skip(SERIALIZED_WRITE_LOCK_CLASS.length);
      if (input.readVarInt(true) != 1) {
        throw new IllegalStateException(PARSING_ERROR_MESSAGE);
      }
      parseSync(input, isFair);
      return new ReentrantReadWriteLock(isFair);
    }
    input.setPosition(initialPosition);
    return this.readLegacy(kryo, input, type);
  }

  private void parseSync(Input input, boolean isFair) {
    // TODO: here we are assuming that we are ending reading all the instance for each sync, not all instances could be parsed
    input.skip(CLASS_AND_NAME_ID.length);
    input.skip(isFair ? SERIALIZED_FAIR_LOCK_CLASS.length : SERIALIZED_UNFAIR_LOCK_CLASS.length);
    if (input.readVarInt(true) != 1) {
      throw new IllegalStateException(PARSING_ERROR_MESSAGE);
    }
    input.readInt(false);
  }

  private boolean parseSyncSkipRemainingAndReturnIsFair(Input input) {
    // TODO: here we are assuming that we are ending reading all the instance for each sync, not all instances could be parsed
    input.skip(CLASS_AND_NAME_ID.length);

    // The fair length is read first. For a nonfair header the comparison fails, and the remaining
    // bytes are skipped below.
    final byte[] serializedClassHeader = input.readBytes(SERIALIZED_FAIR_LOCK_CLASS.length);
    final boolean isFair = Arrays.equals(SERIALIZED_FAIR_LOCK_CLASS, serializedClassHeader);
    if (!isFair) {
      input.skip(CLASSES_LENGTH_DIFFERENCE);
    }
    if (input.readVarInt(true) != 1) {
      throw new IllegalStateException(PARSING_ERROR_MESSAGE);
    }

    input.readInt(false);
    return isFair;
  }

  public ReentrantReadWriteLock readLegacy(Kryo kryo, Input input, Class<ReentrantReadWriteLock> type) {
    // Read Lock
    input.readVarInt(true);
    // processName no longer used
    int nameID = input.readVarInt(true);
    // Only the first occurrence of a nameID carries the class bytes, so they are skipped only
    // then.
    if (!processNameID.contains(nameID)) {
      input.skip(SERIALIZED_READ_LOCK_CLASS.length);
      int initialPosition = input.position();

      // Once an artifact byte is seen, the flag stays set for this instance. Every later legacy
      // read then expects that extra byte.
      if (!this.isInternalKryoInstance && input.readByte() != ARTIFACT_ID) {
        // we did not detect internal kryo class id, when checking we found an inner class id, so we move position to compensate and fix it.
        input.setPosition(initialPosition);
      } else {
        // Detected or Forced: Execution is potentially an Artifact
        this.isInternalKryoInstance = true;
        input.setPosition(initialPosition);
        // We will not work with the Artifact ID for now, but kept for future references
        input.readByte();
      }
      processNameID.add(nameID);
    }
    if (input.readVarInt(true) != 1) {
      throw new IllegalStateException(PARSING_ERROR_MESSAGE);
    }
    // Advances the reference resolver so its ids stay aligned with the ids the nested objects
    // received when written.
    kryo.getReferenceResolver().nextReadId(type);
    final boolean isFair = this.parseSyncSkipRemainingAndReturnIsFairLegacy(input);
    // Here there we skip the outer reference ID
    kryo.getReferenceResolver().nextReadId(type);
    this.parseSyncLegacy(input);

    // Write Lock
    input.readVarInt(true);
    // processName no longer used
    nameID = input.readVarInt(true);
    if (!processNameID.contains(nameID)) {
      input.skip(SERIALIZED_WRITE_LOCK_CLASS.length);
      // Artifact serializations carry an extra id byte
      if (this.isInternalKryoInstance) {
        // We will not work with the Artifact ID for now, but kept for future references
        input.readByte();
      }
      processNameID.add(nameID);
    }
    if (input.readVarInt(true) != 1) {
      throw new IllegalStateException(PARSING_ERROR_MESSAGE);
    }
    kryo.getReferenceResolver().nextReadId(type);
    this.parseSyncLegacy(input);
    // Only fairness survives; lock state is never restored.
    return new ReentrantReadWriteLock(isFair);
  }

  private void parseSyncLegacy(Input input) {
    // TODO: here we are assuming that we are ending reading all the instance for each sync, not all instances could be parsed
    input.readVarInt(true);
    // processName no longer used
    int nameID = input.readVarInt(true);
    if (!processNameID.contains(nameID)) {

      if (input.readVarInt(true) != 1) {
        throw new IllegalStateException(PARSING_ERROR_MESSAGE);
      }
      processNameID.add(nameID);
    }
    input.readInt(false);
  }

  private boolean parseSyncSkipRemainingAndReturnIsFairLegacy(Input input) {
    // Here we are assuming that we are ending reading all the instance for each sync, not all instances could be parsed
    input.readVarInt(true);
    // processName no longer used
    int nameID = input.readVarInt(true);
    boolean isFair = false;
    if (!processNameID.contains(nameID)) {
      isFair = Arrays.equals(SERIALIZED_FAIR_LOCK_CLASS, input.readBytes(SERIALIZED_FAIR_LOCK_CLASS.length));
      // Artifact serializations carry an extra id byte
      if (this.isInternalKryoInstance) {
        // We will not work with the Artifact ID for now, but kept for future references
        input.readByte();
      }
      if (!isFair) {
        input.skip(CLASSES_LENGTH_DIFFERENCE);
      }
      processNameID.add(nameID);
    }
    if (input.readVarInt(true) != 1) {
      throw new IllegalStateException(PARSING_ERROR_MESSAGE);
    }
    input.readInt(false);
    return isFair;
  }
}
