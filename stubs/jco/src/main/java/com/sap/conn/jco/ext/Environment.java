package com.sap.conn.jco.ext;

// Stand-in for SAP JCo's Environment (the registered data providers) (library served by no registry): called members only.
public final class Environment {
    private static volatile DestinationDataProvider destinationDataProvider;
    private static volatile ServerDataProvider serverDataProvider;

    private Environment() { }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) throw new IllegalStateException("DestinationDataProvider already registered");
        destinationDataProvider = provider;
    }

    public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider == provider) destinationDataProvider = null;
    }

    public static boolean isDestinationDataProviderRegistered() { return destinationDataProvider != null; }

    public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
        if (serverDataProvider != null) throw new IllegalStateException("ServerDataProvider already registered");
        serverDataProvider = provider;
    }

    public static synchronized void unregisterServerDataProvider(ServerDataProvider provider) {
        if (serverDataProvider == provider) serverDataProvider = null;
    }

    public static boolean isServerDataProviderRegistered() { return serverDataProvider != null; }

    public static DestinationDataProvider getDestinationDataProvider() { return destinationDataProvider; }

    public static ServerDataProvider getServerDataProvider() { return serverDataProvider; }
}
