// Stand-in for the Cosmic platform's decimal of an export row: the value and the decimals it is written with.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalPrecision {

    private final BigDecimal value;
    private int precision;

    public DecimalPrecision(BigDecimal value, int precision) {
        this.value = value;
        this.precision = precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /** The value as it is written, rounded half up to its decimals. */
    @Override
    public String toString() {
        return value.setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }
}
