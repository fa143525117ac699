/*
 * Supplies a character encoding as a Charset.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import java.nio.charset.Charset;

public interface IEncodingModel
{
    Charset getEncoding();

}
