/*
 * Keeps serializable values as one file each under a store directory, using the Mule context's
 * object serializer. open must run first: it sets the directory that createStoreFile resolves
 * every name against, creating the directory if it is missing, and the other operations read that
 * field. store writes a value, retrieve reads it, remove reads and then deletes it, and backupFile
 * moves it into a backup subfolder. listStoredFiles returns names oldest first, passed through an
 * optional filter. Failures come out as MuleRuntimeException or one of its two nested subclasses.
 */
package com.garletia.mule.cluster.hazelcast.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.serialization.SerializationException;
import org.mule.config.i18n.CoreMessages;
import org.mule.config.i18n.Message;
import org.mule.util.FileUtils;

public class FileStore<T extends Serializable>
{

    /**
     * Null until open is called.
     */
    private File storeDirectory;
    private MuleContext muleContext;
    private ObjectSerializer serializer;
    /**
     * The default filter accepts every entry; the two-argument constructor replaces it.
     */
    private FilenameFilter filenameFilter = new AcceptAllFilenameFilter();
    /**
     * Subfolder under the store directory that backupFile moves files into.
     */
    private String backupFolder = "backup";

    public FileStore(MuleContext muleContext)
    {
        this.muleContext = muleContext;
        this.serializer = muleContext.getObjectSerializer();
    }

    public FileStore(MuleContext muleContext, FilenameFilter filenameFilter)
    {
        this(muleContext);
        this.filenameFilter = filenameFilter;
    }

    public void open(File storeDirectory)
    {
        this.storeDirectory = storeDirectory;
        validateStoreDirectoryWritableAndCreated();
    }

    public void store(String fileName, T object)
    {
        File outputFile = createStoreFile(fileName);
        // Creates the parent directory if it is missing, which covers names that hold a subfolder
        // path and a directory removed after open.
        ensureStoreDirectoryExists(outputFile);
        serialize(object, outputFile);
    }

    public T remove(String fileName)
    {
        File storeFile = createStoreFile(fileName);
        if (!storeFile.exists())
        {
            throw new FileDoesNotExistsException(CoreMessages.createStaticMessage(String.format("File %s does not exists", storeFile.getAbsolutePath())));
        }
        // The value is read before deleting, so a failed read throws and leaves the file in place.
        T storedValue = deserialize(storeFile);
        deleteStoreFile(storeFile);

        return storedValue;
    }

    public T retrieve(String fileName)
    {
        File file = createStoreFile(fileName);
        if (!file.exists())
        {
            throw new FileDoesNotExistsException(CoreMessages.createStaticMessage(String.format("File %s does not exists", file.getAbsolutePath())));
        }
        return deserialize(file);
    }

    private File createStoreFile(String fileName)
    {
        String path = fileName;

        // The name is used as given, relative to the store directory, with no encoding.
        return FileUtils.newFile(this.storeDirectory, path);
    }

    private void serialize(T value, File outputFile)
    {
        try (FileOutputStream out = new FileOutputStream(outputFile))
        {
            // The stream is closed once writing completes.
            serializer.serialize(value, out);
        }
        catch (SerializationException se)
        {
            throw new MuleRuntimeException(se);
        }
        catch (IOException ioe)
        {
            throw new MuleRuntimeException(ioe);
        }
    }

    private T deserialize(File file)
    {
        // The cast is unchecked, so a file holding another type only fails where the caller uses
        // the result.
        try (FileInputStream in = new FileInputStream(file))
        {
            // The stream is closed once reading completes.
            return (T) serializer.deserialize(in);
        }
        catch (SerializationException se)
        {
            throw new MuleRuntimeException(se);
        }
        catch (IOException ioe)
        {
            throw new MuleRuntimeException(ioe);
        }
    }

    private void validateStoreDirectoryWritableAndCreated()
    {
        // Only existence is handled here: a missing directory is created along with its parents,
        // and a failure to create it throws.
        if (!storeDirectory.exists())
        {
            // Directory does not exist but we might be able to create it
            boolean dirCreated = storeDirectory.mkdirs();
            if (!dirCreated)
            {
                throw new MuleRuntimeException(
                        CoreMessages.createStaticMessage("Persistent object store could not create directory " + storeDirectory.getAbsolutePath()));
            }
        }
    }

    public List<String> listStoredFiles()
    {
        try
        {
            List<String> fileNames = new ArrayList<String>();

            // sort files by modified date
            File[] files = storeDirectory.listFiles();

            // Sorts ascending by lastModified, so the oldest file comes first; for example, files
            // modified at 100 and 200 list in that order.
            Arrays.sort(files, getSortFileComparator());

            for (int i = 0; i < files.length; i++)
            {
                // The second argument is the entry name, so filters see both the File and its
                // name.
                if (filenameFilter.accept(files[i], files[i].getName()))
                {
                    fileNames.add(files[i].getName());
                }
            }
            return fileNames;
        }
        catch (Exception e)
        {
            // Any failure while listing, sorting or filtering is rethrown unchecked.
            throw new MuleRuntimeException(e);
        }

    }

    public void backupFile(String filename)
    {
        try
        {
            // The file moves to storeDirectory/backup/filename, so exists and retrieve no longer
            // find it under its store name.
            FileUtils.moveFile(createStoreFile(filename), createBackupFile(filename));
        }
        catch (IOException e)
        {
            throw new MuleRuntimeException(e);
        }
    }

    private File createBackupFile(String filename)
    {
        return new File(this.storeDirectory.getAbsolutePath() + File.separator + backupFolder + File.separator + filename);
    }

    /**
     * @param outputFile Check that the directory to which this <code>File</code> belongs exists, and create it if not.
     */
    protected void ensureStoreDirectoryExists(File outputFile)
    {
        File directory = outputFile.getParentFile();
        // Checked without the lock first so the common case never synchronizes;
        // createStoreDirectory checks again while holding it.
        if (!directory.exists())
        {
            createStoreDirectory(directory);
        }
    }

    /**
     * Synchronized on this store, so two writers do not both call mkdirs, which returns false when
     * the directory already exists.
     */
    protected synchronized void createStoreDirectory(File directory)
    {
        // double check now that the lock is held
        if (!directory.exists())
        {
            // create directory and any parent directories
            if (!directory.mkdirs())
            {
                Message message = CoreMessages.failedToCreate("queue store store directory " + directory.getAbsolutePath());
                throw new MuleRuntimeException(message);
            }
        }
    }

    protected Comparator<File> getSortFileComparator()
    {
        return new Comparator<File>()
        {
            @Override
            public int compare(File file1, File file2)
            {
                return Long.compare(file1.lastModified(), file2.lastModified());
            }
        };
    }


    /**
     * Deletes the file and does some verifications
     *
     * @param file physical filesystem file to delete
     */
    protected void deleteStoreFile(File file)
    {
        // A missing file and a failed delete are reported as two different exception types.
        if (file.exists())
        {
            if (!file.delete())
            {
                Message message = CoreMessages.createStaticMessage("Deleting " + file.getAbsolutePath() + " failed");

                throw new CouldNotDeleteFileException(message);
            }
        }
        else
        {
            throw new FileDoesNotExistsException(CoreMessages.createStaticMessage("File " + file.getAbsolutePath() + " does not exists"));
        }
    }

    protected static class CouldNotDeleteFileException extends MuleRuntimeException
    {

        public CouldNotDeleteFileException(Message message)
        {
            super(message);
        }
    }

    protected static class FileDoesNotExistsException extends MuleRuntimeException
    {

        public FileDoesNotExistsException(Message message)
        {
            super(message);
        }
    }

    private static class AcceptAllFilenameFilter implements FilenameFilter
    {

        @Override
        public boolean accept(File file, String s)
        {
            return true;
        }
    }

    /**
     * Only the store directory itself is checked, so a file moved by backupFile counts as absent.
     */
    public boolean exists(String fileName)
    {
        return createStoreFile(fileName).exists();
    }
}
