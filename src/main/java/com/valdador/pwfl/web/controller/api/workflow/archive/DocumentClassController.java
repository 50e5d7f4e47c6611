/*
 * Exposes document-class data as JSON under documents. It lists the classes visible to the
 * logged-in user and the indexes of one class, copying each into a private subclass that adds a
 * locale-translated name and description. It also adds or updates an index of a class. Both write
 * handlers reject a name already used by another index in the class and check the DTO with Spring
 * Assert. They store an audit record in the request attribute audit on every path, including when
 * an exception is rethrown. Adding runs inside a Hibernate transaction template, while updating
 * calls the service directly.
 */
package com.valdador.pwfl.web.controller.api.workflow.archive;

import com.google.common.collect.ImmutableMap;
import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.archive.exception.LinkExistsForIndexException;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexDto;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexPatternDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("documents")
public class DocumentClassController {

    @Autowired
	private DocumentClassService documentClassService;
	@Autowired
	private DocumentClassIndexFinder documentClassIndexFinder;

	@ResponseBody
	@RequestMapping({"indexes/{documentClassId}", "classes/{documentClassId}/indexes"})
	public List<DocumentClassIndex> getDocumentClassesIndexes(@PathVariable Long documentClassId) {
		// Each index is copied property by property into a TranslatedDocumentClassIndex, and its
		// name and description are looked up as keys in I18NCustom for the request locale, so the
		// returned objects keep the entity fields and add the translated ones.
		List<DocumentClassIndex> docClassIndexes = documentClassIndexFinder.findByDocumentClass(documentClassId);
		List<DocumentClassIndex> tDocClassIndexes = docClassIndexes.stream().map(dci -> {
			TranslatedDocumentClassIndex tdci = new TranslatedDocumentClassIndex();
			BeanUtils.copyProperties(dci, tdci);
			I18NCustom customTranslator = new I18NCustom(LocaleContextHolder.getLocale());
			String tName = customTranslator.getString(dci.getName());
			tdci.setNameTranslated(tName);
			String tDesc = customTranslator.getString(dci.getDescription());
			tdci.setDescriptionTranslated(tDesc);
			return tdci;
		}).collect(Collectors.toList());
		return tDocClassIndexes;
	}

	@ResponseBody
	@RequestMapping("classes")
	public List<DocumentClass> getDocumentClasses() {
		// Only the classes the service returns for the session's logged-in user are listed;
		// translation follows the same steps as for indexes above.
		List<DocumentClass> docClass = documentClassService.getDocumentClassesForUser(SessionUtils.getLoggedUserName());
		List<DocumentClass> tDocClassIndexes = docClass.stream().map(dci -> {
			TranslatedDocumentClass tdci = new TranslatedDocumentClass();
			BeanUtils.copyProperties(dci, tdci);
			I18NCustom customTranslator = new I18NCustom(LocaleContextHolder.getLocale());
			String tName = customTranslator.getString(dci.getName());
			tdci.setNameTranslated(tName);
			String tDesc = customTranslator.getString(dci.getDescription());
			tdci.setDescriptionTranslated(tDesc);
			return tdci;
		}).collect(Collectors.toList());
		return tDocClassIndexes;
	}
	
	@ResponseBody
	@RequestMapping(value = "classes/{documentClassId}/indexes/add", method = RequestMethod.POST)
	public ResponseEntity<RestResult> addDocumentClassIndex(HttpServletRequest request, 
			@RequestBody DocumentClassIndexDto documentIndexDto,
			@PathVariable("documentClassId") Long documentClassId) {
	    AuditBuilder auditBuilder = AuditBuilder.getInstance()
	            .type(AuditTypes.AUDIT_ADD_DOC_CLASS_INDEX);
		try {
			// Name comparison is exact and case-sensitive, so Invoice and invoice count as
			// different indexes.
			boolean indexWithNameExists = ((DocumentClass)documentClassService.get(documentClassId, "indexes")).getIndexes().stream()
				.anyMatch(index -> index.getName().equals(documentIndexDto.getName()));
			
			if (indexWithNameExists) {
				RestResult result = new RestResult(false);
				result.setMessage(MessageHelper.getMessage("Indeks_o_tej_nazwie_juz_istnieje"));
				// No audit params are set yet on this path, so the failure record carries only the
				// audit type.
				request.setAttribute("audit", auditBuilder.success(false).build());
				return new ResponseEntity<>(result, HttpStatus.NOT_ACCEPTABLE);
			}
			// Assert.isTrue throws IllegalArgumentException on a failed check; the generic handler
			// below catches it, records a failed audit and rethrows it.
			validateIndex(documentIndexDto);
			DocumentClassIndex documentClassIndex = documentIndexDto.toEntity();
			// Params are added before the save, so a failure inside createIndex is still audited
			// with the index details.
			auditBuilder.params(createAddIndexAuditParams(documentClassId, documentClassIndex));
			createIndex(documentClassIndex, documentClassId);
            request.setAttribute("audit", auditBuilder.success(true).build());
			return new ResponseEntity<>(HttpStatus.OK);
		} catch (LinkExistsForIndexException ex) {
			RestResult result = new RestResult(false);
			// The link names carried by the exception are passed as the message argument.
			result.setMessage(MessageHelper.getMessage("archive.docclass.index.usedinlinkconnection", new Object[] {ex.getLinkNames()}));
			request.setAttribute("audit", auditBuilder.success(false).build());
			return new ResponseEntity<>(result, HttpStatus.NOT_ACCEPTABLE);
		} catch (Exception ex) {
		    request.setAttribute("audit", auditBuilder.success(false).build());
		    throw ex;
		}
	}

	/**
	 * Name and type must be non-empty. Patterns and values are optional, but when present every
	 * entry must be filled in and no two may repeat.
	 */
	private void validateIndex(DocumentClassIndexDto documentIndexDto) {
		Assert.isTrue(StringUtils.isNotEmpty(documentIndexDto.getName()));
		Assert.isTrue(StringUtils.isNotEmpty(documentIndexDto.getType()));
		if (documentIndexDto.getIndexPatterns() != null) {
		    documentIndexDto.getIndexPatterns().forEach( pattern -> {
		        Assert.isTrue(StringUtils.isNotEmpty(pattern.getPattern()));
		        Assert.isTrue(pattern.getIsRegex() != null);
		    });
		    // Runs only after every pattern has passed the per-item checks, so every pattern
		    // string here is non-empty.
		    checkPatternDuplicates(documentIndexDto.getIndexPatterns());
		}
		if (documentIndexDto.getValues() != null) {
		    documentIndexDto.getValues().forEach( value -> {
		        Assert.isTrue(StringUtils.isNotEmpty(value));
		    });
		    checkValuesDuplicates(documentIndexDto.getValues());
		}
	}
	
	/**
	 * Duplicates are judged by the pattern string alone: two entries with pattern ^A but different
	 * replacements or regex flags give a set of 1 against a list of 2 and fail.
	 */
	private void checkPatternDuplicates(List<DocumentClassIndexPatternDto> patterns) {
	    Set<String> patternsSet = patterns.stream()
	            .map(DocumentClassIndexPatternDto::getPattern)
	            .collect(Collectors.toSet());
	    Assert.isTrue(patternsSet.size() == patterns.size());
	}
	
	private void checkValuesDuplicates(List<String> values) {
	    // For values [x, y, x] the set has 2 elements against 3 in the list, so the assertion
	    // throws.
	    Assert.isTrue(new HashSet<>(values).size() == values.size());
	}

	private void createIndex(final DocumentClassIndex documentClassIndex, final Long documentClassId) {
		// With TransactionTemplate, a runtime exception from the service call rolls the
		// transaction back and propagates to the caller.
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		template.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				documentClassService.addIndexToDocumentClass(documentClassId, documentClassIndex);
			}
		});
	}
	
	@ResponseBody
	@RequestMapping(value = "classes/{documentClassId}/indexes/update", method = RequestMethod.POST)
	public ResponseEntity<?> updateDocumentClassIndex(HttpServletRequest request, 
			@RequestBody DocumentClassIndexDto documentIndexDto, @PathVariable("documentClassId") Long documentClassId) {
	    AuditBuilder auditBuilder = AuditBuilder.getInstance()
	            .type(AuditTypes.AUDIT_UPDATE_DOC_CLASS_INDEX);
	    try{
	    // An index with the DTO's own id is excluded, so keeping an index's current name passes
	    // while taking another index's name is refused.
	    boolean indexExists = ((DocumentClass) documentClassService.get(documentClassId,"indexes")).getIndexes().stream()
	            .anyMatch(index -> index.getName().equals(documentIndexDto.getName()) 
	                    && !(index.getId().equals(documentIndexDto.getId())));
	    DocumentClassIndex documentClassIndex = documentIndexDto.toEntity();
        // The class is reloaded and attached to the entity built from the DTO, and that class's id
        // is what the service receives below.
        documentClassIndex.setDocumentClass((DocumentClass) documentClassService.get(documentClassId));   
        // Audit params are built before the duplicate check and validation, so every failure path
        // can record the old and new values.
        auditBuilder.params(createUpdateIndexAuditParams(documentClassId, documentClassIndex));
	    if (indexExists) {
	    	RestResult result = new RestResult(false);
	    	result.setMessage(MessageHelper.getMessage("Indeks_o_tej_nazwie_juz_istnieje"));
	        request.setAttribute("audit", auditBuilder.buildFailure());
	    	return new ResponseEntity<>(result, HttpStatus.NOT_ACCEPTABLE);
	    }
	    // Validation runs after the duplicate check, so a duplicate name is reported as 406 even
	    // when the rest of the DTO is invalid.
	    validateIndex(documentIndexDto);	    
	    DocumentClassIndex updatedIndex = documentClassService.updateIndexInDocumentClass(documentClassIndex.getDocumentClass().getId(), documentClassIndex);
        request.setAttribute("audit", auditBuilder.buildSuccess());
	    // Replies with the index returned by the service, converted back to a DTO.
	    return new ResponseEntity<>(DocumentClassIndexDto.fromEntity(updatedIndex), HttpStatus.OK);
	    } catch (Exception ex) {
            request.setAttribute("audit", auditBuilder.buildFailure());
            throw ex;
        }
	}

    /**
     * Null or empty fields become empty strings, because Guava's ImmutableMap rejects null values.
     */
    private Map<String, Object> createAddIndexAuditParams(Long documentClassId, DocumentClassIndex index) {
        return ImmutableMap.<String, Object>builder()
                .put("docclassId", StringUtils.defaultIfEmpty(documentClassId.toString(), ""))
                .put("indexName",  StringUtils.defaultIfEmpty(index.getName(), ""))
                .put("indexDescription", StringUtils.defaultIfEmpty(index.getDescription(), ""))
                .put("indexType", StringUtils.defaultIfEmpty(index.getType().toString(), ""))
                .put("indexValue", StringUtils.defaultIfEmpty(index.getValues(), ""))
                .put("indexPattern", buildIndexPatternAuditParam(index.getPatterns()))
                .build();
    }

    private Map<String, Object> createUpdateIndexAuditParams(Long documentClassId, DocumentClassIndex index) {
        // The stored index is read by the DTO's id before the update runs, which gives the old
        // side of each old/new pair.
        DocumentClassIndex oldIndex = documentClassIndexFinder.findById(index.getId());
        return ImmutableMap.<String, Object>builder()
                .put("docclassId", StringUtils.defaultIfEmpty(documentClassId.toString(), ""))
                .put("indexName",  buildIndexAuditParam(oldIndex.getName(), index.getName()))
                .put("indexDescription", buildIndexAuditParam(oldIndex.getDescription(), index.getDescription()))
                .put("indexType", oldIndex.getType()+";" +index.getType())
                .put("indexValue", buildIndexAuditParamChange(oldIndex.getValues(), index.getValues()))
                .put("indexPattern", buildIndexAuditParamChange(buildIndexPatternAuditParam(oldIndex.getPatterns()), buildIndexPatternAuditParam(index.getPatterns())))
                .build();
    }
    
    /**
     * Gives old;new, e.g. Name and Title yield Name;Title; null or empty on either side becomes an
     * empty string.
     */
    private String buildIndexAuditParam(String oldValue, String newValue) {
	    return StringUtils.defaultIfEmpty(oldValue, "") +";" +StringUtils.defaultIfEmpty(newValue, "");
	}
	
	/**
	 * Works like the method above but with an arrow, e.g. a;b and a;c yield a;b > a;c; it is used
	 * for values and pattern lists.
	 */
	private String buildIndexAuditParamChange(String oldValue, String newValue) {
	    return StringUtils.defaultIfEmpty(oldValue, "") +" > " +StringUtils.defaultIfEmpty(newValue, "");
	}
	
	/**
	 * Each pattern renders as pattern->replacement(regex=flag), joined by semicolons; e.g. ^a, b
	 * and true give ^a->b(regex=true), and an empty list gives an empty string.
	 */
	private String buildIndexPatternAuditParam(List<IndexPattern> patterns) {
	    return patterns.stream().map( pattern -> {
	        return pattern.getPattern() +"->" +pattern.getReplacement() +"(regex="+pattern.getIsRegex() +")";
	    }).collect(Collectors.joining("; "));
	}
    
    /**
     * Inner subclass of the entity that adds only the two translated strings; instances are built
     * by copying an existing index's properties into it.
     */
    private class TranslatedDocumentClassIndex extends DocumentClassIndex {
    	private String nameTranslated;
    	private String descriptionTranslated;
    	
		public String getNameTranslated() {
			return nameTranslated;
		}
		public void setNameTranslated(String nameTranslated) {
			this.nameTranslated = nameTranslated;
		}
		public String getDescriptionTranslated() {
			return descriptionTranslated;
		}
		public void setDescriptionTranslated(String descriptionTranslated) {
			this.descriptionTranslated = descriptionTranslated;
		}
    	
    }
    
    /**
     * Plays the same role for document classes: copied entity fields plus a translated name and
     * description.
     */
    private class TranslatedDocumentClass extends DocumentClass {
    	private String nameTranslated;
    	private String descriptionTranslated;
    	
		public String getNameTranslated() {
			return nameTranslated;
		}
		public void setNameTranslated(String nameTranslated) {
			this.nameTranslated = nameTranslated;
		}
		public String getDescriptionTranslated() {
			return descriptionTranslated;
		}
		public void setDescriptionTranslated(String descriptionTranslated) {
			this.descriptionTranslated = descriptionTranslated;
		}
    	
    }

}
