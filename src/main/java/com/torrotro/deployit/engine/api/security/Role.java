/*
 * Role id and name, aliased to the role element in XML.
 */
package com.torrotro.deployit.engine.api.security;

public class Role {

    private Integer id;
    private String name;

    public Role(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
