/*
 * Builds repository SearchParameters from REST query arguments. The short overload sets type, page
 * and page size; the long overload starts from it and adds parent, ancestor, name, date and depth
 * filters. The deprecated overload forwards to the long one with no ancestor and no after date.
 * createSearchParamsForCandidateValues finds the CIs a reference property may point to, either
 * through a static method annotated with CandidateValuesFilter whose name matches the property's
 * filter, or else by the referenced type alone.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CandidateValuesFilter;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.SearchParameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Set;

import nl.javadude.scannit.Scannit;

public class SearchParametersFactory {

    /**
     * This page size is used when a caller passes 0.
     */
    static final long DEFAULT_RESULTS_PER_PAGE = 25;

    public static SearchParameters createSearchParams(Type type, long page, long resultPerPage) {
        SearchParameters searchParams = new SearchParameters();
        // A null type leaves the type filter at whatever SearchParameters holds by default.
        if (type != null) {
            searchParams.setType(type);
        }
        searchParams.setPage(page);
        // A positive size is used as given, 0 maps to DEFAULT_RESULTS_PER_PAGE, and a negative
        // size leaves the default untouched. For example, (null, 2, 0) gives page 2 with 25
        // results per page.
        if (resultPerPage > 0) {
            searchParams.setResultsPerPage(resultPerPage);
        } else if (resultPerPage == 0) {
            searchParams.setResultsPerPage(DEFAULT_RESULTS_PER_PAGE);
        }

        return searchParams;
    }

    public static SearchParameters createSearchParams(Type type, long page, long resultPerPage, String parent, String ancestor, String namePattern, Calendar lastModifiedBefore, Calendar lastModifiedAfter, int depth) {
        SearchParameters searchParams = createSearchParams(type, page, resultPerPage);
        // Blank parent, ancestor or name pattern values are skipped, not set as empty filters.
        if (Strings.isNotBlank(parent)) {
            searchParams.setParent(parent);
        }

        if (Strings.isNotBlank(ancestor)) {
            searchParams.setAncestor(ancestor);
        }

        if (Strings.isNotBlank(namePattern)) {
            searchParams.setName(namePattern);
        }

        // The dates and depth are always set, even when a date is null.
        searchParams.setBefore(lastModifiedBefore);
        searchParams.setAfter(lastModifiedAfter);

        searchParams.setDepth(depth);

        return searchParams;
    }

    /** @see com.torrotro.deployit.core.rest.api.SearchParametersFactory#createSearchParams(Type, long, long, String, String, String, java.util.Calendar, java.util.Calendar, int) **/
    @Deprecated
    public static SearchParameters createSearchParams(Type type, long page, long resultPerPage, String parent, String namePattern, Calendar lastModifiedBefore, int depth) {
        // The forwarded null after date is still passed to setAfter by the long overload.
        return createSearchParams(type, page, resultPerPage, parent, null, namePattern, lastModifiedBefore, null, depth);
    }

    public static SearchParameters createSearchParamsForCandidateValues(String propertyName, String namePattern, long page, long resultPerPage, final ConfigurationItem ci) {
        // getPropertyDescriptor can give null for an unknown name. checkNotNull turns that into a
        // NullPointerException carrying the formatted message.
        final PropertyDescriptor pd = ci.getType().getDescriptor().getPropertyDescriptor(propertyName);
        Preconditions.checkNotNull(pd, "Property %s does not exist on type %s", propertyName, ci.getType().getName());
        // Candidate values are CIs, so checkArgument throws IllegalArgumentException for any
        // property kind other than the three CI-reference kinds.
        Preconditions.checkArgument(EnumSet.of(PropertyKind.CI, PropertyKind.LIST_OF_CI, PropertyKind.SET_OF_CI).contains(pd.getKind()), "Property %s of type %s is not of kind CI, LIST_OF_CI or SET_OF_CI", propertyName, ci.getType().getName());

        // Scannit supplies the annotated methods found on the scanned classpath, and tryFind picks
        // the first one whose annotation name equals the property's filter name. If the property
        // names no filter, equals against null never matches and the referenced-type branch runs.
        Set<Method> filterMethods = Scannit.getInstance().getMethodsAnnotatedWith(CandidateValuesFilter.class);
        Optional<Method> filterMethod = Iterables.tryFind(filterMethods, new Predicate<Method>() {
            @Override
            public boolean apply(final Method input) {
                return input.getAnnotation(CandidateValuesFilter.class).name().equals(pd.getCandidateValuesFilter());
            }
        });

        SearchParameters params;

        if (filterMethod.isPresent()) {
            try {
                // Invoking with a null target works only for a static method. The method gets the
                // CI and the descriptor, and its result must be the plugin API SearchParameters,
                // or the cast fails; that result is then wrapped.
                com.torrotro.deployit.plugin.api.services.SearchParameters apiParams = (com.torrotro.deployit.plugin.api.services.SearchParameters) filterMethod.get().invoke(null, ci, pd);
                params = new SearchParameters(apiParams);
            } catch (IllegalAccessException e) {
                // Both reflection failures become IllegalStateException, naming the filter and
                // keeping the cause.
                throw new IllegalStateException(String.format("Could not access filter method [%s]", pd.getCandidateValuesFilter()), e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(String.format("Could not invoke filter method [%s]", pd.getCandidateValuesFilter()), e);
            }
        } else {
            params = new SearchParameters();
            params.setType(pd.getReferencedType());
        }

        // These setters run on both branches and replace any name, page or size the filter
        // produced. Unlike createSearchParams, a page size of 0 is passed through rather than
        // replaced by the default, and a null name pattern is set as well.
        params.setName(namePattern);
        params.setPage(page);
        params.setResultsPerPage(resultPerPage);
        return params;
    }
}
