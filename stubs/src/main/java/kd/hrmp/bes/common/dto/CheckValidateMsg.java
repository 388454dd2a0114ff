// Stand-in for the evaluation service's check result: passed or not, the messages, how to show them, and a fix to run on confirm.
package kd.hrmp.bes.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.bes.common.fun.KdBiFunction;

public class CheckValidateMsg {

    private boolean pass = true;
    private final List<String> msgList = new ArrayList<>();
    private int noteType;
    private KdBiFunction<DynamicObject, Map<String, Object>, Object> callBackFun;
    private Map<String, Object> callBackFunParam;

    public boolean getPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    /** 0: a tip with the first message, 1: a message box with all, 2: a confirm that runs the fix. */
    public int getNoteType() {
        return noteType;
    }

    public void setNoteType(int noteType) {
        this.noteType = noteType;
    }

    public KdBiFunction<DynamicObject, Map<String, Object>, Object> getCallBackFun() {
        return callBackFun;
    }

    public Map<String, Object> getCallBackFunParam() {
        return callBackFunParam;
    }
}
