// Stand-in for the Cosmic platform's plug-in of a mobile bill page: a form plug-in, with the events the host fires.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobBillPlugIn extends AbstractFormPlugin {
}
