/*
 * Defines the four platform permissions and ALL, an immutable list of them in this order, which
 * Permission.getAll returns and find searches by name.
 */
package com.torrotro.deployit.security.permission;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class PlatformPermissions {

    public static final Permission READ = new Permission("read");
    public static final Permission EDIT_REPO = new Permission("edit-repository");
    public static final Permission EDIT_SECURITY = new Permission("edit-security");
    public static final Permission ADMIN = new Permission("admin");

    static final List<Permission> ALL = ImmutableList.of(READ, EDIT_REPO, EDIT_SECURITY, ADMIN);
}
