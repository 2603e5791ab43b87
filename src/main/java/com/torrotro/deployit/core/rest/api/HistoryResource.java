/*
 * Serves the revision history of a configuration item: listing its revisions, reading one, and
 * comparing several. Every public method first checks that the id is non-null and exists in the
 * repository. The revision name "current" reads the live item from the repository instead of the
 * history store. compare reads the first named revision as the baseline and hands the comparator
 * the remaining ones as a lazily read sequence.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.InternalHistoryProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemRevision;
import com.torrotro.deployit.repository.HistoryService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.comparison.Comparator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class HistoryResource implements InternalHistoryProxy {

    @Autowired
	private HistoryService historyService;

    @Autowired
	private RepositoryService repositoryService;

    @Autowired
	private Comparator comparator;

    @Override
    public List<Revision> readRevisions(String id) {
        checkId(id);
        List<ConfigurationItemRevision> versionRevisions = historyService.getVersionRevisions(id);
        // Copying the lazy transformed view into a new list makes the conversion happen once and
        // detaches the result from the source list.
        return Lists.newArrayList(Lists.transform(versionRevisions, new Function<ConfigurationItemRevision, Revision>() {
            @Override
            public Revision apply(ConfigurationItemRevision input) {
                return new Revision(input.getRevisionId(), input.getCreatedAt(), input.getUsername());
            }
        }));
    }

    @Override
    public ConfigurationItem readRevision(String id, final String revisionName) {
        checkId(id);
        return _readRevision(id, revisionName);
    }

    @Override
    public Comparison compare(final String id, List<String> revisionNames) {
        checkId(id);
        // At least two names are needed, for example a revision name followed by "current"
        // compares that revision with the live item.
        Checks.checkArgument(revisionNames.size() > 1, "Need two revisions to compare.");
        String firstRevision = revisionNames.get(0);
        ConfigurationItem configurationItem = _readRevision(id, firstRevision);
        ListMultimap<String, String> multimap = comparator.compare(
                configurationItem,
                Iterables.transform(Iterables.skip(revisionNames, 1), new Function<String, ConfigurationItem>() {
                    @Override
                    public ConfigurationItem apply(String input) {
                        return _readRevision(id, input);
                    }
                }));
        return Comparison.from(multimap.asMap());
    }

    private ConfigurationItem _readRevision(String id, String revisionName) {
        // The literal "current" is matched case-sensitively; any other name goes to the history
        // store.
        if (revisionName.equals("current")) {
            return repositoryService.read(id);
        }
        return historyService.readRevision(id, revisionName);

    }

    private void checkId(String id) {
        Checks.checkNotNull(id, "id");
        // Existence is checked against the live repository, so an id only found in history is
        // rejected.
        if (!repositoryService.exists(id)) {
            throw new Checks.IncorrectArgumentException("The id [%s] does not exist.", id);
        }
    }
}
