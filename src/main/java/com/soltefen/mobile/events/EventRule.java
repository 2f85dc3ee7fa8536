/*
 * Holds one rule's fixed name, fire rate, ids and value, plus a completion flag that markCompleted
 * and markIncomplete toggle after construction.
 */
package com.soltefen.mobile.events;

public class EventRule {

    public final String name, fireRate;
    public final Integer ruleId;
    public final String ruleValue;
    public final int labelId;
    public boolean completed;

    /**
     * labelId arrives as Integer but is stored as int, so passing null throws a
     * NullPointerException on unboxing.
     */
    public EventRule(String name, String fireRate, Integer ruleId, String ruleValue, Integer labelId) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleId = ruleId;
        this.ruleValue = ruleValue;
        this.labelId = labelId;
    }

    public String getFireRate() {
        return fireRate;
    }

    public int getLabelId() {
        return labelId;
    }

    public String getName() {
        return name;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public String getRuleValue() {
        return ruleValue;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void markCompleted() {
        completed = true;
    }
    public void markIncomplete() {
        completed = false;
    }

    @Override
    public String toString() {
        // A null ruleId prints as "null", because the formatter writes null for any conversion.
        return String.format("Event: [name=%s; fireRate=%s; ruleId=%d; ruleValue=%s;labelId=%d;isCompleted=%b]",
                        name, fireRate, ruleId, ruleValue, labelId, completed);
    }
}
