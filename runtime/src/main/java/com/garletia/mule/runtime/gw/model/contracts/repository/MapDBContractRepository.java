/*
 * Persists per-API contract sets, SLA sets, contract shards and shard checksum maps in one MapDB
 * file under the policies folder, each under a string key built from the API key id. The DB handle
 * is static, so every instance works on the same store, which initDbIfNecessary opens lazily.
 * Reads and deletes open it only when the file already exists and otherwise report nothing stored,
 * while writes create it. Store, load, delete and compact work runs with this class's class loader
 * as the thread context loader, and read failures fall back to restartDb, which closes the store,
 * deletes its files and opens an empty one.
 */
package com.garletia.mule.runtime.gw.model.contracts.repository;

import static com.garletia.mule.runtime.gw.api.folders.PolicyFolders.getPoliciesFolder;
import static com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor.errorMessage;
import static java.util.Arrays.asList;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.config.ContractsRepositoryConfiguration;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.util.ClassUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapDBContractRepository implements ContractRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(MapDBContractRepository.class);
    public static final String DB_FILE_NAME = "api-contracts.db";
    /**
     * Key of a string entry that storeShardChecksums creates once; it lives beside the per-API
     * collections in the same DB.
     */
    private static final String SHARD_MODE_SENTINEL = "__shard_mode_enabled";
    /**
     * Static, so shared by all instances; null until first opened and set back to null by dispose.
     */
    private static DB db;
    /**
     * Supplies the size limit passed to MapDB when the DB file is opened.
     */
    private final ContractsRepositoryConfiguration repositoryConfiguration = new ContractsRepositoryConfiguration();

    /**
     * Location of the DB file; its existence is what isDbPresent checks before a read opens the
     * store.
     */
    public static File getDbFile() {
        return new File(getPoliciesFolder(), DB_FILE_NAME);
    }

    /**
     * Replaces the whole collection stored under key with the given elements: it opens or creates
     * the hash set, clears it, adds all and commits. If opening or clearing fails, the DB is
     * treated as corrupt, so it is closed, its files are deleted and a fresh DB is created, which
     * drops every other API's stored data too. A failure while adding or committing is rolled back
     * and only logged.
     */
    private <T> void storeGeneric(String key, Collection<T> contracts) {
        withContainerClassLoader(() -> {
            LOGGER.debug("Storing {} under key {}.", contracts, key);
            try {
                Set<T> set;
                try {
                    initDbIfNecessary();
                    set = db.createHashSet(key).makeOrGet();
                    set.clear();
                } catch (Throwable e) {
                    // DB broken: close, delete, recreate
                    closeDb();
                    LOGGER.error("Error on API {}. Deleting local contract database... it will be fully regenerated on the next polling cycle. {}", key, errorMessage(e));
                    deleteDBFiles();
                    initDbIfNecessary();
                    // make() rather than makeOrGet() because the DB was just recreated empty, so
                    // no set exists yet under this key.
                    set = db.createHashSet(key).make();
                }
                set.addAll(contracts);
                db.commit();
                LOGGER.debug("Successfully stored under key {}.", key);
            } catch (Throwable e) {
                db.rollback();
                LOGGER.error("Error persisting contracts for API {}. {}", key, errorMessage(e));
            }
        });
    }

    @Override
    public void store(ApiKey apiKey, Collection<LightweightContract> contracts) {
        LOGGER.debug("Storing Contracts for api {}.", apiKey);
        storeGeneric(contractKey(apiKey), contracts);
    }

    @Override
    public void storeSlas(ApiKey apiKey, Collection<Sla> slas) {
        LOGGER.debug("Storing SLAs for api {}.", apiKey);
        storeGeneric(slaKey(apiKey), slas);
    }

    @Override
    public Set<LightweightContract> load(ApiKey apiKey) {
        final String key = contractKey(apiKey);
        return withContainerClassLoader(() -> {
            try {
                // Checking the file first keeps a read from creating an empty DB file when nothing
                // has been stored yet.
                if (isDbPresent()) {
                    initDbIfNecessary();
                    if (db.exists(key)) {
                        return new HashSet<>(db.createHashSet(key).makeOrGet());
                    }
                }
            } catch (Throwable e) {
                // DB broken: close, delete, recreate
                LOGGER.warn("There was an error reading stored contracts. {}. DB recovery will be attempted.",
                        errorMessage(e));
                restartDb();
            }
            return new HashSet<>();
        });
    }

    @Override
    public void delete(ApiKey apiKey) {
        withContainerClassLoader(() -> {
            if (isDbPresent()) {
                initDbIfNecessary();
                try {
                    db.delete(contractKey(apiKey));
                    db.delete(slaKey(apiKey));
                    db.delete(shardChecksumsKey(apiKey));
                    db.commit();
                } catch (Throwable e) {
                    db.rollback();
                    LOGGER.error("Error deleting contracts from API {}. {}", apiKey.id(), errorMessage(e));
                }
                try {
                    // Once no named record remains, the store is closed and its files are deleted,
                    // so isDbPresent turns false and later reads return empty without reopening
                    // anything.
                    if (db.getAll().isEmpty()) {
                        closeDb();
                        deleteDBFiles();
                    }
                } catch (Throwable e) {
                    // DB broken: close, delete, recreate
                    LOGGER.warn("Error checking DB is empty: {}. DB recovery will be attempted.", errorMessage(e));
                    restartDb();
                }
            }
        });
    }

    @Override
    public boolean contains(ApiKey apiKey) {
        boolean result = false;
        try {
            result = containsKey(contractKey(apiKey));
        } catch (Throwable e) {
            // DB broken: close, delete, recreate
            LOGGER.warn("Error checking if contracts are present for API {}. {}. DB recovery will be attempted.",
                    apiKey, errorMessage(e));
            restartDb();
        }
        LOGGER.debug("Check if contracts are present for api {}. Result: {}.", apiKey, result);
        return result;
    }

    @Override
    public Collection<Sla> loadSlas(ApiKey apiKey) {
        final String key = slaKey(apiKey);
        return withContainerClassLoader(() -> {
            try {
                if (isDbPresent()) {
                    initDbIfNecessary();
                    if (db.exists(key)) {
                        return new HashSet<>(db.createHashSet(key).makeOrGet());
                    }
                }
            } catch (Throwable e) {
                // DB broken: close, delete, recreate
                LOGGER.warn("There was an error reading stored SLAs. {}. DB recovery will be attempted.", errorMessage(e));
                restartDb();
            }
            return new HashSet<>();
        });
    }

    @Override
    public boolean containsSla(ApiKey apiKey) {
        boolean result = false;
        try {
            result = containsKey(slaKey(apiKey));
        } catch (Throwable e) {
            // DB broken: close, delete, recreate
            LOGGER.warn("Error checking if SLAs are present for API {}. {}. DB recovery will be attempted.",
                    apiKey, errorMessage(e));
            restartDb();
        }
        LOGGER.debug("Check if SLAs are present for api {}. Result: {}.", apiKey, result);
        return result;
    }

    /**
     * Reports false without opening anything when the DB file does not exist.
     */
    private boolean containsKey(String key) {
        return withContainerClassLoader(() -> {
            if (isDbPresent()) {
                initDbIfNecessary();
                return db.exists(key);
            }
            return false;
        });
    }

    @Override
    public void dispose() {
        withContainerClassLoader(() -> {
            try {
                // Close the db but do not delete it
                closeDb();
                db = null;
            } catch (Throwable e) {
                LOGGER.error("Error disposing db: {}", errorMessage(e));
            }
        });
    }

    @Override
    public void compact() {
        withContainerClassLoader(() -> {
            if (isDbPresent()) {
                initDbIfNecessary();
                try {
                    db.compact();
                } catch (Throwable e) {
                    // DB broken: close, delete, recreate
                    LOGGER.warn("Error compacting DB: {}. DB recovery will be attempted.", errorMessage(e));
                    restartDb();
                }
            }
        });
    }

    /**
     * Opens a new handle when none exists or the previous one was closed, for example after
     * closeDb, dispose or the JVM shutdown close.
     */
    private void initDbIfNecessary() {
        if (db == null || db.isClosed()) {
            initDb();
        }
    }

    private boolean isDbPresent() {
        return getDbFile().exists();
    }

    /**
     * Creating a file DB creates the file if it is missing, which is why read paths check
     * isDbPresent first; closeOnJvmShutdown closes the store when the JVM exits.
     */
    private void initDb() {
        db = DBMaker
                .newFileDB(getDbFile())
                .sizeLimit(repositoryConfiguration.getContractsRepositoryCapacity())
                .closeOnJvmShutdown()
                .make();
    }

    /**
     * Close errors are only logged so that recovery paths can go on to delete the files.
     */
    private void closeDb() {
        if (db != null && !db.isClosed()) {
            try {
                db.close();
            } catch (Throwable e) {
                LOGGER.error("Error closing the db: {}", errorMessage(e));
            }
        }
    }

    private void deleteDBFiles() {
        // Deletes every file in the policies folder whose name starts with DB_FILE_NAME, so files
        // MapDB keeps beside the main file with that prefix go too.
        asList(getPoliciesFolder().listFiles((dir, name) -> name.startsWith(DB_FILE_NAME))).forEach(File::delete);
    }

    /**
     * Runs the action through ClassUtils with this class's own class loader as the thread context
     * loader; the Callable overload below also returns the action's result.
     */
    private void withContainerClassLoader(Runnable runnable) {
        ClassUtils.withContextClassLoader(this.getClass().getClassLoader(), runnable);
    }

    private <T> T withContainerClassLoader(Callable<T> callable) {
        return ClassUtils.withContextClassLoader(this.getClass().getClassLoader(), callable);
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances compare equal, in line with the single static DB they all use.
        return o != null && o instanceof MapDBContractRepository;
    }

    @Override
    public int hashCode() {
        // Follows the current static handle, so it is 0 before the first open and after dispose.
        return db != null ? db.hashCode() : 0;
    }

    // --- Shard mode implementation ---

    @Override
    public void storeShard(ApiKey apiKey, String shardId, List<LightweightContract> clients) {
        LOGGER.debug("Storing shard {} for api {}.", shardId, apiKey);
        storeGeneric(shardKey(apiKey, shardId), clients);
    }

    @Override
    public List<LightweightContract> loadShard(ApiKey apiKey, String shardId) {
        final String key = shardKey(apiKey, shardId);
        return withContainerClassLoader(() -> {
            try {
                if (isDbPresent()) {
                    initDbIfNecessary();
                    if (db.exists(key)) {
                        return new ArrayList<>(db.createHashSet(key).makeOrGet());
                    }
                }
            } catch (Throwable e) {
                LOGGER.warn("Error reading shard {} for API {}. {}. DB recovery will be attempted.",
                        shardId, apiKey, errorMessage(e));
                restartDb();
            }
            return new ArrayList<>();
        });
    }

    @Override
    public void deleteShard(ApiKey apiKey, String shardId) {
        withContainerClassLoader(() -> {
            if (isDbPresent()) {
                initDbIfNecessary();
                try {
                    db.delete(shardKey(apiKey, shardId));
                    db.commit();
                } catch (Throwable e) {
                    db.rollback();
                    LOGGER.error("Error deleting shard {} for API {}. {}", shardId, apiKey.id(), errorMessage(e));
                }
            }
        });
    }

    @Override
    public void storeShardChecksums(ApiKey apiKey, Map<String, String> checksums) {
        withContainerClassLoader(() -> {
            LOGGER.debug("Storing shard checksums for api {}.", apiKey);
            // Opened unconditionally, so storing checksums creates the DB file if it does not
            // exist yet.
            initDbIfNecessary();
            final String key = shardChecksumsKey(apiKey);
            try {
                // The old map is dropped and a new one built, so entries missing from checksums do
                // not survive; the map and the flag are written in one commit.
                if (db.exists(key)) {
                    db.delete(key);
                }
                db.createHashMap(key).make().putAll(new HashMap<>(checksums));
                // Marks the DB as used in shard mode
                if (!db.exists(SHARD_MODE_SENTINEL)) {
                    db.createAtomicString(SHARD_MODE_SENTINEL, "true");
                }
                db.commit();
            } catch (Throwable e) {
                db.rollback();
                LOGGER.error("Error persisting shard checksums for API {}. {}", apiKey.id(), errorMessage(e));
            }
        });
    }

    @Override
    public Map<String, String> loadShardChecksums(ApiKey apiKey) {
        final String key = shardChecksumsKey(apiKey);
        return withContainerClassLoader(() -> {
            try {
                if (isDbPresent()) {
                    initDbIfNecessary();
                    if (db.exists(key)) {
                        return new HashMap<>(db.createHashMap(key).makeOrGet());
                    }
                }
            } catch (Throwable e) {
                LOGGER.warn("Error reading shard checksums for API {}. {}. DB recovery will be attempted.",
                        apiKey, errorMessage(e));
                restartDb();
            }
            return Collections.emptyMap();
        });
    }

    /**
     * Key layout for an API whose id is 42: contracts "42", SLAs "42-sla", shard "a" is
     * "42-shard-a", checksums "42-shard-checksums".
     */
    private String contractKey(ApiKey key) {
        return key.id().toString();
    }

    private String slaKey(ApiKey key) {
        return contractKey(key) + "-sla";
    }

    private String shardKey(ApiKey key, String shardId) {
        return key.id().toString() + "-shard-" + shardId;
    }

    private String shardChecksumsKey(ApiKey key) {
        return key.id().toString() + "-shard-checksums";
    }

    /**
     * dispose closes and nulls the handle first, so once the files are deleted initDbIfNecessary
     * opens a fresh, empty DB; data stored for every API is lost.
     */
    private void restartDb() {
        LOGGER.debug("Restarting DB due to error in previous DB state.");
        dispose();
        deleteDBFiles();
        initDbIfNecessary();
        LOGGER.info("DB was recovered successfully.");
    }
}
