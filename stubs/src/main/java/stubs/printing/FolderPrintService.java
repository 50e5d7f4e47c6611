// Stand-in for a system printer (a javax.print PrintService): a folder that receives the jobs' bytes.
package stubs.printing;

import java.io.File;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintServiceAttributeListener;

class FolderPrintService implements PrintService {

    private static final DocFlavor[] FLAVORS = {DocFlavor.BYTE_ARRAY.AUTOSENSE, DocFlavor.INPUT_STREAM.AUTOSENSE};

    final File folder;

    FolderPrintService(File folder) {
        this.folder = folder;
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    @Override
    public DocPrintJob createPrintJob() {
        return new FolderPrintJob(this);
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        return new HashPrintServiceAttributeSet(new PrinterName(getName(), null));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category == PrinterName.class ? (T) new PrinterName(getName(), null) : null;
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return Arrays.asList(FLAVORS).contains(flavor);
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return new Class<?>[] {Copies.class};
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return category == Copies.class;
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return category == Copies.class ? new Copies(1) : null;
    }

    /**
     * Gives null even for Copies, which this stub reports as supported, whereas the PrintService
     * contract keeps null for unsupported categories and otherwise returns the supported values,
     * such as a CopiesSupported range.
     */
    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return null;
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
        return attribute instanceof Copies;
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        AttributeSet unsupported = new HashAttributeSet();
        if (attributes != null) {
            Arrays.stream(attributes.toArray()).filter(attribute -> !(attribute instanceof Copies)).forEach(unsupported::add);
        }
        return unsupported.isEmpty() ? null : unsupported;
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return null;
    }

    /**
     * Attribute listeners are dropped in this stub, so no PrintServiceAttributeEvent is ever sent,
     * whereas a real service reports changes of its attributes to them.
     */
    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FolderPrintService && ((FolderPrintService) other).folder.equals(folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }
}
