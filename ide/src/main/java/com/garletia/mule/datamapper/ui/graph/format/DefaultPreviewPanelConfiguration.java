/*
 * Builds the preview for one mapping format. It supplies a file selector configuration, turns a
 * chosen input file into the object the mapping reads, supplies a buffer to collect output, and
 * hands the mapped result to background viewer jobs. The format is fixed at construction and
 * drives every branch. For XLS, XML, JSON, CSV and FIXED_WIDTH, showResult expects value as a byte
 * array; for MAP and JAVA it passes value on unchanged.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
import com.garletia.mule.datamapper.ui.graph.IFileSelectorConfiguration;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatVisitor;
import com.garletia.mule.datamapper.ui.graph.IPreviewPanelConfiguration;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.preview.IPreviewPanelComponentProvider;
import com.garletia.mule.datamapper.ui.preview.ShowBeanTreeJob;
import com.garletia.mule.datamapper.ui.preview.ShowFileContentJob;
import com.garletia.mule.datamapper.ui.preview.ShowJsonTreeJob;
import com.garletia.mule.datamapper.ui.preview.ShowMapTreeJob;
import com.garletia.mule.datamapper.ui.preview.ShowXlsSpreadsheetJob;
import com.garletia.mule.datamapper.ui.preview.ShowXlsTextJob;
import com.garletia.mule.datamapper.ui.preview.ShowXmlTreeJob;

import groovy.lang.GroovyShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;

import org.mule.tooling.utils.eventbus.EventBus;

public class DefaultPreviewPanelConfiguration implements IPreviewPanelConfiguration {

    private MappingFormat format;

    public DefaultPreviewPanelConfiguration(MappingFormat format) {
        this.format = format;
    }

    public IFileSelectorConfiguration createFileSelectorConfiguration() {
        return new DefaultFileSelectorConfiguration(format);
    }

    /*
     * (non-Javadoc)
     * @see com.garletia.mule.datamapper.ui.graph.IPreviewPanelConfiguration#createInputObject(java.io.File, java.net.URL[])
     */
    public Object createInputObject(File inputFile, URL[] classPaths) throws Exception {
        // JAVA input is a Groovy script run under a class loader that adds classPaths below the
        // thread's context class loader, so the script can load classes from those paths; the
        // value the script evaluates to is returned as the input object.
        if (MappingFormat.JAVA == format) {
            GroovyShell groovyShell = new GroovyShell(new URLClassLoader(classPaths, Thread.currentThread()
                    .getContextClassLoader()));
            return groovyShell.evaluate(inputFile);
        } else if (MappingFormat.MAP == format) {
            // MAP input is also a Groovy script, but it is evaluated without the extra class
            // paths.
            GroovyShell groovyShell = new GroovyShell();
            return groovyShell.evaluate(inputFile);
        } else {
            // Every other format is read as raw bytes; the stream is opened here and is not closed
            // by this method.
            return new FileInputStream(inputFile);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.garletia.mule.datamapper.ui.graph.IPreviewPanelConfiguration#createOutputObject()
     */
    public Object createOutputObject() {
        // The array stays null for Map and Bean, whose callbacks store nothing, so the method
        // returns null for those formats and a fresh ByteArrayOutputStream for the other five.
        final OutputStream[] result = new OutputStream[1];
        format.visit(new IMappingFormatVisitor() {

            @Override
            public void visitXls(MappingFormat format) {
                result[0] = new ByteArrayOutputStream();
            }

            @Override
            public void visitXML(MappingFormat format) {
                result[0] = new ByteArrayOutputStream();
            }

            @Override
            public void visitMap(MappingFormat format) {
                // no output stream for maps
            }

            @Override
            public void visitJSON(MappingFormat format) {
                result[0] = new ByteArrayOutputStream();
            }

            @Override
            public void visitFixedWidth(MappingFormat format) {
                result[0] = new ByteArrayOutputStream();
            }

            @Override
            public void visitCSV(MappingFormat format) {
                result[0] = new ByteArrayOutputStream();
            }

            @Override
            public void visitBean(MappingFormat format) {
                // no output stream for beans
            }
        });
        return result[0];
    }

    public void showResult(Object value, IPreviewPanelComponentProvider componentProvider,
            IMappingFormatProperties mappingProperties, EventBus bus) {
        // The JVM default charset is used unless the properties carry an encoding; only the text
        // jobs take it, and the XLS jobs receive raw bytes.
        Charset charset = Charset.defaultCharset();
        if (mappingProperties instanceof IEncodingPropertyAware) {
            charset = ((IEncodingPropertyAware) mappingProperties).getEncoding().getEncoding();
        }
        // Each byte[] cast throws ClassCastException before its job is scheduled if value has
        // another type. Jobs are scheduled to run apart from this call, so showResult returns
        // before the viewers are filled.
        switch (format) {
            case XLS:
                new ShowXlsTextJob((byte[]) value, componentProvider.getTextViewer()).schedule();
                new ShowXlsSpreadsheetJob((byte[]) value, componentProvider.getSpreadSheetViewer()).schedule();
                // XLS, MAP and JAVA switch to tab 1; the other formats switch to tab 0.
                componentProvider.showTab(1);
                break;
            case XML:
                new ShowFileContentJob((byte[]) value, charset, componentProvider.getTextViewer()).schedule();
                new ShowXmlTreeJob((byte[]) value, componentProvider.getGraphicalTree(), bus).schedule();
                componentProvider.showTab(0);
                break;
            // MAP and JAVA pass value uncast to one job that is given both the tree viewer and the
            // text viewer.
            case MAP:
                new ShowMapTreeJob(value, componentProvider.getGraphicalTree(), componentProvider.getTextViewer())
                        .schedule();
                componentProvider.showTab(1);
                break;
            case JSON:
                new ShowFileContentJob((byte[]) value, charset, componentProvider.getTextViewer()).schedule();
                new ShowJsonTreeJob((byte[]) value, componentProvider.getGraphicalTree(), bus).schedule();
                componentProvider.showTab(0);
                break;
            case CSV:
            case FIXED_WIDTH:
                new ShowFileContentJob((byte[]) value, charset, componentProvider.getTextViewer()).schedule();
                componentProvider.showTab(0);
                break;
            case JAVA:
                new ShowBeanTreeJob(value, componentProvider.getGraphicalTree(), componentProvider.getTextViewer())
                        .schedule();
                componentProvider.showTab(1);
                break;
            // Any other format schedules nothing and leaves the selected tab as it is.
            default:
                break;
        }
    }

}
