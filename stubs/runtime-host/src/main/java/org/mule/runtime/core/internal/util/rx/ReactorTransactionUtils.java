// Stand-in for the runtime host's ReactorTransactionUtils.
package org.mule.runtime.core.internal.util.rx;

import java.util.function.Function;
import reactor.util.context.Context;
/** Keeps the location of the transaction scope on the subscriber context. */
public final class ReactorTransactionUtils {
  private static final String TX_SCOPES_KEY = "mule.tx.activeTransactionsInReactorChain";
  public static Function<Context, Context> popTxFromSubscriberContext() { return ctx -> ctx.delete(TX_SCOPES_KEY); }
  public static Function<Context, Context> pushTxToSubscriberContext(String location) { return ctx -> ctx.put(TX_SCOPES_KEY, location); }
}
