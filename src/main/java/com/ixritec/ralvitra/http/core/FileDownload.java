package com.ixritec.ralvitra.http.core;

import java.io.InputStream;

/** A downloaded file's content. */
public class FileDownload {
    private InputStream inputStream;

    public FileDownload(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
