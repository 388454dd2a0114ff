/*
 * Checks the template preview: opening soeem_evalpcview_group for template 801 in "pc" mode opens
 * one child form per template group. The first child, Ability, lists its indicators as cards whose
 * number, type label, value range, weight and option texts are rendered as display strings.
 * TemplateSeed.load runs and the form is reopened into the groups field before each test.
 */
package kd.sihc.soeem.formplugin.web.evalpreview.temp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.FormHost;
import host.HostView;

class EvalTempViewTest {

    private HostView groups;

    @BeforeEach
    void open() throws Exception {
        TemplateSeed.load();
        Map<String, Object> params = new HashMap<>();
        params.put("pkid", 801L);
        params.put("type", "pc");
        groups = FormHost.open("soeem_evalpcview_group", params);
    }

    @Test
    void groupPreviewShowsOneFormAGroupOfTheTemplate() {
        // The groups come in the order Ability, 其他, 总体评价, read from each child's groupname custom
        // parameter.
        assertEquals(Arrays.asList("Ability", "其他", "总体评价"), groups.getChildren().stream()
                .map(child -> (String) child.getFormShowParameter().getCustomParam("groupname"))
                .collect(Collectors.toList()));
    }

    @Test
    void indicatorsPreviewShowsEachIndicatorCardByItsType() {
        HostView ability = groups.getChildren().get(0);
        assertEquals("1.", ability.getModel().getValue("num", 0));
        // Row 0 is a numeric indicator: its range of 0 to 100 with 2 decimals and its 40% weight
        // appear as formatted text.
        assertEquals("【数值】", ability.getModel().getValue("type", 0));
        assertEquals("分值范围：0.00 - 100.00，2位小数", ability.getModel().getValue("numvalue", 0));
        assertEquals("40%", ability.getModel().getValue("weight", 0));
        assertEquals("【单选】", ability.getModel().getValue("type", 1));
        assertEquals("Excellent", ability.getModel().getValue("sin_text0", 1));
        // Row 1 is a single-choice card; the entry control's per-row visibility state shows
        // cardentryreason and hides sin_selectbox2 on that row.
        assertEquals(Boolean.TRUE, ability.getControl("entryentity").getState().get("visible[1].cardentryreason"));
        assertEquals(Boolean.FALSE, ability.getControl("entryentity").getState().get("visible[1].sin_selectbox2"));
    }
}
