/*
 * Holds a role's id, name and assigned principal names. Equality and hashing use only the id, so
 * two roles with the same id but different names or principals are equal.
 */
package com.torrotro.deployit.security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A role and the principals assigned to it; equal by id.
 */
public class Role {

    private Integer id;
    private String name;
    private final List<String> principalsAssigned = new ArrayList<String>();

    public Role(String name) {
        this(null, name);
    }

    public Role(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies the principal names into this role's own list, so later changes to either list don't
     * reach the other.
     */
    Role(Role role) {
        this(role.id, role.name);
        principalsAssigned.addAll(role.principalsAssigned);
    }

    public Integer getId() {
        return id;
    }

    void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getPrincipalsAssigned() {
        return principalsAssigned;
    }

    @Override
    public boolean equals(Object o) {
        // Two roles whose ids are both null count as equal.
        return o instanceof Role && Objects.equals(id, ((Role) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
