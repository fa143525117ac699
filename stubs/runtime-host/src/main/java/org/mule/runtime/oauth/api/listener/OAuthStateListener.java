// Stand-in for the runtime host's OAuth state listener: called members only.
package org.mule.runtime.oauth.api.listener;

public interface OAuthStateListener {
}
