/*
 * Registers SapTransactionFactory with the Mule context for SapJcoClient resources on initialise,
 * and registers null for the same key on dispose. setMuleContext must run before either, since
 * both read the stored context.
 */
package com.garletia.mule.transport.sap;

import com.garletia.mule.transport.sap.jco3.SapJcoClient;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

public class SapTransactionFactoryRegistrator implements MuleContextAware, Initialisable, Disposable {
 
  private MuleContext muleContext;

  @Override
  public void initialise() throws InitialisationException {
    muleContext.getTransactionFactoryManager().registerTransactionFactory(SapJcoClient.class, new SapTransactionFactory());
  }

  
  @Override
  public void setMuleContext(MuleContext context) {
    this.muleContext = context;
  }

  @Override
  public void dispose() {
    muleContext.getTransactionFactoryManager().registerTransactionFactory(SapJcoClient.class, null);
  }

}
