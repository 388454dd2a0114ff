// Stand-in for the Cosmic platform's show parameter of a bill.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
