/*
 * Shows the text passed in the errorMsg custom parameter on the labelap label, once the base
 * plugin has handled new-data creation.
 */
package kd.sihc.soeem.formplugin.web.login;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class MobileLoginErrorPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String errorMsg = (String) this.getView().getFormShowParameter().getCustomParam("errorMsg");
        Label labelap = this.getView().getControl("labelap");
        labelap.setText(errorMsg);
    }
}
