/*
 * Checks the tracking lists of evaluated objects: the progress of each person and organisation,
 * the link to a person's progress detail, and the result lists with their totals, votes and
 * export. Seed data starts the tracked tasks before each test. Lists are opened by task id and by
 * a node key made of the list kind and the content id.
 */
package kd.sihc.soeem.formplugin.web.track.obj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.sihc.soeem.formplugin.web.TaskSeed;

import host.DataStore;
import host.FormHost;
import host.HostView;

class TrackObjTest {

    @BeforeEach
    void seed() throws Exception {
        TaskSeed.startForTracking();
    }

    /**
     * Returns the displayed values of one column, in row order.
     */
    private static List<Object> column(HostView list, String column) {
        return list.getListDisplay().stream().map(row -> row.get(column)).collect(Collectors.toList());
    }

    @Test
    void evaluatedPersonsAndOrganisationsShowTheirProgress() {
        HostView persons = TaskSeed.trackingList(1001L, "evaluated15");
        assertEquals(Arrays.asList("1/2", "0/1"), column(persons, "evalprogress"));
        // Selecting list row 9501 opens the detail form with the content person entry id 81, not
        // the list row's own key.
        persons.selectRows(9501L);
        persons.operate("progressdetail");
        assertEquals("soeem_evalobjprodetail", persons.lastOpenChild().getFormShowParameter().getFormId());
        assertEquals(81L, (long) persons.lastOpenChild().getFormShowParameter().getCustomParam("objinfoperentryid"));

        HostView orgs = TaskSeed.trackingList(1003L, "evaluated35");
        assertEquals(Arrays.asList("1/2", "1/1"), column(orgs, "evalprogress"));
    }

    @Test
    void resultsByPersonShowAndExportTheTotalScoreAtTheContentsAccuracy() {
        // the seed's whole-number totals export as decimals
        assertEquals(2, TaskSeed.trackingList(1001L, "resultdata15").export().size());
        // Zhang San's evaluators' totals as their pages show them: 72.01 (72.012) by Zhao Liu, 98.02 (98.016) by Wang Wu
        DataStore.rows("soeem_evalsubtask").stream().filter(subTask -> subTask.getLong("id") == 9003L).findFirst().get()
                .getDynamicObjectCollection("entryentity").get(1).set("numerical", new BigDecimal("90.03"));
        // One evaluator's stored answer is changed and the other's score is resubmitted. The
        // expected 85.02 is the mean of the two totals as shown, 72.01 and 98.02, which gives
        // 85.015 rounded up. The mean of the unrounded 72.012 and 98.016 would be 85.014.
        HostView online = FormHost.open("soeem_evalonlinepc", Collections.singletonMap("bizCustomParam", "9201"));
        online.openChild(1).edit("score", "95.04", 0);
        online.operate("dosubmit");
        online.confirm(MessageBoxResult.Yes);
        HostView results = TaskSeed.trackingList(1001L, "resultdata15");
        assertEquals(Arrays.asList("85.02", "0.00"), column(results, "totalscore"));
        List<List<Object>> exported = results.export();
        // The first recorded line is the export header, split on " | " to find the total score
        // column. Its first field carries a prefix but is not the one looked for.
        int totalScore = Arrays.asList(results.getSeen().get(0).split(" \\| ")).indexOf("totalscore");
        assertEquals(Arrays.asList("85.02", "0.00"), exported.stream().map(row -> row.get(totalScore).toString())
                .collect(Collectors.toList()));
    }

    @Test
    void resultsByOrganisationOfAnOverallEvaluationShowAndExportTheVotes() {
        HostView results = TaskSeed.trackingList(1003L, "resultdata35");
        // An overall evaluation has no total score column; its vote and ratio columns are suffixed
        // 381.
        assertFalse(results.getListDisplay().get(0).containsKey("totalscore"));
        assertEquals(Arrays.asList("1", "1"), column(results, "optvotes381"));
        assertEquals(Arrays.asList("100%", "100%"), column(results, "optratio381"));
        results.export();
        // The header lists the option columns last, under their option labels.
        assertEquals("exported: id | evaltask | taskcontentid | objinfoorgentryid | orgname | orgnumber | noscoreentry"
                + " | totalevalnum | completeevalnum | reviewednum | waiverevalnum | 优秀票数 | 优秀占比 | 称职票数 | 称职占比",
                results.getSeen().get(0));
    }
}
