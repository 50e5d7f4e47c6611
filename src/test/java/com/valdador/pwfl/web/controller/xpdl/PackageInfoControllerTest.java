/*
 * Calls PackageInfoController directly. The first test checks that a shipped XPDL file is reported
 * as loaded, along with its package id. The second test creates a process so that a typed variable
 * has stored data, then asks which database changes an edited copy of the package would need.
 */
package com.valdador.pwfl.web.controller.xpdl;

import static org.junit.Assert.assertEquals;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.ContextTest;
import com.valdador.pwfl.web.dto.xpdl.TypeIncompatibilityDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class PackageInfoControllerTest extends ContextTest {

    @Autowired
    private PackageInfoController controller;

    @Autowired
    private ProcessService processService;

    @Test
    public void aShippedPackageIsLoaded() {
        // The answer is a map whose loaded entry is a Boolean and whose packageId entry is the id
        // read from the file.
        Map<String, Object> answer = controller.getCheckXpdl("stelmet_etykiety.xpdl");

        assertEquals(true, answer.get("loaded"));
        assertEquals("stelmet_etykiety", answer.get("packageId"));
    }

    @Test
    public void aVariableWhoseTypeNoLongerFitsItsIndexColumnIsReported() throws Exception {
        // The variable is created as a Long, so the stored value fits the INTEGER type that the
        // file declares.
        processService.createProcess(new ProcessBuilderDefinition("etykiety", "admin", null, "stelmet_etykiety",
                Collections.singletonMap("liczba_kodow_do_wydruko", 2L)));
        String xpdl = new String(Files.readAllBytes(new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH,
                "stelmet_etykiety.xpdl").toPath()), StandardCharsets.UTF_8);

        // A plain text replacement switches only this DataField's BasicType from INTEGER to
        // STRING. If the file's markup differed, nothing would change and the expected list would
        // not match.
        List<TypeIncompatibilityDto> changes = controller.getDatabaseChangesByXpdl(xpdl.replace(
                "\"liczba_kodow_do_wydruko\"><DataType><BasicType Type=\"INTEGER\"", "\"liczba_kodow_do_wydruko\"><DataType><BasicType Type=\"STRING\""));

        assertEquals(Collections.singletonList(TypeIncompatibilityDto.builder().processDefId("etykiety")
                .variableId("liczba_kodow_do_wydruko").build()), changes);
        // The unedited file yields an empty list, so the single reported entry above comes only
        // from the type change.
        assertEquals(Collections.emptyList(), controller.getDatabaseChangesByXpdl(xpdl));
    }
}
