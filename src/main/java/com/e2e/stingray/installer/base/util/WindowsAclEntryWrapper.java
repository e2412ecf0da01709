/*
 * Wraps an ACL entry so that equality and hashing look only at its principal and entry type and
 * ignore its permissions and flags, so sets of wrappers compare ACLs by who is allowed or denied
 * rather than by which rights they get.
 */
package com.e2e.stingray.installer.base.util;

import java.nio.file.attribute.AclEntry;

/**
 * A Windows ACL entry compared by principal and type only
 */
class WindowsAclEntryWrapper {

    private final AclEntry aclEntry;

    public WindowsAclEntryWrapper(AclEntry aclEntry) {
        this.aclEntry = aclEntry;
    }

    @Override
    public boolean equals(Object ob) {
        if (ob == this) {
            return true;
        }

        if (!(ob instanceof WindowsAclEntryWrapper)) {
            return false;
        }

        final WindowsAclEntryWrapper other = (WindowsAclEntryWrapper) ob;

        return aclEntry.principal().equals(other.aclEntry.principal()) &&
                aclEntry.type().equals(other.aclEntry.type());
    }

    @Override
    public int hashCode() {
        // Uses only the two fields that equals compares, so equal wrappers always hash alike.
        return 127 * aclEntry.principal().hashCode() + 127 * aclEntry.type().hashCode();
    }

    @Override
    public String toString() {
        return "AclWrapper{" +
                "acl=" + aclEntry +
                '}';
    }
}
