// generated
// Stand-in for com.tordarel.commons.Compare (the ETL engine and its designer GUI): called members only.
package com.tordarel.commons;

public class Compare {
}
