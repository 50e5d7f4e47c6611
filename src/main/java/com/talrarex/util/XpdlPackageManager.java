/*
 * Loads the XPDL packages when the bean starts: shipped files are copied into the repository
 * folder, every .xpdl file there is parsed and kept in memory by package id together with its file
 * name, and each process definition gets a row in processdefinitions. Lookups afterwards read only
 * these maps, except getPackageByProcessId, which queries through the caller's engine transaction.
 */
package com.talrarex.util;

import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.form.util.PackageUtils;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The XPDL packages of the repository folder in the home folder, loaded at start. The shipped packages
 * are copied there when absent; each process definition is registered in the engine's table.
 */
@Component
public class XpdlPackageManager implements InitializingBean {

    private static final Logger log = Logger.getLogger(XpdlPackageManager.class);

    public static final String XPDL_REPOSITORY_ABSOLUTE_PATH = new File(Config.getHomeDirectory(), "xpdl_repository").getAbsolutePath();

    /**
     * Maps package id to parsed package; a later file with a package id already seen replaces the
     * earlier entry.
     */
    private final Map<String, Package> packages = new ConcurrentHashMap<>();

    /**
     * Maps package id to the repository file name it was read from, filled alongside packages.
     */
    private final Map<String, String> fileNames = new ConcurrentHashMap<>();

    @Autowired
    private DataSource dataSource;

    public static XpdlPackageManager getInstance() {
        return SpringContext.getBean(XpdlPackageManager.class);
    }

    @Override
    public void afterPropertiesSet() throws IOException {
        File repository = new File(XPDL_REPOSITORY_ABSOLUTE_PATH);
        repository.mkdirs();
        for (Resource shipped : new PathMatchingResourcePatternResolver().getResources("classpath:xpdl/*.xpdl")) {
            File file = new File(repository, shipped.getFilename());
            // Only absent files are copied, so a package already in the repository, changed or
            // not, is never overwritten by the shipped one.
            if (!file.exists()) {
                try (InputStream in = shipped.getInputStream()) {
                    Files.copy(in, file.toPath());
                }
            }
        }
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Files are listed after the copy so that shipped packages load too; files not ending in
        // .xpdl are skipped.
        for (File file : repository.listFiles((dir, name) -> name.endsWith(".xpdl"))) {
            Package pack = PackageUtils.buildPackage(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            packages.put(pack.getId(), pack);
            fileNames.put(pack.getId(), file.getName());
            for (WorkflowProcess process : pack.getWorkflowProcesses()) {
                // The row name is package#definition; when that name already exists nothing is
                // inserted, so a restart leaves registered definitions and their created time
                // unchanged.
                jdbcTemplate.update("insert into processdefinitions (oid, name, packageid, processdefinitionid, processdefinitionname, "
                        + "processdefinitioncreated) values (nextval('objectid_seq'), ?, ?, ?, ?, ?) on conflict (name) do nothing",
                        getProcessDefinitionName(pack.getId(), process.getId()), pack.getId(), process.getId(), process.getName(),
                        System.currentTimeMillis());
            }
            log.info("Załadowano pakiet XPDL " + pack.getId() + " z pliku " + file.getName());
        }
    }

    /** The name under which the engine's tables know the process definition. */
    public static String getProcessDefinitionName(String packageId, String processDefinitionId) {
        // For example, package "pkg" and definition "proc" give "pkg#proc", matching the name
        // column inserted at start.
        return packageId + "#" + processDefinitionId;
    }

    public Package getPackage(String packageId) {
        return packages.get(packageId);
    }

    public Package getPackageByProcessId(SharkTransaction transaction, String processId) throws SQLException {
        try (PreparedStatement statement = transaction.getConnection().prepareStatement(
                "select pd.packageid from processes p join processdefinitions pd on p.processdefinition = pd.oid where p.id = ?")) {
            statement.setString(1, processId);
            try (ResultSet result = statement.executeQuery()) {
                // With no matching process row the result is null; a package id not loaded at
                // start also gives null from the map.
                return result.next() ? getPackage(result.getString(1)) : null;
            }
        }
    }

    public String getPackageIdByProcessDefinitionId(String processDefinitionId) {
        // Scans every loaded package; when several hold the definition id, which one is returned
        // is not fixed, because the map has no order.
        return packages.values().stream().filter(pack -> pack.getWorkflowProcesses().getWorkflowProcess(processDefinitionId) != null)
                .map(Package::getId).findFirst().orElse(null);
    }

    public String getFileNameByPackageId(String packageId) {
        return fileNames.get(packageId);
    }
}
