/*
 * Process controller whose underlying controller is an EeController. Server plugin add and remove
 * calls are passed straight through to that controller. getController is narrowed to EeController
 * so these calls need no cast at the call site.
 */
package com.garletia.mule.test.infrastructure.process;

import java.io.File;

import org.mule.test.infrastructure.process.AbstractOSController;
import org.mule.test.infrastructure.process.Controller;
import org.mule.test.infrastructure.process.MuleProcessController;

/**
 * {@inheritdoc}
 * <p>
 * Specific controller for EE. Adds the ability to deploy plugins into the server, meant for server plugin testing.
 */
public class MuleEeProcessController extends MuleProcessController {

  public MuleEeProcessController(String muleHome) {
    super(muleHome);
  }

  public MuleEeProcessController(String muleHome, int timeout) {
    super(muleHome, timeout);
  }

  public MuleEeProcessController(String muleHome, String locationSuffix) {
    super(muleHome, locationSuffix);
  }

  /**
   * The cast in getController depends on this method returning an EeController. Any subclass
   * override must keep returning one, as the wrapperless controller does through super.
   */
  protected Controller buildController(String muleHome, AbstractOSController osSpecificController) {
    return new EeController(osSpecificController, muleHome);
  }

  public void addServerPlugin(File serverPluginZip) {
    getController().addServerPlugin(serverPluginZip);
  }

  public void removeServerPlugin(File serverPluginZip) {
    getController().removeServerPlugin(serverPluginZip);
  }

  @Override
  protected EeController getController() {
    return (EeController) super.getController();
  }
}
