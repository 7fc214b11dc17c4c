/*
 * Binding variable ids; _all matches index 0 in the mapper's key table.
 */
package cm.medicine.reminder;

public class BR {
  public static final int _all = 0;
}
