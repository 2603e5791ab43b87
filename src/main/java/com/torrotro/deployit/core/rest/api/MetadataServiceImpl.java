/*
 * Answers metadata queries from the static DescriptorRegistry and the permission catalogue,
 * returning descriptors, permissions and an empty orchestrator list.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.torrotro.deployit.engine.api.MetadataService;
import com.torrotro.deployit.engine.api.security.Permission;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;

public class MetadataServiceImpl implements MetadataService {

    /**
     * Keeps only descriptors whose isVirtual is false.
     */
    private static final Predicate<Descriptor> NO_VIRTUAL_TYPES = new Predicate<Descriptor>() {
        @Override
        public boolean apply(Descriptor input) {
            return !input.isVirtual();
        }
    };

    @Override
    public List<Descriptor> listDescriptors() {
        // Copies the filtered view into a new list so callers get a standalone list.
        return Lists.newArrayList(Collections2.filter(DescriptorRegistry.getDescriptors(), NO_VIRTUAL_TYPES));
    }

    @Override
    public Descriptor findDescriptor(Type type) {
        // No virtual filter applies here, so a descriptor left out of listDescriptors can still be
        // returned.
        return DescriptorRegistry.getDescriptor(type);
    }

    @Override
    public List<Permission> listPermissions() {
        return DtoWriter.writeReferenceDataPermissions(com.torrotro.deployit.security.permission.Permission.getAll());
    }

    @Override
    public List<String> listOrchestrators() {
        // Always returns a new, empty list.
        return Lists.newArrayList();
    }

}
