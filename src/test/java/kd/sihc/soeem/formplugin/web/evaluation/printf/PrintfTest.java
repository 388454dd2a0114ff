/*
 * Prints the offline sheet of template 801 under two print templates. printOfflineSheet sets the
 * print template on the editor, steps forward, saves, opens the preview, picks key_three in its
 * list box and returns every line the preview has shown. The tests then search that output for the
 * print plugin used, the header row and the numbered or listed fields.
 */
package kd.sihc.soeem.formplugin.web.evaluation.printf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.sihc.soeem.formplugin.web.TemplateSeed;

import host.HostView;

class PrintfTest {

    @BeforeEach
    void seed() throws Exception {
        TemplateSeed.load();
    }

    /** Previews template 801 (saved with this print template) and prints its offline sheet. */
    private static List<String> printOfflineSheet(long printTemplate) {
        HostView template = TemplateSeed.editTemplate();
        template.getModel().setValue("printtpl", printTemplate);
        template.click("bar_next");
        template.click("bar_save");
        template.operate("preview");
        HostView preview = template.lastOpenChild();
        // key_three is the list box item that triggers the print; its output is read back through
        // getSeen.
        preview.clickListboxItem("listboxap", "key_three");
        return preview.getSeen();
    }

    @Test
    void cadreSelectionSheetHasAColumnPerSingleChoiceOptionAndNumbersTheIndicators() {
        List<String> printed = printOfflineSheet(901L);
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("print TaskCadreSelectPrintfPlugin of soeem_evaltask")));
        // With print template 901 there is one column per single-choice option, in the order
        // Excellent, Fair, Good, Poor, and indicator names get their number as a prefix, as in
        // "1.Work quality".
        assertTrue(printed.contains("    | Excellent | Fair | Good | Poor |"));
        assertTrue(printed.stream().anyMatch(line -> line.contains("indicatorname=1.Work quality")));
        assertTrue(printed.stream().anyMatch(line -> line.contains("indicatorname=3.Comments")));
    }

    @Test
    void appraisalSheetHasAColumnPerIndicatorAndTheOptionsOfTheOtherAreas() {
        List<String> printed = printOfflineSheet(902L);
        // With print template 902 there is one column per indicator, and the options appear as a
        // comma-joined list in Text5.
        assertTrue(printed.contains("    | Attendance score | Work quality | Work attitude | Comments |"));
        assertTrue(printed.contains("  Text5 = Excellent,Fair,Good,Poor;"));
    }
}
