/*
 * Tests the MapDB-backed contract repository against a real database file, named api-contracts.db,
 * in the policies folder under a temporary mule.home. The tests cover storing, loading, presence
 * checks and deletion, and whether that file exists afterwards. Each test gets a new repository
 * after setUp deletes the file, and tearDown disposes it. Failure and recovery paths are reached
 * by swapping the repository's private "db" field, by reflection, for a Mockito mock, a spy or a
 * size-limited MapDB. The tests then assert on the events captured by a test SLF4J logger for the
 * repository class and on the calls made to the swapped DB.
 */
package com.garletia.mule.runtime.gw.test.model.contracts;

import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.anypoint.tests.logger.MockLogger.startsWith;
import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static java.util.Collections.emptyList;
import static java.util.stream.IntStream.range;
import static org.apache.commons.io.FileUtils.copyFile;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.BDDMockito.given;
import static org.mockito.BDDMockito.willAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.EOFException;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mule.runtime.api.exception.MuleException;
import org.mule.tck.junit4.rule.LogCleanup;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;

import uk.org.lidalia.slf4jext.Level;

public class ContractRepositoryTestCase {

  /**
   * Two distinct keys, so tests can check that data stored, checked or deleted under one key
   * leaves the other untouched.
   */
  private static final ApiKey API_KEY = new ApiKey(1L);
  private static final ApiKey API_KEY_2 = new ApiKey(2L);

  /**
   * Differs from CONTRACT_2 in client id and in the first Sla argument; persistContracts expects
   * the two to count as separate entries, giving size 2.
   */
  private static final Contract CONTRACT = Contract.builder().withClient(Client.builder()
          .withId("id").withSecret("secret")
          .withName("some name").build())
          .withSla(new Sla(1, new Tier[] { new SingleTier(10, 1000L) }))
          .build();

  private static final Contract CONTRACT_2 = Contract.builder().withClient(Client.builder()
                  .withId("id2").withSecret("secret")
                  .withName("some name").build())
          .withSla(new Sla(2, new Tier[] { new SingleTier(10, 1000L) }))
          .build();

  /**
   * A temporary folder tied to the mule.home property; errorLoadingWhenDBIsCorrupted copies into
   * its "policies" subfolder, which is where the tests expect the repository's DB file.
   */
  @Rule
  public TemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  private ContractRepository repository;
  private TestLogger logger;

  /**
   * The file is deleted before the repository is built so no contracts survive from an earlier
   * test; multipleRepositoriesUsesSameMapDB shows that separate repositories see the same stored
   * data. The logger is fetched for the repository's runtime class, so the captured events are the
   * ones that class logs.
   */
  @Before
  public void setUp() throws MuleException, IOException {
    FileUtils.deleteQuietly(MapDBContractRepository.getDbFile());
    repository = new MapDBContractRepository();
    logger = TestLoggerFactory.getTestLogger(repository.getClass());
  }

  /**
   * Runs after every test, including those that replaced the repository's db with a mock or spy.
   */
  @After
  public void tearDown() {
    repository.dispose();
  }

  /**
   * Loading with nothing stored must return an empty collection and must not create the DB file,
   * so a read alone leaves no file on disk.
   */
  @Test
  public void loadEmpty() {
    Collection<Contract> loadedContracts = repository.load(API_KEY);

    assertThat(loadedContracts, empty());
    assertFalse("Contracts DB File was created", new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db").exists());
  }

  /**
   * The first successful store is what creates the DB file.
   */
  @Test
  public void persistContracts() {
    List<Contract> contracts = Lists.newArrayList(CONTRACT, CONTRACT_2);
    repository.store(API_KEY, contracts);

    Collection<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(2));
    assertThat(loadedContracts, hasItems(CONTRACT, CONTRACT_2));

    assertTrue("Contracts DB File was not created", new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db").exists());
  }

  /**
   * After a second store that includes CONTRACT again, the result still has exactly two entries,
   * so CONTRACT is not counted twice.
   */
  @Test
  public void persistContractsMultipleTimes() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    Collection<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(1));

    repository.store(API_KEY, Lists.newArrayList(CONTRACT, CONTRACT_2));

    loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(2));
    assertThat(loadedContracts, hasItems(CONTRACT, CONTRACT_2));
  }

  @Test
  public void persistMultipleApis() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    repository.store(API_KEY_2, Lists.newArrayList(CONTRACT_2));

    Collection<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT));

    loadedContracts = repository.load(API_KEY_2);
    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT_2));
  }

  /**
   * Presence is reported per API key after any store.
   */
  @Test
  public void containsWithStoredContracts() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT, CONTRACT_2));
    final boolean contains = repository.contains(API_KEY);
    assertThat(contains, is(true));
  }

  /**
   * Storing an empty list still counts as present, so contains reports that the key was stored,
   * not that it has contracts.
   */
  @Test
  public void containsWithEmptyContracts() {
    repository.store(API_KEY, Lists.newArrayList());
    final boolean contains = repository.contains(API_KEY);
    assertThat(contains, is(true));
  }

  /**
   * An entry stored under API_KEY_2 must not make API_KEY appear present.
   */
  @Test
  public void containsWithNoContractsForApi() {
    repository.store(API_KEY_2, Lists.newArrayList());
    final boolean contains = repository.contains(API_KEY);
    assertThat(contains, is(false));
  }

  @Test
  public void containsWithNoDb() {
    final boolean contains = repository.contains(API_KEY);
    assertThat(contains, is(false));
  }

  /**
   * Closes the live DB handle behind the repository's back; contains is still expected to report
   * the key stored before the close.
   */
  @Test
  public void containsWithClosedDb() {
    repository.store(API_KEY, Lists.newArrayList());
    getDB().close();
    final boolean contains = repository.contains(API_KEY);
    assertThat(contains, is(true));
  }

  /**
   * SLA presence is tracked by storeSlas and containsSla, and an empty SLA list still counts as
   * present.
   */
  @Test
  public void containsSla() {
    repository.storeSlas(API_KEY, Lists.newArrayList());
    assertThat(repository.containsSla(API_KEY), is(true));
  }

  @Test
  public void containsSlaWithNoDb() {
    assertThat(repository.containsSla(API_KEY), is(false));
  }

  @Test
  public void containsSlaWithClosedDb() {
    repository.storeSlas(API_KEY, Lists.newArrayList());
    getDB().close();
    assertThat(repository.containsSla(API_KEY), is(true));
  }

  /**
   * delete is expected to clear the SLA entry for the key as well as its contracts.
   */
  @Test
  public void containsSlaAfterDelete() {
    repository.storeSlas(API_KEY, Lists.newArrayList());
    repository.delete(API_KEY);
    assertThat(repository.containsSla(API_KEY), is(false));
  }

  /**
   * Deleting when nothing was ever stored must neither throw nor create the file.
   */
  @Test
  public void removeWhenDbEmptyDoesNotFail() {
    repository.delete(API_KEY);
    assertFalse("Contracts DB File was created", new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db").exists());
  }

  /**
   * The spy throws EOFException from createHashSet for API_KEY. The repository is expected to
   * close that DB and put a different DB instance in its "db" field, which the test reads back by
   * reflection.
   */
  @Test
  public void recreateDatabaseWhenMapDBThrowsEOFException() {
    DB db = setMockedDBThrowsEOFException();

    repository.store(API_KEY, emptyList());

    // The per-API set is requested under the key's id rendered as a string, for example "1" for
    // API_KEY.
    verify(db).createHashSet(API_KEY.id().toString());
    verify(db).close();

    DB newDb = (DB) new Inspector(repository).read("db");

    assertThat(newDb, not(sameInstance(db)));
  }

  /**
   * Deleting one API keeps the file while another API still has stored contracts.
   */
  @Test
  public void removeOnlyOneApi() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    repository.store(API_KEY_2, Lists.newArrayList(CONTRACT_2));

    repository.delete(API_KEY);

    Collection<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, empty());

    loadedContracts = repository.load(API_KEY_2);
    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT_2));

    assertTrue("Contracts DB File was deleted", new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db").exists());
  }

  /**
   * Deleting the last stored API is expected to remove the DB file, and a load afterwards must not
   * recreate it.
   */
  @Test
  public void removeAllApisRemovesDbFiles() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    repository.delete(API_KEY);

    Collection<Contract> loadedContracts = repository.load(API_KEY);

    assertThat(loadedContracts, empty());
    assertFalse("Contracts DB File was not deleted", new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db").exists());
  }

  /**
   * A store after the file was removed must create it again and persist normally.
   */
  @Test
  public void persistAfterRemovingAllApisRegeneratesFile() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    repository.delete(API_KEY);
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    Collection<Contract> loadedContracts = repository.load(API_KEY);

    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT));
    assertTrue("Contracts DB File was not re-created", new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db").exists());
  }

  /**
   * Mixes a delete with a closed handle: after the close, the data still stored under API_KEY must
   * load, and API_KEY_2's deletion must still hold.
   */
  @Test
  public void readAfterClose() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    repository.store(API_KEY_2, Lists.newArrayList(CONTRACT_2));

    repository.delete(API_KEY_2);

    getDB().close();

    Collection<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT));

    loadedContracts = repository.load(API_KEY_2);
    assertThat(loadedContracts, empty());
  }

  /**
   * Ten thousand contracts overflow the size-limited DB. Exactly one ERROR is expected, with the
   * key's id string as the first argument and a reason beginning with IOError.
   */
  @Test
  public void errorIsLoggedWhenLimitSizeIsReached() {
    setDBWithSmallSizeLimit();
    repository.store(API_KEY, tenThousandContracts());

    List<LoggingEvent> errorLogs = errorLines();
    assertThat(errorLogs, hasSize(1));
    assertThat(errorLogs.get(0),
        logMatches(new LoggingEvent(Level.ERROR, "Error persisting contracts for API {}. {}",
            new Object[] { API_KEY.id().toString(), startsWith("Reason: java.io.IOError:") })));
  }

  /**
   * The first real store is checked to log no errors, so any error counted later comes only from
   * the mocked DB.
   */
  @Test
  public void errorStoringWhenDBIsCorrupted() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    // The mock DB returns a set maker whose makeOrGet throws and whose make returns contractSet.
    // The recovery path therefore shows up as CONTRACT_2 landing in contractSet, followed by close
    // and commit on the mock.
    DB corruptedDB = mock(DB.class);
    DB.HTreeSetMaker setMaker = mock(DB.HTreeSetMaker.class);
    Set contractSet = new HashSet();

    // Returns false, as an unstubbed Mockito boolean would; the repository sees an open DB and
    // works on the mock.
    when(corruptedDB.isClosed()).thenReturn(false);
    when(corruptedDB.createHashSet((String) any())).thenReturn(setMaker);
    when(setMaker.makeOrGet()).thenThrow(IndexOutOfBoundsException.class);
    when(setMaker.make()).thenReturn(contractSet);

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.store(API_KEY_2, Lists.newArrayList(CONTRACT_2));

    // Only the recovery ERROR is expected. No second "Error persisting" line appears because the
    // retry through make succeeds.
    List<LoggingEvent> errorLogs = errorLines();
    assertThat(errorLogs, hasSize(1));
    assertThat(errorLogs.get(0),
               logMatches(new LoggingEvent(Level.ERROR, "Error on API {}. Deleting local contract database... it will be fully regenerated on the next polling cycle. {}",
                                           new Object[] { API_KEY_2.id().toString(), startsWith("Reason: java.lang.IndexOutOfBoundsException:") })));

    assertThat(contractSet.size(), is(1));

    verify(corruptedDB).close();
    verify(corruptedDB).commit();
  }

  @Test
  public void errorLoadingWhenDBIsCorrupted() throws IOException {
    // The corrupt resource is copied into place after setUp built the repository. The test expects
    // the file to be read when load runs and expects one WARN whose reason is an IOError wrapping
    // EOFException.
    File corruptDb = new File(this.getClass().getClassLoader().getResource("corrupt-api-contracts.db").getPath());
    copyFile(corruptDb, new File(muleHome.getRoot().getPath() + "/policies", "api-contracts.db"));

    repository.load(API_KEY);

    final List<LoggingEvent> warnLogs = warnLines();
    assertThat(warnLogs, hasSize(1));
    assertThat(warnLogs.get(0),
               logMatches(new LoggingEvent(Level.WARN, "There was an error reading stored contracts. {}. DB recovery will be attempted.",
                            new Object[]{ startsWith("Reason: java.io.IOError: java.io.EOFException") })));
  }

  /**
   * After a load of the corrupt file, the last DEBUG line must be the restart message and the only
   * INFO line the recovery message.
   */
  @Test
  public void loadingCorruptDBRestartsDB() throws IOException {
    File corruptDb = new File(this.getClass().getClassLoader().getResource("corrupt-api-contracts.db").getPath());
    copyFile(corruptDb, new File(muleHome.getRoot().getPath() + "/policies", "api-contracts.db"));

    repository.load(API_KEY);

    assertThat(lastLoggedLine(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Restarting DB due to error in previous DB state.", new Object[0])));

    final List<LoggingEvent> infoLogs = infoLines();
    assertThat(infoLogs.size(), is(1));
    assertThat(infoLogs.get(0), logMatches(new LoggingEvent(Level.INFO, "DB was recovered successfully.", new Object[0])));

    // A store and load on the recovered DB must behave normally. The anonymous HashSet subclass
    // compares by contents, so load must return a Set equal to {CONTRACT}.
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    assertThat(repository.load(API_KEY), is(new HashSet<Contract>() {{
      add(CONTRACT);
    }}));
  }

  /**
   * exists throws IOError, so contains is expected to log one WARN, with the ApiKey object itself
   * as the argument rather than its id string.
   */
  @Test
  public void errorOnContainsWhenDBIsCorrupted() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    when(corruptedDB.exists(anyString())).thenThrow(IOError.class);

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.contains(API_KEY);

    final List<LoggingEvent> warnLogs = warnLines();
    assertThat(warnLogs, hasSize(1));
    assertThat(warnLogs.get(0),
               logMatches(new LoggingEvent(Level.WARN, "Error checking if contracts are present for API {}. {}. DB recovery will be attempted.",
                                           new Object[] { API_KEY, startsWith("Reason: java.io.IOError") })));

    // The final DEBUG line reports the outcome as false for the key after the failed check.
    assertThat(lastLoggedLine(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Check if contracts are present for api {}. Result: {}.", new Object[]{ API_KEY, false })));
  }

  /**
   * Here the restart message is second-to-last among DEBUG lines because the "Check if contracts
   * are present" result line is logged after the restart.
   */
  @Test
  public void containsOnCorruptDbRestartsDb() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    when(corruptedDB.exists(anyString())).thenThrow(IOError.class);

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.contains(API_KEY);

    assertThat(logLinePreviousToLast(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Restarting DB due to error in previous DB state.", new Object[0])));

    final List<LoggingEvent> infoLogs = infoLines();
    assertThat(infoLogs.size(), is(1));
    assertThat(infoLogs.get(0), logMatches(new LoggingEvent(Level.INFO, "DB was recovered successfully.", new Object[0])));

    // After recovery, storing again must make the key present.
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    assertThat(repository.contains(API_KEY), is(true));
  }

  /**
   * Same failure as for contains, but through containsSla, which is expected to log its own
   * SLA-specific WARN and DEBUG result.
   */
  @Test
  public void errorOnContainsSlaWhenDBIsCorrupted() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    when(corruptedDB.exists(anyString())).thenThrow(IOError.class);

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.containsSla(API_KEY);

    final List<LoggingEvent> warnLogs = warnLines();
    assertThat(warnLogs.size(), is(1));
    assertThat(warnLogs.get(0),
               logMatches(new LoggingEvent(Level.WARN, "Error checking if SLAs are present for API {}. {}. DB recovery will be attempted.",
                                           new Object[] { API_KEY, startsWith("Reason: java.io.IOError") })));

    assertThat(lastLoggedLine(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Check if SLAs are present for api {}. Result: {}.", new Object[]{ API_KEY, false })));
  }

  /**
   * As with contains, the SLA result DEBUG line comes after the restart line, so the restart is
   * second-to-last.
   */
  @Test
  public void containsSlaOnCorruptDbRestartsDb() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    when(corruptedDB.exists(anyString())).thenThrow(IOError.class);

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.containsSla(API_KEY);

    assertThat(logLinePreviousToLast(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Restarting DB due to error in previous DB state.", new Object[0])));

    final List<LoggingEvent> infoLogs = infoLines();
    assertThat(infoLogs.size(), is(1));
    assertThat(infoLogs.get(0), logMatches(new LoggingEvent(Level.INFO, "DB was recovered successfully.", new Object[0])));

    repository.storeSlas(API_KEY, Lists.newArrayList());
    assertThat(repository.containsSla(API_KEY), is(true));
  }

  /**
   * compact throwing IOError is expected to produce exactly one WARN naming the compact failure.
   */
  @Test
  public void errorOnCompactWhenDBIsCorrupted() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    doThrow(IOError.class).when(corruptedDB).compact();

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.compact();

    final List<LoggingEvent> warnLogs = warnLines();
    assertThat(warnLogs.size(), is(1));
    assertThat(warnLogs.get(0), logMatches(new LoggingEvent(Level.WARN, "Error compacting DB: {}. DB recovery will be attempted.",
                                                            new Object[] { startsWith("Reason: java.io.IOError") })));
  }

  /**
   * For compact, no result line follows the restart, so the restart message is the last DEBUG
   * line.
   */
  @Test
  public void compactOnCorruptDbRestartsDb() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    doThrow(IOError.class).when(corruptedDB).compact();

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.compact();

    assertThat(lastLoggedLine(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Restarting DB due to error in previous DB state.", new Object[0])));

    final List<LoggingEvent> infoLogs = infoLines();
    assertThat(infoLogs.size(), is(1));
    assertThat(infoLogs.get(0), logMatches(new LoggingEvent(Level.INFO, "DB was recovered successfully.", new Object[0])));
  }

  /**
   * The mock's getAll throws during delete. The test expects delete to call getAll to check
   * whether the DB is now empty, logging the "Error checking DB is empty" WARN when it fails.
   */
  @Test
  public void errorOnGetAllWhenDBIsCorrupted() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    doThrow(IOError.class).when(corruptedDB).getAll();

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.delete(API_KEY);

    final List<LoggingEvent> warnLogs = warnLines();
    assertThat(warnLogs.size(), is(1));
    assertThat(warnLogs.get(0), logMatches(new LoggingEvent(Level.WARN, "Error checking DB is empty: {}. DB recovery will be attempted.",
            new Object[] { startsWith("Reason: java.io.IOError") })));
  }

  /**
   * After delete triggers recovery, API_KEY must no longer be reported as present.
   */
  @Test
  public void getAllOnCorruptDbRestartsDb() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);

    when(corruptedDB.isClosed()).thenReturn(false);
    doThrow(IOError.class).when(corruptedDB).getAll();

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.delete(API_KEY);

    assertThat(lastLoggedLine(debugLines()), logMatches(new LoggingEvent(Level.DEBUG, "Restarting DB due to error in previous DB state.", new Object[0])));

    final List<LoggingEvent> infoLogs = infoLines();
    assertThat(infoLogs.size(), is(1));
    assertThat(infoLogs.get(0), logMatches(new LoggingEvent(Level.INFO, "DB was recovered successfully.", new Object[0])));
    assertThat(repository.contains(API_KEY), is(false));
  }

  /**
   * Both makeOrGet and make fail here. willAnswer is used because a checked Exception cannot be
   * stubbed with thenThrow on make.
   */
  @Test
  public void errorWhenRegeneratingEntryOnCorruptedDB() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    assertThat(errorLines(), hasSize(0));

    DB corruptedDB = mock(DB.class);
    DB.HTreeSetMaker setMaker = mock(DB.HTreeSetMaker.class);
    Set contractSet = new HashSet();

    when(corruptedDB.isClosed()).thenReturn(false);
    when(corruptedDB.createHashSet((String) any())).thenReturn(setMaker);
    when(setMaker.makeOrGet()).thenThrow(IndexOutOfBoundsException.class);
    given(setMaker.make()).willAnswer(invocation -> { throw new Exception("setMaker.make() called"); });

    overrideVariable("db").in(repository).with(corruptedDB);

    repository.store(API_KEY_2, Lists.newArrayList(CONTRACT_2));

    // Two ERRORs in order: first the recovery attempt, then the persisting failure caused by
    // make's Exception. The mock is then closed and rolled back instead of committed.
    List<LoggingEvent> errorLogs = errorLines();
    assertThat(errorLogs, hasSize(2));
    assertThat(errorLogs.get(0),
               logMatches(new LoggingEvent(Level.ERROR, "Error on API {}. Deleting local contract database... it will be fully regenerated on the next polling cycle. {}",
                                           new Object[] { API_KEY_2.id().toString(), startsWith("Reason: java.lang.IndexOutOfBoundsException:") })));

    assertThat(errorLogs.get(1),
               logMatches(new LoggingEvent(Level.ERROR, "Error persisting contracts for API {}. {}",
                                           new Object[] { API_KEY_2.id().toString(), startsWith("Reason: java.lang.Exception:") })));

    assertThat(contractSet.size(), is(0));

    verify(corruptedDB).close();
    verify(corruptedDB).rollback();
  }

  /**
   * A failed oversized store on the same file must not erase CONTRACT, which was committed
   * earlier.
   */
  @Test
  public void previousCommitsAreKeptInCaseOfErrorPersisting() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    setDBWithSmallSizeLimit();
    failWhilePersisting();

    Set<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT));
  }

  /**
   * A failed store must leave the repository able to persist the next store.
   */
  @Test
  public void persistFailsAndThenPersistSuccess() {
    setDBWithSmallSizeLimit();
    failWhilePersisting();

    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    Set<Contract> loadedContracts = repository.load(API_KEY);
    assertThat(loadedContracts, hasSize(1));
    assertThat(loadedContracts, hasItem(CONTRACT));
  }

  /**
   * A failed store must not prevent a later delete from emptying the key.
   */
  @Test
  public void persistFailsAndThenDeleteSuccess() {
    repository.store(API_KEY, Lists.newArrayList(CONTRACT));
    setDBWithSmallSizeLimit();
    failWhilePersisting();

    repository.delete(API_KEY);
    assertThat(repository.load(API_KEY), empty());
  }

  /**
   * Two repository instances built separately operate on the same stored data.
   */
  @Test
  public void multipleRepositoriesUsesSameMapDB() {
    ContractRepository anotherRepository = new MapDBContractRepository();

    repository.store(API_KEY, Lists.newArrayList(CONTRACT));

    anotherRepository.store(API_KEY, Lists.newArrayList(CONTRACT_2));

    Set<Contract> repositoryLoadedContracts = repository.load(API_KEY);
    Set<Contract> anotherRepositoryLoadedContracts = anotherRepository.load(API_KEY);

    repository.delete(API_KEY);

    // Both see only CONTRACT_2, so the second store replaced CONTRACT for the key rather than
    // adding to it.
    assertThat(repositoryLoadedContracts, is(new HashSet<>(Lists.newArrayList(CONTRACT_2))));
    assertThat(anotherRepositoryLoadedContracts, is(new HashSet<>(Lists.newArrayList(CONTRACT_2))));

    // The delete through one repository is visible through the other.
    assertThat(repository.load(API_KEY), is(new HashSet<Contract>()));
    assertThat(anotherRepository.load(API_KEY), is(new HashSet<Contract>()));
  }

  /**
   * Each helper rescans every event captured so far and keeps one level, so counts include
   * everything the repository logged during the test.
   */
  private List<LoggingEvent> errorLines() {
    return logger
        .getAllLoggingEvents()
        .stream()
        .filter(loggingEvent -> loggingEvent.getLevel().equals(Level.ERROR))
        .collect(Collectors.toList());
  }

  private List<LoggingEvent> warnLines() {
    return logger
            .getAllLoggingEvents()
            .stream()
            .filter(loggingEvent -> loggingEvent.getLevel().equals(Level.WARN))
            .collect(Collectors.toList());
  }

  private List<LoggingEvent> infoLines() {
    return logger
            .getAllLoggingEvents()
            .stream()
            .filter(loggingEvent -> loggingEvent.getLevel().equals(Level.INFO))
            .collect(Collectors.toList());
  }

  private List<LoggingEvent> debugLines() {
    return logger
            .getAllLoggingEvents()
            .stream()
            .filter(loggingEvent -> loggingEvent.getLevel().equals(Level.DEBUG))
            .collect(Collectors.toList());
  }

  /**
   * Fails the test if storing ten thousand contracts logs nothing at all. Any new event at any
   * level counts, and failWhilePersisting relies on the caller having first set up the
   * size-limited DB.
   */
  private ContractRepositoryTestCase failWhilePersisting() {
    int loggerCountBeforeStore = logger.getAllLoggingEvents().size();
    repository.store(API_KEY, tenThousandContracts());
    if (loggerCountBeforeStore == logger.getAllLoggingEvents().size()) {
      fail("Error persisting contracts should have been logged");
    }
    return this;
  }

  /**
   * Opens a new MapDB on the same file with a tiny size limit and injects it into the repository.
   * The limit is small enough that ten thousand contracts fail to persist, as
   * errorIsLoggedWhenLimitSizeIsReached expects.
   */
  private ContractRepositoryTestCase setDBWithSmallSizeLimit() {
    DB db = DBMaker
        .newFileDB(new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db"))
        .sizeLimit(0.0001)
        .closeOnJvmShutdown()
        .make();
    overrideVariable("db").in(repository).with(db);
    return this;
  }

  /**
   * A spy keeps every real DB method except createHashSet for API_KEY's id. The
   * willAnswer(...).given(spy) form avoids running the real createHashSet while stubbing, and it
   * allows the checked EOFException that the method does not declare.
   */
  private DB setMockedDBThrowsEOFException() {
    DB spiedDb = spy(DBMaker.newFileDB(new File(PolicyFolders.getPoliciesFolder(), "api-contracts.db"))
        .closeOnJvmShutdown()
        .make());

    willAnswer(invocation -> { throw new EOFException("spiedDb.createHashSet(...) called"); })
        .given(spiedDb)
        .createHashSet(API_KEY.id().toString());

    overrideVariable("db").in(repository).with(spiedDb);

    return spiedDb;
  }

  /**
   * Reads the repository's private field named "db" by reflection; this and overrideVariable("db")
   * depend on that exact field name.
   */
  private DB getDB() {
    return (DB) new Inspector(repository)
        .read("db");
  }

  /**
   * Ten thousand references to the same CONTRACT instance, enough to exceed the small size limit.
   */
  private List<Contract> tenThousandContracts() {
    List<Contract> list = Lists.newArrayList();
    range(0, 10000).forEach(i -> list.add(CONTRACT));
    return list;
  }

  /**
   * Index size minus 2; with fewer than two lines, get throws IndexOutOfBoundsException and the
   * test errors instead of failing an assertion.
   */
  private LoggingEvent logLinePreviousToLast(List<LoggingEvent> logLines) {
    return logLines.get(logLines.size() - 2);
  }

  /**
   * On an empty list this calls get(-1), which throws IndexOutOfBoundsException.
   */
  private LoggingEvent lastLoggedLine(List<LoggingEvent> logLines) {
    return logLines.get(logLines.size() - 1);
  }
}
