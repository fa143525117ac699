/*
 * Marks a field to be filled by TicketFileExtension with the path of a cluster ticket file written
 * for the test.
 */
package com.garletia.mule.test.cluster.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.api.extension.ExtendWith;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@ExtendWith(TicketFileExtension.class)
public @interface TicketFile {

}
