/*
 * Immutable permission name, written as a permission element.
 */
package com.torrotro.deployit.engine.api.security;

public class Permission {

    private final String permissionName;

    public Permission(String permissionName) {
        this.permissionName = permissionName;
    }
}
