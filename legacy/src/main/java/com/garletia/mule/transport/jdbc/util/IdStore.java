package com.garletia.mule.transport.jdbc.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The last committed record id of the batch manager, kept as text in a file so it survives a restart.
 */
public class IdStore
{
    private File location;

    public int getValue() throws IOException
    {
        // The file text is trimmed and then parsed. A missing file throws IOException, and
        // non-integer text throws NumberFormatException.
        return Integer.parseInt(new String(Files.readAllBytes(location.toPath()), StandardCharsets.UTF_8).trim());
    }

    public void setValue(int value) throws IOException
    {
        if (location.getParentFile() != null)
        {
            location.getParentFile().mkdirs();
        }
        // Files.write replaces any earlier contents. Missing parent directories are created just
        // above.
        Files.write(location.toPath(), Integer.toString(value).getBytes(StandardCharsets.UTF_8));
    }

    public boolean locationExists()
    {
        return location.exists();
    }

    public void setLocation(String location)
    {
        this.location = new File(location);
    }
}
