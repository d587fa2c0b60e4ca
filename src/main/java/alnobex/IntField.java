/*
 * A JavaFX text field that holds an integer kept between a minimum and a maximum, and that can be
 * limited to the entries of an ascending number model. Two listeners keep the IntegerProperty and
 * the text in step. Text edits are parsed and range-checked before they set the value. Value
 * changes are clamped to the range and written back as text. With a model, setValue snaps to a
 * model entry, and setNextValue and setPreviousValue step through the model by index.
 */
package alnobex;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

/**
 * A TextField which only tolerates integer values.
 *
 * Any other inputs are ignored.
 *
 */
public class IntField extends TextField {
    /**
     * Holds the current number; the value listener and the text listener in the constructor keep
     * it matched with the displayed text.
     */
    private IntegerProperty value;

    private int minValue;
    private int maxValue;

    /**
     * Optional ascending list of allowed values; when set, its first and last entries become the
     * range, and curValIndex points at the entry last chosen through the model methods.
     */
    int[] numModel = null;
    int curValIndex = 0;

    public int getValue() {
        return value.getValue();
    }

    public IntegerProperty valueProperty() {
        return value;
    }

    public IntField(){
        this(0, 100, 0);
    }

    /**
     * The new bounds are stored before the value is set, so the value listener clamps against
     * them; e.g. setRange(10, 20, 50) ends with value 20 and text 20.
     */
    public void setRange(int minValue, int maxValue, int defaultValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        value.set(defaultValue);
    }

    /**
     * Expects a non-empty ascending array, since the range is taken from its first and last
     * entries; passing null clears the model but keeps the previous range.
     */
    public void setNumModel(int[] model){
        numModel = model;
        if(model != null){
            minValue = numModel[0];
            maxValue = numModel[numModel.length-1];
            //select the first value
            curValIndex = 0;
            value.setValue(numModel[curValIndex]);
        }

    }

    /**
     * Moves one model entry up and stops at the last; does nothing without a model. Like
     * setPreviousValue it works on curValIndex, which typing does not update, because the text
     * listener sets the value directly.
     */
    public void setNextValue(){
        if(numModel != null && (curValIndex < numModel.length-1)){
            curValIndex = curValIndex + 1;
            value.setValue(numModel[curValIndex]);
        }
    }

    public void setPreviousValue(){
        if(numModel != null && (curValIndex > 0 )){
            curValIndex = curValIndex -1;
            value.setValue(numModel[curValIndex]);
        }
    }

    //returns a model value (the next higher one if the value is not in the model)
    private int valueFromModel(int v){
        // Trace with model {1, 2, 4, 8}: v = 4 matches index 2; v = 3 has no match, so the second
        // loop picks the first larger entry, 4; v = 10 clamps to 8 and v = 0 to 1. The chosen
        // index is stored so that stepping continues from there.
        if(numModel != null) {
            if (v > numModel[numModel.length - 1]) {
                curValIndex = numModel.length - 1;
            } else if (v >= numModel[0]) {
                boolean found = false;
                for (int i = 0; i < numModel.length; i++) {
                    if (numModel[i] == v) {
                        curValIndex = i;
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (int i = 0; i < numModel.length; i++) {
                        if (numModel[i] > v) {
                            curValIndex = i;
                            break;
                        }
                    }
                }
            } else {
                curValIndex = 0;
            }
            return numModel[curValIndex];
        }
        else
            return v;
    }

    /**
     * Without a model the number goes straight to the property, where the value listener clamps it
     * to the range.
     */
    public void setValue(int v) {
        value.set(valueFromModel(v));
    }


    /**
     * A default outside [min, max] is rejected before any property exists, so the field never
     * starts out of range.
     */
    public IntField(int minValue, int maxValue, int defaultValue) {
        if (minValue > maxValue) {
            throw new IllegalArgumentException(
                    "IntField min value " + minValue + " greater than max value " + maxValue);
        }
        if (maxValue < minValue) {
            throw new IllegalArgumentException(
                "IntField max value " + minValue + " less than min value " + maxValue);
        }
        if (minValue <= defaultValue && defaultValue <= maxValue ) {
            this.minValue = minValue;
            this.maxValue = maxValue;
        }       else {

            throw new IllegalArgumentException(
                    "IntField initialValue " + defaultValue + " not between " + minValue + " and " + maxValue);
        }

        value = new SimpleIntegerProperty(defaultValue);
        setText(defaultValue + "");

        // The anonymous listeners below use this reference, because inside them this means the
        // listener itself.
        final IntField intField = this;

        // A value below min or above max is replaced and the method returns; the replacement fires
        // this listener again, and that second call writes the text.
        value.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldValue,

                                Number newValue) {
                if(newValue == null) {
                    intField.setText("");
                } else {

                    if (newValue.intValue() < intField.minValue) {
                        value.setValue(intField.minValue);
                        return;
                    }


                    if (newValue.intValue() > intField.maxValue) {
                        value.setValue(intField.maxValue);
                        return;
                    }


                    // Value 0 with empty text leaves the field blank, so clearing the text (which
                    // sets 0) does not put a 0 back at once; if 0 is below min, the clamp above
                    // turns it into min and that text appears instead.
                    if (newValue.intValue() == 0 && (textProperty().get() == null
                            || "".equals(textProperty().get()))) {

                    } else {
                        intField.setText(newValue.toString());
                    }
                }
            }
        });




        // Typed characters outside 0–9 are consumed, so a minus sign cannot be typed; pasted text
        // is checked by the text listener instead.
        addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (! "0123456789".contains(event.getCharacter()) ) {
                    event.consume();
                }
            }
        });


        textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observableValue, String oldValue,
                                String newValue) {
                // Empty text maps to 0, which the value listener then clamps if 0 lies outside the
                // range.
                if (newValue==null || "".equals(newValue)) {
                    value.setValue(0);
                    return;
                }

                // Text that is no integer (pasted, for example) or out of range is reverted to the
                // previous text, and the value follows the reverted text through this listener.
                int tmpValue;
                try {
                    tmpValue = Integer.parseInt(newValue);
                } catch (NumberFormatException e) {
                    textProperty().setValue(oldValue);
                    return;
                }

                // E.g. with range 0–100, typing 5 after 10 gives 105, which is reverted to 10.
                if(intField.minValue>tmpValue || tmpValue>intField.maxValue){
                    textProperty().setValue(oldValue);
                    return;
                }
                value.set(Integer.parseInt(textProperty().get()));

            }
        });
    }
}
