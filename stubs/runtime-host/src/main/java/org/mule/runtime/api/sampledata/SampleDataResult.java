// Stand-in for the host's SampleDataResult: only the members the project calls.
package org.mule.runtime.api.sampledata;

public interface SampleDataResult {
}
