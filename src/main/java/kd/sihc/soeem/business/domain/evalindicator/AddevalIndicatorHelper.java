/*
 * Converts between a template's indicator and option entries and the indicator cards of one area
 * (open design, score or total evaluation) shown in a child view. Each AreaCard constant holds the
 * names of its card entry, its id, option and quote-group fields, and how template fields map to
 * card fields. The helper uses that table in both directions. createCardEntity builds cards from
 * template rows. saveData writes cards back and reorders the template rows, and append adds
 * library indicators to the template and the cards at once. The public entry points read the
 * entries from the parent view's model, and a subclass can pass other collections to the protected
 * saveData and append. The name checks compare names against the card rows of the area.
 */
package kd.sihc.soeem.business.domain.evalindicator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soeem.common.constants.tpl.EvaluationTplAreaEnum;
import kd.sihc.soeem.common.dto.OptionDTO;

/**
 * 测评模板维护-选择指标：模板指标分录（indicatorentryentity、optentryentity）与各区域指标卡片
 * （开放设计区 opendesignentry、记分区 recordentry、总评区 allevalentry）之间的数据转换
 */
public class AddevalIndicatorHelper {

    /**
     * Entry names on the parent view's model. The entry points pass these collections to saveData
     * and append as tplRows and tplOptions.
     */
    private static final String INDICATOR_ENTRY = "indicatorentryentity";
    private static final String OPTION_ENTRY = "optentryentity";

    /**
     * 各区域卡片的字段：卡片分录名、指标ID字段、选项字段、引用选项组字段，以及模板指标字段到卡片字段的对应（首个卡片字段用于回写）
     */
    private enum AreaCard {
        /**
         * Each mapping string has the form templateField:cardField[,cardField]. For example,
         * istemporary:indicatorsource,istemporaryopen copies istemporary into two card fields when
         * cards are built. Only the first listed card field is read back on save.
         */
        OPEN(EvaluationTplAreaEnum.OPEN_DESIGN, "opendesignentry", "indicator", "optnameopen", "quotegroupid",
                "indicatorname:indicatorname", "indicatortype:indicatortype", "indicatordescription:indicatordesc",
                "istemporary:indicatorsource,istemporaryopen", "isrequired:isrequiredopen", "pclayout:pclayoutopen",
                "indicatorclassify:indicatorclassify", "group:group", "isresrequired:isresrequiredopto"),
        /**
         * RECORD and ALL also carry weight, range, default and reason-threshold fields, which OPEN
         * lacks. They also give isresrequired two card fields, while OPEN gives it one.
         */
        RECORD(EvaluationTplAreaEnum.SCORE, "recordentry", "indicatoroa", "optnamerecord", "recordquotegroupid",
                "indicatorname:numindicatorname", "indicatortype:numindicatortype",
                "indicatordescription:numindicatordesc", "istemporary:soindicatorsource,istemporaryrecord",
                "isrequired:isrequiredrecord", "pclayout:pclayoutrecord", "indicatorclassify:scindicatorclassify",
                "group:scoregroup", "isresrequired:scoreisresrequired,isresrequiredoptr", "weight:scoreweight",
                "maximum:scoremaximum", "minimum:scoreminimum", "defaultmum:scoredefault",
                "needresscorebelow:scoreneedresscorebelow", "needresscorehigh:scoreneedresscorehigh"),
        ALL(EvaluationTplAreaEnum.TOTAL_EVAL, "allevalentry", "indicatorom", "optnameall", "allquotegroupid",
                "indicatorname:allindicatorname", "indicatortype:allindicatortype",
                "indicatordescription:allindicatordesc", "istemporary:alindicatorsource,istemporaryall",
                "isrequired:isrequiredall", "pclayout:pclayoutall", "indicatorclassify:allindicatorclassify",
                "group:allgroup", "isresrequired:totalisresrequired,isresrequiredopta", "weight:totalweight",
                "maximum:totalmaximum", "minimum:totalminimum", "defaultmum:totaldefalt",
                "needresscorebelow:totalneedresscorebelow", "needresscorehigh:totalneedresscorehigh");

        private final EvaluationTplAreaEnum area;
        private final String entry;
        private final String idField;
        private final String optionField;
        private final String quoteField;
        /**
         * LinkedHashMap keeps the declaration order of the mapping, so fields are copied in a
         * fixed order in both directions.
         */
        private final Map<String, List<String>> fields = new LinkedHashMap<>();

        AreaCard(EvaluationTplAreaEnum area, String entry, String idField, String optionField, String quoteField,
                String... mapping) {
            this.area = area;
            this.entry = entry;
            this.idField = idField;
            this.optionField = optionField;
            this.quoteField = quoteField;
            for (String pair : mapping) {
                String[] parts = pair.split(":");
                // A single card field such as "group" becomes a one-element list, so get(0) in
                // saveData and repeatName always has an element.
                fields.put(parts[0], Arrays.asList(parts[1].split(",")));
            }
        }

        /**
         * Finds the card by area code with a linear scan. It returns null for an unknown or null
         * code, and every caller then does nothing (or reports no repeat).
         */
        static AreaCard of(String areaCode) {
            for (AreaCard card : values()) {
                if (HRStringUtils.equals(card.area.getCode(), areaCode)) {
                    return card;
                }
            }
            return null;
        }
    }

    /**
     * Protected, so the task-level subclass can extend this class while all the work stays in
     * static methods.
     */
    protected AddevalIndicatorHelper() {
    }

    /**
     * 开放设计区：按模板指标生成卡片分录
     */
    public static void createOpenDesignEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption) {
        createCardEntity(view, AreaCard.OPEN, indicators, indicatorToOption);
    }

    /**
     * 记分区：按模板指标生成卡片分录
     */
    public static void createRecordEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption) {
        createCardEntity(view, AreaCard.RECORD, indicators, indicatorToOption);
    }

    /**
     * 总评区：按模板指标生成卡片分录
     */
    public static void createAllEvalEntity(IFormView view, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption) {
        createCardEntity(view, AreaCard.ALL, indicators, indicatorToOption);
    }

    /**
     * Clears the card entry first, so a repeated call replaces the cards and does not append to
     * them. The updateView call is what shows the rebuilt entry on screen.
     */
    private static void createCardEntity(IFormView view, AreaCard card, List<DynamicObject> indicators,
            Map<Long, List<DynamicObject>> indicatorToOption) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(card.entry);
        rows.clear();
        for (DynamicObject indicator : indicators) {
            // An indicator with no entry in the map gets an empty option list and so a card with
            // no option JSON.
            List<DynamicObject> options = indicatorToOption.getOrDefault(indicator.getLong("id"), Collections.emptyList());
            rows.add(cardRow(rows, card, indicator, options));
        }
        view.updateView(card.entry);
    }

    private static DynamicObject cardRow(DynamicObjectCollection rows, AreaCard card, DynamicObject indicator,
            List<DynamicObject> options) {
        // seq is computed before the row is added, so the size plus one gives the row's final
        // position. For example, the third card gets seq 3.
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("id", ID.genLongId());
        row.set("seq", rows.size() + 1);
        row.set(card.idField, indicator.getLong("id"));
        // Writes each template value into every card field mapped to it.
        card.fields.forEach((tplField, cardFields) -> cardFields.forEach(f -> row.set(f, indicator.get(tplField))));
        List<OptionDTO> optionDTOs = new ArrayList<>(options.size());
        for (DynamicObject option : options) {
            OptionDTO optionDTO = new OptionDTO();
            optionDTO.setName(option.getString("optname"));
            // A missing score stays null and is not read through getBigDecimal.
            optionDTO.setScore(option.get("optscore") == null ? null : option.getBigDecimal("optscore"));
            // The flag is carried as the text "true" or "false". replaceOptions parses it back
            // with Boolean.parseBoolean.
            optionDTO.setNeedResopt(String.valueOf(option.getBoolean("isneedresopt")));
            optionDTOs.add(optionDTO);
        }
        // An empty option list is stored as null, not "[]". saveData skips option replacement for
        // a card whose option field is null, so that indicator's template options are left as they
        // were.
        row.set(card.optionField, optionDTOs.isEmpty() ? null : SerializationUtils.toJsonString(optionDTOs));
        // The quote group is taken from the first option only, and an id of 0 is stored as null.
        long quoteGroupId = options.isEmpty() ? 0L : options.get(0).getLong("groupoptentryentityid");
        row.set(card.quoteField, quoteGroupId == 0L ? null : quoteGroupId);
        return row;
    }

    /**
     * 将区域卡片的指标（新增、修改、删除、排序）保存到模板的指标分录及选项分录
     */
    public static void saveDataToEvalTmp(IFormView view, String area) {
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            saveData(view, area, parentView, parentView.getModel().getEntryEntity(INDICATOR_ENTRY),
                    parentView.getModel().getEntryEntity(OPTION_ENTRY), parentView.getModel().getEntryEntity("areaentryentity"));
        }
    }

    /**
     * 区域卡片的指标保存到指标及选项分录（tplRows、tplOptions；区域取自 areas），并刷新其所在界面 ownerView
     */
    protected static void saveData(IFormView view, String area, IFormView ownerView, DynamicObjectCollection tplRows,
            DynamicObjectCollection tplOptions, DynamicObjectCollection areas) {
        AreaCard card = AreaCard.of(area);
        if (card == null) {
            return;
        }
        // Collects the template rows in card order. These rows replace this area's block in
        // tplRows further down.
        List<DynamicObject> areaRows = new ArrayList<>();
        for (DynamicObject cardRow : view.getModel().getEntryEntity(card.entry)) {
            long id = cardRow.getLong(card.idField);
            // A card with id 0 (not yet saved) never matches, so it always gets a new template
            // row.
            DynamicObject tplRow = tplRows.stream().filter(row -> id != 0L && row.getLong("id") == id).findFirst()
                    .orElse(null);
            if (tplRow == null) {
                tplRow = newIndicatorRow(areas, tplRows, area);
                // Writes the new template id back onto the card, so a later save finds and updates
                // the same template row instead of creating another.
                cardRow.set(card.idField, tplRow.getLong("id"));
            }
            for (Map.Entry<String, List<String>> field : card.fields.entrySet()) {
                // Only the first mapped card field is read back. For istemporary on OPEN that is
                // indicatorsource.
                tplRow.set(field.getKey(), cardRow.get(field.getValue().get(0)));
            }
            String optionText = cardRow.getString(card.optionField);
            // A null option field leaves the indicator's existing options untouched. Non-null JSON
            // replaces them all.
            if (optionText != null) {
                replaceOptions(tplOptions, tplRow, parseOptions(optionText), quoteGroupId(cardRow.get(card.quoteField)));
            }
            areaRows.add(tplRow);
        }
        // Rebuilds the order: rows of other areas keep their places, and this area's rows are
        // swapped in as one block where its first row stood. Template rows of this area with no
        // card are dropped. Example: tplRows are [A1(open), B1(score), A2(open)] and the open
        // cards are [A2, new A3]. A3 is appended during the loop, giving [A1, B1, A2, A3], and the
        // result is [A2, A3, B1], with A1 removed.
        List<DynamicObject> ordered = new ArrayList<>(tplRows.size());
        boolean placed = false;
        for (DynamicObject row : tplRows) {
            // String.valueOf turns a null areacode into "null", so such rows count as another area
            // and are kept.
            if (!HRStringUtils.equals(area, String.valueOf(row.get("areacode")))) {
                ordered.add(row);
            } else if (!placed) {
                ordered.addAll(areaRows);
                placed = true;
            }
        }
        // Reached only when tplRows held no row of this area. That happens only when there are
        // also no cards, because newIndicatorRow has already added a row for each new card.
        if (!placed) {
            ordered.addAll(areaRows);
        }
        tplRows.clear();
        tplRows.addAll(ordered);
        Set<Long> ids = tplRows.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // Drops the options whose indicator is no longer in tplRows, including the options of the
        // rows removed above.
        tplOptions.removeIf(option -> !ids.contains(option.getLong("indicator")));
        // seq is renumbered from 1 after removals and reordering, because the seq values set at
        // creation no longer match positions.
        renumber(tplRows);
        renumber(tplOptions);
        // Pushes the changed model data to the owning view.
        view.sendFormAction(ownerView);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int index = 0; index < rows.size(); index++) {
            rows.get(index).set("seq", index + 1);
        }
    }

    /**
     * Appends the row to tplRows at once, so the caller's loops and saveData's reordering see it.
     * The area reference is set only if an area row has the same acode. Otherwise it is left unset
     * while areacode is still stored.
     */
    private static DynamicObject newIndicatorRow(DynamicObjectCollection areas, DynamicObjectCollection tplRows,
            String area) {
        DynamicObject row = new DynamicObject(tplRows.getDynamicObjectType());
        row.set("id", ID.genLongId());
        row.set("seq", tplRows.size() + 1);
        row.set("areacode", area);
        areas.stream()
                .filter(areaRow -> HRStringUtils.equals(area, areaRow.getString("acode"))).findFirst()
                .ifPresent(areaRow -> row.set("area", areaRow.getLong("id")));
        tplRows.add(row);
        return row;
    }

    /**
     * Replaces the indicator's options wholesale. It copies the indicator type and istemporary
     * from tplRow as they are now, so callers must set those fields on tplRow before calling. The
     * quote group id is stored even when it is 0.
     */
    private static void replaceOptions(DynamicObjectCollection tplOptions, DynamicObject tplRow,
            List<OptionDTO> options, long quoteGroupId) {
        long indicatorId = tplRow.getLong("id");
        tplOptions.removeIf(option -> option.getLong("indicator") == indicatorId);
        for (OptionDTO optionDTO : options) {
            DynamicObject option = new DynamicObject(tplOptions.getDynamicObjectType());
            option.set("id", ID.genLongId());
            option.set("indicator", indicatorId);
            option.set("optname", optionDTO.getName());
            option.set("optscore", optionDTO.getScore());
            option.set("isneedresopt", Boolean.parseBoolean(optionDTO.getNeedResopt()));
            option.set("optindicatortype", tplRow.get("indicatortype"));
            option.set("istemporaryopt", tplRow.get("istemporary"));
            option.set("groupoptentryentityid", quoteGroupId);
            tplOptions.add(option);
        }
    }

    /**
     * The quote field can hold a DynamicObject (a base-data reference) or a plain number (as
     * cardRow writes it). Any other value, including null, gives 0.
     */
    private static long quoteGroupId(Object quoteGroup) {
        if (quoteGroup instanceof DynamicObject) {
            return ((DynamicObject) quoteGroup).getLong("id");
        }
        return quoteGroup instanceof Number ? ((Number) quoteGroup).longValue() : 0L;
    }

    /**
     * Reads a JSON array of OptionDTO into a fixed-size list. Malformed text becomes an
     * IllegalArgumentException that propagates out of saveData.
     */
    private static List<OptionDTO> parseOptions(String optionText) {
        try {
            return Arrays.asList(new ObjectMapper().readValue(optionText, OptionDTO[].class));
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid options: " + optionText, e);
        }
    }

    /**
     * 批量追加测评指标库的指标到当前区域：生成模板指标（引用指标库）及其选项，并生成卡片分录
     */
    public static void appendEntity(IFormView view, DynamicObject[] indicators) {
        IFormView parentView = view.getParentView();
        if (parentView != null) {
            append(view, indicators, parentView.getModel().getEntryEntity(INDICATOR_ENTRY),
                    parentView.getModel().getEntryEntity(OPTION_ENTRY), parentView.getModel().getEntryEntity("areaentryentity"));
        }
    }

    /**
     * 指标库的指标追加到指标及选项分录（tplRows、tplOptions；区域取自 areas）及当前区域的卡片
     */
    protected static void append(IFormView view, DynamicObject[] indicators, DynamicObjectCollection tplRows,
            DynamicObjectCollection tplOptions, DynamicObjectCollection areas) {
        // The area comes from the view's "areacode" custom parameter. An unknown or absent code
        // adds nothing.
        String area = view.getFormShowParameter().getCustomParam("areacode");
        AreaCard card = AreaCard.of(area);
        if (card == null) {
            return;
        }
        DynamicObjectCollection cardRows = view.getModel().getEntryEntity(card.entry);
        for (DynamicObject indicator : indicators) {
            if (indicator == null) {
                continue;
            }
            DynamicObject tplRow = newIndicatorRow(areas, tplRows, area);
            // The template row references the library indicator and takes its type, name and
            // description. istemporary and indicatorclassify get the fixed codes shown.
            tplRow.set("indicatorbase", indicator);
            tplRow.set("indicatortype", indicator.getString("indicatortype"));
            tplRow.set("indicatorname", indicator.getString("name"));
            tplRow.set("indicatordescription", indicator.getString("description"));
            tplRow.set("istemporary", "0");
            tplRow.set("indicatorclassify", "1");
            DynamicObject quoteGroup = indicator.getDynamicObject("quotegroupid");
            List<OptionDTO> options = new ArrayList<>();
            // With radiogroupfield "1" and a quote group set, the options come from the group's
            // optiongroup rows. Otherwise they come from the indicator's manuallyentity rows.
            // Options get no score, and their reason flag is false.
            if (HRStringUtils.equals("1", indicator.getString("radiogroupfield")) && quoteGroup != null) {
                for (DynamicObject groupOption : quoteGroup.getDynamicObjectCollection("optiongroup")) {
                    options.add(option(groupOption.getString("evaname")));
                }
            } else {
                for (DynamicObject manualOption : indicator.getDynamicObjectCollection("manuallyentity")) {
                    options.add(option(manualOption.getString("entityname")));
                }
            }
            // The quote group id is saved whenever the library indicator has a group, even if the
            // options came from the manual entries.
            replaceOptions(tplOptions, tplRow, options, quoteGroup == null ? 0L : quoteGroup.getLong("id"));
            // Reads back the options just created, so the card's option JSON and quote group come
            // from the template data written above.
            List<DynamicObject> rowOptions = tplOptions.stream()
                    .filter(option -> option.getLong("indicator") == tplRow.getLong("id")).collect(Collectors.toList());
            cardRows.add(cardRow(cardRows, card, tplRow, rowOptions));
        }
    }

    private static OptionDTO option(String name) {
        OptionDTO optionDTO = new OptionDTO();
        optionDTO.setName(name);
        optionDTO.setNeedResopt(String.valueOf(false));
        return optionDTO;
    }

    /**
     * 选项名称及是否需要原因，按 OptionDTO 列表的 JSON 保存在卡片的选项字段
     */
    public static StringBuilder optionNameAndIsNeedres(DynamicObjectCollection options) {
        List<OptionDTO> optionDTOs = new ArrayList<>(options.size());
        for (DynamicObject option : options) {
            OptionDTO optionDTO = new OptionDTO();
            optionDTO.setName(option.getString("optname"));
            optionDTO.setNeedResopt(String.valueOf(option.getBoolean("isneedresopt")));
            optionDTOs.add(optionDTO);
        }
        return new StringBuilder(SerializationUtils.toJsonString(optionDTOs));
    }

    /**
     * 校验指标名称在当前区域是否重复（编辑的指标自身除外），重复时提示
     */
    public static Boolean indNameRepeatValidate(IFormView view, DynamicObject[] dys, String area) {
        return showRepeatName(view, repeatName(view, dys, area));
    }

    /**
     * 指标编辑弹窗中校验指标名称在所属区域是否重复，提示显示在弹窗上
     */
    public static Boolean RadioIndNameRepeatValidate(IFormView view, DynamicObject[] dys, String area) {
        // Compares against the cards on the parent view but shows the tip on this view. Without a
        // parent view, it returns FALSE and shows nothing.
        return showRepeatName(view, view.getParentView() == null ? null : repeatName(view.getParentView(), dys, area));
    }

    private static Boolean showRepeatName(IFormView view, String repeatName) {
        if (repeatName == null) {
            return Boolean.FALSE;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("指标名称“%s”重复。",
                "AddevalIndicatorHelper_0", "sihc-soeem-business"), repeatName));
        return Boolean.TRUE;
    }

    /**
     * Checks each candidate name, trimmed, against the trimmed names on the area's cards, and
     * returns the first name that repeats, untrimmed. Empty candidate names are skipped. A
     * candidate's dyid excludes the card being edited, and a dyid of 0 compares against all cards.
     */
    private static String repeatName(IFormView cardView, DynamicObject[] dys, String area) {
        AreaCard card = AreaCard.of(area);
        if (card == null) {
            return null;
        }
        // The card field that holds the name, for example numindicatorname on RECORD cards.
        String nameField = card.fields.get("indicatorname").get(0);
        for (DynamicObject dy : dys) {
            String name = dy == null ? null : dy.getString("indicatorname");
            if (HRStringUtils.isEmpty(name)) {
                continue;
            }
            long editedId = dy.getLong("dyid");
            boolean repeat = cardView.getModel().getEntryEntity(card.entry).stream()
                    .anyMatch(row -> (editedId == 0L || row.getLong(card.idField) != editedId)
                            && Objects.equals(name.trim(), row.getString(nameField) == null ? null
                            : row.getString(nameField).trim()));
            if (repeat) {
                return name;
            }
        }
        return null;
    }
}
