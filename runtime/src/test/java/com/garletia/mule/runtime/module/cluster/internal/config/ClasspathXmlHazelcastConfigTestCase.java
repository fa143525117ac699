/*
 * Checks that ClasspathXmlHazelcastConfig, built from the name of a classpath XML resource, fills
 * a Hazelcast Config with that resource's settings: the cluster name, a join section with both
 * multicast and TCP/IP off, and the backup, backup-read and map-store settings of the map named
 * "default".
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;

import com.hazelcast.config.Config;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class ClasspathXmlHazelcastConfigTestCase extends AbstractMuleTestCase {

    @Test
    public void testCreateConfig() throws Exception {
        ClasspathXmlHazelcastConfig classpathXmlHazelcastConfig = new ClasspathXmlHazelcastConfig("hazelcast-custom-file.xml");
        // An empty Config goes in and every assertion reads the returned object, so the test holds
        // whether createConfig fills its argument or builds a new one.
        Config config = classpathXmlHazelcastConfig.createConfig(new Config());

        assertThat(config.getClusterName(), is("clusterId"));
        assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().isEnabled(), is(false));
        assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().getMulticastGroup(), is("224.2.2.3"));
        assertThat(config.getNetworkConfig().getJoin().getMulticastConfig().getMulticastPort(), is(54327));
        assertThat(config.getNetworkConfig().getJoin().getTcpIpConfig().isEnabled(), is(false));
        assertThat(config.getMapConfig("default").getBackupCount(), is(2));
        assertThat(config.getMapConfig("default").isReadBackupData(), is(false));
        assertThat(config.getMapConfig("default").getMapStoreConfig().isEnabled(), is(true));
        assertThat(config.getMapConfig("default").getMapStoreConfig().getClassName(), is("com.your,company.storage.DBMapStore"));

    }
}
