/*
 * Looks up OAuth2 client applications on the platform and turns them into CoreServicesClient
 * values through two paths. getBy(id) uses the legacy endpoint and is allowed only when
 * legacyEnabled is set. getBy(id, secret) uses the endpoint that validates the secret, and on a
 * 404 falls back to getBy(id) after a warning. Every failure surfaces as
 * ClientsRepositoryException with a status code: the platform's code when known, 400 when legacy
 * is disabled, 500 for anything unexpected.
 */
package com.garletia.mule.runtime.gw.deployment.service;

import com.garletia.mule.runtime.gw.api.client.ClientsRepository;
import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.dto.CoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.dto.LegacyCoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.response.PlatformResponse;
import com.garletia.mule.runtime.gw.logging.OneTimeWarning;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServicesClientsRepository implements ClientsRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoreServicesClientsRepository.class);

    private ApiPlatformClient platform;

    /**
     * Fixed at construction; when false every legacy lookup, including the 404 fallback, fails
     * with 400.
     */
    private boolean legacyEnabled;

    private OneTimeWarning legacyDisabledLog = new OneTimeWarning(LOGGER,
            "Oauth2 Legacy endpoint disabled. Make sure to update your client store and Oauth2 provider modules. " +
                    "All Oauth2 token generations will fail.");

    private OneTimeWarning newEndpointMissing = new OneTimeWarning(LOGGER,
            "Could not find the new client application endpoint, defaulting to legacy endpoint.");

    public CoreServicesClientsRepository(ApiPlatformClient platform, boolean legacyEnabled) {
        this.legacyEnabled = legacyEnabled;
        // A null client fails construction with a NullPointerException naming both classes.
        this.platform = Objects.requireNonNull(platform, String.format("%s is null, cannot create the %s",
                ApiPlatformClient.class.getSimpleName(), CoreServicesClientsRepository.class.getSimpleName()));
    }

    public CoreServicesClient getBy(String id) throws ClientsRepositoryException {

        // Checked before any network call, so a disabled legacy path never contacts the platform.
        legacyCheck(id);

        try {

            final PlatformResponse<LegacyCoreServicesClientDto> platformResponse = this.platform.getClient(id);

            // Any status of 400 or more is passed through, e.g. a 404 reply becomes an exception
            // carrying 404; lower statuses go on to read the entity.
            if (platformResponse.statusCode() >= 400) {
                throw new ClientsRepositoryException(exceptionMessage(id), platformResponse.statusCode());
            }

            final LegacyCoreServicesClientDto dto = platformResponse.entity();

            // On this path the secret comes from the platform's record, not from the caller.
            return CoreServicesClient.getBuilder()
                                     .withId(dto.getId())
                                     .withSecret(dto.getSecret())
                                     .withName(dto.getName())
                                     .withRedirectionUris(dto.getRedirectUris())
                                     .build();

        } catch (ClientsRepositoryException e) {
            // Rethrown unchanged so the generic catch below does not rewrap it with status 500.
            throw e;
        } catch (HttpConnectionException e) {
            LOGGER.error("There was a connection error while looking for client with id '{}'. Cause: {}.",
                    id,
                    e.getMessage());
            // Connection failures keep the status code the exception carries.
            throw new ClientsRepositoryException(exceptionMessage(id), e.statusCode());
        } catch (HttpResponseException e) {
            LOGGER.error("Invalid status code returned, {}, when looking for client with id '{}'.",
                    e.statusCode(),
                    id);
            throw new ClientsRepositoryException(exceptionMessage(id), e.statusCode());
        } catch (Exception e) {
            LOGGER.error("Unexpected error, when looking for client with id '{}'.", id, e);
            // Anything else, such as a null entity causing a NullPointerException, is reported as
            // 500.
            throw new ClientsRepositoryException(exceptionMessage(id), 500);
        }
    }

    public CoreServicesClient getBy(String id, String secret) throws ClientsRepositoryException {

        try {

            final PlatformResponse<CoreServicesClientDto> platformResponse = this.platform.getClient(id, secret);

            // unwrap throws HttpResponseException for any status other than 200, which the catch
            // below turns into either the fallback or an error.
            final CoreServicesClientDto dto = unwrap(platformResponse);

            // An unvalidated client fails with the response's status, which is 200 here because
            // unwrap already accepted it.
            if (!dto.getValidated()) {
                throw new ClientsRepositoryException(exceptionMessage(id), platformResponse.statusCode());
            }

            return CoreServicesClient.getBuilder()
                                     .withId(dto.getId())
                                     .withSecret(secret)
                                     .withName(dto.getName())
                                     .withRedirectionUris(dto.getRedirectUris())
                                     .build();

        } catch (ClientsRepositoryException e) {
            throw e;
        } catch (HttpResponseException e) {
            // A 404 is taken to mean the new endpoint is absent; the result then comes from the
            // legacy lookup, which takes only the id.
            if (e.statusCode() == 404) {
                newEndpointMissing.warn();
                // Exceptions from the fallback propagate directly, since sibling catch blocks do
                // not catch what a catch block throws.
                return getBy(id);
            }
            LOGGER.error("Invalid status code returned, {}, when looking for client with id '{}'.",
                    e.statusCode(),
                    id,
                    e);
            throw new ClientsRepositoryException(exceptionMessage(id), e.statusCode());
        } catch (Exception e) {
            LOGGER.error("Unexpected error, when looking for client with id '{}'.", id, e);
            throw new ClientsRepositoryException(exceptionMessage(id), 500);
        }
    }

    private CoreServicesClientDto unwrap(PlatformResponse<CoreServicesClientDto> platformResponse) {
        // Only exactly 200 is accepted; e.g. 201 or 204 also raise HttpResponseException.
        if (platformResponse.statusCode() != 200) {
            throw new HttpResponseException("Platform returned unexpected status code.", platformResponse.statusCode());
        }
        return platformResponse.entity();
    }

    private String exceptionMessage(String id) {
        return String.format("Invalid client with id '%s'.", id);
    }

    private void legacyCheck(String id) throws ClientsRepositoryException {
        if (!legacyEnabled) {
            legacyDisabledLog.warn();
            throw new ClientsRepositoryException(exceptionMessage(id), 400);
        }

    }
}
