/*
 * Sends raw label data to a printer picked by part of its name, driven from a browser page through
 * an applet. A page script calls print, which stores the printer name and data in shared fields
 * and raises a flag under the applet's lock. A background thread started by init checks that flag
 * once a second and copies the values under the same lock. It then calls printCode outside the
 * lock, so a slow print never blocks further calls from the page. Only the latest request between
 * two checks is printed, because a second call before a check overwrites the first.
 */
package com.talrarex.applets;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.HeadlessException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JApplet;
import javax.swing.JButton;

public class PrintBarcodeNoButton extends JApplet {

	private static final long serialVersionUID = 1L;
	private String sButtonName;
	private JButton b1 = null;
	private String sPrinter = "";
	private String sZpl = "";
	/**
	 * Set by print and cleared by the polling thread; both hold the applet's monitor, so each
	 * raised flag is taken by exactly one check.
	 */
	private boolean bJavascriptCalled = false;

	public PrintBarcodeNoButton() throws HeadlessException {

	}
	
	public synchronized void print(String printer, String zpl)
	{
		sPrinter = printer;
		sZpl = zpl;
		bJavascriptCalled = true;
	}

	public void init() {

		Container cp = getContentPane();
		
		cp.setLayout(new FlowLayout());

		b1 = new JButton(sButtonName);
		b1.setSize(0,0);
		cp.add(b1);
		
		
		Thread javascriptListener = new Thread() 
		{
			public void run() 
			{
				while(true)
				{
					boolean bCall = false;
					String sP = null;
					String sZ = null;
					synchronized(PrintBarcodeNoButton.this)
					{
						if(bJavascriptCalled == true)
						{
							bJavascriptCalled = false;
							bCall = true;
							sP = sPrinter;
							sZ = sZpl;
						}
					}
					if(bCall)
					{
						printCode(sP, sZ);  
					}					
					try 
					{ 
						// Polling interval: a request can wait up to about one second before
						// printing starts.
						sleep(1000);
						} catch(Throwable t) 
						{ 
							t.printStackTrace(); 
						}
				}
			}
		};
			javascriptListener.start();		
	}
	
	/**
	 * Picks the first print service whose name contains the given text anywhere, e.g. "Label"
	 * matches "Office Label 2", and sends the data to it as one copy; any exception is only
	 * printed and logged to the console.
	 */
	public static void printCode(String sPropPrinterName, String zpl)
	{

		 String sPrinter = sPropPrinterName;
		 String sCode = zpl;
		
		  // Tutaj zaciagam drukarki 
		 String sPrinterName = null;
		  PrintService psZebra = null;
		  PrintService[] services = null;
		  try {
		   services = PrintServiceLookup.lookupPrintServices(null, null);
		   for (int i = 0; i < services.length; i++) {
		    PrintServiceAttribute attr = services[i].getAttribute(PrinterName.class);
		    sPrinterName = ((PrinterName) attr).getValue();
		    
		    System.out.println("sPrinterName:"+sPrinterName+"<->sPropPrinterName:"+sPrinter);

		    if (sPrinterName.indexOf(sPrinter) >= 0) {
		    
		     psZebra = services[i];
		     break;
		    }
		   }
		   if (psZebra == null) {
		    System.out.println("Zebra printer is not found.");
		    return;
		   }
		   
		   // tutaj wysylam do drukarki 
		   System.out.println("Zebra printer is found.: " + sPrinterName);
		   DocPrintJob job = psZebra.createPrintJob();

		   if (job == null)
		   {
			   System.out.println("Job null");
		   }
		   
		   // getBytes uses the platform default charset, so how non-ASCII characters reach the
		   // printer depends on the machine's encoding.
		   byte[] by = sCode.getBytes();
		   System.out.println("WYDRUK:" + sCode);
		   // AUTOSENSE leaves it to the print service to work out the document type from the
		   // bytes.
		   DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
		   System.out.println("Budowa obiektu DocFlavor");

		   Doc doc = new SimpleDoc(by, flavor, null);
		   System.out.println("Budowa obiektu Doc");
		   System.out.println("Budowa obiektu PrintRequestAttributeSet ");
		   PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		   pras.add(new Copies(1));
		   if (job == null)
		   {
			   System.out.println("doc null");
		   
		   }
		   
		  
		   try {
		    System.out.println("Wydruk...");
		    job.print(doc, pras);
		   } catch (Exception e) {
		    throw e;
		   }
		   System.out.println("WYDRUK OK:");
		  } catch (Exception e) {
		   System.out.println(e.getLocalizedMessage());
		   e.printStackTrace();
		  }
		
	}


}
