/*
 * Exposes the xpdlInfo endpoints. One reports whether the workflow engine has a package loaded for
 * a given XPDL file name. The others list process variables whose declared type no longer fits the
 * column of an existing, non-empty process table. The three database-change entries converge: by
 * package id resolves a file name, by file name reads the repository file, and by XPDL text builds
 * the package. All three then reach getDatabaseChanges. That method walks every process and data
 * field in one Hibernate session opened per call, and rolls its transaction back so the inspection
 * commits nothing.
 */
package com.valdador.pwfl.web.controller.xpdl;

import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.form.util.PackageUtils;
import com.valdador.pwfl.web.dto.xpdl.TypeIncompatibilityDto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("xpdlInfo")
public class PackageInfoController {

    private static final Logger log = LoggerFactory.getLogger(PackageInfoController.class);

    @Autowired
    private SessionFactory sessionFactory;

    @RequestMapping(value = "checkLoaded", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Object> getCheckXpdl(@RequestParam String xpdlFilename) {
        // The response keeps three shapes: success false when no package id maps to the file name
        // or anything throws; success true with loaded true and the packageId; or success true
        // with loaded false when the manager has no package for that id.
        Map<String, Object> response = new HashMap<>();
        try {
            String packageId = Shark.getInstance().getRepositoryManager()
                    .getPackageId(xpdlFilename);
            if (packageId != null) {
                org.enhydra.shark.xpdl.elements.Package packageObj =
                        XpdlPackageManager.getInstance().getPackage(packageId);
                if (packageObj != null) {
                    response.put("success", true);
                    response.put("loaded", true);
                    response.put("packageId", packageObj.getId());
                } else {
                    response.put("success", true);
                    response.put("loaded", false);
                }
            } else {
                response.put("success", false);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.put("success", false);
        }
        return response;
    }

    @RequestMapping(value = "databaseChanges/id", method = RequestMethod.GET)
    @ResponseBody
    public List<TypeIncompatibilityDto> getDatabaseChangesById(@RequestParam("packageId")
                                                                       String packageId)
            throws Exception {
        String xpdlFilename =
                XpdlPackageManager.getInstance().getFileNameByPackageId(packageId);
        return this.getDatabaseChangesByFilename(xpdlFilename);
    }

    @RequestMapping(value = "databaseChanges/filename", method = RequestMethod.GET)
    @ResponseBody
    public List<TypeIncompatibilityDto> getDatabaseChangesByFilename(@RequestParam
                                                                             ("xpdlFilename")
                                                                             String xpdlFilename)
            throws Exception {
        // Both paths are made canonical, resolving ".." segments and symbolic links, before the
        // containment check. A name such as "../other.xpdl" therefore resolves outside the
        // repository and is rejected with IllegalArgumentException. Path.startsWith compares whole
        // name components, so a sibling directory whose name merely begins with the repository's
        // name does not pass.
        String absolutePath =
                XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator + xpdlFilename;
        File repositoryDir =
                new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH + File.separator)
                        .getCanonicalFile();
        File xpdlFile = new File(absolutePath).getCanonicalFile();
        if (!xpdlFile.toPath().startsWith(repositoryDir.toPath())) {
            throw new IllegalArgumentException("Invalid XPDL file name: " + xpdlFilename);
        }
        // The file is read as UTF-8 and the full text is handed to the XPDL-based check.
        String xpdl = FileUtils.readFileToString(xpdlFile, StandardCharsets.UTF_8);
        return getDatabaseChangesByXpdl(xpdl);
    }

    @RequestMapping(value = "databaseChanges/xpdl", method = RequestMethod.GET)
    @ResponseBody
    public List<TypeIncompatibilityDto> getDatabaseChangesByXpdl(@RequestParam("xpdl")
                                                                         String xpdl) {
        org.enhydra.shark.xpdl.elements.Package packageObj = PackageUtils.buildPackage(xpdl);

        return this.getDatabaseChanges(packageObj);
    }

    private List<TypeIncompatibilityDto> getDatabaseChanges(
            org.enhydra.shark.xpdl.elements.Package packageObj) {
        // A fresh session per call, closed in the finally block, so no session outlives the
        // request even when a table check throws.
        Session session = sessionFactory.openSession();
        Transaction transaction = session.beginTransaction();
        try {
            List<TypeIncompatibilityDto> incompatiblesList = new LinkedList<>();
            WorkflowProcesses processes = packageObj.getWorkflowProcesses();
            for (int i = 0; i < processes.size(); i++) {
                WorkflowProcess process = (WorkflowProcess) processes.get(i);
                String processId = process.getId();
                String processTableName = XpdlTools.getTableName(processId);

                // Processes whose table is missing or has no rows are skipped entirely and add
                // nothing to the result list.
                if (XpdlTools.checkTableExists(processTableName, session) &&
                        !XpdlTools.isTableEmpty(processTableName, session)) {
                    DataFields dataFields = process.getDataFields();
                    for (int j = 0; j < dataFields.size(); j++) {
                        DataField dataField = (DataField) dataFields.get(j);
                        Optional<TypeIncompatibilityDto> incompatibilityDto =
                                this.findTypeIncompatibility(processId, dataField, session);
                        if (incompatibilityDto.isPresent()) {
                            incompatiblesList.add(incompatibilityDto.get());
                        }
                    }
                }
            }
            // Rolled back rather than committed because the walk only reads table metadata and
            // contents.
            transaction.rollback();
            return incompatiblesList;
        } finally {
            if (session.isOpen()) {
                session.close();
            }
        }
    }

    /**
     * Returns an entry only when the variable's column exists in the process table and its current
     * column class is not compatible with the data field's Java type. A missing column yields
     * empty, and the entry records just the process id and variable id.
     */
    private Optional<TypeIncompatibilityDto> findTypeIncompatibility
            (String processDefId, DataField dataField, Session session) {
        String variableId = dataField.getId();
        if (XpdlTools.checkColumnExists(XpdlTools.getTableName(processDefId), variableId,
                session)) {
            String variableClassName = dataField.getDataType().getJavaType();
            String currentColumnClassName =
                    XpdlTools.getColumnClassName(XpdlTools.getTableName(processDefId),
                            variableId, session);
            if (!XpdlTools.isPmidxClassCompatibleWithClass(currentColumnClassName,
                    variableClassName)) {
                return Optional.of(TypeIncompatibilityDto.builder().processDefId(processDefId)
                        .variableId(variableId).build());
            }
        }
        return Optional.empty();
    }
}
