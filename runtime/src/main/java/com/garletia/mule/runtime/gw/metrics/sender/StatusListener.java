package com.garletia.mule.runtime.gw.metrics.sender;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;

/**
 * An initialisable and disposable status listener.
 */
public interface StatusListener extends Disposable, Initialisable {

}
