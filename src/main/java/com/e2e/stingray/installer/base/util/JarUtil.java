package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;
import com.e2e.stingray.installer.base.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Utilities for extracting entries from the installer archive and for unpacking zip and gzip files.
 */
public class JarUtil {

    /**
     * Gunzip (inflate) to the targetfile from the rootfile and delete the rootfile
     *
     * @param archiveName example.gz
     * @param targetName example
     */
    @Deprecated
    public static void gunzip(String archiveName, String targetName) throws IOException, InterruptedException {
        // Both names are resolved through Settings.getRootFile.
        gunzip(Settings.getRootFile(archiveName), Settings.getRootFile(targetName));
    }

    public static void gunzip(File archive, File target) throws IOException, InterruptedException {
        Logger.debug("Gunzipping " + archive.getCanonicalPath() + " to " + target);
        try (
            GZIPInputStream gis = new GZIPInputStream(new FileInputStream(archive));
            FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int len;
            while ((len = gis.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        }
        // Reached only when inflating finished without an exception, so a failed run keeps the
        // archive.
        FileUtil.delete(archive);
        // QUICK_PAUSE milliseconds, 300 by default.
        Thread.sleep(RunUtil.QUICK_PAUSE);
    }

    /**
     * Unzip the file with the given name in the root dir. and delete the archive upon success.
     *
     * @param archiveName the archive's filename
     * @param intoSubdir indicates whether to extract into a sub directory with the file's name (without the extension)
     */
    public static void unzip(String archiveName, boolean intoSubdir) throws IOException, InterruptedException {
        unzip(Settings.getRootFile(archiveName), intoSubdir);
    }

    public static void unzip(File archive, boolean intoSubdir) throws IOException, InterruptedException {
        // With intoSubdir, "pkg.zip" extracts into the root subdirectory "pkg"; otherwise it
        // extracts into the root itself.
        unzipAndDelete(archive, Settings.getRootFile(intoSubdir ? FileUtil.getNameWithoutExtension(archive.getName()) : ""));
    }

    /**
     * Unzip the archive to a given destination directory and delete the archive upon success.
     *
     * @param archive the archive to unzip
     * @param target the directory into which the archive is to be unzipped
     */
    public static void unzipAndDelete(File archive, File target) throws IOException, InterruptedException {
        unzip(archive, target);
        // A failed unzip throws first and leaves the archive in place.
        FileUtil.delete(archive);
    }

    /**
     * Unzip the archive to a given destination directory
     *
     * @param archive the archive to unzip
     * @param target the directory into which the archive is to be unzipped
     */
    public static void unzip(File archive, File target) throws IOException, InterruptedException {
        Logger.debug("Unzipping " + archive.getCanonicalPath() + " to " + target);
        byte[] buffer = new byte[65536];
        try (ZipInputStream ip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry = ip.getNextEntry(); null != entry; entry = ip.getNextEntry()) {
                // Entries resolving outside target are rejected before anything is written.
                File newFile = entryFile(target, entry.getName());

                // The parent is created here as well, since a directory entry may be missing or
                // come after its files.
                FileUtil.mkdirs(newFile.getParentFile());

                if (entry.isDirectory()) {
                    FileUtil.mkdirs(newFile);
                } else {
                    // An existing file at this path is overwritten.
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        while ((len = ip.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
        Thread.sleep(RunUtil.QUICK_PAUSE);
    }

    /**
     * Canonical paths resolve "..", so "../x" fails. Adding the separator to the prefix stops
     * "/opt/app2" from passing as inside "/opt/app". The target itself is allowed.
     */
    private static File entryFile(File target, String name) throws IOException {
        File file = new File(target, name);
        String basePath = new File(target, "").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Entry " + name + " is outside of " + target);
        }
        return file;
    }

    /**
     * Extract path from archive and copy to the root directory.
     *
     * @param filename the file to extract from archive.
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws InterruptedException on thread interruption
     */
    public static void extract(String filename) throws IOException, InterruptedException {
        extract(filename, Settings.getRootFile(filename));
    }

    public static File extract(String filename, File to) throws IOException, InterruptedException {
        Logger.debug("Extracting " + filename + " to " + to.getCanonicalPath() + " from " + Settings.archive);
        try (JarFile jar = new JarFile(Settings.archive)) {
            // Jar entry names use '/', so Windows separators are converted first.
            ZipEntry entry = jar.getEntry(filename.replace('\\', '/'));
            if (entry == null) {
                Logger.debug("Could not find " + filename + " in " + Settings.archive);
                throw new FileNotFoundException("Could not find " + filename + " in " + Settings.archive);
            }
            extract(entry, jar, to);
        }
        return to;
    }

    private static void extract(ZipEntry entry, JarFile from, File to) throws IOException, InterruptedException {
        FileUtil.mkdirs(to.getParentFile());
        try (BufferedInputStream in = new BufferedInputStream(from.getInputStream(entry));
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(to));) {
            byte[] buffer = new byte[2048];
            int nBytes;
            while ((nBytes = in.read(buffer)) > 0) {
                out.write(buffer, 0, nBytes);
                out.flush();
            }
        } finally {
            from.close();
        }
        Thread.sleep(RunUtil.QUICK_PAUSE);
    }

    /**
     * Extract the directory at "sourcePath" to "targetPath"
     *
     * @param sourcePath the directory to extract
     * @param targetPath the target directory into which the directory at sourcePath is to be copied
     */
    public static void extractDir(String sourcePath, String targetPath) throws IOException, InterruptedException {
        try (ZipFile zipFile = new ZipFile(Settings.archive)) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            for (ZipEntry entry : entries) {
                // This is a plain prefix test: "conf" also matches "config/". The full entry name
                // is kept, so "conf/a.txt" lands in targetPath/conf/a.txt.
                if (entry.getName().startsWith(sourcePath)) {
                    File entryDestination = entryFile(new File(targetPath), entry.getName());
                    FileUtil.mkdirs(entryDestination.getParentFile());
                    if (entry.isDirectory()) {
                        FileUtil.mkdirs(entryDestination);
                    } else {
                        try (InputStream in = zipFile.getInputStream(entry)) {
                            // Existing files are replaced.
                            Files.copy(in, entryDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        Thread.sleep(RunUtil.QUICK_PAUSE);
    }
}
