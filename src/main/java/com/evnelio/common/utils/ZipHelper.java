/*
 * Writes files and whole directory trees into one ZIP archive: zipFiles opens the output stream
 * and hands each top-level file to addFileToZip, which adds directory entries and recurses into
 * their children. Any exception ends the run, is logged, and turns into a false return.
 */
package com.evnelio.common.utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    private static void addFileToZip(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        // Hidden files and folders are skipped along with their contents. A directory gets an
        // entry ending in "/" and then its children under fileName + "/" + child name; a file is
        // copied in 1 KB chunks under fileName.
        if (fileToZip.isHidden()) {
            return;
        }
        if (fileToZip.isDirectory()) {
            if (fileName.endsWith("/")) {
                zipOut.putNextEntry(new ZipEntry(fileName));
                zipOut.closeEntry();
            } else {
                zipOut.putNextEntry(new ZipEntry(fileName + "/"));
                zipOut.closeEntry();
            }
            for (File childFile : fileToZip.listFiles()) {
                addFileToZip(childFile, fileName + "/" + childFile.getName(), zipOut);
            }
            return;
        }
        FileInputStream fis = new FileInputStream(fileToZip);
        ZipEntry zipEntry = new ZipEntry(fileName);
        // setLastModifiedTime exists only from API 26; any failure there is ignored and the entry
        // keeps its default time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                zipEntry.setLastModifiedTime(FileTime.from(fileToZip.lastModified(), TimeUnit.MILLISECONDS));
            }
            catch (Exception e) {}
        }
        zipOut.putNextEntry(zipEntry);
        byte[] bytes = new byte[1024];
        int length;
        while ((length = fis.read(bytes)) >= 0) {
            zipOut.write(bytes, 0, length);
        }
        fis.close();
    }

    public boolean zipFileList(List<File> files, String compactedPath) {
        return zipFiles(files.toArray(new File[files.size()]), compactedPath);
    }

    public boolean zipFiles(File[] files, String compactedPath) {
        try {
            // Each top-level file is stored under its bare name, so two inputs with the same name
            // from different folders produce a duplicate entry, which ZipOutputStream rejects; the
            // exception is caught and false is returned.
            FileOutputStream fos = new FileOutputStream(compactedPath);
            ZipOutputStream zipOs = new ZipOutputStream(fos);

            for (File file : files) {
                addFileToZip(file, file.getName(), zipOs);
            }

            // Closing the zip stream writes the archive's central directory and closes fos as
            // well.
            zipOs.close();
            fos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FileLogger.logDebug("Failed zipping: " + e.getMessage());
        }
        return false;
    }
}
