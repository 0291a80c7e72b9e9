// Stand-in for an outside library that no registry serves.
package us.ihmc.admintool.common;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable {
    public String _name;
    public long _length;
    public long _lastModified;

    public FileInfo(File f) {
        _name = f.getName();
        _length = f.length();
        _lastModified = f.lastModified();
    }
}
