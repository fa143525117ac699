package org.mule.framework.impl.builder;

import com.garletia.mule.framework.api.MuleFramework;
import com.garletia.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory;

import java.io.InputStream;
import java.lang.reflect.Proxy;

/**
 * Test fixture: a framework implementation under the class name the factory looks for, registered in
 * META-INF/services. Its builders answer every fluent call with themselves.
 */
public class DefaultMuleFrameworkBuilderFactory extends AbstractMuleFrameworkBuilderFactory {

  @Override
  public MuleFramework.Builder create() {
    // A method whose return type the proxy implements, such as any Builder method returning
    // Builder, gets the proxy back. Every other method gets null, so a primitive return type,
    // hashCode included, throws NullPointerException.
    return (MuleFramework.Builder) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                          new Class<?>[] {MuleFramework.Builder.class},
                                                          (proxy, method, args) -> method.getReturnType()
                                                              .isInstance(proxy) ? proxy : null);
  }

  @Override
  public MuleFramework.Builder create(ClassLoader classLoader, InputStream mavenConfigurationStream) {
    // Both arguments are ignored.
    return create();
  }

  @Override
  public void keepServicesAliveAfterLastFrameworkClosed(boolean keepServicesAlive) {}

  @Override
  public void reuseGeneratedModuleRepository(boolean shouldReuseGeneratedModuleRepository) {}

  @Override
  public void disposeServices() {}
}
