// Stand-in for the system's printers (a javax.print PrintServiceLookup): each folder in the printers folder is a printer of its name.
package stubs.printing;

import com.valdador.pwfl.config.Config;

import java.io.File;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * The printers folder is named by the system property "pwfl.printers", by default "printers" in the program's home
 * folder; a printer writes each job's bytes to a new file in its folder.
 */
public class FolderPrintServiceLookup extends PrintServiceLookup {

    static File getPrintersFolder() {
        String folder = System.getProperty("pwfl.printers");
        return folder != null ? new File(folder) : new File(Config.getHomeDirectory(), "printers");
    }

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return Arrays.stream(getPrintServices()).filter(service -> flavor == null || service.isDocFlavorSupported(flavor))
                .filter(service -> attributes == null || attributes.isEmpty()).toArray(PrintService[]::new);
    }

    @Override
    public PrintService[] getPrintServices() {
        File[] folders = getPrintersFolder().listFiles(File::isDirectory);
        return folders == null ? new PrintService[0]
                : Arrays.stream(folders).sorted().map(FolderPrintService::new).toArray(PrintService[]::new);
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        PrintService[] services = getPrintServices();
        return services.length == 0 ? null : services[0];
    }
}
