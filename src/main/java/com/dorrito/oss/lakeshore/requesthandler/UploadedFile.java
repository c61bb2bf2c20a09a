package com.dorrito.oss.lakeshore.requesthandler;

import org.apache.commons.fileupload.FileItem;

/**
 * A file sent in a multipart submission.
 */
public class UploadedFile {
    private FileItem fileItem;

    public UploadedFile(FileItem fileItem) {
        this.fileItem = fileItem;
    }

    /**
     * @return the file's name as the browser sent it
     */
    public String getName() {
        return fileItem.getName();
    }

    public String getContentType() {
        return fileItem.getContentType();
    }

    public byte[] getContent() {
        return fileItem.get();
    }
}
