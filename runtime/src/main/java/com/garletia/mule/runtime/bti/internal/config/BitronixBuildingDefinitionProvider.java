/*
 * Registers the XML building definitions for the `bti` namespace, and runs an embedded licence
 * check when the provider is constructed. Two elements are defined. `transaction-manager` maps to
 * the Bitronix transaction manager factory. `xa-data-source-pool` is produced by
 * `DataSourcePoolFactoryBean`, whose setters receive the element's attributes. `init` does
 * nothing, so the definitions are built fresh on each call to `getComponentBuildingDefinitions`.
 */
package com.garletia.mule.runtime.bti.internal.config;

import static com.garletia.mule.runtime.core.internal.config.license.MuleEmbeddedLicenseCheck.checkLicense;
import static java.util.Arrays.asList;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromSimpleParameter;
import static org.mule.runtime.dsl.api.component.AttributeDefinition.Builder.fromSimpleReferenceParameter;
import static org.mule.runtime.dsl.api.component.TypeDefinition.fromType;

import com.garletia.mule.runtime.bti.internal.jdbc.BitronixXaDataSourceWrapper;
import com.garletia.mule.runtime.bti.internal.transaction.BitronixTransactionManagerFactory;

import java.util.List;

import org.mule.runtime.dsl.api.component.ComponentBuildingDefinition;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;

public class BitronixBuildingDefinitionProvider implements ComponentBuildingDefinitionProvider {

  /**
   * The licence check runs against this class's own class loader, before the runtime can ask for
   * any definitions. If it throws, the provider is never created.
   */
  public BitronixBuildingDefinitionProvider() {
    checkLicense(getClass().getClassLoader());
  }

  @Override
  public void init() {

  }

  @Override
  public List<ComponentBuildingDefinition> getComponentBuildingDefinitions() {
    // Both definitions start from this one builder with the `bti` namespace. Each chain sets its
    // own identifier and type before calling `build`.
    final ComponentBuildingDefinition.Builder baseDefinition = new ComponentBuildingDefinition.Builder().withNamespace("bti");
    return asList(
        baseDefinition.withIdentifier("transaction-manager")
            .withTypeDefinition(fromType(BitronixTransactionManagerFactory.class))
            .build(),
        baseDefinition.withIdentifier("xa-data-source-pool")
            .withTypeDefinition(fromType(BitronixXaDataSourceWrapper.class))
            .withObjectFactoryType(DataSourcePoolFactoryBean.class)
            .withSetterParameterDefinition("name", fromSimpleParameter("name").build())
            .withSetterParameterDefinition("minPoolSize", fromSimpleParameter("minPoolSize").build())
            .withSetterParameterDefinition("maxPoolSize", fromSimpleParameter("maxPoolSize").build())
            .withSetterParameterDefinition("maxIdleTime", fromSimpleParameter("maxIdleTime").build())
            .withSetterParameterDefinition("dataSource", fromSimpleReferenceParameter("dataSource-ref").build())
            .withSetterParameterDefinition("acquireIncrement", fromSimpleParameter("acquireIncrement").build())
            .withSetterParameterDefinition("preparedStatementCacheSize", fromSimpleParameter("preparedStatementCacheSize").build())
            .withSetterParameterDefinition("acquireTimeoutSeconds", fromSimpleParameter("acquireTimeoutSeconds").build())
            .build());
  }
}
