/*
 * Checks ZarejestrowanieUmowyWSystemie on an annex. Three processes either share a contract number
 * or have a different one, and documents of a contracts class, an attachments class and a third
 * class are attached to them. After the step runs, the test reads the indexes back from the
 * database. The session is flushed and cleared around the step so the reads return stored rows,
 * not cached objects.
 */
package com.valdador.util.extension.P0076.procesumow.umowy;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.util.extension.P0076.procesumow.ContractTestSupport;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.SessionFactory;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ZarejestrowanieUmowyWSystemieTest extends ContractTestSupport {

    @Autowired
    private SessionFactory sessionFactory;

    /** A new class with the indexes, read again so that its indexes are loaded; named when a name is given. */
    private DocumentClass documentClass(String name, String... indexNames) {
        // The session is flushed, then cleared, before the reload, so get(id, "indexes") fetches
        // the class and its indexes from the database instead of returning the cached instance.
        Long id = documentClass(false, indexNames).getId();
        sessionFactory.getCurrentSession().flush();
        sessionFactory.getCurrentSession().clear();
        DocumentClass documentClass = ServiceFactory.getDocumentClassService().get(id, "indexes");
        if (name != null) {
            documentClass.setName(name);
        }
        return documentClass;
    }

    private WfDocument attached(WfDocument document, String processId) {
        // The document is attached as admin to the process's currently open activity.
        ServiceFactory.getDocumentService().attachDocumentToProcess(document, "admin", processId, openedActivity(processId));
        return document;
    }

    private Object index(WfDocument document, String name) {
        // The value is read through the finder by document id and class id, so after the session
        // is cleared it comes from the stored document.
        return FinderFactory.getDocumentFinder().getDocument(document.getId(), document.getDocumentClassId()).getIndexValue(name);
    }

    @Test
    public void anAnnexCopiesItsContractIndexesToTheContractsAndAttachmentsOfTheOtherProcessesOfItsNumber() throws Exception {
        DocumentClass contracts = documentClass("Umowy", "Kontrahent", "Obowiązuje do");
        DocumentClass attachments = documentClass("Załączniki umów", "Obowiązuje do", "Opis");
        // This class has no name set; its documents are expected to stay untouched.
        DocumentClass other = documentClass(null, "Obowiązuje do");
        // The annex and the original contract share number U/9, while U/10 belongs to an unrelated
        // contract.
        String annex = contract("rodzaj_dokumentu", "aneks", "numer_umowy", "U/9");
        String original = contract("rodzaj_dokumentu", "umowa", "numer_umowy", "U/9");
        String unrelated = contract("rodzaj_dokumentu", "umowa", "numer_umowy", "U/10");
        // The annex's own attachment has a different end date, and the results show it is not
        // where the copied values come from.
        attached(document(attachments, "skan aneksu", "Obowiązuje do", "2030-01-01", "Opis", "aneks"), annex);
        // The annex's contracts-class document supplies the values that are copied: Firma B and
        // its end date.
        attached(document(contracts, "aneks", "Kontrahent", "Firma B", "Obowiązuje do", "2027-12-31"), annex);
        WfDocument contract = attached(document(contracts, "umowa", "Kontrahent", "Firma A", "Obowiązuje do", "2025-12-31"), original);
        WfDocument attachment = attached(document(attachments, "skan", "Obowiązuje do", "2025-12-31", "Opis", "skan"), original);
        WfDocument otherClass = attached(document(other, "pismo", "Obowiązuje do", "2025-12-31"), original);
        WfDocument otherNumber = attached(document(contracts, "inna", "Kontrahent", "Firma A", "Obowiązuje do", "2025-12-31"), unrelated);

        ZarejestrowanieUmowyWSystemie.execute(new AppParameter("transaction", null), new AppParameter("processId", annex),
                new AppParameter("activityId", openedActivity(annex)));
        // Flush and clear so the index reads below go to the database.
        sessionFactory.getCurrentSession().flush();
        sessionFactory.getCurrentSession().clear();

        assertEquals("Firma B", index(contract, "Kontrahent"));
        assertEquals("2027-12-31", index(contract, "Obowiązuje do"));
        // The original's attachment takes its end date from the annex's contract, while its Opis,
        // which the contracts class does not have, stays skan.
        assertEquals("2027-12-31", index(attachment, "Obowiązuje do"));
        assertEquals("skan", index(attachment, "Opis"));
        // Documents of the third class, and of the process with a different number, keep their own
        // values.
        assertEquals("2025-12-31", index(otherClass, "Obowiązuje do"));
        assertEquals("Firma A", index(otherNumber, "Kontrahent"));
    }
}
