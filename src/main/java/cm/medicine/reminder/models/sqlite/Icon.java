/*
 * Mutable holder for three int values named capsule, pills and liquid, filled either all at once
 * by the three-argument constructor or one at a time through the setters.
 */
package cm.medicine.reminder.models.sqlite;

public class Icon {
    int capsule;
    int pills;
    int liquid;

    /**
     * All three values stay 0 until they are set.
     */
    public Icon() {
    }

    public Icon(int capsule, int pills, int liquid) {
        this.capsule = capsule;
        this.pills = pills;
        this.liquid = liquid;
    }

    public int getCapsule() {
        return capsule;
    }

    public void setCapsule(int capsule) {
        this.capsule = capsule;
    }

    public int getPills() {
        return pills;
    }

    public void setPills(int pills) {
        this.pills = pills;
    }

    public int getLiquid() {
        return liquid;
    }

    public void setLiquid(int liquid) {
        this.liquid = liquid;
    }
}
