// Stand-in for the Cosmic platform's show parameter of a mobile bill page.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
