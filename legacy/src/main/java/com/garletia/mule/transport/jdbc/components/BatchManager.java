/*
 * Hands out consecutive ID ranges for batch processing and persists the last completed ID in an
 * IdStore. nextBatch reads the stored ID and returns a map with lowerId and upperId. The
 * processing flag then blocks further ranges until completeBatch, setStartingPointForNextBatch or
 * handleException clears it. For example, a stored 100 with batchSize 50 gives lowerId 101 and
 * upperId 150.
 */
package com.garletia.mule.transport.jdbc.components;

import com.garletia.mule.transport.jdbc.util.IdStore;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mule.message.ExceptionMessage;

public class BatchManager {

	private final static Logger logger = Logger.getLogger(BatchManager.class);

	protected int batchSize;
	private boolean initialized = false;
	protected IdStore idStore;
	protected boolean processing = false;

	public Object nextBatch() throws Exception {
		logger.debug("Processing next batch");
		// Returning null while a batch is still outstanding prevents overlapping ranges.
		if (processing) {
			logger.info("Still comitting last batch.");
			return null;
		} else {
			processing = true;
			try {
				int lowerId = getStartingPointForNextBatch();
				int upperId = lowerId + batchSize - 1;
				Map<String, BigDecimal> boundaries = new HashMap<String, BigDecimal>(2);
				boundaries.put("lowerId", new BigDecimal(lowerId));
				boundaries.put("upperId", new BigDecimal(upperId));
				if (logger.isDebugEnabled()) {
					logger.debug("Next range: " + boundaries);
				}
				return boundaries;
			} catch (Exception e) {
				// Clears the flag on failure so a later call can try again.
				processing = false;
				throw e;
			}
		}
	}

	public int getStartingPointForNextBatch() throws Exception {
		try {
			return idStore.getValue() + 1;
		} catch (Exception e) {
			throw new IOException("Could not retrieve ID from file. ");
		}
	}

	public void setStartingPointForNextBatch(int id) throws Exception {
		try {
			// On the very first call an existing store location is kept as is, so processing
			// resumes from the stored ID rather than the one passed in.
			if (!initialized) {
				initialized = true;
				if (idStore.locationExists()) {
					return;
				}
			}

			idStore.setValue(id);

		} catch (Exception e) {
			throw new IOException("Could not store ID to file. ");
		} finally {
			processing = false;
		}
	}

	public void completeBatch(Integer id) throws Exception {
		processing = false;
		// Null or -1 means there is no ID to record; the processing flag is cleared either way.
		if (id != null && id != -1) {
			setStartingPointForNextBatch(id);
		}
	}

	public void completeBatch(BigDecimal id) throws Exception {
		completeBatch(id.intValue());
	}

	public void handleException(ExceptionMessage em) throws Exception {
		processing = false;
		logger.error("Mule could not commit previous batch of records");
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public IdStore getIdStore() {
		return idStore;
	}

	public void setIdStore(IdStore idStore) {
		this.idStore = idStore;
	}
}
