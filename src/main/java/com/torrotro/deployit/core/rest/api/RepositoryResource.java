/*
 * Exposes repository operations on configuration items (CIs) to remote callers: reading,
 * searching, creating, updating, moving, copying, renaming, validating and deleting. Reads go
 * straight to the injected backend repository service, with results filtered or guarded by READ
 * permission. Create, update, move, copy, rename and delete calls check EDIT_REPO and then publish
 * a command on the event bus, stamped with the current user and roles. Create and update also
 * validate the CIs and check READ on linked CIs before publishing. Most of them then re-read the
 * stored result. Artifact uploads are copied into a work directory that is cleaned once the
 * callback finishes, and CiCollector expands new CIs into their nested children so a single create
 * command carries them all.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.RepositoryService;
import com.torrotro.deployit.engine.api.RoleService;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.spi.command.CopyCiCommand;
import com.torrotro.deployit.engine.spi.command.CreateCisCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCiCommand;
import com.torrotro.deployit.engine.spi.command.DeleteCisCommand;
import com.torrotro.deployit.engine.spi.command.MoveCiCommand;
import com.torrotro.deployit.engine.spi.command.RenameCiCommand;
import com.torrotro.deployit.engine.spi.command.RepositoryBaseCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCiCommand;
import com.torrotro.deployit.engine.spi.command.UpdateCisCommand;
import com.torrotro.deployit.engine.spi.command.util.Update;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirFactory;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.deployit.util.TFiles;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xlplatform.artifact.ArtifactEnricher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.ws.rs.QueryParam;

import nl.javadude.t2bus.event.strategy.ThrowingRuntimeExceptionHandlerStrategy;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.checks.Checks.checkTrue;

public class RepositoryResource extends AbstractSecuredResource implements RepositoryService {
	private static final Logger logger = LoggerFactory.getLogger(RepositoryResource.class);

	/**
	 * Used by read(List) to silently drop ids the caller may not read, instead of failing the
	 * whole call.
	 */
	public static final Predicate<String> canRead = new Predicate<String>() {
		@Override
		public boolean apply(String input) {
			return PlatformPermissions.READ.getPermissionHandler().hasPermission(input);
		}
	};

	/**
	 * Applied to search results by id, so listing never reveals CIs the caller cannot read.
	 */
	public static final Predicate<ConfigurationItemData> hasReadRight = new Predicate<ConfigurationItemData>() {
		@Override
		public boolean apply(ConfigurationItemData input) {
			return PlatformPermissions.READ.getPermissionHandler().hasPermission(input.getId());
		}
	};

	/**
	 * Used by update(List) to skip CIs without EDIT_REPO; skipped CIs are neither updated nor
	 * returned.
	 */
	public static final Predicate<ConfigurationItem> canEdit = new Predicate<ConfigurationItem>() {
		@Override
		public boolean apply(ConfigurationItem input) {
			return PlatformPermissions.EDIT_REPO.getPermissionHandler().hasPermission(input.getId());
		}
	};

	/**
	 * Backend repository, distinct from the RepositoryService interface this class implements; it
	 * serves all reads, lists and existence checks, while writes happen through published
	 * commands.
	 */
	@Autowired
	private com.torrotro.deployit.repository.RepositoryService repositoryService;
	@Autowired
	private Validator validator;
	@Autowired
	private RoleService roleService;
	@Autowired
	private WorkDirFactory workDirFactory;
	/**
	 * Sets the size of the byte array used for each read when copying uploaded artifact data.
	 */
	@Value("#{serverConfiguration.uploadFileBufferSize}")
	private Integer uploadFileBufferSize;

	@Override
	public ConfigurationItem read(String id) {
		// The permission check runs before any repository access, so a denied id fails without
		// being read.
		checkPermission(PlatformPermissions.READ, id);
		return this.repositoryService.read(id, 1);
	}

	@Override
	public List<ConfigurationItem> read(List<String> ids) {
		List<ConfigurationItem> result = Lists.newArrayList();

		// Collections2.filter returns a live filtered view, so permissions are evaluated while
		// iterating. The result keeps input order but can be shorter than the input.
		Collection<String> readableIds = Collections2.filter(ids, canRead);

		for(String id : readableIds){
			try{
				result.add(repositoryService.read(id, 1));
			} catch(RuntimeException re){
				logger.error("Could not read configuration item [{}]", id);
				logger.error("Exception was: ", re);
			}
		}

		return result;
	}

	@Override
	public List<ConfigurationItemId> query(Type type, String parent, String ancestor, String namePattern, DateTime lastModifiedBefore, DateTime lastModifiedAfter, long page, long resultPerPage) {
		// Null date bounds stay null so the search ignores them; non-null ones are converted to
		// GregorianCalendar for the search parameters.
		return list(SearchParametersFactory.createSearchParams(type, page, resultPerPage,
				parent, ancestor, namePattern, lastModifiedBefore != null ? lastModifiedBefore.toGregorianCalendar() : null,
				lastModifiedAfter != null ? lastModifiedAfter.toGregorianCalendar() : null, 0));
	}

	@Override
	public List<ConfigurationItemId> candidateValues(@QueryParam("propertyName") String propertyName, @QueryParam("namePattern") String namePattern, @QueryParam("page") long page, @QueryParam("resultsPerPage") long resultPerPage, ConfigurationItem ci) {
		return list(SearchParametersFactory.createSearchParamsForCandidateValues(propertyName, namePattern, page, resultPerPage, ci));
	}

	/**
	 * Paging is handed to the repository query and read filtering happens afterwards, so a page
	 * can hold fewer ids than requested.
	 */
	private List<ConfigurationItemId> list(SearchParameters searchParams) {
		FluentIterable<ConfigurationItemId> filtered = FluentIterable.from(repositoryService.list(searchParams)).filter(hasReadRight).transform(DtoReader.ciDataToCiId);
		return Lists.newArrayList(filtered);
	}

	@Override
	public ConfigurationItem create(String id, final ConfigurationItem ci) {
		checkPermission(PlatformPermissions.EDIT_REPO, id);
		// Rejects a body whose id differs from the path id; for example, a path id of
		// "Infrastructure/a" with a body id of "Infrastructure/b" fails here.
		checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);
		// Passing no work dir makes createInternal enrich source artifacts in a temporary
		// "external" work dir.
		return createInternal(ci, null);
	}

	@Override
	@Workdir(prefix = "artifact")
	public ConfigurationItem create(final String id, final ArtifactAndData aad) {
		// The callback receives the request's work dir, and cleanOnFinally removes it after the
		// callback returns or throws, including the uploaded file.
		return WorkDirTemplate.cleanOnFinally(new WorkDirTemplate.Callback<ConfigurationItem>() {
			@Override
			public ConfigurationItem doWithWorkdir(WorkDir workDir) {
				checkPermission(PlatformPermissions.EDIT_REPO, id);
				Artifact artifact = aad.getArtifact();
				checkArgument(id.equals(artifact.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", artifact.getId(), id);
				// The file must be set before createInternal, which requires a SourceArtifact to
				// have either a file or a fileUri.
				artifact.setFile(readArtifactData(aad, workDir));

				if (artifact instanceof FolderArtifact) {
					// Folder artifacts are only accepted when the uploaded file's path is
					// recognised as an archive.
					checkTrue(TFiles.isArchive(artifact.getFile().getPath()), "Folder artifact [%s] is not a valid ZIP archive", artifact.getFile().getName());
				}

				return createInternal(artifact, workDir);
			}
		});
	}

	/**
	 * Order matters: enrich the artifact, validate, check READ on links, collect nested CIs,
	 * publish, then re-read. Validation therefore sees the enriched state, and nothing is
	 * published if any check fails.
	 */
	private ConfigurationItem createInternal(final ConfigurationItem ci, WorkDir workDir) {
		if (ci instanceof SourceArtifact) {
			final SourceArtifact artifact = (SourceArtifact) ci;

			final boolean hasFileUri = StringUtils.isNotBlank(artifact.getFileUri());
			final boolean hasUploadedFile = artifact.getFile() != null;

			// Exactly one source is allowed: neither a fileUri nor a file fails here, and having
			// both fails on the next check.
			checkTrue(hasFileUri || hasUploadedFile, "Artifacts need to have either a %s set or an uploaded file", "fileUri");
			checkTrue(!hasFileUri || !hasUploadedFile, "Artifacts must not have both a %s set and an uploaded file", "fileUri");

			if (workDir == null) {
				// no work dir is available since this endpoint didn't receive the artifact data
				// using the external work dir location and auto close it after enriching the artifact
				workDir = workDirFactory.newWorkDir("external");
				// The temporary work dir exists only around enrichment and is cleaned afterwards,
				// even if enrichment throws.
				WorkDirTemplate.cleanOnFinally(workDir, new WorkDirTemplate.Callback<Object>() {
					@Override
					public Object doWithWorkdir(WorkDir workDir) {
						new ArtifactEnricher(artifact, workDir).enrich();
						return null;
					}
				});
			} else {
				// enrich artifact with the workdir used to store the uploaded artifact data
				new ArtifactEnricher(artifact, workDir).enrich();
			}
		}

		validator.validateCi(ci);

		List<String> ids = Lists.newArrayList();
		// Passing null as the existing CI makes every linked CI count as new, so every link is
		// checked. All denied ids are gathered before throwing, so the message lists every one of
		// them.
		checkReadAccessOnRelations(null, ci, ids);
		if (!ids.isEmpty()) {
			throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
		}

		// Expands the CI into itself plus nested children, so one command creates the whole tree.
		Set<ConfigurationItem> ciSet = new CiCollector(Collections.singletonList(ci)).collect();
		publishCommand(new CreateCisCommand(Lists.newArrayList(ciSet)));

		// Returns what the repository now holds rather than the request object.
		return repositoryService.read(ci.getId(), 1);
	}

	/**
	 * Returns the property of interests from the given CI or null if the CI is null.
	 */
	private <T> T getOrNull(ConfigurationItem ci, PropertyDescriptor pd) {
		if (ci == null) {
			return null;
		}
		// Unchecked cast; the caller's assignment decides T, so a mismatched type fails only where
		// the value is used.
		return (T) pd.get(ci);
	}

	/**
	 * This method checks the read access on the related ci's. It will check all non-containment properties from
	 * type @CI (single valued), @SET_OF_CI and @LIST_OF_CI
	 *
	 * If the existingCi is not null (i.e. we are upating), it will not check the embedded(referenced) ci's which
	 * already are part of the existing ci.
	 *
	 * @param existingCi The existing ci from the repository or null if the ci is new.
	 * @param updatedCi The updated CI or, if it is a new ci, the ci which shoudl be created.
	 */
	private void checkReadAccessOnRelations(ConfigurationItem existingCi, ConfigurationItem updatedCi, List<String> nonReadIdAggregator) {
		// For example, if the existing CI links to "Infrastructure/a" and the update still links
		// there, that link is skipped; if the update changes it to "Infrastructure/b", READ on
		// "Infrastructure/b" is checked.
		Collection<PropertyDescriptor> propertyDescriptors = updatedCi.getType().getDescriptor().getPropertyDescriptors();
		for (PropertyDescriptor propertyDescriptor: propertyDescriptors) {
			// skip containment properties.
			if (propertyDescriptor.isAsContainment()) {
				continue;
			}

			switch (propertyDescriptor.getKind()) {
				case CI:
					ConfigurationItem linkedCi = (ConfigurationItem) propertyDescriptor.get(updatedCi);
					// Inside the switch, continue moves on to the next property descriptor.
					if (linkedCi == null) { continue; } //if there is no linked ci, we don't care here.
					String id = linkedCi.getId();

					// skip the check if the link is unchanged compared to the existing CI.
					ConfigurationItem existingLinkedCi = getOrNull(existingCi, propertyDescriptor);
					// Only the id is compared, so a link to the same id with different contents is
					// still treated as unchanged.
					if (existingLinkedCi != null && existingLinkedCi.getId().equals(id)) {
						continue;
					}

					if (!hasPermission(PlatformPermissions.READ, id)) {
						nonReadIdAggregator.add(id);
					}

					break;
				case LIST_OF_CI:
				case SET_OF_CI:
					Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) propertyDescriptor.get(updatedCi);

					// only check on cis which are 'new' (absent in the existing data).
					Collection<ConfigurationItem> existingCis = getOrNull(existingCi, propertyDescriptor);
					// A null existing CI or property yields an empty id list, so every element of
					// the collection is checked.
					Collection<String> existingIds = existingCis == null ? Lists.<String>newArrayList() : FluentIterable.from(existingCis).transform(new Function<ConfigurationItem, String>() {
						@Override
						public String apply(ConfigurationItem input) {
							return input.getId();
						}
					}).toList();

					for (ConfigurationItem configurationItem : cis) {
						// Null elements are ignored, and elements whose id already appears in the
						// existing collection are not rechecked.
						if (configurationItem != null && !existingIds.contains(configurationItem.getId())) {
							if (!hasPermission(PlatformPermissions.READ, configurationItem.getId())) {
								nonReadIdAggregator.add(configurationItem.getId());
							}
						}
					}
					break;
				// Non-CI property kinds carry no links and need no check.
				default:
			}
		}
	}

	@Override
	public List<ConfigurationItem> create(List<ConfigurationItem> cis) {
		// Lists.transform is a lazy view; it is used only to iterate the ids for the permission
		// checks.
		List<String> ciIds = Lists.transform(cis, new Function<ConfigurationItem, String>() {
			@Override
			public String apply(ConfigurationItem from) {
				return from.getId();
			}
		});
		// Every id is checked before validation, so one denied id aborts the whole batch before
		// anything is published.
		for (String s : ciIds) {
			checkPermission(PlatformPermissions.EDIT_REPO, s);
		}

		validator.validateCis(cis);

		List<String> ids = Lists.newArrayList();
		for (ConfigurationItem ci : cis) {
			checkReadAccessOnRelations(null, ci, ids);
		}
		if (!ids.isEmpty()) {
			throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
		}


		Set<ConfigurationItem> ciSet = new CiCollector(cis).collect();

		publishCommand(new CreateCisCommand(Lists.newArrayList(ciSet)));

		// Only the top-level CIs are re-read, in input order; nested children created alongside
		// them are not returned.
		return reloadEntityAndCreateSuccessResponse(cis);
	}

	@Override
	public ConfigurationItem update(String id, ConfigurationItem ci) {
		checkPermission(PlatformPermissions.EDIT_REPO, id);
		// The same id-consistency rule as create: the path id must equal the body id.
		checkArgument(id.equals(ci.getId()), "The Configuration item id is [%s], but the id parameter is [%s]", ci.getId(), id);

		return updateInternal(ci);
	}

	@Override
	@Workdir(prefix = "artifact")
	public ConfigurationItem update(final String id, final ArtifactAndData aad) {
		return WorkDirTemplate.cleanOnFinally(new WorkDirTemplate.Callback<ConfigurationItem>() {
			@Override
			public ConfigurationItem doWithWorkdir(WorkDir workDir) {
				checkPermission(PlatformPermissions.EDIT_REPO, id);
				checkArgument(id.equals(aad.getArtifact().getId()), "The Configuration item id is [%s], but the id parameter is [%s]", aad.getArtifact().getId(), id);

				// The uploaded file replaces the artifact's file before the update is computed.
				aad.getArtifact().setFile(readArtifactData(aad, workDir));

				return updateInternal(aad.getArtifact());
			}
		});
	}

	private ConfigurationItem updateInternal(ConfigurationItem ci) {
		validator.validateCi(ci);

		// The stored state is read before publishing, so the command carries both old and new
		// versions. Reading it first also lets the link check skip unchanged links.
		ConfigurationItem previous = repositoryService.read(ci.getId(), false);
		List<String> ids = Lists.newArrayList();
		checkReadAccessOnRelations(previous, ci, ids);
		if (!ids.isEmpty()) {
			throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + ids);
		}

		publishCommand(new UpdateCiCommand(previous, ci));


		return repositoryService.read(ci.getId(), 1);
	}

	@Override
	public List<ConfigurationItem> update(List<ConfigurationItem> cis) {
		// CIs without EDIT_REPO are dropped silently rather than rejected, unlike the single
		// update.
		Collection<ConfigurationItem> editableCis = Collections2.filter(cis, canEdit);

		List<Update> updates = Lists.newArrayList();

		List<String> aggregator = Lists.newArrayList();
		for (ConfigurationItem configurationItem : editableCis) {
			ConfigurationItem previous = null;
			// CIs that do not exist yet go in with a null previous state, so every link on them is
			// checked and the batch can also create CIs.
			if (repositoryService.exists(configurationItem.getId())) {
				previous = repositoryService.read(configurationItem.getId(), 1, null, false);
				checkReadAccessOnRelations(previous, configurationItem, aggregator);
				updates.add(new Update(previous, configurationItem));
			} else {
				checkReadAccessOnRelations(null, configurationItem, aggregator);
				updates.add(new Update(null, configurationItem));
			}
		}
		// Denied links are collected across all CIs, and one exception reports them all before
		// anything is published.
		if (!aggregator.isEmpty()) {
			throw new PermissionDeniedException("Permission READ is not granted on the following linked CIs: " + aggregator);
		}

		publishCommand(new UpdateCisCommand(updates));

		// Returns only the editable CIs, re-read after the update.
		return reloadEntityAndCreateSuccessResponse(editableCis);
	}

	@Override
	public ConfigurationItem move(String id, String targetId) {
		checkPermission(PlatformPermissions.EDIT_REPO, id);
		checkPermission(PlatformPermissions.EDIT_REPO, targetId);

		// You may not move a CI outside of its root
		Splitter splitter = Splitter.on("/");
		// Compares the first "/"-separated segment. For example, "Environments/dev/app" to
		// "Infrastructure/host" gives "Environments" versus "Infrastructure" and is rejected.
		checkArgument(getFirst(splitter.split(id)).equals(getFirst(splitter.split(targetId))),
				"Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);

		publishCommand(new MoveCiCommand(id, targetId));

		// read also checks READ on the target, so the result is returned only if the caller can
		// read it.
		return read(targetId);
	}

	@Override
	public ConfigurationItem copy(String id, String targetId) {
		checkPermission(PlatformPermissions.EDIT_REPO, id);
		checkPermission(PlatformPermissions.EDIT_REPO, targetId);

		// You may not copy a CI outside of its root
		Splitter splitter = Splitter.on("/");
		checkArgument(getFirst(splitter.split(id)).equals(getFirst(splitter.split(targetId))),
				"Cannot move ci [%s] to [%s] because that is outside of the root where it is stored.", id, targetId);

		// Reading the source to get its type also requires READ on the source before the copy is
		// published.
		publishCommand(new CopyCiCommand(id, targetId, read(id).getType()));

		return read(targetId);
	}

	private String getFirst(Iterable<String> iterable) {
		// Splitter.split yields at least one element, even for an empty string, so next() has a
		// value.
		return iterable.iterator().next();
	}

	@Override
	public ConfigurationItem rename(String id, String targetName) {
		checkPermission(PlatformPermissions.EDIT_REPO, id);

		publishCommand(new RenameCiCommand(id, targetName, read(id).getType()));
		// Replaces the last segment: "Applications/app/1.0" renamed to "2.0" gives
		// "Applications/app/2.0". An id without "/" gives lastIndexOf -1, an empty prefix, and
		// just targetName.
		String targetId = id.substring(0, id.lastIndexOf('/') + 1) + targetName;

		return read(targetId);
	}

	@Override
	public List<ConfigurationItem> validate(List<ConfigurationItem> cis) {
		validator.validateCis(cis);

		return cis;
	}

	@Override
	public void delete(String id) {
		checkDeletePermission(id);
		publishCommand(new DeleteCiCommand(id));
	}

	@Override
	public void deleteList(List<String> ids) {
		for (String id : ids) {
			checkDeletePermission(id);
		}
		publishCommand(new DeleteCisCommand(ids));
	}

	/**
	 * Protected so that a subclass can change the permission rule used by both delete methods.
	 */
	protected void checkDeletePermission(String id) {
		checkPermission(PlatformPermissions.EDIT_REPO, id);
	}

	@Override
	public Boolean exists(String id) {
		return repositoryService.exists(id);
	}

	/**
	 * Re-reads each CI by id in input order, so the response reflects stored state after the
	 * command.
	 */
	private List<ConfigurationItem> reloadEntityAndCreateSuccessResponse(Collection<ConfigurationItem> cis) {
		List<ConfigurationItem> reloaded = Lists.newArrayList();
		for (ConfigurationItem ci : cis) {
			reloaded.add(repositoryService.read(ci.getId(), 1));
		}

		return reloaded;
	}

	private LocalFile readArtifactData(ArtifactAndData aad, WorkDir workDir) {
		checkArgument(aad.getFilename() != null, "The filename for the artifact should not be null");

		// The file takes the uploaded filename inside the work dir. Both streams are closed by
		// try-with-resources, even when the copy fails.
		final LocalFile localFile = workDir.newFile(aad.getFilename());
		try (
				OutputStream outputStream = localFile.getOutputStream();
				InputStream inputStream = aad.getDataInputStream();
		) {
			copy(inputStream, outputStream);
		} catch (IOException e) {
			String message = "Could not write Artifact data for [" + aad.getArtifact().getId() + "] to [" + localFile + "]";
			logger.error(message, e);
			// The IOException is only logged; the thrown DeployitException carries the message but
			// not the cause.
			throw new DeployitException(message);
		}
		return localFile;
	}
	private void publishCommand(RepositoryBaseCommand event){
		// The user name and roles are attached to the command before publishing, so handlers know
		// who issued it.
		final List<String> roles = roleService.listMyRoles();
		event.setSecurityContext(Permissions.getAuthenticatedUserName(), roles);
		EventBusHolder.publish(event, new ThrowingRuntimeExceptionHandlerStrategy());
	}

	/**
	 * Gathers the given CIs plus every child reached recursively through SET_OF_CI and LIST_OF_CI
	 * properties. The HashSet keeps one entry per CI as judged by equals.
	 */
	static class CiCollector{
		private Collection<? extends ConfigurationItem> cis;

		public CiCollector(Collection<? extends ConfigurationItem> cis) {
			this.cis = cis;
		}

		public Set<ConfigurationItem> collect(){
			Set<ConfigurationItem> collector = Sets.newHashSet();
			collectNestedCis(cis, collector);
			return collector;
		}

		/**
		 * Each CI is added before its collection properties are followed. Properties of other
		 * kinds are skipped.
		 */
		private Set<ConfigurationItem> collectNestedCis(Collection<? extends ConfigurationItem> cis, Set<ConfigurationItem> collector) {
			for (ConfigurationItem ci : cis) {
				collector.add(ci);
				for (PropertyDescriptor property : ci.getType().getDescriptor().getPropertyDescriptors()) {
					final PropertyKind kind = property.getKind();
					if (kind != PropertyKind.SET_OF_CI && kind != PropertyKind.LIST_OF_CI) {
						continue;
					}

					Collection<ConfigurationItem> children = getChildren(ci, property);
					collectNestedCis(children, collector);
				}
			}

			return collector;
		}

		/**
		 * Get the children referenced by the given SET_OF_CI or LIST_OF_CI property. For a containment property all
		 * references are children, otherwise only those with a reverse reference (property of kind CI) that points to us.
		 */
		private Collection<ConfigurationItem> getChildren(ConfigurationItem parent, PropertyDescriptor property) {
			// For example, a non-containment list of three CIs where only one has a CI-kind
			// property equal to the parent yields just that one.
			Collection<ConfigurationItem> references = (Collection<ConfigurationItem>) property.get(parent);
			if (property.isAsContainment()) {
				return references;
			} else {
				List<ConfigurationItem> children = new ArrayList<ConfigurationItem>();
				for (ConfigurationItem ci: references) {
					if (isChild(ci, parent)) {
						children.add(ci);
					}
				}
				return children;
			}
		}

		/**
		 * A CI is a child of a given parent if the parent is used as Ci property
		 */
		private boolean isChild(ConfigurationItem ci, ConfigurationItem parent){
			for (PropertyDescriptor property: ci.getType().getDescriptor().getPropertyDescriptors()) {
				final PropertyKind kind = property.getKind();
				// Any CI-kind property counts, and equals decides whether it points at the parent.
				if(kind == PropertyKind.CI && parent.equals(property.get(ci))){
					return true;
				}
			}
			return false;
		}
	}

	private void copy(InputStream from, OutputStream to) throws IOException {
		byte[] buf = new byte[uploadFileBufferSize];
		int r = 0;
	    // Each pass reads up to the buffer size and writes exactly the r bytes read, so a short
	    // read never writes stale bytes. A return of -1 marks the end of the stream.
	    while ((r = from.read(buf)) != -1) {
	        to.write(buf, 0, r);
	    }
	}
}
