// Stand-in for the maker's encryption library: the source of a symmetric key.
package org.mule.encryption.key;

import java.security.Key;

public interface SymmetricKeyFactory {

  Key key();
}
