package com.e2e.stingray.installer.base.util;

import com.e2e.stingray.installer.base.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * <p>
 * Sets "standard" Windows permissions on a directory, without clobbering permissions the user explicitly set up.
 * <p>
 * The default windows behavior is to inherit permissions from the parent path and once you add or modify
 * permissions (e.g. an ACL entry) it breaks the inheritance chain. This logic detects if those inherited permissions
 * are still in use and only then replaces them with full control for:
 * <ul>
 * <li>SYSTEM </li>
 * <li>Admin group </li>
 * </ul>
 *
 */
public class WindowsAclUtil {

    /**
     * Every permission, which amounts to full control.
     */
    public static final Set<AclEntryPermission> DIR_PERMS = EnumSet.allOf(AclEntryPermission.class);
    /**
     * Both inherit flags, so new files and subdirectories pick up these entries.
     */
    public static final Set<AclEntryFlag> DIR_FLAGS = EnumSet.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT);

    /**
     * Each name and SID below can be overridden by a system property. The literals are the
     * defaults.
     */
    public static final String LOCAL_SYSTEM_NAME = System.getProperty("systemName", "SYSTEM");
    public static final String LOCAL_ACCOUNT_NAME = System.getProperty("systemAccount", "NT AUTHORITY\\SYSTEM");
    public static final String LOCAL_SYSTEM_SID = System.getProperty("systemSid", "S-1-5-18");

    public static final String ADMINISTRATORS_NAME = System.getProperty("adminName", "Administrators");
    public static final String ADMINISTRATORS_ACCOUNT_NAME = System.getProperty("adminAccount", "BUILTIN\\Administrators");
    public static final String ADMINISTRATORS_SID = System.getProperty("adminSid", "S-1-5-32-544");

    /**
     * Set.add returns false for a message already present, so each distinct message is logged only
     * once per JVM.
     */
    private static final Set<String> SUPPRESS = new HashSet<>(); //message only visible once

    /**
     * Replace the ACL of a directory that still inherits its parent's permissions with full control for SYSTEM and
     * Administrators
     */
    public static void applyNonInheritedPermissions(Path dir) throws IOException {
        AclFileAttributeView dirAclView = Files.getFileAttributeView(dir, AclFileAttributeView.class);
        // A null ACL is treated as empty.
        List<AclEntry> dirAcls = dirAclView.getAcl() != null ? dirAclView.getAcl() : Collections.emptyList();

        boolean areDirectoryPermissionsInherited = areDirectoryPermissionsInherited(dirAcls, dir.getParent());

        if (areDirectoryPermissionsInherited) {
            List<UserPrincipal> userPrincipals = new ArrayList<>();

            userPrincipals.addAll(getPrincipalsForUserOrGroup(
                    dir,
                    LOCAL_SYSTEM_NAME,
                    LOCAL_ACCOUNT_NAME,
                    LOCAL_SYSTEM_SID,
                    dirAcls));
            userPrincipals.addAll(getPrincipalsForUserOrGroup(
                    dir,
                    ADMINISTRATORS_NAME,
                    ADMINISTRATORS_ACCOUNT_NAME,
                    ADMINISTRATORS_SID,
                    dirAcls));

            // Writing an empty list would remove every entry, so the existing ACL is kept instead.
            if (!userPrincipals.isEmpty()) {
                List<AclEntry> acls = new ArrayList<>();
                for (UserPrincipal user : userPrincipals) {
                    acls.add(getWindowsAclEntry(AclEntryType.ALLOW, user, DIR_PERMS, DIR_FLAGS));
                }
                // setAcl replaces the whole ACL. Every earlier entry, inherited or not, is dropped
                // and only the SYSTEM and Administrators entries remain.
                dirAclView.setAcl(acls);
                Logger.debug("Setting ACL for " + dir + " to " + acls);
            } else {
                Logger.debug("No known User Principals found, skipping configuration");
            }
        } else {
            Logger.debug("Directory " + dir + " is not inheriting permissions from parent directory, skipping configuration");
        }
    }

    /**
     * Multiple domains can exists with the same user/account/SID hence we return a list.
     *
     * @param file     user represents a known Windows identifier
     * @param name     specific name in Window
     * @param account  alternate identifier in Window
     * @param sid      alternate identifier in Window
     * @param dirAcls  existing ACL permissions
     * @return user principal instance we could find a match
     */
    @Nonnull
    public static List<UserPrincipal> getPrincipalsForUserOrGroup(Path file, String name, String account, String sid,
                                                                  List<AclEntry> dirAcls) {
        List<UserPrincipal> principals = new ArrayList<>();

        try {
            UserPrincipalLookupService upls = file.getFileSystem().getUserPrincipalLookupService();
            // A successful name lookup always yields exactly one principal. Only the fallback
            // below can return several or none.
            return Collections.singletonList(upls.lookupPrincipalByName(name));
        } catch (IOException e) {
            //Name lookup failed, fall back to matching the account name or SID against the existing ACL entries
            for (AclEntry acl : dirAcls) {
                UserPrincipal principal = acl.principal();
                if (account.equals(principal.getName()) || sid.hashCode() == principal.hashCode()) {
                    principals.add(principal);
                }
            }

            String message = "Could not find user/group (" + name + "/" + account + "/" + sid + ") instead added " + principals;
            if (SUPPRESS.add(message)) {
                Logger.debug(message);
            }
        }
        return principals;
    }

    public static boolean areDirectoryPermissionsInherited(Path dir) throws IOException {
        AclFileAttributeView dirAclView = Files.getFileAttributeView(dir, AclFileAttributeView.class);
        List<AclEntry> dirAcls = dirAclView.getAcl() != null ? dirAclView.getAcl() : Collections.emptyList();
        return areDirectoryPermissionsInherited(dirAcls, dir.getParent());
    }

    /**
     * Determine if a particular directory is retaining (inheriting) their permissions from their parent
     *
     * @return true if the directory's ACLs are equivalent to the parent's, else false
     */
    private static boolean areDirectoryPermissionsInherited(List<AclEntry> currDirAcls, Path parentDir) throws IOException {
        List<AclEntry> parentDirAcls = getDirAcls(parentDir);
        return areAclsEquivalent(currDirAcls, parentDirAcls);
    }

    /**
     * Check is both directory have equivalent BUT not necessarily identical ACLs
     *
     * @param currDirAcls      working directories ACLs
     * @param parentDirAcls    parent directories ACLs
     * @return  true if both ACLs have the same principals and types
     */
    private static boolean areAclsEquivalent(List<AclEntry> currDirAcls, List<AclEntry> parentDirAcls) {
        // Comparing as sets means order and duplicates do not matter. Through the wrapper,
        // permissions and flags are ignored too.
        return getAclWrappers(currDirAcls).equals(getAclWrappers(parentDirAcls));
    }

    /**
     * Convert a list of ACL to their equivalent wrappers
     *
     * @param acls list of ACL
     * @return set of ACL wrappers
     */
    private static Set<WindowsAclEntryWrapper> getAclWrappers(List<AclEntry> acls) {
        Set<WindowsAclEntryWrapper> aclWrappers = new HashSet<>();

        for (AclEntry acl : acls) {
            aclWrappers.add(new WindowsAclEntryWrapper(acl));
        }
        return aclWrappers;
    }

    public static AclEntry getWindowsAclEntry(AclEntryType type, UserPrincipal user, Set<AclEntryPermission> perms,
                                              Set<AclEntryFlag> flags) {
        return AclEntry.newBuilder()
                .setType(type)
                .setPrincipal(user)
                .setPermissions(perms)
                .setFlags(flags)
                .build();
    }

    public static List<AclEntry> getDirAcls(Path dir) throws IOException {
        AclFileAttributeView dirAclView = Files.getFileAttributeView(dir, AclFileAttributeView.class);
        // A null ACL is treated as empty.
        return dirAclView.getAcl() != null ? dirAclView.getAcl() : Collections.emptyList();
    }

}
