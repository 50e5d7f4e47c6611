/*
 * Checks the header map and item list built for an invoice export before they are sent for
 * posting, and throws IllegalArgumentException with a Polish user-facing message at the first
 * failed check. walidujDanePrzygotowaneDoEksportu runs the header checks first and the item checks
 * second, so a header problem is reported even when the items are also bad. The class holds no
 * state of its own.
 */
package com.valdador.pwfl.util.extension.P0076.proces.faktur.automatic.ExportFaktur;

import com.valdador.pwfl.util.extension.P0076.Tools;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.jooq.tools.StringUtils;
import org.springframework.stereotype.Component;

@Component
class EksportFakturyWalidator {


    /**
     * Returns normally only when every check passes; a null header map is rejected, while a null
     * item list is accepted.
     */
    void walidujDanePrzygotowaneDoEksportu(Map<String, Object> headerDataParameters, List<Map<String, Object>> itemDataParameters) throws IllegalArgumentException {
        walidujNaglowekFaktury(headerDataParameters);
        walidujPozycjeFaktury(itemDataParameters);
    }

    private void walidujNaglowekFaktury(Map<String, Object> headerDataParameters) throws IllegalArgumentException {
        if (headerDataParameters == null) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ tabela 'HEADERDATA' nie jest wypełniona.");
        }
        Object value = new Object();

        // Each header field counts as missing when the key is absent, its value is null, or its
        // toString() is empty or whitespace only; the checks run in a fixed order and the first
        // missing field decides the message.
        value = headerDataParameters.get("REF_DOC_NO");
        if (value == null || StringUtils.isBlank((value.toString()))) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ pole 'Nr faktury' w formularzu nie jest wypełnione.");
        }

        value = headerDataParameters.get("COMP_CODE");
        if (value == null || StringUtils.isBlank(value.toString())) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ pole 'Kod spółki' w formularzu nie jest wypełnione.");
        }

        value = headerDataParameters.get("PSTNG_DATE");
        if (value == null || StringUtils.isBlank(value.toString())) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ pole 'Data księgowania' w formularzu nie jest wypełnione.");
        }

        value = headerDataParameters.get("DOC_DATE");
        if (value == null || StringUtils.isBlank(value.toString())) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ pole 'Data wystawienia faktury' w formularzu nie jest wypełnione.");
        }

        value = headerDataParameters.get("GROSS_AMOUNT");
        // Only an amount equal to zero is rejected: compareTo ignores scale, so 0.00 fails too,
        // while a negative gross amount such as -150.00 passes, unlike the item checks below which
        // demand values above zero.
        if (value == null || Tools.convertStringToQuantity(value.toString()).compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ pole 'Kwota brutto' w formularzu nie jest wypełnione.");
        }

        value = headerDataParameters.get("EXCH_RATE");
        // Only blank text fails here; a BigDecimal zero rate prints as "0" and is accepted.
        if (value == null || StringUtils.isBlank((value.toString()))) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ pole 'Kurs waluty' w formularzu nie jest wypełnione.");
        }

        value = headerDataParameters.get("VATDATE");
        if (value == null || StringUtils.isBlank((value.toString()))) {
            throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ dane dot. 'Data VAT' w formularzu nie są wypełnione.");
        }
    }

    private void walidujPozycjeFaktury(List<Map<String, Object>> itemDataParameters) throws IllegalArgumentException {
        // A null list skips all item checks; an empty list passes the same way because the loop
        // never runs.
        if (itemDataParameters == null) {
            return;
        }
        Object value = new Object();

        for (Map<String, Object> i : itemDataParameters) {
            value = i.get("QUANTITY");
            // Quantity and amount must be strictly positive, so 0 or -1 fails, and the message
            // does not say which item caused it.
            if (value == null || Tools.convertStringToQuantity(value.toString()).compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ jedna z pozycji zawiera ilość mniejszą lub równą 0.");
            }
            value = i.get("ITEM_AMOUNT");
            if (value == null || Tools.convertStringToQuantity(value.toString()).compareTo(BigDecimal.ZERO) <= 0) {
                throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ jedna z pozycji zawiera wartość mniejszą lub równą 0.");
            }
            value = i.get("REF_DOC");
            // The reference fields are cast to String before the blank check, so they must be
            // stored as String or null; null or whitespace-only text is rejected.
            if (StringUtils.isBlank((String) value)) {
                throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ jedna z pozycji dekretu nie zawiera informacji o numerze dokumentu materiałowego.");
            }
            value = i.get("REF_DOC_YEAR");
            if (StringUtils.isBlank((String) value)) {
                throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ jedna z pozycji dekretu nie zawiera informacji o roku obrotowym dokumentu materiałowego.");
            }
            value = i.get("REF_DOC_IT");
            if (StringUtils.isBlank((String) value)) {
                throw new IllegalArgumentException("Dane nie mogą być wysłane do księgowania, ponieważ jedna z pozycji dekretu nie zawiera informacji o pozycji dokumentu materiałowego.");
            }
        }
    }

}
