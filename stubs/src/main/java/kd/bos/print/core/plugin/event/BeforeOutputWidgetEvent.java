// Stand-in for the Cosmic platform's print event before a widget is output: a plug-in may give its value.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.field.Field;

public class BeforeOutputWidgetEvent {

    private final String widgetKey;
    private Field outputValue;

    public BeforeOutputWidgetEvent(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public Field getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(Field outputValue) {
        this.outputValue = outputValue;
    }
}
