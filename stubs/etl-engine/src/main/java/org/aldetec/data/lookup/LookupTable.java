// Stand-in for org.aldetec.data.lookup.LookupTable (the ETL engine and its designer GUI): called members only.
package org.aldetec.data.lookup;

public class LookupTable {
}
