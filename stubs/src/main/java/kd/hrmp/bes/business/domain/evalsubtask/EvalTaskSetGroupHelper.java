// Stand-in for the evaluation service's group helper of a task: as the template's, on the groups and indicators of a task content.
package kd.hrmp.bes.business.domain.evalsubtask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.hrmp.bes.business.domain.evalindicator.EvalSetGroupHelper;

public class EvalTaskSetGroupHelper extends EvalSetGroupHelper {

    public static void createOPenDesignData(List<DynamicObject> indicators, IFormView view) {
        fill(indicators, view, contentGroups(view), "entryentity", "pointername", "combofield", "1");
    }

    public static void createScoreData(List<DynamicObject> indicators, IFormView view) {
        fill(indicators, view, contentGroups(view), "scoreentryentity", "indicatorname", "group", "0");
    }

    /** The groups of the content the set-group form works on (the task bill is two forms up). */
    private static DynamicObjectCollection contentGroups(IFormView view) {
        Object contentId = view.getFormShowParameter().getCustomParam("contententryentityid");
        return view.getParentView().getParentView().getModel().getEntryEntity("contententryentity").stream()
                .filter(content -> content.getPkValue().equals(contentId)).findFirst()
                .map(content -> content.getDynamicObjectCollection("groupsubentry")).orElse(new DynamicObjectCollection());
    }

    public static void refreshField(IFormView taskView) {
        for (DynamicObject content : taskView.getModel().getEntryEntity("contententryentity")) {
            refresh(content.getDynamicObjectCollection("groupsubentry"), content.getDynamicObjectCollection("indicatorsubentry"));
        }
    }
}
