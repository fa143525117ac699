// Stand-in for the older-generation host's org.mule.MessageExchangePattern: called members only.
package org.mule;

public enum MessageExchangePattern {
    ONE_WAY(false), REQUEST_RESPONSE(true);

    private final boolean hasResponse;

    MessageExchangePattern(boolean hasResponse) { this.hasResponse = hasResponse; }

    public boolean hasResponse() { return hasResponse; }
}
