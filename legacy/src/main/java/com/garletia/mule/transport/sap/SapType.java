/*
 * Names the kinds of SAP objects and RFC call modes, each mapped to a lowercase string used when
 * parsing configuration values and printing. Predicates group related kinds, and getStatefulType
 * with isSameType lets a plain call mode match its stateful variant.
 */
package com.garletia.mule.transport.sap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SapType {
  /**
   * fromString matches these strings case-insensitively, so "TRFC" and "trfc" both give TRFC.
   */
  FUNCTION("function"), IDOC("idoc"), FUNCTION_METADATA("function-metadata"), IDOC_METADATA("idoc-metadata"), SRFC("srfc"), SRFC_STATEFUL(
      "srfc-stateful"), TRFC("trfc"), TRFC_STATEFUL("trfc-stateful"), QRFC("qrfc"), QRFC_STATEFUL("qrfc-stateful"), BGRFC("bgrfc");

  private final static Logger logger = LoggerFactory.getLogger(SapType.class);

  final String                type;

  private SapType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public boolean isMetadata() {
    return isFunctionMetadata() || isIDocMetadata();
  }

  public boolean isFunctionMetadata() {
    return FUNCTION_METADATA.equals(this);
  }

  public boolean isIDocMetadata() {
    return IDOC_METADATA.equals(this);
  }

  public boolean isFunction() {
    return FUNCTION.equals(this);
  }

  public boolean isIDoc() {
    return IDOC.equals(this);
  }

  public boolean isStateful() {
    return (SRFC_STATEFUL.equals(this) || TRFC_STATEFUL.equals(this) || QRFC_STATEFUL.equals(this));
  }

  public boolean isTRFC() {
    return TRFC.equals(this) || TRFC_STATEFUL.equals(this);
  }

  public boolean isQRFC() {
    return QRFC.equals(this) || QRFC_STATEFUL.equals(this);
  }

  /**
   * Stateful variants are excluded, so TRFC_STATEFUL is not asynchronous.
   */
  public boolean isAsynchronous() {
    return (QRFC.equals(this) || TRFC.equals(this) || BGRFC.equals(this));
  }

  public boolean isSRFC() {
    return (SRFC.equals(this) || SRFC_STATEFUL.equals(this));
  }

  public boolean isBGRFC() {
    return BGRFC.equals(this);
  }

  /**
   * A stateful type maps to itself; FUNCTION, IDOC, BGRFC and both metadata types return null.
   */
  public SapType getStatefulType() {
    if (this.isQRFC()) {
      return QRFC_STATEFUL;
    } else if (this.isTRFC()) {
      return TRFC_STATEFUL;
    } else if (this.isSRFC()) {
      return SRFC_STATEFUL;
    } else {
      return null;
    }
  }

  public boolean isSameType(SapType type) {
    // For example, TRFC and TRFC_STATEFUL match because TRFC's stateful type is TRFC_STATEFUL,
    // while TRFC and QRFC do not; a null argument gives false.
    return (type != null && (this.equals(type) || this.equals(type.getStatefulType()) || type.equals(this.getStatefulType())));
  }

  public static boolean isValidSapType(String type) {
    try {
      SapType.fromString(type);
      return true;
    } catch (Exception ex) {
      // The invalid value is logged as a warning rather than thrown.
      logger.warn("Invalid SAP type.", ex);
      return false;
    }
  }

  public static SapType fromString(String type) {
    if (type != null) {
      for (SapType t : SapType.values()) {
        if (type.equalsIgnoreCase(t.getType())) {
          return t;
        }
      }
    }
    // Null input ends here as well, so fromString never returns null.
    throw new IllegalArgumentException("Invalid SAP type " + type + ". Valid types are: " + valuesToString());
  }

  private static String valuesToString() {
    // Builds a list such as "[function, idoc, ...]" in declaration order, because toString returns
    // the lowercase string.
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (int i = 0; i < SapType.values().length; i++) {
      sb.append(SapType.values()[i].toString());
      if (i + 1 < SapType.values().length)
        sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }

  @Override
  public String toString() {
    return getType();
  }
}
