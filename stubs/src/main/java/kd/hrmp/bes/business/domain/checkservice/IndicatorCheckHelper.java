// Stand-in for the evaluation service's indicator checks: the score settings of a template before it is saved.
package kd.hrmp.bes.business.domain.checkservice;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.dto.CheckValidateMsg;

public class IndicatorCheckHelper {

    /**
     * A numeric score indicator needs a range (maximum above minimum), shown as a tip; with a weighted sum
     * ("calcmethod" 1) the weights of the score area add up to 100, shown in a message box.
     */
    public static CheckValidateMsg scoreIndicatorSetSaveCheck(DynamicObject template) {
        CheckValidateMsg msg = new CheckValidateMsg();
        check(template.getDynamicObjectCollection("indicatorentryentity"), template.getString("calcmethod"), msg);
        return msg;
    }

    /** Checks the score indicators of one template or task content into the result; false once one fails. */
    static boolean check(List<DynamicObject> indicators, String calcMethod, CheckValidateMsg msg) {
        List<DynamicObject> scoreIndicators = indicators.stream()
                .filter(indicator -> "0".equals(indicator.getString("areacode"))).collect(Collectors.toList());
        for (DynamicObject indicator : scoreIndicators) {
            if ("C".equals(indicator.getString("indicatortype"))
                    && indicator.getBigDecimal("maximum").compareTo(indicator.getBigDecimal("minimum")) <= 0) {
                msg.setPass(false);
                msg.setNoteType(0);
                msg.getMsgList().add(String.format("指标“%s”的最大值应大于最小值。", indicator.getString("indicatorname")));
                return false;
            }
        }
        BigDecimal weights = scoreIndicators.stream().map(indicator -> indicator.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if ("1".equals(calcMethod) && !scoreIndicators.isEmpty() && weights.compareTo(BigDecimal.valueOf(100)) != 0) {
            msg.setPass(false);
            msg.setNoteType(1);
            msg.getMsgList().add(String.format("记分区指标的权重之和为%s%%，应为100%%。", weights.stripTrailingZeros().toPlainString()));
            return false;
        }
        return true;
    }
}
