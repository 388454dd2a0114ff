// Stand-in for the evaluation service's form helpers of the tracking detail pages: panels made at run time in a
// container, the result forms shown in them, and the operation-result form of a batch.
package kd.hrmp.bes.business.formservice;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.metadata.form.container.FlexPanelAp;

public class EvalDetailFormService {

    /** Adds to the container a panel whose key is the container's key and the id. */
    public void buildContainer(String containerKey, IFormView view, String id, FlexPanelAp panel) {
        panel.setKey(containerKey.concat(id));
        Container container = view.getControl(containerKey);
        container.addControls(Collections.singletonList(panel.createControl()));
    }

    /** Shows the form in the panel with the params. */
    public void showResAnalyForm(String formId, IFormView view, FlexPanelAp panel, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(panel.getKey());
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }

    /** The platform's operation-result form (bos_operationresult) with the title and a line a failure. */
    public FormShowParameter generateBosOperationResultFormShowParam(String title, List<String> errors,
            boolean success) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("errorList", errors);
        parameter.setCustomParam("success", success);
        return parameter;
    }
}
