/*
 * Multipart resolver whose upload temp directory is set from a path string, which is wrapped in a
 * PathResource and passed to the parent's setUploadTempDir.
 */
package com.quamemex.baymax.util;

import java.io.IOException;

import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class FileResolver extends CommonsMultipartResolver {

    private String newTempDir;

    public String getNewTempDir() {
        return newTempDir;
    }

    public void setNewTempDir(String newTempDir) throws IOException {
        this.newTempDir = newTempDir;
        Resource resource = new PathResource(newTempDir);
        super.setUploadTempDir(resource);
    }
}
