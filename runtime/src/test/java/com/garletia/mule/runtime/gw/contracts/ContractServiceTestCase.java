package com.garletia.mule.runtime.gw.contracts;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.config.GatewaySecurityConfiguration;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;
import com.garletia.mule.runtime.gw.model.contracts.ApiContractsFactory;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.PersistentApiContracts;
import com.garletia.mule.runtime.gw.model.contracts.PlainClient;
import com.garletia.mule.runtime.gw.model.contracts.ShardContractsUpdate;
import com.garletia.mule.runtime.gw.model.contracts.StandaloneApiContracts;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The contract service answers whether a client id and secret may call an API, from contracts kept in the MapDB
 * repository, encrypted when an encryption key is set.
 */
public class ContractServiceTestCase {

  private static final ApiKey API = new ApiKey(7L);
  private static final Contract CONTRACT = Contract.builder()
      .withClient(Client.builder().withId("client-1").withSecret("s3cret").withName("app").build())
      .withSla(new Sla(3, new Tier[] {new SingleTier(10, 1000L)}))
      .build();

  @Rule
  public TemporaryFolder muleHome = new TemporaryFolder();

  private final Map<ApiKey, ApiContracts> apis = new HashMap<>();
  private ContractService service;

  @Before
  public void setUp() {
    System.setProperty("mule.home", muleHome.getRoot().getAbsolutePath());
    service = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
  }

  @After
  public void tearDown() {
    apis.values().forEach(ApiContracts::dispose);
    new MapDBContractRepository().dispose();
    System.clearProperty("mule.home");
    System.clearProperty(GatewaySecurityConfiguration.ENCRYPTION_KEY);
  }

  @Test
  public void clientWithContractMayCallApi() throws Exception {
    System.setProperty(GatewaySecurityConfiguration.ENCRYPTION_KEY, "a-key");
    ApiContracts contracts = ApiContractsFactory.create(API, emptyList());
    contracts.updateContracts(Collections.singletonList(CONTRACT));
    apis.put(API, contracts);
    service.contractSupplier(key -> Optional.ofNullable(apis.get(key)));

    assertThat(service.contracts(API).validate("client-1", "s3cret").id(), is("client-1"));
    assertThat(service.contracts(API).sla("client-1").id(), is(3));
    assertThrows(ForbiddenClientException.class, () -> service.contracts(API).validate("client-1", "wrong"));
    assertThrows(ForbiddenClientException.class, () -> service.contracts(API).validate("client-2", "s3cret"));
    assertThrows(UnknownAPIException.class, () -> service.contracts(new ApiKey(8L)));
  }

  @Test
  public void storedContractsAreEncryptedAndReloaded() throws Exception {
    System.setProperty(GatewaySecurityConfiguration.ENCRYPTION_KEY, "a-key");
    ApiContracts stored = ApiContractsFactory.create(API, emptyList());
    assertThat(stored, instanceOf(PersistentApiContracts.class));
    stored.updateContracts(Collections.singletonList(CONTRACT));

    Set<LightweightContract> onDisk = new MapDBContractRepository().load(API);
    assertThat(onDisk.iterator().next().client().secret(), not("s3cret"));

    ApiContracts reloaded = ApiContractsFactory.create(API, emptyList());
    reloaded.initialise();
    apis.put(API, reloaded);

    assertThat(reloaded.validate("client-1", "s3cret").name(), is("app"));
    assertThat(reloaded.sla("client-1").id(), is(3));
  }

  @Test
  public void plainRepositoryKeepsSecretsAsGiven() throws Exception {
    ApiContracts stored = ApiContractsFactory.create(API, emptyList());
    stored.updateContracts(Collections.singletonList(CONTRACT));

    assertThat(new MapDBContractRepository().load(API).iterator().next().client().secret(), is("s3cret"));

    ApiContracts reloaded = ApiContractsFactory.create(API, emptyList());
    reloaded.initialise();
    apis.put(API, reloaded);
    assertThat(reloaded.validate("client-1", "s3cret").id(), is("client-1"));
  }

  @Test
  public void storedShardsAreEncryptedAndReloaded() throws Exception {
    System.setProperty(GatewaySecurityConfiguration.ENCRYPTION_KEY, "a-key");
    ApiContractsFactory.create(API, emptyList()).updateShardedContracts(shard("c1", "client-1"));

    assertThat(new MapDBContractRepository().loadShard(API, "a").get(0).client().secret(), not("s3cret"));
    assertThat(reloaded().validate("client-1", "s3cret").name(), is("app"));
  }

  @Test
  public void shardWhoseStoreFailedIsStoredByTheNextUpdate() throws Exception {
    ApiContractsFactory.create(API, emptyList()).updateShardedContracts(shard("c1", "client-1"));
    MapDBContractRepository failing = new MapDBContractRepository() {

      @Override
      public void storeShard(ApiKey apiKey, String shardId, List<LightweightContract> clients) {
        throw new IllegalStateException("store failed");
      }
    };
    assertThrows(IllegalStateException.class, () -> new PersistentApiContracts(API, new StandaloneApiContracts(API, emptyList()),
                                                                                failing).updateShardedContracts(shard("c2", "client-2")));
    ApiContractsFactory.create(API, emptyList()).updateShardedContracts(shard("c2", "client-2"));
    assertThat(reloaded().validate("client-2", "s3cret").id(), is("client-2"));
  }

  @Test
  public void storeOnCorruptDbFileRecreatesIt() throws Exception {
    Files.write(MapDBContractRepository.getDbFile().toPath(), "not a MapDB file".getBytes());
    MapDBContractRepository repository = new MapDBContractRepository();
    repository.store(API, singletonList(LightweightContract.fromContract(CONTRACT)));

    assertThat(repository.load(API).iterator().next().client().id(), is("client-1"));
  }

  @Test
  public void untrackOnlyAfterLastTracker() {
    service.track(API, "first");
    service.track(API, "second");
    service.untrack(API, "first");

    assertThat(service.trackedApis().contains(API), is(true));
    service.untrack(API, "second");
    assertThat(service.trackedApis().contains(API), is(false));
  }

  private ApiContracts reloaded() {
    ApiContracts reloaded = ApiContractsFactory.create(API, emptyList());
    reloaded.initialise();
    apis.put(API, reloaded);
    return reloaded;
  }

  private static ShardContractsUpdate shard(String checksum, String clientId) {
    LightweightContract contract = new LightweightContract(new PlainClient(clientId, "s3cret", "app"), 3);
    return new ShardContractsUpdate("etag", singletonMap("a", checksum), singletonMap("a", singletonList(contract)));
  }
}
