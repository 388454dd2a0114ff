// Stand-in for the Cosmic platform's print service: the host prints the rows with the template's plug-in (no layout is rendered).
package kd.bos.print.service;

import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

import host.Printer;

public class BosPrintServiceHelper {

    public static PrtAttach execPrint(PrintWork printWork) {
        return Printer.print(printWork);
    }
}
