/*
 * Lists three header-detection policies; no behavior is attached here.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service;

public enum HeaderDetectionPolicy {
    FORCE,
    GUESS,
    NEVER;
}
