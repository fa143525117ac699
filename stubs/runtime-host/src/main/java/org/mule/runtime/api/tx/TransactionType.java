// Stand-in for the runtime host type org.mule.runtime.api.tx.TransactionType: called members only.
package org.mule.runtime.api.tx;

public enum TransactionType { LOCAL, XA }
