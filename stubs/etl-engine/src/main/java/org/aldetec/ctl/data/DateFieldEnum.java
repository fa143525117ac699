// Stand-in for org.aldetec.ctl.data.DateFieldEnum (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl.data;

public class DateFieldEnum {
}
