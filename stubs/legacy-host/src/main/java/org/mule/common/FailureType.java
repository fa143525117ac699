// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common;

public enum FailureType { UNSPECIFIED, INVALID_CONFIGURATION, CONNECTION_FAILURE, INVALID_CREDENTIALS, UNKNOWN_METADATA_KEY }
