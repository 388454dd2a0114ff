// Stand-in for the Cosmic platform's message of an operation on one row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
