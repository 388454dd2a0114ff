/*
 * Keeps the anonymous-evaluator settings page in step with the evaluation-content rows of its
 * parent task page, and fills evaluator rows with generated accounts and passwords. The target
 * contents are the parent's contententryentity rows whose ids were passed in the
 * contententryentityids show parameter. Each sync method writes the same header field or sub-entry
 * to all of those contents and then refreshes the parent grid, while initializeData copies the
 * other way, from one content into the page. The generation methods first check through
 * isAccountEnough that the account digit count can yield enough distinct accounts, and only then
 * rebuild entryentity.
 */
package kd.sihc.soeem.business.domain.setanonevaluator;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>匿名评委设置页面与评估内容之间的数据同步，以及匿名账号/密码的生成</p>
 * 页面的评委信息分录(entryentity)对应评估内容的匿名评价者子分录(evaluatoranonsubentry)，
 * 外部评委分录(outerentryentity)按行对应评估内容的匿名外部评价者子分录(anonoutsidersubentry)。
 */
public class SetAnonEvaluatorHelper {

    /** 评估内容上的匿名评委设置字段，与页面字段同名 */
    private static final List<String> CONTENT_FIELDS = Arrays.asList("specificevaluator", "evalmainbody", "evaluatornummax",
            "anonmode", "accountletter", "accountnumdigit", "pwdletter", "pwdspecialsymbol", "pwdnumdigit", "evaluatorscope",
            "setouterevaluator");

    /**
     * One shared generator supplies every digit string for both accounts and passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 用评估内容的匿名评委信息初始化页面（页面刷新时重新初始化）
     */
    public static void initializeData(DynamicObject contentEntry, IFormView view) {
        IDataModel model = view.getModel();
        // Header fields are copied one by one under the same names, so a field added to
        // CONTENT_FIELDS must exist both on the page and on the content.
        for (String field : CONTENT_FIELDS) {
            model.getDataEntity().set(field, contentEntry.get(field));
        }
        // Both page entries are emptied first so that no rows from an earlier load remain, and so
        // that copyRows, which numbers from the current size, starts seq at 1.
        model.deleteEntryData("entryentity");
        model.deleteEntryData("outerentryentity");
        copyRows(contentEntry.getDynamicObjectCollection("evaluatoranonsubentry"), model.getEntryEntity("entryentity"));
        copyRows(contentEntry.getDynamicObjectCollection("anonoutsidersubentry"), model.getEntryEntity("outerentryentity"));
    }

    /** 字母字段只能为空或由英文字母组成 */
    public static boolean isMatchLetter(String letter) {
        // The star also accepts a value with no characters. Any digit, space or non-ASCII letter
        // fails, so "ab" passes and "a1" does not.
        return letter == null || letter.matches("[A-Za-z]*");
    }

    /** 特殊符号字段只能为空或由特殊符号组成 */
    public static boolean isSpecialSymbol(String symbol) {
        // In Java regex \p{Punct} is the ASCII punctuation set, so "#!" passes while a letter, a
        // digit or a full-width symbol fails.
        return symbol == null || symbol.matches("\\p{Punct}*");
    }

    /** 页面字段修改后同步到评估内容 */
    public static void syncAnonEvaluatorToContentEntity(IFormView view, String name) {
        // The value is read once from the page header and written unchanged to every selected
        // content.
        Object value = view.getModel().getDataEntity().get(name);
        for (DynamicObject content : getContents(view)) {
            content.set(name, value);
        }
        updateParent(view);
    }

    /** 外部评委分录的字段修改后同步到评估内容同一行 */
    public static void syncOuterEvaluatorInfoToParent(IFormView view, String name, ChangeData changeData) {
        for (DynamicObject content : getContents(view)) {
            DynamicObjectCollection outers = content.getDynamicObjectCollection("anonoutsidersubentry");
            // A content whose outsider sub-entry is shorter than the changed row index is skipped
            // rather than extended, because rows are matched by position between page and content.
            if (changeData.getRowIndex() >= 0 && changeData.getRowIndex() < outers.size()) {
                outers.get(changeData.getRowIndex()).set(name, changeData.getNewValue());
            }
        }
        updateParent(view);
    }

    /** 清空评估内容的子分录 */
    public static void syncDeleteSubEntryToParent(IFormView view, String subEntryName) {
        for (DynamicObject content : getContents(view)) {
            content.getDynamicObjectCollection(subEntryName).clear();
        }
        updateParent(view);
    }

    /** 按评价者人数上限和账号/密码生成方式生成评委账号 */
    public static void generateAccount(IFormView view) {
        IDataModel model = view.getModel();
        // evaluatornummax is both the number of rows to create and the number of distinct accounts
        // needed.
        int number = model.getDataEntity().getInt("evaluatornummax");
        if (!isAccountEnough(view, number)) {
            return;
        }
        // Old rows are removed only after the capacity check passes, so a rejected request leaves
        // the existing evaluators untouched.
        model.deleteEntryData("entryentity");
        // A new set is made for each call, so accounts are unique within this batch only and are
        // not checked against accounts stored elsewhere.
        Set<String> accounts = new HashSet<>(number);
        for (int row : model.batchCreateNewEntryRow("entryentity", number)) {
            setAccount(model, row, accounts);
        }
    }

    /** 页面评委信息分录同步到评估内容的匿名评价者子分录 */
    public static void syncEvaluatorSubEntryToParent(IFormView view) {
        replaceSubEntry(view, "entryentity", "evaluatoranonsubentry");
    }

    /** 新增外部评委分录行后，评估内容同步新增一行 */
    public static void synAddOuterEvaluatorEntryToParent(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("outerentryentity");
        for (DynamicObject content : getContents(view)) {
            // Only the last page row is copied into each content, as the one just appended;
            // copyRows gives it a new id and the next seq there.
            copyRows(rows.subList(rows.size() - 1, rows.size()), content.getDynamicObjectCollection("anonoutsidersubentry"));
        }
        updateParent(view);
    }

    /** 删除外部评委分录行后，评估内容的外部评委子分录与页面保持一致 */
    public static void syncDeleteEvaluatorEntryToParent(IFormView view) {
        replaceSubEntry(view, "outerentryentity", "anonoutsidersubentry");
    }

    /** 评估内容的子分录换成页面分录的行 */
    private static void replaceSubEntry(IFormView view, String entryName, String subEntryName) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryName);
        for (DynamicObject content : getContents(view)) {
            DynamicObjectCollection subEntry = content.getDynamicObjectCollection(subEntryName);
            // Clearing before copying makes the sub-entry an exact copy of the page entry, which
            // also covers rows that were deleted or reordered.
            subEntry.clear();
            copyRows(rows, subEntry);
        }
        updateParent(view);
    }

    /** 按评价主体生成评委：每个主体按参评人数生成带账号/密码的评委 */
    public static void setEvaluatorBodyWithAccount(IFormView view, DynamicObjectCollection bodies) {
        IDataModel model = view.getModel();
        // If any participant count is negative, -1 is passed so that isAccountEnough shows the
        // negative-count tip. Otherwise the check uses the sum: bodies of 30 and 80 need 110
        // accounts, which fails with two digits (100 accounts) and passes with three.
        if (!isAccountEnough(view, bodies.stream().anyMatch(body -> body.getInt("participantnumber") < 0) ? -1
                : bodies.stream().mapToInt(body -> body.getInt("participantnumber")).sum())) {
            return;
        }
        model.deleteEntryData("entryentity");
        // The set is shared across all bodies, so accounts stay distinct over the whole generated
        // list, not only within one body.
        Set<String> accounts = new HashSet<>(16);
        for (DynamicObject body : bodies) {
            // Each body yields participantnumber rows, each carrying the body's name, weight,
            // count and description plus its own account and password.
            for (int row : model.batchCreateNewEntryRow("entryentity", body.getInt("participantnumber"))) {
                setBody(model, row, body);
                setAccount(model, row, accounts);
            }
        }
    }

    /** 按评价主体生成评委：不生成账号，每个主体一行 */
    public static void setEvaluatorBodyWithoutAccount(IFormView view, DynamicObjectCollection bodies) {
        IDataModel model = view.getModel();
        // Without accounts each body gets exactly one row, so no capacity check is needed.
        model.deleteEntryData("entryentity");
        for (DynamicObject body : bodies) {
            setBody(model, model.createNewEntryRow("entryentity"), body);
        }
    }

    /**
     * 匿名任务的评价者人数：有特定评委的内容计其评委和外部评委行数，否则计评价者人数上限
     */
    public static void setEvalNum(IFormView taskView) {
        IDataModel model = taskView.getModel();
        // Only anonymous tasks (realorcryptonym 2) get a count; for other tasks evalnum is left as
        // it is.
        if (!HRStringUtils.equals("2", String.valueOf(model.getValue("realorcryptonym")))) {
            return;
        }
        int evalNum = 0;
        for (DynamicObject content : model.getEntryEntity("contententryentity")) {
            // For example, a content with specificevaluator 10 holding 3 evaluator rows and 2
            // outsider rows adds 5. Another content with evaluatornummax 8 adds 8, giving evalnum
            // 13.
            evalNum += HRStringUtils.equals("10", content.getString("specificevaluator"))
                    ? content.getDynamicObjectCollection("evaluatoranonsubentry").size()
                            + content.getDynamicObjectCollection("anonoutsidersubentry").size()
                    : content.getInt("evaluatornummax");
        }
        model.setValue("evalnum", evalNum);
    }

    /** 新增的评估内容取其他评估内容的匿名评委设置（匿名评委设置对任务的全部内容一致） */
    public static void syncAnonEvaluatorInfoToContent(IFormView taskView, DynamicObject content) {
        for (DynamicObject other : taskView.getModel().getEntryEntity("contententryentity")) {
            // The comparison is by identity, so the new row itself is skipped. The first other
            // content becomes the source, and if there is no other content nothing is copied.
            if (other != content) {
                for (String field : CONTENT_FIELDS) {
                    content.set(field, other.get(field));
                }
                for (String subEntry : Arrays.asList("evaluatoranonsubentry", "anonoutsidersubentry")) {
                    // Each sub-entry is cleared before copying, so the new content ends up with
                    // exactly the source rows under fresh ids.
                    content.getDynamicObjectCollection(subEntry).clear();
                    copyRows(other.getDynamicObjectCollection(subEntry), content.getDynamicObjectCollection(subEntry));
                }
                // Stopping after the first source is enough because these settings are kept the
                // same on every content of the task.
                return;
            }
        }
    }

    /** 账号的随机数位数可生成的不重复账号（10 的位数次方个）不少于评委人数；不足或人数为负时提示，不生成 */
    private static boolean isAccountEnough(IFormView view, int number) {
        if (number < 0) {
            view.showTipNotification(ResManager.loadKDString("评价者人数不能为负数。", "SetAnonEvaluatorHelper_1",
                    "sihc-soeem-business"));
            return false;
        }
        int digit = view.getModel().getDataEntity().getInt("accountnumdigit");
        // Capacity is 10 to the power of accountnumdigit, the count of distinct digit strings
        // after the fixed letter prefix. For example, 3 digits allow 1000 accounts and 0 digits
        // allow only 1.
        if (Math.pow(10, digit) >= number) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString(
                "账号生成方式的“随机数”为%1$s位，至多生成%2$s个不重复的账号，少于评价者人数%3$s，请增加位数。",
                "SetAnonEvaluatorHelper_0", "sihc-soeem-business", digit, (long) Math.pow(10, digit), number));
        return false;
    }

    private static void setBody(IDataModel model, int row, DynamicObject body) {
        DynamicObject entry = model.getEntryRowEntity("entryentity", row);
        for (String field : Arrays.asList("evalbodynameanon", "evalbodyweightanon", "participantnumber", "descriptionanon")) {
            entry.set(field, body.get(field));
        }
    }

    /** 账号：字母 + 随机数（同一批内不重复）；密码：字母 + 特殊符号 + 随机数 */
    private static void setAccount(IDataModel model, int row, Set<String> accounts) {
        DynamicObject header = model.getDataEntity();
        String account;
        // Draws again until the set accepts a value it does not yet hold. The earlier capacity
        // check keeps the number of rows within the distinct values available, so the loop can
        // end, though it retries more often as the set fills.
        do {
            account = nullToEmpty(header.getString("accountletter")) + digits(header.getInt("accountnumdigit"));
        } while (!accounts.add(account));
        DynamicObject entry = model.getEntryRowEntity("entryentity", row);
        entry.set("accountanon", account);
        // Passwords are built per row from the same letter prefix and symbols plus a fresh digit
        // string, with no uniqueness check.
        entry.set("passwordanon", nullToEmpty(header.getString("pwdletter")) + nullToEmpty(header.getString("pwdspecialsymbol"))
                + digits(header.getInt("pwdnumdigit")));
    }

    private static String digits(int count) {
        // Each position is an independent digit from 0 to 9, so leading zeros are kept and the
        // length is exactly count. A count of zero gives an empty string.
        StringBuilder digits = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            digits.append(RANDOM.nextInt(10));
        }
        return digits.toString();
    }

    private static String nullToEmpty(String value) {
        // A blank prefix is read as empty, so it adds nothing to accounts and passwords instead of
        // the text null that concatenating a null would give.
        return HRStringUtils.isEmpty(value) ? "" : value;
    }

    /** 页面所设置的评估内容 */
    @SuppressWarnings("unchecked")
    private static List<DynamicObject> getContents(IFormView view) {
        // Ids arrive as a list in the show parameter and are compared as strings with each
        // content's id, so numeric and text ids match alike.
        List<Object> contentIds = (List<Object>) view.getFormShowParameter().getCustomParam("contententryentityids");
        Set<String> ids = contentIds.stream().map(String::valueOf).collect(Collectors.toSet());
        return view.getParentView().getModel().getEntryEntity("contententryentity").stream()
                .filter(content -> ids.contains(content.getString("id"))).collect(Collectors.toList());
    }

    private static void copyRows(List<DynamicObject> rows, DynamicObjectCollection target) {
        for (DynamicObject row : rows) {
            // Each copy takes the target's row type and the source's field values, then gets a
            // newly generated id and a seq that continues after the existing rows; appending to 3
            // rows gives seq 4.
            DynamicObject copy = new DynamicObject(target.getDynamicObjectType());
            HRDynamicObjectUtils.copy(row, copy);
            copy.set("id", ID.genLongId());
            copy.set("seq", target.size() + 1);
            target.add(copy);
        }
    }

    private static void updateParent(IFormView view) {
        // Refreshes only the parent's contententryentity grid, so the synced values show there.
        view.getParentView().updateView("contententryentity");
    }
}
