// Stand-in for the file connectors' error types (those the project's tests name).
package org.mule.extension.file.common.api.exceptions;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum FileError implements ErrorTypeDefinition<FileError> {
  ACCESS_DENIED, FILE_ALREADY_EXISTS, ILLEGAL_PATH
}
