package kd.sihc.soeem.formplugin.web;

import java.nio.file.Paths;
import java.util.Collections;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

import host.DataStore;
import host.FormHost;
import host.HostView;

/**
 * The evaluation template and indicator library of src/test/resources/indicators.json, and a template's child forms.
 */
public final class TemplateSeed {

    /**
     * Static helpers only.
     */
    private TemplateSeed() {
    }

    /**
     * Clears the store first, so each test starts from the file alone.
     */
    public static void load() throws Exception {
        DataStore.clear();
        DataStore.load(Paths.get("src/test/resources/indicators.json"));
    }

    /** Opens template 801 and, in it, a form of one of its areas, as the template editor shows them. */
    public static HostView openOnTemplate(String formId, String areaCode) {
        HostView template = FormHost.open("soeem_evaltemp", Collections.singletonMap("pkId", 801L));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.EDIT);
        // The area code selects which area of template 801 the child form works on.
        parameter.setCustomParam("areacode", areaCode);
        template.showForm(parameter);
        return template.lastOpenChild();
    }

    /** The edit form of the first indicator of an entry of a template area's indicator list; the list is its parent. */
    public static HostView editFirstIndicator(String areaCode, String entry) {
        HostView area = openOnTemplate("soeem_addindicatorlist", areaCode);
        area.selectEntryRows(entry, 0);
        area.operate("editentry");
        return area.lastOpenChild();
    }

    /** Opens template 801 in the template editor and starts editing it. */
    public static HostView editTemplate() {
        HostView template = FormHost.open("soeem_evaltemp", Collections.singletonMap("pkId", 801L));
        // The template opens read-only; bar_modify switches it to editing.
        template.click("bar_modify");
        return template;
    }

    /** The template's indicator row with this name, or none. */
    public static DynamicObject indicator(HostView child, String name) {
        // Reads the parent's model, so the child must have been opened on the template. Returns
        // null when no row has the name.
        return child.getParentView().getModel().getEntryEntity("indicatorentryentity").stream()
                .filter(row -> name.equals(row.getString("indicatorname"))).findFirst().orElse(null);
    }
}
