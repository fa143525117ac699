// Stand-in for the host's LocalRepositorySupplierFactory: the environment's local Maven repository.
package org.mule.maven.client.api;

import java.io.File;
import java.util.function.Supplier;

public class LocalRepositorySupplierFactory {

  /** The folder named by the system property maven.repo.local, else ~/.m2/repository. */
  public Supplier<File> environmentMavenRepositorySupplier() {
    return () -> new File(System.getProperty("maven.repo.local",
                                             new File(System.getProperty("user.home"), ".m2/repository").getPath()));
  }
}
