/*
 * Finds the global XML Schema types whose base type is a given QName, compiling schemas given
 * either as input streams or as URLs, and filters abstract elements out of element arrays. Each
 * getSubTypeOf overload runs a private loader operation inside a ProgressMonitorDialog, then
 * rethrows as a RuntimeException any exception the operation stored. The two operations differ
 * only in how they read schemas; both parse every schema, compile them into one type system and
 * keep matching types in a list read back afterwards.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.model;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.metadata.utils.XmlSchemaUtils;

public class TreeModelUtils {

  public static List<SchemaType> getSubTypeOf(List<InputStream> schemaURL, QName name) {
    SubTypeLoaderOperation schemaInitOperation = new SubTypeLoaderOperation(schemaURL, name);
    ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
    try {
      // Runs the operation on a separate thread with cancel disabled while the dialog on the
      // active shell shows progress; failures thrown out of run arrive wrapped and are rethrown
      // unchecked.
      progressDialog.run(true, false, schemaInitOperation);
    } catch (InvocationTargetException e1) {
      throw new RuntimeException(e1);
    } catch (InterruptedException e1) {
      throw new RuntimeException(e1);
    }

    // The operation catches its own failures, so run returns normally even when parsing or
    // compiling failed; the stored exception is checked here instead.
    Exception e = schemaInitOperation.getException();
    if (e != null) {
      throw new RuntimeException(e);
    }
    // Only direct subtypes are returned: if B extends A and C extends B, asking for A yields B but
    // not C.
    return schemaInitOperation.getSubTypes();
  }

  public static List<SchemaType> getSubTypeOf(URL[] schemaURL, QName name) {
    SubTypeURLLoaderOperation schemaInitOperation = new SubTypeURLLoaderOperation(schemaURL, name);
    ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
    try {
      progressDialog.run(true, false, schemaInitOperation);
    } catch (InvocationTargetException e1) {
      throw new RuntimeException(e1);
    } catch (InterruptedException e1) {
      throw new RuntimeException(e1);
    }

    Exception e = schemaInitOperation.getException();
    if (e != null) {
      throw new RuntimeException(e);
    }
    return schemaInitOperation.getSubTypes();
  }

  /**
   * Keeps the non-abstract elements in their original order; an empty array gives an empty array.
   */
  public static SchemaGlobalElement[] filterAbstractTypes(SchemaGlobalElement[] globalElements) {
    List<SchemaGlobalElement> result = new ArrayList<SchemaGlobalElement>();
    for (SchemaGlobalElement schemaGlobalElement : globalElements) {
      if (!schemaGlobalElement.isAbstract()) {
        result.add(schemaGlobalElement);
      }
    }

    return result.toArray(new SchemaGlobalElement[result.size()]);
  }

  /**
   * Stores its result and any failure in fields that getSubTypeOf reads after the dialog returns,
   * because run has no return value.
   */
  private static class SubTypeLoaderOperation implements IRunnableWithProgress {

    private Exception exception;
    private List<XmlError> errors = new ArrayList<XmlError>();

    private final List<InputStream> inputStream;
    private List<SchemaType> types;
    private QName superType;

    public SubTypeLoaderOperation(List<InputStream> inputStream, QName superType) {
      this.inputStream = inputStream;
      this.superType = superType;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      // A total of -1 is IProgressMonitor.UNKNOWN, so the dialog shows an indeterminate bar.
      monitor.beginTask("Loading types...", -1);
      run();
      monitor.done();
    }

    /**
     * Resets types first, so if a later step throws, exception is set and types holds only what
     * was added before the failure.
     */
    public void run() {
      try {
        this.types = new ArrayList<SchemaType>();
        XmlOptions options = new XmlOptions();
        // Lets the compiler download schemas referenced by imports or includes, and skips the
        // Unique Particle Attribution check so schemas breaking that rule still compile.
        options.setCompileDownloadUrls();
        options.setCompileNoUpaRule();
        options.setErrorListener(errors);

        XmlObject[] schemaRepresentation = new XmlObject[inputStream.size()];
        for (int i = 0; i < inputStream.size(); i++) {
          try {
            SchemaDocument parse = XmlSchemaUtils.parse(inputStream.get(i));
            schemaRepresentation[i] = parse;
          } finally {
            // Each stream is closed right after it is parsed, even when parsing throws, so the
            // caller's streams are used up by this call.
            IOUtils.closeQuietly(inputStream.get(i));
          }
        }

        // Compiling all schemas together lets their cross-references resolve, with the built-in
        // type system supplying the standard XML Schema types.
        SchemaTypeSystem sts =
            XmlBeans.compileXsd(schemaRepresentation, XmlBeans.getBuiltinTypeSystem(), options);

        for (SchemaType schemaType : sts.globalTypes()) {

          // keep the global types whose base type is the requested super type
          SchemaType baseType = schemaType.getBaseType();

          // Types with no base or an anonymous base are skipped; the match compares namespace URI
          // and local part, so prefixes do not matter.
          if (baseType != null && baseType.getName() != null) {
            QName baseName = baseType.getName();
            if (baseName.getNamespaceURI().equals(superType.getNamespaceURI())
                && baseName.getLocalPart().equals(superType.getLocalPart())) {
              this.types.add(schemaType);
            }
          }
        }

      } catch (Exception e) {
        // Kept rather than thrown so getSubTypeOf can rethrow it on the calling thread once the
        // dialog closes.
        this.exception = e;
      }
    }

    public Exception getException() {
      return exception;
    }


    public List<SchemaType> getSubTypes() {
      return types;
    }


  }


  /**
   * Identical to SubTypeLoaderOperation except each schema is parsed from a URL, so nothing is
   * closed here.
   */
  private static class SubTypeURLLoaderOperation implements IRunnableWithProgress {

    private Exception exception;
    private List<XmlError> errors = new ArrayList<XmlError>();

    private URL[] urls;
    private List<SchemaType> types;
    private QName superType;

    public SubTypeURLLoaderOperation(URL[] urls, QName superType) {
      this.urls = urls;
      this.superType = superType;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      monitor.beginTask("Loading types...", -1);
      run();
      monitor.done();
    }

    public void run() {
      try {
        this.types = new ArrayList<SchemaType>();
        XmlOptions options = new XmlOptions();
        options.setCompileDownloadUrls();
        options.setCompileNoUpaRule();
        options.setErrorListener(errors);

        XmlObject[] schemaRepresentation = new XmlObject[urls.length];
        for (int i = 0; i < urls.length; i++) {
          schemaRepresentation[i] = XmlSchemaUtils.parse(urls[i]);
        }

        SchemaTypeSystem sts =
            XmlBeans.compileXsd(schemaRepresentation, XmlBeans.getBuiltinTypeSystem(), options);

        for (SchemaType schemaType : sts.globalTypes()) {

          // keep the global types whose base type is the requested super type
          SchemaType baseType = schemaType.getBaseType();

          if (baseType != null && baseType.getName() != null) {
            QName baseName = baseType.getName();
            if (baseName.getNamespaceURI().equals(superType.getNamespaceURI())
                && baseName.getLocalPart().equals(superType.getLocalPart())) {
              this.types.add(schemaType);
            }
          }
        }

      } catch (Exception e) {
        this.exception = e;
      }
    }

    public Exception getException() {
      return exception;
    }


    public List<SchemaType> getSubTypes() {
      return types;
    }


  }


}
