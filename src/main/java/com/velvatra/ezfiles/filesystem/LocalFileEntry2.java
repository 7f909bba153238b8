package com.velvatra.ezfiles.filesystem;

import java.io.File;

public class LocalFileEntry2 extends HiddenAwareFile {
    /** Creates an entry for a local file. */
    public LocalFileEntry2(LibraryStorage context, File file, StorageVolume2 root) {
        // Only the context, file and root are given; the third argument is null.
        super(context, file, null, root);
    }
}
