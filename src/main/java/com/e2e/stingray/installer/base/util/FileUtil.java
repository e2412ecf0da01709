/*
 * Helpers the installer uses to create, copy, delete and rewrite files, set permissions and build
 * paths. The directory-wide operations, setExecutable and setUserReadOnly, recurse through the
 * per-file versions of themselves, and copyExecutable builds on copy and setExecutable. Permission
 * handling branches on SystemUtil, using POSIX attribute views on Unix-like systems and ACL views
 * on Windows. The text-rewriting methods read a whole file as UTF-8 into memory and write it back
 * in place.
 */
package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class offers various utilities around filesystem management.
 */
public class FileUtil {

    public static final String CHMOD = System.getProperty("chmod", "chmod");

    public static final String TAR = System.getProperty("tar", "tar");

    /**
     * Strips from the last dot on, so "app.tar.gz" gives "app.tar" and a name with no dot comes
     * back unchanged.
     */
    public static String getNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
    }

    public static String getExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return (dotIndex == -1) ? "" : fileName.substring(dotIndex + 1);
    }

    public static void mkdirs(File dir) {
        // Passes when the path already exists, even as a regular file, and fails through Assert
        // only when mkdirs cannot create it.
        Assert.isTrue(dir.exists() || dir.mkdirs(), "Could not create directory " + dir);
    }

    public static void copy(File from, File to) throws IOException {
        // create any directories needed for the destination if they don't exist already
        FileUtil.mkdirs(to.getParentFile());
        // Attributes are captured only on Unix-like systems and only when the destination already
        // exists; a new destination keeps whatever the copy gives it.
        PosixFileAttributes perms = null;
        if (SystemUtil.isNix() && to.exists()) {
            // read the existing attributes (so that they could be preserved)
            perms = Files.readAttributes(to.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }

        // COPY_ATTRIBUTES carries the source's attributes, such as permissions and timestamps,
        // onto the destination, so owner and group have to be put back afterwards.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
        if (perms != null) {
            // restore the existing owner and group
            Files.setOwner(to.toPath(), perms.owner());
            Files.getFileAttributeView(to.toPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(perms.group());
        }
    }

    public static void delete(File file) throws IOException {
        Files.deleteIfExists(file.toPath());
    }

    public static void copyExecutable(File sourceFile, File destinationFile) throws IOException {
        copy(sourceFile, destinationFile);
        setExecutable(destinationFile);
    }

    /**
     * A directory is not marked itself, only its entries, recursively; setExecutable(true, false)
     * grants execute to all users, not just the owner.
     */
    public static void setExecutable(File file) {
        if (file.isDirectory()) {
            setExecutable(file, null);
        } else {
            Assert.isTrue(file.setExecutable(true, false), "Error setting file as executable " + file);
        }
    }

    /**
     * The filter is tested only on the direct entries of directory; a subdirectory that passes is
     * handled with a null filter, so everything below it is marked, and a null listing is skipped
     * silently.
     */
    public static void setExecutable(File directory, Predicate<File> fileFilter) {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (fileFilter == null || fileFilter.test(file)) {
                    setExecutable(file);
                }
            }
        }
    }

    public static void setUserReadOnly(File file) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    setUserReadOnly(f);
                }
            }
        } else {
            Logger.debug("Setting " + file.getCanonicalPath() + " as readonly");
            if (SystemUtil.isWin()) {
                // On Windows the ACL is replaced, not extended: afterwards it holds only
                // full-access entries for the current user and the administrator principals,
                // because setAcl drops every other entry.
                AclFileAttributeView aclAttr = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
                UserPrincipalLookupService upls = file.toPath().getFileSystem().getUserPrincipalLookupService();
                // this grants all permissions to this user
                UserPrincipal currUser = upls.lookupPrincipalByName(System.getProperty("user.name"));
                List<AclEntry> users = new ArrayList<AclEntry>();
                users.add(WindowsAclUtil.getWindowsAclEntry(AclEntryType.ALLOW, currUser, EnumSet.allOf(AclEntryPermission.class), EnumSet.noneOf(AclEntryFlag.class)));

                // make sure that admins still have permissions to the file
                List<UserPrincipal> aclsForUserOrGroup = WindowsAclUtil.getPrincipalsForUserOrGroup(file.toPath(), WindowsAclUtil.ADMINISTRATORS_NAME,
                        WindowsAclUtil.ADMINISTRATORS_ACCOUNT_NAME, WindowsAclUtil.ADMINISTRATORS_SID, aclAttr.getAcl());

                for (UserPrincipal userPrincipal : aclsForUserOrGroup) {
                    users.add(WindowsAclUtil.getWindowsAclEntry(AclEntryType.ALLOW, userPrincipal, EnumSet.allOf(AclEntryPermission.class), EnumSet.noneOf(AclEntryFlag.class)));
                }
                aclAttr.setAcl(users);

            } else { // nix
                // On Unix-like systems the mode becomes owner read and write only (0600), which
                // clears execute bits and all group and other access.
                setPosixPermissions(file, EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            }
        }
    }

    public static void setPosixPermissions(File file, Set<PosixFilePermission> permissions) throws IOException {
        PosixFileAttributeView posixView = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
        posixView.setPermissions(permissions);
    }

    public static String path(File parent, String... path) throws IOException {
        // Returns the canonical parent plus the joined segments, e.g. /opt with ("bin", "run.sh")
        // gives /opt/bin/run.sh on Unix; with no segments only the canonical parent is returned.
        return parent.getCanonicalPath() + (path.length > 0 ? (File.separator + path(path)) : "");
    }

    public static String path(String... path) {
        return StringUtil.join(File.separator, path);
    }

    public static File file(File parent, String... file) {
        return new File(parent, path(file));
    }

    public static File file(String parent, String... file) {
        return new File(parent, path(file));
    }

    public static void removeLines(File file, String regex) throws IOException {
        // Each line is tested with String.matches, so the regex must match the entire line rather
        // than just part of it.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Iterator<String> iter = lines.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            if (line.matches(regex)) {
                iter.remove();
            }
        }
        // The file is rewritten even when no line was removed, with each line ended by the
        // platform line separator.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    public static File getTempFile(File dir, String prefix, String suffix) throws IOException {
        // Creates a unique file and deletes it at once, so the caller gets an unused name; a null
        // dir means the default temp directory, a null suffix gives ".tmp", and a prefix shorter
        // than three characters is rejected.
        File file = File.createTempFile(prefix, suffix, dir);
        if (!file.delete()) {
            throw new RuntimeException("Error deleting file " + file.getCanonicalPath());
        }
        return file;
    }

    public static File getTempFile(String prefix) throws IOException {
        return getTempFile(null, prefix, null);
    }

    public static String readFileFully(File file) throws IOException {
        return readFileFully(new FileInputStream(file));
    }

    public static String readFileFully(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            // Every line, including the last, gets the platform separator appended, so "a\nb" read
            // on Windows yields "a\r\nb\r\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    public static void replaceAll(File file, String regex, String replacement) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // regex and replacement follow String.replaceAll rules, so $1 refers to a capture group
        // and a literal $ or backslash must be escaped.
        String replaced = content.replaceAll(regex, replacement);
        if (!content.equals(replaced)) {
            Files.write(file.toPath(), replaced.getBytes(StandardCharsets.UTF_8));
        }
    }
}
