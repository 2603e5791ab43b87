/*
 * Holds every item in memory in a TreeMap by id, along with the time each was last changed, and
 * carries out the repository commands that the event bus delivers to its @Subscribe handlers.
 * Every public method and handler is synchronized on the service, and the private helpers run
 * under that lock. Because ids sort as strings, the ids under an item form one key range, which
 * subtree uses for delete, move, copy and rename. store copies artifact files and records
 * revisions in HistoryService, and relocate rebuilds items through their types' descriptors.
 */
package com.torrotro.deployit.repository;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCisCommand;
import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.overthere.local.LocalFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The items, in memory by id. It carries out the repository commands published on the event bus;
 * an item's id holds its parents' ids, as in "Infrastructure/dir/host".
 */
@Component
public class RepositoryService {

    private final TreeMap<String, ConfigurationItem> items = new TreeMap<String, ConfigurationItem>();
    /**
     * Has an entry for each id in items: store and relocate set it and delete removes it, which
     * list relies on for its time filters.
     */
    private final Map<String, DateTime> lastModified = new HashMap<String, DateTime>();

    @Autowired
    private HistoryService historyService;

    @Value("#{serverConfiguration.repositoryDir}")
    private String repositoryDir;

    /**
     * Registers in the constructor, so this instance receives commands from construction on.
     */
    public RepositoryService() {
        EventBusHolder.register(this);
    }

    /**
     * Returns the stored object itself, not a copy; an unknown id gives NotFoundException.
     */
    public synchronized ConfigurationItem read(String id) {
        ConfigurationItem ci = items.get(id);
        if (ci == null) {
            throw new NotFoundException("Repository entity [%s] not found", id);
        }
        return ci;
    }

    public ConfigurationItem read(String id, int depth) {
        return read(id);
    }

    public ConfigurationItem read(String id, boolean useCache) {
        return read(id);
    }

    public ConfigurationItem read(String id, int depth, WorkDir workDir, boolean useCache) {
        return read(id);
    }

    public synchronized boolean exists(String id) {
        return items.containsKey(id);
    }

    public synchronized List<ConfigurationItem> getAll() {
        return new ArrayList<ConfigurationItem>(items.values());
    }

    public synchronized List<ConfigurationItemData> list(SearchParameters params) {
        List<ConfigurationItemData> result = new ArrayList<ConfigurationItemData>();
        for (ConfigurationItem ci : items.values()) {
            String id = ci.getId();
            // The type filter takes subtypes and goes through descriptors, so an item whose type
            // has no descriptor makes the search throw. Root-level ids have no parent and never
            // match a parent filter. The ancestor prefix gets a slash, so Infrastructure/dir does
            // not match Infrastructure/directory/x. Both time filters are strict.
            if ((params.getType() == null || ci.getType().instanceOf(params.getType()))
                    && (params.getParent() == null || params.getParent().equals(parentOf(id)))
                    && (params.getAncestor() == null || id.startsWith(params.getAncestor() + "/"))
                    && (params.getName() == null || namePattern(params.getName()).matcher(id.substring(id.lastIndexOf('/') + 1)).matches())
                    && (params.getBefore() == null || lastModified.get(id).isBefore(params.getBefore().getTimeInMillis()))
                    && (params.getAfter() == null || lastModified.get(id).isAfter(params.getAfter().getTimeInMillis()))) {
                result.add(new ConfigurationItemData(id, ci.getType()));
            }
        }
        // Paging applies only to a positive page size. With 25 matches and 10 per page, page 2
        // gives matches 21 to 25, and page 3 starts at 25 and gives an empty list.
        long perPage = params.getResultsPerPage();
        if (perPage <= 0) {
            return result;
        }
        int from = (int) Math.min(result.size(), params.getPage() * perPage);
        return new ArrayList<ConfigurationItemData>(result.subList(from, (int) Math.min(result.size(), from + perPage)));
    }

    /**
     * Infrastructure/dir/host gives Infrastructure/dir; an id without a slash gives null.
     */
    private static String parentOf(String id) {
        return id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : null;
    }

    /**
     * A % matches any run of characters; the rest must match as it is.
     */
    private static Pattern namePattern(String name) {
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty leading and trailing parts, and quoting even an empty part adds
        // text, so every part after the first gets .* before it. For example, web% becomes
        // \Qweb\E.*\Q\E and matches web01. matches() requires the whole name to fit.
        for (String part : name.split("%", -1)) {
            regex.append(regex.length() == 0 ? "" : ".*").append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString());
    }

    @Subscribe
    public synchronized void create(CreateCisCommand command) {
        // Every id is checked before the first store, so a duplicate is found before anything
        // changes.
        for (ConfigurationItem ci : command.getCis()) {
            checkArgument(!items.containsKey(ci.getId()), "Repository entity [%s] already exists", ci.getId());
        }
        for (ConfigurationItem ci : command.getCis()) {
            store(ci, command.getUsername());
        }
    }

    @Subscribe
    public synchronized void update(UpdateCiCommand command) {
        // Stores without an existence check, so an update of an unknown id adds it.
        store(command.getUpdated(), command.getUsername());
    }

    @Subscribe
    public synchronized void update(UpdateCisCommand command) {
        for (Update update : command.getUpdates()) {
            store(update.getUpdated(), command.getUsername());
        }
    }

    @Subscribe
    public synchronized void delete(DeleteCiCommand command) {
        delete(command.getId());
    }

    @Subscribe
    public synchronized void delete(DeleteCisCommand command) {
        for (String id : command.getIds()) {
            delete(id);
        }
    }

    @Subscribe
    public synchronized void move(MoveCiCommand command) {
        relocate(command.getId(), command.getTargetId(), false);
    }

    @Subscribe
    public synchronized void copy(CopyCiCommand command) {
        relocate(command.getId(), command.getTargetId(), true);
    }

    @Subscribe
    public synchronized void rename(RenameCiCommand command) {
        // Replaces the last id segment: Infrastructure/dir/host renamed to web becomes
        // Infrastructure/dir/web, and an id without a slash becomes the new name alone.
        String id = command.getId();
        relocate(id, id.substring(0, id.lastIndexOf('/') + 1) + command.getNewName(), false);
    }

    /**
     * The file is copied first so that the stored item and its revision both refer to the
     * repository copy.
     */
    private void store(ConfigurationItem ci, String username) {
        if (ci instanceof Artifact && ((Artifact) ci).getFile() != null) {
            storeFile((Artifact) ci);
        }
        items.put(ci.getId(), ci);
        lastModified.put(ci.getId(), new DateTime());
        historyService.addRevision(ci, username);
    }

    /**
     * Copies the artifact's file into the repository directory, unless it is there already.
     */
    private void storeFile(Artifact artifact) {
        File file = artifact.getFile().getFile();
        try {
            File dir = new File(repositoryDir);
            // Canonical paths resolve .. and links, and the trailing separator keeps a sibling
            // such as /data/repo2 from passing as inside /data/repo; a file already inside stays
            // where it is.
            if (file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                return;
            }
            // A new random subdirectory per file keeps artifacts with the same file name apart;
            // the original file is left in place.
            File stored = new File(new File(dir, UUID.randomUUID().toString()), file.getName());
            Files.createDirectories(stored.getParentFile().toPath());
            Files.copy(file.toPath(), stored.toPath());
            artifact.setFile(new LocalFile(stored));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store the file of " + artifact.getId(), e);
        }
    }

    private void delete(String id) {
        // Calls read first, so an unknown id gives NotFoundException before anything is removed;
        // revisions stay in HistoryService.
        read(id);
        for (String removed : subtree(id).keySet()) {
            items.remove(removed);
            lastModified.remove(removed);
        }
    }

    private Map<String, ConfigurationItem> subtree(String id) {
        Map<String, ConfigurationItem> subtree = new LinkedHashMap<String, ConfigurationItem>();
        subtree.put(id, items.get(id));
        // The character 0 follows the slash, so the range holds exactly the ids that start with id
        // plus a slash: for A/b it takes A/b/c but not A/bc or A/b0. The item comes first, then
        // the ids under it in order.
        subtree.putAll(items.subMap(id + "/", id + "0"));
        return subtree;
    }

    /**
     * Gives the item and everything under it the target id in place of the item's id; links among
     * them point to the new items.
     */
    private void relocate(String id, String targetId, boolean keepOriginals) {
        read(id);
        checkArgument(!items.containsKey(targetId), "Repository entity [%s] already exists", targetId);
        // The snapshot is taken before any deletion, so the originals stay reachable after a move
        // removes them.
        Map<String, ConfigurationItem> originals = subtree(id);
        Map<String, ConfigurationItem> relocated = new HashMap<String, ConfigurationItem>();
        for (ConfigurationItem original : originals.values()) {
            // The new id is the target plus the rest of the old id: moving Infrastructure/dir to
            // Infrastructure/new turns Infrastructure/dir/host into Infrastructure/new/host. The
            // map is keyed by old id for relink.
            relocated.put(original.getId(), original.getType().getDescriptor().newInstance(targetId + original.getId().substring(id.length())));
        }
        // Deleting before inserting matters when the target lies under the source, as in moving A
        // to A/x: removing A's subtree afterwards would also remove the new items.
        if (!keepOriginals) {
            delete(id);
        }
        for (ConfigurationItem original : originals.values()) {
            ConfigurationItem ci = relocated.get(original.getId());
            // Each property of the new type is taken from the original through relink; relocated
            // items get no revision and their files are not copied again.
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                pd.set(ci, relink(pd.get(original), relocated));
            }
            // The file lives outside the property values, so it is passed on here, and the old and
            // new item share the same file object.
            if (ci instanceof Artifact) {
                ((Artifact) ci).setFile(((Artifact) original).getFile());
            }
            items.put(ci.getId(), ci);
            lastModified.put(ci.getId(), new DateTime());
        }
    }

    @SuppressWarnings("unchecked")
    private static Object relink(Object value, Map<String, ConfigurationItem> relocated) {
        // Links to items inside the relocated tree go to their new counterparts, and links outside
        // keep the old item. Maps are copied without relinking. Collections are copied with each
        // element relinked, sets into LinkedHashSets and other collections into ArrayLists. Any
        // other value is shared as it is.
        if (value instanceof ConfigurationItem) {
            ConfigurationItem target = relocated.get(((ConfigurationItem) value).getId());
            return target != null ? target : value;
        } else if (value instanceof Map) {
            return new LinkedHashMap<Object, Object>((Map<Object, Object>) value);
        } else if (value instanceof Collection) {
            Collection<Object> copy = value instanceof Set ? new LinkedHashSet<Object>() : Lists.newArrayList();
            for (Object element : (Collection<Object>) value) {
                copy.add(relink(element, relocated));
            }
            return copy;
        }
        return value;
    }
}
