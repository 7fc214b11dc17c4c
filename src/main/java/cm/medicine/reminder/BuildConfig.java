package cm.medicine.reminder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cm.medicine.reminder.alarm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.6";
  public static final String LISENSE_KEY = "YOUR_LICENSE_KEY";
  public static final String PRODUCT_ID = "proversion_medicinereminder";
}
