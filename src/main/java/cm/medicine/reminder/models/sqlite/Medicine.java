package cm.medicine.reminder.models.sqlite;

/**
 * A medicine known by its name alone; DatabaseHandler.delete(Medicine) removes the t_data rows
 * with that name.
 */
public class Medicine {
    String name;

    public String getName() {
        return name;
    }
}
