package kd.sihc.soeem.formplugin.mobile.evalonline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.FormHost;
import host.HostView;

class EvalOnlineMobTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.startForEvaluator();
    }

    @Test
    void evaluatorAnswersOnThePersonsTabAndSubmits() {
        HostView mobile = FormHost.open("soeem_evalonlinepc_mobile", Collections.singletonMap("bizCustomParam", "9201"));
        HostView info = mobile.openChild(0);
        assertEquals("Zhang San", info.getControl("pernamecard").getState().get("text"));
        assertEquals("95.00分", info.getControl("perscore").getState().get("text"));

        mobile.openChild(2).edit("score", "80", 0);
        assertEquals("80.00分", info.getControl("perscore").getState().get("text"));
        mobile.click("btn_submit");
        mobile.confirm(MessageBoxResult.Yes);
        DynamicObject subTask = TaskSeed.subTask(9001);
        assertEquals("C", subTask.getString("taskstatus"));
        assertEquals(0, new BigDecimal(80).compareTo(subTask.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> row.getLong("evalindicatorentryid") == 60).findFirst().get().getBigDecimal("numerical")));
        assertEquals("evatabpage_82_1", ((Tab) mobile.getControl("tabap")).getCurrentTab());
        assertEquals("Li Si", mobile.openChild(0).getControl("pernamecard").getState().get("text"));
    }
}
