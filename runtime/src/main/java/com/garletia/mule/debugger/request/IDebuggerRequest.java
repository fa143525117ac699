/*
 * Base contract for debugger requests: each names its DebugOperation and is Serializable.
 */
package com.garletia.mule.debugger.request;

import java.io.Serializable;

public interface IDebuggerRequest extends Serializable {

  DebugOperation getOperation();

}
