// Stand-in for the older-generation host's org.mule.execution.MessageProcessTemplate: called members only.
package org.mule.execution;

public interface MessageProcessTemplate {
}
