// Stand-in for the SDK's JavaVersion: only the members the project calls.
package org.mule.sdk.api.meta;

public enum JavaVersion {
  JAVA_8, JAVA_11, JAVA_17
}
