// Stand-in for the workflow engine's repository manager (org.enhydra.shark.api.client.wfservice): the XPDL files of the program's repository folder.
package org.enhydra.shark.api.client.wfservice;

import com.talrarex.util.XpdlPackageManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.enhydra.shark.xpdl.elements.Package;

public class RepositoryMgr {

    /** The id of the package in the repository's file of this name, or null when there is no such file. */
    public String getPackageId(String xpdlFileName) throws IOException {
        File repository = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH).getCanonicalFile();
        File file = new File(repository, xpdlFileName).getCanonicalFile();
        if (!file.toPath().startsWith(repository.toPath()) || !file.isFile()) {
            return null;
        }
        return Package.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getId();
    }
}
