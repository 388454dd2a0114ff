// Stand-in for the evaluation service's task operations that send messages.
package kd.hrmp.bes.common.enums;

public enum EvalMsgOpEnum {
    BEGIN, SUSPEND, RETURN, URGING
}
