// Stand-in for the Cosmic platform's code rule service: the host has no code rules, so no number is given.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityName, DynamicObject row, String orgId) {
        return null;
    }
}
