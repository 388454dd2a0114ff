// Stand-in for the evaluation service's constants of evaluation sub-tasks (no member is read yet).
package kd.hrmp.bes.common.constants.eval;

public interface EvalSubTaskConstants {
}
