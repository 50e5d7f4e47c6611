// Stand-in for a job of a system printer (a javax.print DocPrintJob): writes the document's bytes, once per copy, to a new file in the printer's folder.
package stubs.printing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintJobAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;

class FolderPrintJob implements DocPrintJob {

    private final FolderPrintService service;

    FolderPrintJob(FolderPrintService service) {
        this.service = service;
    }

    @Override
    public PrintService getPrintService() {
        return service;
    }

    @Override
    public PrintJobAttributeSet getAttributes() {
        return new HashPrintJobAttributeSet();
    }

    @Override
    public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
        if (!service.isDocFlavorSupported(doc.getDocFlavor())) {
            throw new PrintException("Unsupported document flavor: " + doc.getDocFlavor());
        }
        Attribute copies = attributes == null ? null : attributes.get(Copies.class);
        int count = copies == null ? 1 : ((Copies) copies).getValue();
        try {
            byte[] bytes = doc.getPrintData() instanceof byte[] ? (byte[]) doc.getPrintData() : readAll(doc.getStreamForBytes());
            Path job = Files.createTempFile(service.folder.toPath(), "job-", ".prn");
            try (OutputStream out = Files.newOutputStream(job)) {
                for (int i = 0; i < count; i++) {
                    out.write(bytes);
                }
            }
        } catch (IOException e) {
            throw new PrintException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in == null ? new ByteArrayInputStream(new byte[0]) : in) {
            return stream.readAllBytes();
        }
    }

    /**
     * Listeners are ignored in this stub, so none is ever told of the job's progress or its end,
     * unlike a javax.print job, which sends PrintJobEvent notices to the listeners it is given.
     */
    @Override
    public void addPrintJobListener(PrintJobListener listener) {
    }

    @Override
    public void removePrintJobListener(PrintJobListener listener) {
    }

    @Override
    public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
    }

    @Override
    public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
    }
}
